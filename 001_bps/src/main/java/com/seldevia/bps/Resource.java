package com.seldevia.bps;

/**
 * Something held by a ResourceContext that must be released when the execution ends.
 */
public interface Resource {

	public void destroy();
}
