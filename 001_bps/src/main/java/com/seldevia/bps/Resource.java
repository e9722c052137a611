package com.seldevia.bps;

/**
 * A resource owned by one run (for example a temp file), released by destroy.
 */
public interface Resource {

	void destroy() throws Exception;
}
