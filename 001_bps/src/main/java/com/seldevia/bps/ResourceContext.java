package com.seldevia.bps;

/**
 * Holds the resources of one execution (temporary files and the like) under keys, and destroys
 * them all when the execution ends.
 */
public interface ResourceContext {

	public void addResource(String key, Resource resource);

	/**
	 * @return the resource under the key, or null
	 */
	public Resource getResource(String key);

	/**
	 * Destroys every resource held.
	 */
	public void destroy();
}
