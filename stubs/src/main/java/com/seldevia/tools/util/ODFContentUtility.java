// Stand-in for the outside tools library: reading the parts of an ODF document package.
package com.seldevia.tools.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An ODF document is a zip package whose content document is the entry content.xml. A form
 * document holds its data in an XForms model of that content document.
 */
public class ODFContentUtility {

	private static final String CONTENT_DOCUMENT = "content.xml";

	/**
	 * Returns the content document of the ODF package held in the given ByteArrayOutputStream, or
	 * null when the bytes are not an ODF package (no zip, or no content document in it).
	 */
	public static OutputStream unpackageContentDocumentFromODFFile(OutputStream odf) throws IOException {
		byte[] bytes = ((ByteArrayOutputStream) odf).toByteArray();
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(bytes));
		try {
			for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) {
				if (CONTENT_DOCUMENT.equals(entry.getName())) {
					return StringUtility.getOutputStream(zip);
				}
			}
		} catch (IOException notAZip) {
			return null;
		} finally {
			zip.close();
		}
		return null;
	}

	/**
	 * Returns, as XML, the first element named dataElement inside the XForms model whose id is
	 * model, in the content document of the ODF package. Null when there is no such element.
	 */
	public static InputStream getXMLInstance(OutputStream odf, String model, String dataElement) throws Exception {
		OutputStream content = unpackageContentDocumentFromODFFile(odf);
		if (content == null) {
			return null;
		}
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Document doc = factory.newDocumentBuilder().parse(
				new ByteArrayInputStream(((ByteArrayOutputStream) content).toByteArray()));
		NodeList models = doc.getElementsByTagNameNS("*", "model");
		for (int i = 0; i < models.getLength(); i++) {
			Element modelElement = (Element) models.item(i);
			Node data = modelElement.getElementsByTagNameNS("*", dataElement).item(0);
			if (model.equals(getId(modelElement)) && data != null) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				TransformerFactory.newInstance().newTransformer().transform(new DOMSource(data), new StreamResult(out));
				return new ByteArrayInputStream(out.toByteArray());
			}
		}
		return null;
	}

	/** The value of the attribute named id in any namespace. */
	private static String getId(Element element) {
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			if ("id".equals(attribute.getLocalName())) {
				return attribute.getNodeValue();
			}
		}
		return null;
	}
}
