// Stand-in for the repository client: no identity for the docbase.
package com.seldevia.fc.client;

/** Thrown on no identity for the docbase. */
public class DfIdentityException extends DfServiceException {

	private static final long serialVersionUID = 1L;

	public DfIdentityException(String message) {
		super(message);
	}
}
