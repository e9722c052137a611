package com.seldevia.bps.functions;

/**
 * Base class for identity management functions.
 */

public abstract class IdentityFunction implements Function {

	/**
	 * Identity functions always need a DFC session.
	 */
	public boolean isDFCSessionRequired() {
		// Subclasses inherit this, so execute always receives a session for their queries.
		return true;
	}

}
