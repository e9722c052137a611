package com.seldevia.bps.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reading, building and writing XML documents (service definitions, the inbound configuration,
 * messages). XPaths are evaluated with the JDK's XPath engine.
 */
public class XMLUtils
{
	/**
	 * @return a namespace-aware document builder that does not resolve external entities
	 */
	public static DocumentBuilder getDocumentBuilder() throws ParserConfigurationException
	{
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		// These two features stop the parser from fetching external entities. A parser that does
		// not support them makes setFeature throw ParserConfigurationException.
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		// Entity references stay as reference nodes instead of being replaced by their text.
		factory.setExpandEntityReferences(false);
		return factory.newDocumentBuilder();
	}

	public static Document parse(InputStream is) throws IOException, ParserConfigurationException, SAXException
	{
		return getDocumentBuilder().parse(is);
	}

	/**
	 * @return the text of the first node the xpath selects from the context node, or "" if it
	 *         selects none
	 */
	public static String getElementValue(Node context, String xpath) throws XPathExpressionException
	{
		// A new XPath object is made for each call, since XPath objects are not thread-safe. The
		// string value of a node-set is that of its first node in document order.
		return XPathFactory.newInstance().newXPath().evaluate(xpath, context);
	}

	/**
	 * @return the text content of the node
	 */
	public static String getElementValue(Node node)
	{
		return node.getTextContent();
	}

	public static NodeList getElements(Node context, String xpath) throws XPathExpressionException
	{
		return (NodeList) XPathFactory.newInstance().newXPath().evaluate(xpath, context, XPathConstants.NODESET);
	}

	/**
	 * @return the value of the node's attribute, or null if it has no such attribute
	 */
	public static String getAttributeValue(Node node, String attributeName)
	{
		// getAttributes is null for nodes that are not elements, so node must be an element.
		Node attribute = node.getAttributes().getNamedItem(attributeName);
		return attribute == null ? null : attribute.getNodeValue();
	}

	/**
	 * Replaces the content of the element by the text.
	 */
	public static void setElementValue(Element element, String text)
	{
		// setTextContent also removes any child elements.
		element.setTextContent(text);
	}

	/**
	 * Appends a new child element holding the text; a null text gives an empty element.
	 * 
	 * @return the new child element
	 */
	public static Element appendChildElement(Element parent, String name, String text)
	{
		// createElement makes an element with no namespace, even in a namespace-aware document.
		Element child = parent.getOwnerDocument().createElement(name);
		if (text != null)
			child.appendChild(parent.getOwnerDocument().createTextNode(text));
		parent.appendChild(child);
		return child;
	}

	/**
	 * Appends a new child element holding the text in a CDATA section; a null text gives an empty
	 * element.
	 * 
	 * @return the new child element
	 */
	public static Element appendCDATAChildElement(Element parent, String name, String text)
	{
		Element child = parent.getOwnerDocument().createElement(name);
		if (text != null)
			child.appendChild(parent.getOwnerDocument().createCDATASection(text));
		parent.appendChild(child);
		return child;
	}

	/**
	 * Writes the document as it stands (no indentation is added), in UTF-8. The stream is left open.
	 */
	public static void saveDocument(OutputStream os, Document doc) throws IOException
	{
		try
		{
			// No indentation property is set, so the output keeps the document's own whitespace.
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.transform(new DOMSource(doc), new StreamResult(os));
		}
		catch (TransformerException e)
		{
			// The cause is kept so that callers see the transformer's error.
			throw new IOException("Could not write the XML document", e);
		}
	}
}
