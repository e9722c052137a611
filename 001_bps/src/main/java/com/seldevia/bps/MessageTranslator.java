package com.seldevia.bps;

import com.seldevia.fc.common.DfException;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Converts between a native payload format and XML. Translators are repository modules, created
 * by name.
 */
public interface MessageTranslator {

	InputStream convertFromXML(Document doc) throws DfException, IOException;

	Document convertToXML(InputStream is) throws DfException, IOException, ParserConfigurationException, SAXException;
}
