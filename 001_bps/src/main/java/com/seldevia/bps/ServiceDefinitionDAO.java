/*
 * Converts service definitions between XML and ServiceDefinition objects in both directions.
 * Loading parses a stream into a DOM, pulls each section out with XPath, and assembles a
 * ServiceDefinition; the session-aware overload then resolves endpoint and email-template
 * parameters in its configuration map. Saving rebuilds a DOM with the same element layout and
 * serializes it, so a saved definition reads back through the same paths. The class holds no
 * instance state: the static element names and paths are all it shares between the reading and
 * writing methods.
 */
package com.seldevia.bps;

import com.seldevia.bps.endpoint.EndpointConverterUtil;
import com.seldevia.bps.functions.Function;
import com.seldevia.bps.functions.FunctionLocator;
import com.seldevia.bps.functions.FunctionType;
import com.seldevia.bps.functions.Type;
import com.seldevia.bps.schema.SchemaConfig;
import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.bps.utils.EmailTemplateUtil;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.client.IDfSession;

import java.awt.Point;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServiceDefinitionDAO {

	/**
	 * Absolute XPath expressions evaluated against the whole parsed document by load; they must
	 * match the element names that getServiceDefinitionDocument writes, or a saved definition
	 * would read back with empty sections.
	 */
	private static String NAME_PATH = "/ServiceDefinition/Name";

	private static String RUNTIME_MODULENAME_PATH = "/ServiceDefinition/RuntimeModuleName";

	private static String DESIGN_MODULENAME_PATH = "/ServiceDefinition/DesignModuleName";

	private static String SERVICE_CONFIGURATION_PARAMETERS_PATH = "/ServiceDefinition/Configuration/Parameter";

	private static String INPUT_MSG_COPY_RULES_PATH = "/ServiceDefinition/InputMsgCopyRules/MappingRule";

	private static String OUPUT_MSG_COPY_RULES_PATH = "/ServiceDefinition/OutputMsgCopyRules/MappingRule";
	
	private static String CORRELATION_MSG_COPYRULE = "CorrelationMsgCopyRules";
	
	/**
	 * Assembled from CORRELATION_MSG_COPYRULE, so the path that is read and the element that is
	 * written share one name.
	 */
	private static String CORRELATION_MSG_COPY_RULES_PATH = "/ServiceDefinition/" + CORRELATION_MSG_COPYRULE + "/MappingRule";

	/**
	 * Bare element names used when writing, and as relative XPath steps when reading a single
	 * rule, tree node or parameter.
	 */
	private static String SERVICE_DEFINITION = "ServiceDefinition";

	private static String RUNTIME_MODULENAME = "RuntimeModuleName";

	private static String DESIGN_MODULENAME = "DesignModuleName";

	private static String CONFIGURATION = "Configuration";

	private static String PARAMETER = "Parameter";

	private static String INPUT_MSG_COPYRULE = "InputMsgCopyRules";

	private static String OUTPUT_MSG_COPYRULE = "OutputMsgCopyRules";

	private static String COPY_RULE = "MappingRule";

	private static String FUNCTION_NAME = "FunctionName";

	private static String LOCATION = "Location";

	/**
	 * appendCopyRules and getCopyRules spell these two tags as literals with the same text, so
	 * changing either constant alone does not change the XML.
	 */
	public static final String X_POS = "XPosition";

	public static final String Y_POS = "YPosition";

	private static String NAME = "Name";

	private static String VALUE = "Value";

	private static String FROM = "From";

	private static String TO = "To";
	
	private static String RULE_TYPE = "RuleType";
	
	private static String TARGET_WRITE_OPTION = "TargetWriteOption";
	
	private static String TREE_NODE = "TreeNode";
	
	private static String DISPLAYNAME = "DisplayName";
	
	private static String FULLNAME = "FullName";
	
	private static String TYPE = "Type";
	
	private static String REPEATING = "Repeating";
	
	private static String WRITABLE_NODE = "WritableNode";
	
	private static String NODE_PATH = "NodeLocation";
	
	private static String USER_DEFINED_INPUT_TREE_NODE = "UserDefinedInputTreeNodes";
	
	private static String USER_DEFINED_OUTPUT_TREE_NODE = "UserDefinedOutputTreeNodes";
	
	/**
	 * Each resolves to every TreeNode under its container element, for example
	 * /ServiceDefinition/UserDefinedInputTreeNodes/TreeNode.
	 */
	private static String USER_DEFINED_INPUT_TREE_NODES = "/ServiceDefinition" + "/" + USER_DEFINED_INPUT_TREE_NODE + "/" + TREE_NODE;
	
	private static String USER_DEFINED_OUTPUT_TREE_NODES = "/ServiceDefinition" + "/" + USER_DEFINED_OUTPUT_TREE_NODE + "/" + TREE_NODE;
	
	private static String SCHEMA_CONFIG = "SchemaConfig";
	
	private static String SCHEMA_OBJECT_PATH = "SchemaObjectPath";
	
	private static String SCHEMA_OBJECT_ID = "SchemaObjectID";
	
	private static String SCHEMA_ELEMENT_NAME = "SchemaElementName";
	
	private static String SCHEMA_TYPE = "SchemaType";
	
	private static String TRANSLATOR = "Translator";
	
	private static String TARGET_NODE_PATH = "TargetNodePath";
	
	private static String TARGET_NODE_PATH_LOCATION = "TargetNodePathLocation";
	
	public static String PROCESS_DATA = "PROCESS_DATA";
	
	public static String SERVICE_DATA = "SERVICE_DATA";
	
	private static String INPUT_SCHEMA_CONFIG = "InputSchemaConfigs";
	
	private static String OUTPUT_SCHEMA_CONFIG = "OutputSchemaConfigs";
	
	/**
	 * Each resolves to every SchemaConfig under its container element, for example
	 * /ServiceDefinition/InputSchemaConfigs/SchemaConfig.
	 */
	private static String INPUT_SCHEMA_CONFIGS = "/ServiceDefinition" + "/" + INPUT_SCHEMA_CONFIG + "/" + SCHEMA_CONFIG;
	
	private static String OUTPUT_SCHEMA_CONFIGS = "/ServiceDefinition" + "/" + OUTPUT_SCHEMA_CONFIG + "/" + SCHEMA_CONFIG;

	public ServiceDefinitionDAO()
	{
	}

	/**
	 * Parses the stream and delegates to load(Document), folding the three parse failures into
	 * ServiceDefinitionConfigError with the cause kept.
	 */
	public ServiceDefinition load(InputStream is)
			throws ServiceDefinitionConfigError {
		// Checked only when the JVM runs with assertions enabled (-ea).
		assert (is != null);
		try {
			Document doc = XMLUtils.parse(is);
			return load(doc);
		} catch (IOException ex) {
			throw new ServiceDefinitionConfigError(
					"Error in reading content from IO stream", ex);
		} catch (ParserConfigurationException ex) {
			throw new ServiceDefinitionConfigError(
					"Error in parsing xml document", ex);
		} catch (SAXException ex) {
			throw new ServiceDefinitionConfigError(
					"Error in parsing xml document", ex);
		}
	}
       
        /**
         * Reads every section first and only then checks the three mandatory values. A malformed
         * rule or tree node therefore fails with its own exception before the mandatory-value
         * message can appear.
         */
        public ServiceDefinition load(Document doc)
			throws ServiceDefinitionConfigError {
		try {

			String name = XMLUtils.getElementValue(doc, NAME_PATH);
			String runtimeModuleName = XMLUtils.getElementValue(doc,
					RUNTIME_MODULENAME_PATH);
			String designModuleName = XMLUtils.getElementValue(doc,
					DESIGN_MODULENAME_PATH);
			// Both maps are keyed by the Name of the same Parameter elements, so a name's value
			// and type can be paired by key.
			Map configParams = getConfigParams(doc);
			Map configTypes = getConfigTypes(doc);
			NodeList inputMsgCopyrulesNl = XMLUtils.getElements(doc,
					INPUT_MSG_COPY_RULES_PATH);
			// A section with no matching elements yields a zero-length array, because the array is
			// sized from the NodeList length.
			MappingRule inputMsgCopyRules[] = getCopyRules(inputMsgCopyrulesNl);
			NodeList outputMsgCopyrulesNl = XMLUtils.getElements(doc,
					OUPUT_MSG_COPY_RULES_PATH);
			MappingRule outputMsgCopyRules[] = getCopyRules(outputMsgCopyrulesNl);
			MappingRule correlationMsgCopyRules[] = getCopyRules(XMLUtils.getElements(doc, CORRELATION_MSG_COPY_RULES_PATH));
			ServiceTreeNode userDefinedInputTreeNodes[] = getMappingParams(XMLUtils.getElements(doc, USER_DEFINED_INPUT_TREE_NODES));
			ServiceTreeNode userDefinedOutputTreeNodes[] = getMappingParams(XMLUtils.getElements(doc, USER_DEFINED_OUTPUT_TREE_NODES));
			SchemaConfig inputSchemas[] = getSchemaConfigs(XMLUtils.getElements(doc, INPUT_SCHEMA_CONFIGS));
			SchemaConfig outputSchemas[] = getSchemaConfigs(XMLUtils.getElements(doc, OUTPUT_SCHEMA_CONFIGS));

			// Name, runtime module name and design module name must all be non-empty; missing
			// elements fail here rather than producing a partial definition.
			if (StringUtils.isEmpty(name) || StringUtils.isEmpty(runtimeModuleName) || StringUtils.isEmpty(designModuleName))
				throw new ServiceDefinitionConfigError(
						"Values for mandatory parameter name, "
								+ "runtime module name or designmodulename is not specified");
			return new ServiceDefinition(name,
					runtimeModuleName, designModuleName, configParams,
					configTypes, inputMsgCopyRules, outputMsgCopyRules, correlationMsgCopyRules, userDefinedInputTreeNodes, userDefinedOutputTreeNodes, inputSchemas, outputSchemas);
		} catch (XPathExpressionException ex) {
			throw new ServiceDefinitionConfigError(
					"Error in evaluating xpath expressions", ex);
		}
       }

      
        /**
         * Loads the definition from the stream, then post-processes its configuration map using
         * the session.
         */
        public ServiceDefinition load(IDfSession session,InputStream is)
			throws ServiceDefinitionConfigError {
		ServiceDefinition sd = load(is);
		// This is the map held by the loaded definition; it is what the update utilities below
		// receive.
		Map<String, String> configParams = sd.getConfigParams();
		/*
		 * Endpoint parameters are resolved only when an endpoint URN is set;
		 * the DQL outbound and inbound modules additionally require their
		 * docbase check / different docbase flag to be true
		 */
		if ((!sd.getRuntimeModuleName().equals(
				"DQLOutboundRuntimeModule") || ClassConversionUtils
				.convertToBoolean(configParams
						.get("DOCBASE_CHECK_CONFIG_PARAM")))
				&& (!sd.getRuntimeModuleName().equals(
						"DQLInboundRuntimeModule") || ClassConversionUtils
						.convertToBoolean(configParams
								.get("CONNECT_TO_DIFFERENT_DOCBASE_CONFIG_PARAM")))
				&& !StringUtils.isEmpty(configParams
						.get("ENDPOINT_URN")) && session != null) {
			// Example: a DQLOutboundRuntimeModule definition with DOCBASE_CHECK_CONFIG_PARAM false
			// fails the first clause, so this call is skipped even though ENDPOINT_URN is set; for
			// a module other than the two DQL ones, a non-empty ENDPOINT_URN and a non-null
			// session are enough.
			EndpointConverterUtil.updateEndpointParams(session, configParams);
		}
		// This test is independent of the endpoint branch, so an email module with both URNs set
		// goes through both updates.
		if (sd.getRuntimeModuleName()
				.equals("EmailOutboundRuntimeModule")
				&& !StringUtils.isEmpty(configParams
						.get("EMAIL_TEMPLATE_URN"))) {
			EmailTemplateUtil.updateEmailTemplateParams(session,
					configParams);
		}
		return sd;
	}
       
        /**
         * Builds the document, marks the root with the xsi declarations, and writes it to the
         * stream.
         */
        public void save(ServiceDefinition serviceDef, OutputStream os)
			throws ServiceDefinitionConfigError {
		try {
			Document doc = getServiceDefinitionDocument(serviceDef);
			Element docElt = doc.getDocumentElement();

			/*
			 * declare the xsi namespace and the schema location on the root
			 * element
			 */
			docElt.setAttribute("xmlns:xsi",
					"http://www.w3.org/2001/XMLSchema-instance");

			// The xsi:nil attributes that addParameterNode puts on empty values use the xsi
			// prefix; the namespace declared on the root covers them, even though it is added
			// after the tree is built.
			docElt.setAttribute("xsi:noNamespaceSchemaLocation",
					"activity.xsd");
			XMLUtils.saveDocument(os, doc);
		} catch (Exception ex) {
			throw new ServiceDefinitionConfigError(
					"Error in serializing service definition ", ex);
		}

	}

	/**
	 * Writes the children in a fixed order: Name, RuntimeModuleName, DesignModuleName,
	 * Configuration, the three copy-rule containers, the two tree-node containers and the two
	 * schema containers.
	 */
	private Document getServiceDefinitionDocument(ServiceDefinition serviceDef)
			throws ParserConfigurationException {
		DocumentBuilder docBuilder = XMLUtils.getDocumentBuilder();
		Document doc = docBuilder.newDocument();
		Element serviceDefElt = doc.createElement(SERVICE_DEFINITION);
		doc.appendChild(serviceDefElt);
		XMLUtils.appendChildElement(serviceDefElt, NAME,
				serviceDef.getName());
		XMLUtils.appendChildElement(serviceDefElt, RUNTIME_MODULENAME,
				serviceDef.getRuntimeModuleName());
		XMLUtils.appendChildElement(serviceDefElt, DESIGN_MODULENAME,
				serviceDef.getDesignModuleName());
		appendConfigElt(serviceDefElt, serviceDef.getConfigParams(),
				serviceDef.getConfigTypes());
		// Container elements are written even when their array is empty or null, so on load the
		// matching path finds zero children instead of a missing element.
		Element inputMsgCopyRuleElt = XMLUtils.appendChildElement(serviceDefElt,
				INPUT_MSG_COPYRULE, null);
		appendCopyRules(serviceDef.getInputMsgCopyRules(),
				inputMsgCopyRuleElt);
		Element outputMsgCopyRuleElt = XMLUtils.appendChildElement(
				serviceDefElt, OUTPUT_MSG_COPYRULE, null);
		appendCopyRules(serviceDef.getOutputMsgCopyRules(),
				outputMsgCopyRuleElt);
		Element correlationMsgCopyRuleElt = XMLUtils.appendChildElement(
				serviceDefElt, CORRELATION_MSG_COPYRULE, null);
		appendCopyRules(serviceDef.getCorrelationMsgCopyRules(),
				correlationMsgCopyRuleElt);
		Element inputNodeElement = XMLUtils.appendChildElement(serviceDefElt,
				USER_DEFINED_INPUT_TREE_NODE, null);
		appendServiceTreeNode(serviceDef.getUserDefinedInputTreeNodes(), inputNodeElement);
		Element outputNodeElement = XMLUtils.appendChildElement(serviceDefElt,
				USER_DEFINED_OUTPUT_TREE_NODE, null);
		appendServiceTreeNode(serviceDef.getUserDefinedOutputTreeNodes(), outputNodeElement);
		Element inputSchemas = XMLUtils.appendChildElement(
				serviceDefElt, INPUT_SCHEMA_CONFIG, null);
		appendSchemas(serviceDef.getInputSchemas(), inputSchemas);
		Element outputSchemas = XMLUtils.appendChildElement(
				serviceDefElt, OUTPUT_SCHEMA_CONFIG, null);
		appendSchemas(serviceDef.getOutputSchemas(), outputSchemas);
		return doc;
	}

	/**
	 * Writes one MappingRule element per rule; a null array writes nothing and leaves the
	 * container empty.
	 */
	private void appendCopyRules(MappingRule copyRules[], Element parentElt) {
		for (int i = 0; copyRules != null && i < copyRules.length; i++) {
			Element copyRuleElt = XMLUtils.appendChildElement(parentElt,
					COPY_RULE, null);
			XMLUtils.appendChildElement(copyRuleElt, FUNCTION_NAME, copyRules[i]
					.getFunction().getName());
			Element locationElt = XMLUtils.appendChildElement(copyRuleElt,
					LOCATION, null);
			// A null location is stored as 0,0. Otherwise the double coordinates are truncated to
			// int, so a point at x 120 and y 45 becomes the text "120" and "45".
			XMLUtils.appendChildElement(locationElt, "XPosition",
					copyRules[i].getLocation() == null ? "0" : Integer
							.toString((int) copyRules[i].getLocation().getX()));
			XMLUtils.appendChildElement(locationElt, "YPosition",
					copyRules[i].getLocation() == null ? "0" : Integer
							.toString((int) copyRules[i].getLocation().getY()));
			Element fromElt = XMLUtils
					.appendChildElement(copyRuleElt, FROM, null);
			// Each source is written as its own Value child in array order, and getCopyRules reads
			// them back into the same order.
			String from[] = copyRules[i].getFrom();
			for (String aFrom : from) {
				XMLUtils.appendChildElement(fromElt, "Value", aFrom);
			}

			XMLUtils.appendChildElement(copyRuleElt, TO, copyRules[i].getTo());
			// Rule type and write option are written through their string getters, and
			// getCopyRules hands these strings back to the MappingRule constructor.
			XMLUtils.appendChildElement(copyRuleElt, RULE_TYPE, copyRules[i].getRuleTypeStr());
			XMLUtils.appendChildElement(copyRuleElt, TARGET_WRITE_OPTION, copyRules[i].getTargetWriteOptionStr());
		}

	}
	
	/**
	 * Writes one TreeNode element per node; a null array returns early and leaves the container
	 * empty.
	 */
	private void appendServiceTreeNode(ServiceTreeNode mappingParamServiceDefns[], Element parentElt) {
		if(mappingParamServiceDefns == null) {
			return;
		}
		for(ServiceTreeNode mappingParam : mappingParamServiceDefns) {
			Element mappingParamElement = XMLUtils.appendChildElement(parentElt,
					TREE_NODE, null);
			XMLUtils.appendChildElement(mappingParamElement, FULLNAME, mappingParam.getFullName());
			XMLUtils.appendChildElement(mappingParamElement, DISPLAYNAME, mappingParam.getDisplayName());
			// The int type is written as decimal text, which getMappingParams turns back into an
			// int with Integer.parseInt.
			XMLUtils.appendChildElement(mappingParamElement, TYPE, Integer.toString(mappingParam.getType()));
			XMLUtils.appendChildElement(mappingParamElement, REPEATING, Boolean.toString(mappingParam.isRepeating()));
			XMLUtils.appendChildElement(mappingParamElement, WRITABLE_NODE, Boolean.toString(mappingParam.isWritableNode()));
			XMLUtils.appendChildElement(mappingParamElement, NODE_PATH, mappingParam.getNodePath());
		}
	}
       
	
	/**
	 * Writes each schema config as Parameter entries named after the SchemaConfig fields, the form
	 * getSchemaConfigs queries by name.
	 */
	private void appendSchemas(SchemaConfig schemaConfigs[], Element parentElt) {
		if(schemaConfigs == null) {
			return;
		}
		for(SchemaConfig schemaConfig : schemaConfigs) {
			Element schemaConfigElement = XMLUtils.appendChildElement(parentElt,
					SCHEMA_CONFIG, null);
			addParameterNode(schemaConfigElement, SCHEMA_OBJECT_PATH, schemaConfig.getSchemaObjectPath());
			// Object ID and translator carry their own type strings; the other entries use the
			// string type supplied by the three-argument overload.
			addParameterNode(schemaConfigElement, SCHEMA_OBJECT_ID, schemaConfig.getObjectID(), schemaConfig.getObjectIDType(), false);
			addParameterNode(schemaConfigElement, SCHEMA_ELEMENT_NAME, schemaConfig.getSchemaElementName());
			// The type and node path location are stored as their toString text, which is what
			// setType and setNodePathLocation receive on load.
			addParameterNode(schemaConfigElement, SCHEMA_TYPE, schemaConfig.getType().toString());
			addParameterNode(schemaConfigElement, TRANSLATOR, schemaConfig.getTranslator(), schemaConfig.getTranslatorType(), false);
			addParameterNode(schemaConfigElement, TARGET_NODE_PATH, schemaConfig.getTargetNodePath());
			addParameterNode(schemaConfigElement, TARGET_NODE_PATH_LOCATION, schemaConfig.getTargetNodePathLocation().toString());
		}
	}

	/**
	 * Writes each configuration entry as a Parameter with Name, Value and Type, in the map's
	 * iteration order.
	 */
	private void appendConfigElt(Element serviceDescElt,
			Map<String, String> configParams, Map<String, String> configTypes) {
		Element configElt = XMLUtils.appendChildElement(serviceDescElt,
				CONFIGURATION, null);
		for (Map.Entry<String, String> configParamEntry : configParams.entrySet()) {
			String value = configParamEntry.getValue();
			// A key with no entry in configTypes gives a null type, which is passed on unchanged.
			String type = configTypes.get(configParamEntry.getKey());
			// Configuration values are always written as CDATA.
			addParameterNode(configElt, configParamEntry.getKey(), value, type, true);
		}

	}

	/**
	 * Convenience form that uses the string type and plain text content.
	 */
	private Element addParameterNode(Element parentElement, String name,
			String value) {
		return addParameterNode(parentElement, name, value, Type.getTypeString(FunctionType.DOCUMENTUM_STRING_TYPE), false);
	}

	/**
	 * Appends a Parameter element holding Name, Value and Type children and returns it.
	 */
	private Element addParameterNode(Element parentElement, String name,
			String value, String type, boolean forceUseCDATA) {
		Element paramElt = XMLUtils.appendChildElement(parentElement, PARAMETER,
				null);
		XMLUtils.appendChildElement(paramElt, NAME, name);
		Element valueElt;
		if (forceUseCDATA)
			valueElt = XMLUtils.appendCDATAChildElement(paramElt, VALUE, value);
		else
			valueElt = XMLUtils.appendChildElement(paramElt, VALUE, value);
		// A null or empty value is marked xsi:nil="true" so that empty and absent can be told
		// apart in the XML; save declares the xsi prefix on the root.
		if (value == null || "".equals(value))
			valueElt.setAttribute("xsi:nil", "true");
		XMLUtils.appendChildElement(paramElt, TYPE, type);
		return paramElt;
	}

	/**
	 * Rebuilds one MappingRule per MappingRule element, keeping document order in the returned
	 * array.
	 */
	private MappingRule[] getCopyRules(
			NodeList nl) throws XPathExpressionException {
		MappingRule copyRules[] = new MappingRule[nl.getLength()];
		for (int i = 0; i < nl.getLength(); i++) {
			Element copyRuleElt = (Element) nl.item(i);

			String functionName = XMLUtils.getElementValue(copyRuleElt,
					FUNCTION_NAME);
			// The function is resolved by name through the shared FunctionLocator instance.
			Function function = FunctionLocator.getInstance().getFunction(
					functionName);

			String xValue = XMLUtils.getElementValue(copyRuleElt,
					(new StringBuilder()).append(LOCATION).append("/")
							.append("XPosition").toString());
			String yValue = XMLUtils.getElementValue(copyRuleElt,
					(new StringBuilder()).append(LOCATION).append("/")
							.append("YPosition").toString());
			// Both positions must be integer text; "120" and "45" give Point(120, 45), and
			// non-numeric text makes Integer.parseInt throw NumberFormatException, which this
			// method does not catch.
			Point location = new Point(Integer.parseInt(xValue), Integer
					.parseInt(yValue));
			// The path From/Value is relative to the current rule, so it only collects this rule's
			// sources.
			NodeList fromValues = XMLUtils.getElements(copyRuleElt, (new StringBuilder()).append(FROM).append("/").append("Value").toString());
			String from[] = new String[fromValues.getLength()];
			for (int j = 0; j < fromValues.getLength(); j++)
				from[j] = XMLUtils.getElementValue(fromValues.item(j));

			String to = XMLUtils.getElementValue(copyRuleElt, TO);
			
			String ruleTypeStr = XMLUtils.getElementValue(copyRuleElt, RULE_TYPE);
			String targetWriteOptionStr = XMLUtils.getElementValue(copyRuleElt, TARGET_WRITE_OPTION);
			
			// When either the rule type or the write option is empty, the four-argument
			// constructor is used instead of the one that takes both strings.
			if(ruleTypeStr.equals("") || targetWriteOptionStr.equals("")) {
				copyRules[i] = new MappingRule(function, from, to, location);
			} else {
				copyRules[i] = new MappingRule(function, from, to, location, ruleTypeStr, targetWriteOptionStr);
			}			
		}

		return copyRules;
	}
	
	/**
	 * Rebuilds each SchemaConfig through its Builder from the Parameter entries written by
	 * appendSchemas.
	 */
	private SchemaConfig[] getSchemaConfigs(NodeList nl) throws XPathExpressionException {
		SchemaConfig[] schemaConfigs =  new SchemaConfig[nl.getLength()];
		for (int i = 0; i < nl.getLength(); i++) {	
			Element schemaConfigElt = (Element) nl.item(i);
			SchemaConfig.Builder schemaConfigBuilder = new SchemaConfig.Builder();
			// Selects a parameter by name, for example Parameter[Name='SchemaObjectPath']/Value
			// yields the Value text of the entry whose Name is SchemaObjectPath.
			String schemaObjectPath = XMLUtils.getElementValue(schemaConfigElt, PARAMETER + "[" +  NAME + "=" + "'" +SCHEMA_OBJECT_PATH + "']" + "/" + VALUE);
			String objectID = XMLUtils.getElementValue(schemaConfigElt, PARAMETER + "[" +  NAME + "=" + "'" +SCHEMA_OBJECT_ID + "']" + "/" + VALUE);
			String elementName = XMLUtils.getElementValue(schemaConfigElt, PARAMETER + "[" +  NAME + "=" + "'" +SCHEMA_ELEMENT_NAME + "']" + "/" + VALUE);
			schemaConfigBuilder.setSchemaInfo(objectID, schemaObjectPath, elementName);
			
			schemaConfigBuilder.setType(XMLUtils.getElementValue(schemaConfigElt, PARAMETER + "[" +  NAME + "=" + "'" +SCHEMA_TYPE + "']" + "/" + VALUE));
			schemaConfigBuilder.setTranslator(XMLUtils.getElementValue(schemaConfigElt, PARAMETER + "[" +  NAME + "=" + "'" +TRANSLATOR + "']" + "/" + VALUE));
			schemaConfigBuilder.setNodePath(XMLUtils.getElementValue(schemaConfigElt, PARAMETER + "[" +  NAME + "=" + "'" +TARGET_NODE_PATH + "']" + "/" + VALUE));
			schemaConfigBuilder.setNodePathLocation(XMLUtils.getElementValue(schemaConfigElt, PARAMETER + "[" +  NAME + "=" + "'" +TARGET_NODE_PATH_LOCATION + "']" + "/" + VALUE));
			schemaConfigs[i] = schemaConfigBuilder.build();
		}
		return schemaConfigs;
	}
	
	
	/**
	 * Rebuilds one ServiceTreeNode per TreeNode element, in document order.
	 */
	private ServiceTreeNode[] getMappingParams(NodeList nl) throws XPathExpressionException {
		ServiceTreeNode[] mappingParams = new ServiceTreeNode[nl.getLength()];
		for (int i = 0; i < nl.getLength(); i++) {	
			Element treeNodeElt = (Element) nl.item(i);			
			String nodeLocation = XMLUtils.getElementValue(treeNodeElt, NODE_PATH);
			
			String fullName = XMLUtils.getElementValue(treeNodeElt, FULLNAME);
			String displayName = XMLUtils.getElementValue(treeNodeElt, DISPLAYNAME);
			// The type must be integer text, as appendServiceTreeNode writes it; other text makes
			// parseInt throw.
			int type = Integer.parseInt(XMLUtils.getElementValue(treeNodeElt, TYPE));
			
			// Boolean.parseBoolean yields true only for "true" in any letter case, so any other
			// text, or null, reads as false.
			boolean repeating = Boolean.parseBoolean(XMLUtils.getElementValue(treeNodeElt, REPEATING));
			boolean writableNode = Boolean.parseBoolean(XMLUtils.getElementValue(treeNodeElt, WRITABLE_NODE));
			mappingParams[i] = new ServiceTreeNode(nodeLocation, fullName, displayName, type, repeating, writableNode);
		}
		return mappingParams;
	}

	/**
	 * Maps each configuration Parameter's Name to its Value, keeping document order in a
	 * LinkedHashMap.
	 */
	private Map<String, String> getConfigParams(Document doc) throws XPathExpressionException {
		NodeList nl = XMLUtils.getElements(doc,
				SERVICE_CONFIGURATION_PARAMETERS_PATH);
		Map<String, String> configParams = new LinkedHashMap<>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			String name = XMLUtils.getElementValue(node, NAME);
			String value = XMLUtils.getElementValue(node, VALUE);
			// With a duplicate name, the later value replaces the earlier one but keeps the first
			// entry's position in the order.
			configParams.put(name, value);
		}

		return configParams;
	}
	
	/**
	 * Builds the same key set as getConfigParams, but maps each name to its Type text; a duplicate
	 * name keeps the later type.
	 */
	private Map<String, String> getConfigTypes(Document doc) throws XPathExpressionException {
		NodeList nl = XMLUtils.getElements(doc,
				SERVICE_CONFIGURATION_PARAMETERS_PATH);
		Map<String, String> configTypes = new LinkedHashMap<>();
		for (int i = 0; i < nl.getLength(); i++) {
			Node node = nl.item(i);
			String name = XMLUtils.getElementValue(node, NAME);
			String type = XMLUtils.getElementValue(node, TYPE);
			configTypes.put(name, type);
		}

		return configTypes;
	}

}
