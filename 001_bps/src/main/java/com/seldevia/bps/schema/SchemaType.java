package com.seldevia.bps.schema;

/**
 * Where a schema comes from: an XSD object, or the schema of a form template.
 */
public enum SchemaType {
	/**
	 * Reordering these constants changes their ordinal() and compareTo order.
	 */
	XSD, FORM
}
