// Stand-in for the repository client: a service failure (sessions, modules, services).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** Thrown on a service failure (sessions, modules, services). */
public class DfServiceException extends DfException {

	private static final long serialVersionUID = 1L;

	public DfServiceException(String message) {
		super(message);
	}
}
