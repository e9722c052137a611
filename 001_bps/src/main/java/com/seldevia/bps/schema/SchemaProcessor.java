package com.seldevia.bps.schema;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The schema documents of one message, in the order they were added, each under the full-name
 * XPath of the mapper node it belongs to. An [ALL] node adds several documents under one XPath.
 */
public class SchemaProcessor {
	/**
	 * Each list keeps insertion order, which is why getSchema returns the first document added
	 * under an XPath.
	 */
	private Map<String, List<SchemaData>> schemasByNode = new HashMap<String, List<SchemaData>>();

	public void addSchema(SchemaData schemaData, String fullNameXPath) {
		if (!schemasByNode.containsKey(fullNameXPath)) {
			schemasByNode.put(fullNameXPath, new ArrayList<SchemaData>());
		}
		schemasByNode.get(fullNameXPath).add(schemaData);
	}

	/**
	 * The documents added under the XPath, in the order they were added.
	 */
	public Iterable<SchemaData> getSchemas(String fullNameXPath) {
		List<SchemaData> schemas = schemasByNode.get(fullNameXPath);
		// An unknown XPath gives a new empty list, so callers can loop over the result without a
		// null check.
		return schemas == null ? new ArrayList<SchemaData>() : schemas;
	}

	/**
	 * The first document added under the XPath, or null.
	 */
	public SchemaData getSchema(String fullNameXPath) {
		List<SchemaData> schemas = schemasByNode.get(fullNameXPath);
		// addSchema adds to a list as soon as it creates one, so a stored list has at least one
		// element here.
		return schemas == null ? null : schemas.get(0);
	}
}
