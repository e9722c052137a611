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
	private List<SchemaData> schemas = new ArrayList<SchemaData>();

	private Map<String, SchemaData> schemasByNode = new HashMap<String, SchemaData>();

	public void addSchema(SchemaData schemaData, String fullNameXPath) {
		schemas.add(schemaData);
		if (!schemasByNode.containsKey(fullNameXPath)) {
			schemasByNode.put(fullNameXPath, schemaData);
		}
	}

	public Iterable<SchemaData> getSchemas() {
		return schemas;
	}

	/**
	 * The first document added under the XPath, or null.
	 */
	public SchemaData getSchema(String fullNameXPath) {
		return schemasByNode.get(fullNameXPath);
	}
}
