/*
 * Stores an XSD as a document in the repository, builds a SchemaDefinition that points to it by
 * folder path, and checks that a valid document passes while one with a non-integer amount is
 * rejected with a SAXException.
 */
package com.seldevia.bps.schema;

import static org.junit.Assert.fail;

import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSysObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * A schema definition compiles the XSD stored in the repository and validates documents with it.
 */
public class SchemaDefinitionTest {
	/**
	 * The schema requires an order element holding one amount of type xs:int.
	 */
	private static final String XSD = "<xs:schema xmlns:xs=\"http://www.w3.org/2001/XMLSchema\">"
			+ "<xs:element name=\"order\"><xs:complexType><xs:sequence>"
			+ "<xs:element name=\"amount\" type=\"xs:int\"/></xs:sequence></xs:complexType></xs:element></xs:schema>";

	private static Document parse(String xml) throws Exception {
		return XMLUtils.parse(new ByteArrayInputStream(xml.getBytes("UTF-8")));
	}

	@Test
	public void validatesAgainstTheStoredXsd() throws Exception {
		// The session opens a docbase named after this test class.
		IDfSession session = DocbaseUtils.createIDfSessionManager("SchemaDefinitionTest", "tester", "secret").getSession("SchemaDefinitionTest");
		IDfSysObject xsd = (IDfSysObject) session.newObject("dm_document");
		// Putting the object id in the name gives each run's schema document its own path under
		// /Temp.
		xsd.setObjectName("order-" + xsd.getObjectId() + ".xsd");
		xsd.link("/Temp");
		xsd.setContentType("xml");
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		content.write(XSD.getBytes("UTF-8"));
		xsd.setContent(content);
		xsd.save();

		// The schema is located by the repository path /Temp/<name>, with root element "order" and
		// type XSD.
		SchemaConfig config = new SchemaConfig.Builder().setSchemaInfo("", "/Temp/" + xsd.getObjectName(), "order").setType("XSD")
				.setNodePath("/Message/order").setNodePathLocation("SERVICE_DATA").build();
		SchemaDefinition definition = new SchemaDefinition(session, config);
		// The valid document returns without an exception; "twelve" is not an xs:int, so the
		// second call must throw.
		definition.validateDocument(parse("<order><amount>12</amount></order>"));
		try {
			definition.validateDocument(parse("<order><amount>twelve</amount></order>"));
			fail("an invalid document was accepted");
		} catch (SAXException expected) {
		}
	}
}
