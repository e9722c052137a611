// Stand-in for the repository client: a failed sign-in.
package com.seldevia.fc.client;

/** Thrown on a failed sign-in. */
public class DfAuthenticationException extends DfServiceException {

	private static final long serialVersionUID = 1L;

	public DfAuthenticationException(String message) {
		super(message);
	}
}
