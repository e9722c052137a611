package com.seldevia.bps;

/**
 * Registry of the resources of one run; destroy releases them all.
 */
public interface ResourceContext {

	void addResource(String key, Resource resource);

	Resource getResource(String key);

	void destroy();
}
