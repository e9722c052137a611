/*
 * Runs one stored message: the constructor parses the message XML, setProcessingActivity loads
 * each attachment that an input schema path points to into a SchemaProcessor keyed by full-name
 * XPath, and getInputNodeValue answers mapping lookups from constants, from those schemas or from
 * the message itself. Schema lookups only see what setProcessingActivity registered, so it must
 * come first. Each file read, the message included, is listed in messageRelatedFiles, and
 * doPostProcessing deletes that list after an error-free run.
 */
package com.seldevia.bps.inbound.messageStore;

import com.seldevia.bps.DataNode;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.ServiceDefinition;
import com.seldevia.bps.inbound.AbstractTask;
import com.seldevia.bps.inbound.ActivityProcessingInfo;
import com.seldevia.bps.schema.SchemaData;
import com.seldevia.bps.schema.SchemaDefinition;
import com.seldevia.bps.schema.SchemaProcessor;
import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.bps.utils.XPathExpression;
import com.seldevia.bps.utils.XPathUtils;
import com.seldevia.fc.client.IDfSessionManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

public class GenericTask extends AbstractTask {
	private Document inputDocument;
	private List<File> messageRelatedFiles = new ArrayList<File>();
	private SchemaProcessor schemaProcessor;
	private ServiceDefinition serviceDefinition;
	private File dataDir;

	/**
	 * activityProcInfos must hold at least one entry, because the first one supplies the service
	 * definition; a message that does not parse as XML fails construction.
	 */
	public GenericTask(IDfSessionManager manager, String docbaseName, List<ActivityProcessingInfo> activityProcInfos, File messageFile) throws Exception {
		super(manager, docbaseName, activityProcInfos, null);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities from the message file
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setExpandEntityReferences(false);
		DocumentBuilder builder = factory.newDocumentBuilder();
		inputDocument = builder.parse(messageFile);
		schemaProcessor = new SchemaProcessor();
		messageRelatedFiles.add(messageFile);
		// Data files live in a "data" directory beside the message file, e.g. store/msg1.xml uses
		// store/data.
		dataDir = new File(messageFile.getAbsoluteFile().getParentFile(), MessageStoreConstants.MESSAGE_STORE_DATA_DIR);
		serviceDefinition = activityProcInfos.get(0).getReceiveActivityInfo().getServiceDef();
	}

	/**
	 * Throws IOException unless the path's canonical form lies below the data directory; the
	 * trailing separator keeps a sibling such as /m/data2/x from matching /m/data, and rejects the
	 * data directory itself.
	 */
	private File resolveDataFile(String path) throws IOException {
		File file = new File(path);
		String basePath = dataDir.getCanonicalPath() + File.separator;
		if (!file.getCanonicalPath().startsWith(basePath)) {
			throw new IOException("File " + path + " is not inside the message data directory " + dataDir);
		}
		return file;
	}


	protected String getCorrelationId() throws Exception {
		String xpathExpr = serviceDefinition.getConfigParams().get("CORRELATION_XPATH").toString();
		String corrId = XPathUtils.getValue(inputDocument, xpathExpr);
		return corrId;
	}


	/**
	 * An [ALL] path stores one attachment path per matching node, so several schemas are
	 * registered under one key, which getInputNodeValue later reads back as a List; other paths
	 * register exactly one.
	 */
	public void setProcessingActivity(ActivityProcessingInfo activityInfo) throws Exception {
		Set<String> inputSchemaDefKeys = activityInfo.getInputSchemaDefKeySet();				
		for (String targetNodePath : inputSchemaDefKeys) {
			String targetNodeFullNamePath = GenericDataNode.getFullNameXPath(targetNodePath);
			if (targetNodePath.contains("[ALL]")) {
				String[] nodeValues = XPathUtils.getValues(inputDocument, targetNodeFullNamePath);
				for (String nodeValue : nodeValues) {
					File xmlAttachment = resolveDataFile(nodeValue);
					SchemaDefinition schemaDefn = activityInfo.getInputSchemaDef(targetNodePath);
					SchemaData schemaData = new SchemaData(schemaDefn.getDocument(xmlAttachment));
					schemaData.setContentName("");
					schemaData.setContentType("");
					schemaProcessor.addSchema(schemaData, targetNodeFullNamePath);
					messageRelatedFiles.add(xmlAttachment);
				}
			}
			else {
				String nodeValue = XPathUtils.getValue(inputDocument, targetNodeFullNamePath);
				File xmlAttachment = resolveDataFile(nodeValue);
				SchemaDefinition schemaDefn = activityInfo.getInputSchemaDef(targetNodePath);
				SchemaData schemaData = new SchemaData(schemaDefn.getDocument(xmlAttachment));
				schemaData.setContentName("");
				schemaData.setContentType("");
				schemaProcessor.addSchema(schemaData, targetNodeFullNamePath);
				messageRelatedFiles.add(xmlAttachment);
			}
		}
	}

	/**
	 * Constants are returned unchanged; other nodes resolve through a registered schema when they
	 * carry a schema XPath, else through the message itself.
	 */
	public Object getInputNodeValue(DataNode from) throws Exception {
		GenericDataNode fromNode = (GenericDataNode)from;
		if (fromNode.isConstant()) {			
			return fromNode.getConstantValue();
		}
		XPathExpression schemaXpath = fromNode.getDataNodeXpathExpressionForSchema();
		String treeNodeXpath = fromNode.getDataNodeXpathExpression();
		if (schemaXpath != null) {
			// For [ALL] one value is taken from every schema registered under this node's path,
			// in registration order.
			if (fromNode.isXpathExpressionContainsALL()) {
				List<Object> retValue = new ArrayList<Object>();
				for (SchemaData schemaData : schemaProcessor.getSchemas(treeNodeXpath)) {
					retValue.add(schemaData.getValue(schemaXpath));
				}
				return retValue;
			}
			else {
				SchemaData schemaData = schemaProcessor.getSchema(treeNodeXpath);
				return schemaData.getValue(schemaXpath);
			}
		}
		// Without a schema XPath the value is read from the message at the node's full-name XPath
		// and converted to the class named by its type attribute, as a List when the path has
		// [ALL].
		if (fromNode.isXpathExpressionContainsALL()) {
			Object[] nodeValues = XPathUtils.getValues(inputDocument, treeNodeXpath);
			// Types come from a parallel XPath and are paired with values by position, so value i
			// is converted with type i.
			String[] nodeTypes = XPathUtils.getValues(inputDocument, treeNodeXpath+"/@"+MessageStoreConstants.MESSAGE_STORE_ELEMENT_TYPE);
			List<Object> objects = new ArrayList<Object>();
			int i=0;
			for (Object nodeValue : nodeValues) {
				String nodeType = nodeTypes[i++];
				// A Byte[] value holds a data file path, so it is checked against the data
				// directory, queued for deletion and passed on as a File.
				if (nodeType != null && nodeType.equals(MessageStoreConstants.Byte_Array)) {
					nodeValue = resolveDataFile(nodeValue.toString());
					messageRelatedFiles.add((File)nodeValue);
				}
				Class typeClass = Utils.getClass(nodeType);
				objects.add(ClassConversionUtils.convertObject(nodeValue, typeClass));
			}
			return objects;
		}
		Object nodeValue = XPathUtils.getValue(inputDocument, treeNodeXpath);
		String nodeType = XPathUtils.getValue(inputDocument, treeNodeXpath+"/@"+MessageStoreConstants.MESSAGE_STORE_ELEMENT_TYPE);
		if (nodeType != null && nodeType.equals(MessageStoreConstants.Byte_Array)) {
			nodeValue = resolveDataFile(nodeValue.toString());
			messageRelatedFiles.add((File)nodeValue);
		}
		Class typeClass = Utils.getClass(nodeType);
		return ClassConversionUtils.convertObject(nodeValue, typeClass);
	}

	protected void setOutputNodeValue(ExecutionContext context, DataNode fromNode, Object value, int targetWriteOption) throws Exception {

	}


	/**
	 * After a failure the files stay in the store, where processFailedMessages can pick the
	 * message up again.
	 */
	protected void doPostProcessing(ExecutionContext context, Throwable error) throws Exception {
		if (error == null) {
			for (ListIterator<File> iterator = messageRelatedFiles.listIterator(); iterator.hasNext();) {
				File file = iterator.next();
				file.delete();
			}
		}
	}
}
