/*
 * Saves a ServiceDefinition through ServiceDefinitionDAO.save into a byte array, loads it back,
 * and compares rules, configuration, tree nodes and schema configs. A second test stores
 * dmc_artifact objects in a docbase, then loads minimal hand-written definitions with a session to
 * check how endpoint and e-mail template URNs expand into configuration parameters.
 */
package com.seldevia.bps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seldevia.bps.functions.FunctionLocator;
import com.seldevia.bps.schema.SchemaConfig;
import com.seldevia.bps.schema.SchemaType;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A service definition saved by ServiceDefinitionDAO loads back with the same rules,
 * configuration, tree nodes and schema configs; loaded with a session, its endpoint and e-mail
 * template parameters are resolved.
 */
public class ServiceDefinitionDAOTest {

	@Test
	public void savedDefinitionLoadsBack() throws Exception {
		// Values holding markup and an empty string must come back equal, so the save and load
		// round trip has to keep both.
		Map<String, String> config = new LinkedHashMap<String, String>();
		config.put("GREETING", "Hello <b>there</b>");
		config.put("EMPTY", "");
		Map<String, String> types = new LinkedHashMap<String, String>();
		types.put("GREETING", "java.lang.Integer");
		// This rule gives a location, rule type 2 and write option 1 explicitly; the out rule
		// omits them and must load as FOR_EACH_RULE and OVERWRITE.
		MappingRule in = new MappingRule(FunctionLocator.getInstance().getFunction("Concat"),
				new String[] { "/Process Data/Process Variables/name", "/Process Data/Packages/Doc/keywords[ALL]" }, "/Message/name", new Point(10, 20), 2, 1);
		MappingRule out = new MappingRule(FunctionLocator.getInstance().getFunction("Copy"),
				new String[] { "/Message/greeting" }, "/Process Data/Process Variables/greeting", null);
		// An empty namespace and translator must still round-trip; PROCESS_DATA makes the schema
		// load back through getInputSchemasForProcessData.
		SchemaConfig schema = new SchemaConfig.Builder().setSchemaInfo("", "/Temp/order.xsd", "order").setType("XSD")
				.setTranslator("").setNodePath("/Process Data/Packages/Doc").setNodePathLocation(ServiceDefinitionDAO.PROCESS_DATA).build();
		// Correlation rules are given as null, yet they load back as an empty array.
		ServiceDefinition sd = new ServiceDefinition("Example", "ExampleRuntimeModule", "ExampleDesignModule", config, types,
				new MappingRule[] { in }, new MappingRule[] { out }, null,
				new ServiceTreeNode[] { new ServiceTreeNode("/Message", "greeting", "Greeting", 2, false, true) }, null,
				new SchemaConfig[] { schema }, null);

		ByteArrayOutputStream os = new ByteArrayOutputStream();
		ServiceDefinitionDAO dao = new ServiceDefinitionDAO();
		dao.save(sd, os);
		ServiceDefinition loaded = dao.load(new ByteArrayInputStream(os.toByteArray()));

		assertEquals("ExampleRuntimeModule", loaded.getRuntimeModuleName());
		assertEquals(config, loaded.getConfigParams());
		assertEquals("java.lang.Integer", loaded.getConfigTypes().get("GREETING"));
		MappingRule rule = loaded.getInputMsgCopyRules()[0];
		assertEquals("Concat", rule.getFunction().getName());
		assertArrayEquals(in.getFrom(), rule.getFrom());
		assertEquals(new Point(10, 20), rule.getLocation());
		assertEquals(2, rule.getRuleType());
		assertEquals(1, rule.getTargetWriteOption());
		rule = loaded.getOutputMsgCopyRules()[0];
		assertEquals("/Process Data/Process Variables/greeting", rule.getTo());
		assertEquals(MappingRule.FOR_EACH_RULE, rule.getRuleType());
		assertEquals(MappingRule.OVERWRITE, rule.getTargetWriteOption());
		assertEquals(0, loaded.getCorrelationMsgCopyRules().length);
		assertEquals("Greeting", loaded.getUserDefinedInputTreeNodes()[0].getDisplayName());
		SchemaConfig loadedSchema = loaded.getInputSchemasForProcessData()[0];
		assertEquals("/Temp/order.xsd", loadedSchema.getSchemaObjectPath());
		assertEquals(SchemaType.XSD, loadedSchema.getType());
		assertEquals(ServiceDefinitionDAO.PROCESS_DATA, loadedSchema.getTargetNodePathLocation());
	}

	/**
	 * Builds the smallest definition the loader accepts; param and value are inserted unescaped,
	 * and Type is left empty.
	 */
	private static ServiceDefinition loadWithSession(IDfSession session, String runtimeModule, String param, String value) throws Exception {
		String xml = "<ServiceDefinition><Name>N</Name><RuntimeModuleName>" + runtimeModule + "</RuntimeModuleName><DesignModuleName>D</DesignModuleName>"
				+ "<Configuration><Parameter><Name>" + param + "</Name><Value>" + value + "</Value><Type/></Parameter></Configuration></ServiceDefinition>";
		return new ServiceDefinitionDAO().load(session, new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
	}

	/**
	 * Properties alternate name and value; pair i/2 goes to index i/2 of both repeating
	 * attributes, so the second pair lands at index 1, and an odd count throws at properties[i +
	 * 1].
	 */
	private static void createArtifact(IDfSession session, String urn, String... properties) throws Exception {
		IDfPersistentObject artifact = session.newObject("dmc_artifact");
		artifact.setString("artifact_urn", urn);
		for (int i = 0; i < properties.length; i += 2) {
			artifact.setRepeatingString("property_name", i / 2, properties[i]);
			artifact.setRepeatingString("property_value", i / 2, properties[i + 1]);
		}
		artifact.save();
	}

	@Test
	public void loadResolvesEndpointAndEmailTemplateParameters() throws Exception {
		IDfSession session = DocbaseUtils.createIDfSessionManager("ServiceDefinitionDAOTest", "tester", "secret").getSession("ServiceDefinitionDAOTest");
		// The suffix keeps the URNs distinct from artifacts left in the same docbase by earlier
		// runs.
		String suffix = Long.toString(System.nanoTime());
		createArtifact(session, "urn:endpoint:app:orders" + suffix, "URL", "http://localhost:8080/orders", "AUTHENTICATION_USERNAME_CONFIG_PARAM", "joe");
		createArtifact(session, "urn:emailtemplate:app:welcome" + suffix, "subject", "Welcome", "body", "<p>Hi</p>", "format", "HTML");

		Map<String, String> config = loadWithSession(session, "HTTPOutboundRuntimeModule", "ENDPOINT_URN", "urn:endpoint:app:orders" + suffix).getConfigParams();
		assertEquals("http://localhost:8080/orders", config.get("URL"));
		// No authentication type was stored, so HTTP_BASIC_AUTHENTICATION is expected to be
		// derived from the endpoint's username property.
		assertEquals("HTTP_BASIC_AUTHENTICATION", config.get("AUTHENTICATION_TYPE_CONFIG_PARAM"));
		config = loadWithSession(session, "EmailOutboundRuntimeModule", "EMAIL_TEMPLATE_URN", "urn:emailtemplate:app:welcome" + suffix).getConfigParams();
		assertEquals("Welcome", config.get("SUBJECT_TEMPLATE"));
		assertEquals("<p>Hi</p>", config.get("MESSAGE_BODYTEMPLATE"));
		// The format property HTML is expected as the content type text/html.
		assertEquals("text/html", config.get("EMAIL_CONTENT_TYPE"));
		// a DQL module without its docbase check leaves the endpoint unresolved
		config = loadWithSession(session, "DQLOutboundRuntimeModule", "ENDPOINT_URN", "urn:endpoint:app:orders" + suffix).getConfigParams();
		// Unlike the HTTP module, the same endpoint URN must not add URL for this module.
		assertEquals(null, config.get("URL"));
	}
}
