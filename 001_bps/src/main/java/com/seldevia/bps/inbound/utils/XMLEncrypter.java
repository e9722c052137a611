/*
 * Encrypts selected values of an XML configuration file in place. encryptConfig parses the file,
 * runs each XPath against the DOM, replaces each selected element's text with PasswordEncryptor
 * output and marks it encrypted="true", then writes the document back through saveDocument only if
 * some element changed. main applies this to the docbase connection password of the file named by
 * the bps_template_xml_path system property.
 */
package com.seldevia.bps.inbound.utils;

import com.seldevia.bps.utils.StringUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.common.DfLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XMLEncrypter
{
	private static final String ENCRYPTED_ATTR_NAME = "encrypted";
	private static final String TRUE_VALUE = "true";
	private static final String FALSE_VALUE = "false";

	private static Document getDocument(File file) throws IOException
	{
		// Used only so the error message can name the file; it is empty when file is null.
		final String fileName = file != null ? file.getAbsolutePath() : "";
		final FileInputStream is = new FileInputStream(file);
		try
		{
			final Document doc = XMLUtils.parse(is);
			return doc;
		}
		catch (Throwable t)
		{
			// Any parse failure is logged and rethrown unchecked, so the only IOException callers
			// see comes from opening or closing the stream.
			DfLogger.error(XMLEncrypter.class,
					"Error occured while loading document from path: {0}",
					new String[] { fileName }, t);
			throw new RuntimeException(
					"Error occured while loading document from path:" + fileName, t);
		}
		finally
		{
			if (is != null) is.close();
		}
	}

	public static void encryptConfig(File configFile, String[] xPathStrings)
			throws IOException, XPathExpressionException
	{
		Document doc = getDocument(configFile);
		boolean docUpdated = false;

		for (String xPath :  xPathStrings)
		{
			NodeList nodelist = XMLUtils.getElements(doc, xPath);
			for (int j = 0; j < nodelist.getLength(); j++)
			{
				// Each XPath must select elements; an attribute or text node here fails the cast
				// with ClassCastException.
				Element selectedElt = (Element) nodelist.item(j);
				NamedNodeMap attributes = selectedElt.getAttributes();
				Node encryptedAttr = attributes.getNamedItem(ENCRYPTED_ATTR_NAME);

				// Marked elements are skipped, matching "true" in any case, so a second run does
				// not encrypt a value twice; a missing attribute or "false" leads to encryption.
				if (encryptedAttr != null
						&& TRUE_VALUE.equalsIgnoreCase(encryptedAttr.getNodeValue()))
					continue;
				String clearTextPasswd = XMLUtils.getElementValue(selectedElt);
				String encryptedPasswd = PasswordEncryptor.getInstance().encrypt(
						clearTextPasswd);

				XMLUtils.setElementValue(selectedElt, encryptedPasswd);
				selectedElt.setAttribute(ENCRYPTED_ATTR_NAME, TRUE_VALUE);
				docUpdated = true;
			}
		}
		// If nothing matched or every match was already marked, the file is left untouched.
		if (docUpdated) saveDocument(configFile, doc);
	}

	private static void saveDocument(File configFile, Document doc) throws IOException
	{
		OutputStream os = null;
		try
		{
			// Opening the stream truncates the existing file before the new content is written.
			os = new FileOutputStream(configFile);
			XMLUtils.saveDocument(os, doc);
		}
		finally
		{
			if (os != null)
			{
				try
				{
					os.close();
				}
				catch (Exception ignore)
				{
				}
			}
		}
	}

	public static void main(String[] args)
	{
		String bpsTemplateXml = System.getProperty("bps_template_xml_path");
		if (StringUtils.isEmpty(bpsTemplateXml))
		{
			throw new IllegalArgumentException(
					"Property bps_template_xml_path is not set");
		}
		File file = new File(bpsTemplateXml);
		String[] xpathStrings = new String[] {
				"/child::config/child::connections/child::docbase-connection/child::password" };

		try
		{
			System.out.println("Encrypting the password in the file: "
					+ file.getAbsolutePath() + "......");
			encryptConfig(file, xpathStrings);
			System.out.println("Password has been encrypted successfully!");
		} catch (FileNotFoundException fnfe)
		{
			System.out.println("File " + file.getAbsolutePath() + " not found");
			fnfe.printStackTrace();
		} catch (Exception ex)
		{
			System.out.println("Could not encrypt the password in the file: "
					+ file.getAbsoluteFile());
			ex.printStackTrace();
		}
	}
}
