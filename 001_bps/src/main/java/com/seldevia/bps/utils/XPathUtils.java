package com.seldevia.bps.utils;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * XPath evaluation over DOM nodes, with standard XPaths or with the project's XPathExpression.
 */
public class XPathUtils
{
	/**
	 * nsc may be null; then no namespace context is set.
	 */
	private static XPath newXPath(NamespaceContext nsc)
	{
		XPath xpath = XPathFactory.newInstance().newXPath();
		if (nsc != null)
			xpath.setNamespaceContext(nsc);
		return xpath;
	}

	public static NodeList getSelectedNodeList(Node context, String xpath, NamespaceContext nsc)
			throws XPathExpressionException
	{
		return (NodeList) newXPath(nsc).evaluate(xpath, context, XPathConstants.NODESET);
	}

	/**
	 * @return the first node the xpath selects, or null
	 */
	public static Node getSelectSingleNode(Node context, String xpath, NamespaceContext nsc)
			throws XPathExpressionException
	{
		return (Node) newXPath(nsc).evaluate(xpath, context, XPathConstants.NODE);
	}

	/**
	 * @return the text of the first node the xpath selects, or null if it selects none
	 */
	public static String getValue(Node context, String xpath) throws XPathExpressionException
	{
		// Unlike XMLUtils.getElementValue, a path that selects nothing gives null, not "".
		Node node = getSelectSingleNode(context, xpath, null);
		return node == null ? null : node.getTextContent();
	}

	/**
	 * @return the text of every node the xpath selects, in document order
	 */
	public static String[] getValues(Node context, String xpath) throws XPathExpressionException
	{
		NodeList nodes = getSelectedNodeList(context, xpath, null);
		String[] values = new String[nodes.getLength()];
		for (int i = 0; i < values.length; i++)
			values[i] = nodes.item(i).getTextContent();
		return values;
	}

	public static NodeList getSelectedNodeList(Node node, XPathExpression expr) throws XPathExpressionException
	{
		return getSelectedNodeList(node, expr.getXPath(), null);
	}

	public static Object getValueAsObj(Node node, XPathExpression expr) throws XPathExpressionException
	{
		// For a condition expression, the XPath holds only the steps before the condition node.
		return getValue(node, expr.getXPath());
	}

	public static Object[] getValuesAsObj(Node node, XPathExpression expr) throws XPathExpressionException
	{
		return getValues(node, expr.getXPath());
	}

	/**
	 * Writes the value at the node the steps address (see XPathExpression.getXPathNodeDetails),
	 * creating the elements that are missing; a step for every element of a name writes the
	 * first.
	 */
	public static void setValue(Document doc, String[] nodeDetails, Object value)
			throws TransformerException, ParserConfigurationException
	{
		// With one value, a step without a position takes the first element of its name.
		setValues(doc, nodeDetails, new Object[] { value });
	}

	/**
	 * Writes the values, one to each element of the step that addresses every element of a name,
	 * creating the elements that are missing.
	 */
	public static void setValues(Document doc, String[] nodeDetails, Object[] values)
			throws TransformerException, ParserConfigurationException
	{
		// Each value walks the steps again from the document, and value i lands in the i-th
		// element of the step without a position. For example, "/order[1]/item/price[1]" writes
		// value 2 into the price of the third item. An empty array writes nothing.
		for (int i = 0; i < values.length; i++)
		{
			Node node = doc;
			for (String step : nodeDetails)
				node = getOrCreate(doc, node, step, i);
			node.setTextContent(ClassConversionUtils.convertToString(values[i]));
		}
	}

	/*
	 * The child of parent that the step addresses; without a position the step takes the
	 * valueIndex-th element of its name.
	 */
	private static Node getOrCreate(Document doc, Node parent, String step, int valueIndex) throws TransformerException
	{
		if (step.length() == 0)
			return parent;
		// The attribute is set to "" so that it exists before its node is fetched; the caller then
		// writes its value.
		if (step.startsWith("@"))
		{
			((Element) parent).setAttribute(step.substring(1), "");
			return ((Element) parent).getAttributeNode(step.substring(1));
		}
		int beginIndex = step.indexOf('[');
		String name = beginIndex < 0 ? step : step.substring(0, beginIndex);
		List<Element> children = new ArrayList<Element>();
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling())
		{
			if (child instanceof Element && child.getNodeName().equals(name))
				children.add((Element) child);
		}
		// position is 0-based. A step without brackets takes valueIndex, [last()] takes the last
		// existing element (0 if there is none, so one is created), and [n] takes n-1, e.g.
		// "price[1]" is 0.
		int position;
		if (beginIndex < 0)
			position = valueIndex;
		else if (step.endsWith("[last()]"))
			position = Math.max(children.size() - 1, 0);
		else
			position = Integer.parseInt(step.substring(beginIndex + 1, step.length() - 1)) - 1;
		// A document holds only one root element, so a position other than 0, or a root element of
		// another name, cannot be written.
		if (parent == doc && (position != 0 || (doc.getDocumentElement() != null && children.isEmpty())))
			throw new TransformerException("The document has no root element " + step);
		// Missing elements are appended up to the position: index 2 with one existing element
		// appends two.
		while (children.size() <= position)
			children.add((Element) parent.appendChild(doc.createElement(name)));
		return children.get(position);
	}
}
