/*
 * Stores Resource objects in a map under keys that always begin "resource.". The map can be
 * supplied by the caller and shared; AbstractExecutionContext passes its transient-data map. For
 * that reason, lookups and destroy ignore unprefixed keys and values that are not Resource
 * instances.
 */
package com.seldevia.bps.services;

import com.seldevia.bps.Resource;
import com.seldevia.bps.ResourceContext;
import com.seldevia.fc.common.DfLogger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ResourceContextImpl implements ResourceContext {
	protected Map<String, Object> resources;

	public ResourceContextImpl() {
		this.resources = new LinkedHashMap();
	}

	public ResourceContextImpl(Map<String, Object> resources) {
		this.resources = resources;
	}

	public void addResource(String key, Resource resource) {
		key = getKey(key);
		this.resources.put(key, resource);
	}

	/**
	 * The prefix is added only when it is missing, so "db" and "resource.db" both map to
	 * "resource.db".
	 */
	private String getKey(String key) {
		String modKey = key;
		if (!key.startsWith("resource.")) {
			modKey = "resource." + key;
		}
		return modKey;
	}

	/**
	 * Returns null both for a missing key and for a value stored under that key that is not a
	 * Resource.
	 */
	public Resource getResource(String key) {
		key = getKey(key);
		Object resource = this.resources.get(key);

		if ((resource != null) && ((resource instanceof Resource))) {
			return (Resource) resource;
		}
		return null;
	}

	/**
	 * Destroys each prefixed resource in map order. A Throwable from one resource is logged as a
	 * warning and the loop goes on. The entries stay in the map afterwards.
	 */
	public void destroy() {
		Resource[] resources = getResources(this.resources);
		for (Resource r : resources)
			try {
				r.destroy();
			} catch (Throwable t) {
				DfLogger.warn(this, "Error occured while destroying resource: {0}", new String[] { r.toString() }, null);
			}
	}

	/**
	 * Collects into an array before any destroy call, so the loop in destroy does not iterate the
	 * map itself.
	 */
	private Resource[] getResources(Map resources) {
		List resourceList = new ArrayList();

		for (Iterator i = resources.keySet().iterator(); i.hasNext();) {
			String key = (String) i.next();
			if (key.startsWith("resource.")) {
				Resource r = getResource(key);
				if (r != null) {
					resourceList.add(r);
				}
			}
		}
		return (Resource[]) resourceList.toArray(new Resource[0]);
	}
}
