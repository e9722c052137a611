package com.seldevia.bps.schema;

import com.seldevia.bps.utils.SchemaTranslatorUtils;
import com.seldevia.bps.utils.XPathExpression;

import org.w3c.dom.Document;

/**
 * One parsed schema document of a message (for example an attached XML file), whose values are
 * read by XPath.
 */
public class SchemaData {
	private Document document;

	private String contentName;

	private String contentType;

	/**
	 * contentName and contentType stay null until their setters are called; the document is fixed
	 * at construction.
	 */
	public SchemaData(Document document) {
		this.document = document;
	}

	public void setContentName(String contentName) {
		this.contentName = contentName;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	/**
	 * A single value, a List for a multi-valued expression, or the value selected by a condition.
	 */
	public Object getValue(XPathExpression expr) throws Exception {
		// The kind of result depends on the expression, so callers check the type of what is
		// returned.
		return SchemaTranslatorUtils.getElementValue(document, expr);
	}
}
