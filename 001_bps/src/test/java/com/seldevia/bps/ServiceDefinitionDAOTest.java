package com.seldevia.bps;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.seldevia.bps.functions.FunctionLocator;
import com.seldevia.bps.schema.SchemaConfig;
import com.seldevia.bps.schema.SchemaType;

import java.awt.Point;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

/**
 * A service definition saved by ServiceDefinitionDAO loads back with the same rules,
 * configuration, tree nodes and schema configs.
 */
public class ServiceDefinitionDAOTest {

	@Test
	public void savedDefinitionLoadsBack() throws Exception {
		Map<String, String> config = new LinkedHashMap<String, String>();
		config.put("GREETING", "Hello <b>there</b>");
		config.put("EMPTY", "");
		Map<String, String> types = new LinkedHashMap<String, String>();
		types.put("GREETING", "java.lang.Integer");
		MappingRule in = new MappingRule(FunctionLocator.getInstance().getFunction("Concat"),
				new String[] { "/Process Data/Process Variables/name", "/Process Data/Packages/Doc/keywords[ALL]" }, "/Message/name", new Point(10, 20), 2, 1);
		MappingRule out = new MappingRule(FunctionLocator.getInstance().getFunction("Copy"),
				new String[] { "/Message/greeting" }, "/Process Data/Process Variables/greeting", null);
		SchemaConfig schema = new SchemaConfig.Builder().setSchemaInfo("", "/Temp/order.xsd", "order").setType("XSD")
				.setTranslator("").setNodePath("/Process Data/Packages/Doc").setNodePathLocation(ServiceDefinitionDAO.PROCESS_DATA).build();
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
}
