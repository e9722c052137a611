/*
 * Runs ExampleService through AbstractServiceTest. The class first sets the system properties for
 * the docbase and login. The test then loads the service definition and workflow state from the
 * classpath, sets the workflow variables, executes, and checks both the greeting variable and the
 * name of the Order package object.
 */
package com.seldevia.bps.outbound;

import static org.junit.Assert.assertEquals;

import com.seldevia.bps.test.AbstractServiceTest;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.client.IDfSysObject;

import java.io.ByteArrayInputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example service run through AbstractServiceTest, as its documentation shows: the service
 * definition and the sample workflow state from the classpath, the mockup context in between.
 */
public class ExampleServiceTest extends AbstractServiceTest {

	@BeforeClass
	public static void testDocbase() {
		// The properties are set in BeforeClass so that they already hold when setup opens the
		// test docbase.
		System.setProperty("test.docbase", "ExampleServiceTest");
		System.setProperty("test.user", "tester");
		System.setProperty("test.password", "secret");
	}

	@Override
	protected Service createService() {
		return new ExampleService();
	}

	@Test
	public void mapsTheVariablesThroughTheService() throws Exception {
		setup("com/seldevia/bps/outbound/example-service.xml", "com/seldevia/bps/outbound/example-state.xml");
		// The expected result assumes that the copy rules carry customerName to /Message/name and
		// the customer's address city to /Message/city.
		context.setPrimitiveObjectValue("customerName", "Ann");
		context.setStructuredDataTypeVariableValue("customer", XMLUtils.parse(new ByteArrayInputStream(
				"<Customer><address><city>Oslo</city></address></Customer>".getBytes("UTF-8"))).getDocumentElement());
		execute();
		assertEquals("Hello Ann from Oslo", context.getPrimitiveVariableValue("greeting"));
		// fetch reloads the package object, so the name checked is the one saved in the
		// repository.
		IDfSysObject order = (IDfSysObject) context.getPackageObject("Order");
		order.fetch(null);
		assertEquals("Hello Ann from Oslo", order.getObjectName());
		// destroy runs only when the assertions pass.
		destroy();
	}
}
