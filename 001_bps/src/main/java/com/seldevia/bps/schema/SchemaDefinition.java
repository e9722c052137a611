/*
 * Loads an XML schema stored in the repository and converts message data between files and DOM
 * documents with it. The SchemaConfig constructor finds the schema object by ID or path, records
 * the schema type and compiles the schema. It takes XSD content directly from the object, or for
 * forms from the print form template service. getDocument turns an XSD data file into a DOM
 * through the configured translator; for forms it unpacks the XML instance from an ODF package,
 * falling back to parsing the file as plain XML. validateDocument checks a DOM against the
 * compiled schema.
 */
package com.seldevia.bps.schema;

import com.seldevia.bps.MessageTranslator;
import com.seldevia.bps.ResourceContext;
import com.seldevia.bps.utils.SchemaTranslatorUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.client.DfClient;
import com.seldevia.fc.client.IDfClient;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.services.xforms.IPrintFormTemplateService;
import com.seldevia.tools.util.ODFContentUtility;
import com.seldevia.tools.util.StringUtility;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class SchemaDefinition {
	/**
	 * Repository ID of the resolved schema object; null when the instance is built with only a
	 * translator name.
	 */
	private String schemaObjID;

	private String schemaObjectPath;

	private String objectID;

	/**
	 * Compiled schema, set only by the SchemaConfig constructor through setSchema;
	 * validateDocument depends on it.
	 */
	private Schema schema = null;

	/**
	 * Stays null when no translator name is given, and is then passed on as null to the conversion
	 * utilities.
	 */
	private MessageTranslator translator = null;

	private String translatorName;

	private String elementDeclName;

	private SchemaType schemaType;
	
	private IDfSessionManager sessionManager;
	
	private String docbaseName;

	static {

		/***********************
		 * Fix for JVM issue with IBM JDK
		 **************************************************************/
		if (System.getProperty("java.vendor").toLowerCase().indexOf("ibm") >= 0) {
			// On a JVM whose vendor string contains ibm in any case, this property names the
			// factory class that SchemaFactory.newInstance loads in setSchema. It therefore
			// applies to every schema factory created afterwards in the process.
			System
					.setProperty("javax.xml.validation.SchemaFactory:http://www.w3.org/2001/XMLSchema",
							"com.sun.org.apache.xerces.internal.jaxp.validation.xs.SchemaFactoryImpl");
		}
	}

	/**
	 * The translator is looked up only for a non-empty name. Schema type and schema stay null, so
	 * getData works, getDocument returns null and validateDocument has no schema to use.
	 */
	public SchemaDefinition(IDfSession session, String translatorName)
					throws DfException {
				
		if (!StringUtils.isEmpty(translatorName)) {
			translator = SchemaTranslatorUtils.getMessageTranslator(session,
					translatorName);
		}
		
		this.translatorName = translatorName;
		this.schemaObjID = null;
		this.schemaObjectPath = null;
		this.objectID = null;

	}

	public SchemaDefinition(IDfSession session, SchemaConfig config)
			throws DfException, IOException, SAXException {
		this(session, config.getTranslator());
		// Resolution prefers the object ID and falls back to the path; an unresolvable pair throws
		// a RuntimeException before any field below is set.
		this.schemaObjID = getSchemaObjectID(session, config.getSchemaObjectPath(),
				config.getObjectID());
		this.objectID = config.getObjectID();
		this.schemaObjectPath = config.getSchemaObjectPath();
		this.elementDeclName = config.getSchemaElementName();
		this.schemaType = config.getType();
		this.sessionManager = session.getSessionManager();
		this.docbaseName = session.getDocbaseName();
		// Must stay last, because setSchema reads the schemaType set above to choose where the
		// schema content comes from.
		setSchema(session, this.schemaObjID);
	}

	public File getData(ResourceContext context, Document dataXML)
			throws DfException, IOException {
		// A null document yields null rather than a file.
		if (dataXML == null) {
			return null;
		}
		return getData(context, dataXML, translator);
	}

	public Document getDocument(File data) throws Exception, IOException,
			ParserConfigurationException, SAXException {
		Document doc = null;
		// Any other schema type, including null, leaves doc null.
		if (getSchemaType() == SchemaType.XSD) {
			doc = getDocument(data, translator);
		} else if (getSchemaType() == SchemaType.FORM) {
			// convert xfd(i) to xml file for processing
			InputStream dataContentAsStream = null;
			InputStream dataContentAsXMLStream = null;
			
			try {
				// Only whether the ODF unpack returns non-null matters here; the unpacked content
				// itself is discarded.
				dataContentAsStream = new FileInputStream(data);
				// first check the wrapper documents, rest file is the actual
				// document
				if (ODFContentUtility.unpackageContentDocumentFromODFFile(StringUtility
						.getOutputStream(dataContentAsStream)) != null) {
					// The check above consumed the stream, so it is closed and the file opened
					// again.
					dataContentAsStream.close();
					dataContentAsStream = new FileInputStream(data);
					// getFormContentAsXML may still return null, which sends control to the plain
					// XML branch below.
					dataContentAsXMLStream = getFormContentAsXML(dataContentAsStream);
				}

				if (dataContentAsXMLStream != null) {
					doc = XMLUtils.parse(dataContentAsXMLStream);
				} else {
					// Reached when the file is not an ODF package or no XML instance came out. The
					// whole file is then parsed as XML from a fresh stream.
					dataContentAsStream.close();
					dataContentAsStream = new FileInputStream(data);
					doc = XMLUtils.parse(dataContentAsStream);
				}
			} finally {
				// Both streams are closed here whichever branch ran; closing an already closed
				// FileInputStream has no effect.
				if (dataContentAsStream != null) {
					dataContentAsStream.close();
				}
				if (dataContentAsXMLStream != null) {
					dataContentAsXMLStream.close();
				}
			}
		}
		return doc;
	}

	public String getElementDeclName() {
		return elementDeclName;
	}

	public Schema getSchema() {
		return schema;
	}

	public SchemaType getSchemaType() {
		return schemaType;
	}
	
	private IDfSessionManager getSessionManager(){
		return sessionManager;
	}
	
	private String getDocbase(){
		return docbaseName;
	}

	/**
	 * Works only on instances built from a SchemaConfig, since schema is otherwise null;
	 * validation failures are printed and rethrown unchanged.
	 */
	public void validateDocument(Document doc) throws Exception {
		Validator validator = schema.newValidator();

		try {
			validator.validate(new DOMSource(doc));
		} catch (SAXException e) {
			System.out.println("document is invalid");
			throw e;
		} catch (IOException ioe) {
			System.out.println("document is invalid");

			throw ioe;
		}
		System.out.println("Document is valid");
	}

	public String getObjectID() {
		return objectID;
	}

	public String getSchemaObjectPath() {
		return schemaObjectPath;
	}

	public String getTranslatorName() {
		return translatorName;
	}

	private File getData(ResourceContext context, Document dataXML,
			MessageTranslator translator) throws DfException, IOException {
		return SchemaTranslatorUtils.convertDocumentToFile(context, dataXML,
				translator);
	}

	private Document getDocument(File data, MessageTranslator translator)
			throws DfException, IOException, ParserConfigurationException,
			SAXException {
		return SchemaTranslatorUtils.convertFileToDocument(data, translator);
	}

	public static String getSchemaObjectID(IDfSession session,
			String schemaObjectPath, String objectID) throws DfException {

		String schemaObjectID = null;
		// Example: with an empty objectID and a path that resolves, the result is the path
		// object's ID; an objectID that is set but not found also falls back to the path.
		if (!StringUtils.isEmpty(objectID)) {
			schemaObjectID = findSchemaObjectID(session, objectID);
		}
		if (StringUtils.isEmpty(schemaObjectID)) {
			schemaObjectID = getSchemaObjectIDFromPath(session,
					schemaObjectPath);
		}
		if (schemaObjectID == null) {
			throw new RuntimeException("Unable to find the schema object : "
					+ schemaObjectPath + " ObjectID:" + objectID);
		}
		return schemaObjectID;

	}

	private static String getSchemaObjectIDFromPath(IDfSession session,
			String schemaPath) throws DfException {

		// The path is looked up twice, once to test and once to read the ID; null means no object
		// exists at that path.
		if (session.getObjectByPath(schemaPath) != null) {
			return session.getObjectByPath(schemaPath).getObjectId().toString();
		}
		return null;
	}

	private static String findSchemaObjectID(IDfSession session, String objectID)
			throws DfException {

		// quotes are doubled so the id cannot break out of the DQL literal
		IDfPersistentObject obj = session
				.getObjectByQualification("dm_sysobject where r_object_id = '"
						+ objectID.replace("'", "''") + "'");
		// No match in dm_sysobject gives null, which lets getSchemaObjectID try the path next.
		if (obj != null) {
			return obj.getObjectId().toString();
		}
		return null;
	}

	private void setSchema(IDfSession session, String schemaID)
			throws DfException, IOException, SAXException {

		// The object is fetched for both schema types, but its content is used only for XSD.
		IDfSysObject sysObj = (IDfSysObject) session.getObject(new DfId(
				schemaID));
		// get schema content from schema if it is XSD type
		InputStream is = null;
		// get Schema Content From Default Template if it is FORM type
		if (getSchemaType() == SchemaType.FORM) {
			is = getFormSchemaStream(session, schemaID);

		} else if (getSchemaType() == SchemaType.XSD) {
			is = sysObj.getContent();
		}

		try {
			SchemaFactory factory = SchemaFactory
					.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
			Source schemaSource = new StreamSource(is);
			schema = factory.newSchema(schemaSource);
		} finally {
			// The content stream is closed whether or not schema compilation succeeds.
			if (is != null) {
				is.close();
			}
		}
	}

	private static InputStream getFormSchemaStream(IDfSession session,
			String schemaID) throws DfException {
		// The template service comes from the local client, bound to this session's session
		// manager. It reads the schema for the given object ID in this session's repository.
		IDfClient client = DfClient.getLocalClient();
		IPrintFormTemplateService printFormTemplateService = (IPrintFormTemplateService) client
				.newService(IPrintFormTemplateService.class.getName(), session
						.getSessionManager());
		return printFormTemplateService.getSchemaContentFromTemplate(new DfId(
				schemaID), session.getDocbaseName());
	}

	public static InputStream getFormContentAsXML(InputStream is)
			throws Exception {

		// Extracts the XML instance from the ODF content, selected by the two literal names passed
		// here; getDocument uses it for form data.
		return ODFContentUtility.getXMLInstance(StringUtility
				.getOutputStream(is), "Model 1", "dm_data");
	}
}
