package com.seldevia.bps.services;

import com.seldevia.bps.ResourceContext;

/**
 * Creates the resource context of a run that has no execution context.
 */
public class ResourceContextCreator {
	/**
	 * Each call returns a new instance.
	 */
	public static ResourceContext createResourceContext() {
		return new ResourceContextImpl();
	}
}
