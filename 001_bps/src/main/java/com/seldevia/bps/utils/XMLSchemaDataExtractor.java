package com.seldevia.bps.utils;

import com.seldevia.bps.mapper.expression.DataExtractor;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads the value of a child node (or "@attribute") of one of the nodes that a conditional XPath
 * selected in an XML document. The items passed to getValue are those nodes themselves, so the
 * node list and its base node name are not needed to read them.
 */
public class XMLSchemaDataExtractor implements DataExtractor {

	public XMLSchemaDataExtractor(NodeList nodes, String conditionBaseNode) {
	}

	public Object getValue(Object item, String attrNode) throws Exception {
		// The item must be a DOM Node. attrNode is an XPath relative to it, and a path that
		// selects nothing gives null.
		return XPathUtils.getValue((Node) item, attrNode);
	}
}
