/*
 * Prepares one fresh docbase per class, a bps.xml naming it, listener modules deployed by the Ant
 * file, and two installed processes: "Orders" starts on an HTTP initiate and "Shop" on a
 * web-service initiate. Only then does it start the web application in an embedded Jetty on a free
 * port, because booting the framework reads that configuration and docbase. The tests drive the
 * application over HTTP and read the resulting workflows through the shared static session. One
 * test stops and restarts the web application, so the tests share the running framework.
 */
package com.seldevia.bps.inbound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bps.inbound.utils.InstallationLocator;
import com.seldevia.bps.inbound.webservice.ListWebservices;
import com.seldevia.bps.test.FunctionalTestUtils;
import com.seldevia.bps.test.ProcessCreator;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfId;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

import javax.servlet.ServletException;

import org.apache.log4j.Logger;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

/**
 * The web application of src/main/webapp in Jetty: its listener modules are deployed with
 * deploy.xml, and installed processes start on their HTTP and web-service initiate activities;
 * the boot servlet starts the framework from the configuration "bps".
 */
public class InboundWebApplicationTest {
	private static final String DOCBASE = "InboundWebApplicationTest";

	private static Server server;

	private static WebAppContext webApp;

	private static String base;

	private static IDfSession session;

	private static String shopId;

	@BeforeClass
	public static void deployAndStart() throws Exception {
		// a new docbase for each run, in the folder that surefire sets
		File target = new File("target").getAbsoluteFile();
		File docbases = new File(System.getProperty("docbase.dir"));
		docbases.mkdirs();
		// Removes every file whose name starts with the docbase name and a dot, so all stores of
		// the earlier docbase go, not only one file.
		for (File file : docbases.listFiles((dir, name) -> name.startsWith(DOCBASE + "."))) {
			file.delete();
		}
		File conf = new File(target, DOCBASE);
		conf.mkdirs();
		// Points InstallationLocator at this folder, so the framework reads the bps.xml written
		// next.
		System.setProperty(InstallationLocator.CONFIG_DIR_PROPERTY, conf.getPath());
		// The one docbase connection uses the same credentials as the Ant deployment and the test
		// session.
		Files.write(new File(conf, "bps.xml").toPath(), ("<config><polling_interval>600</polling_interval><connections><docbase-connection>"
				+ "<docbase>" + DOCBASE + "</docbase><user>tester</user><password>secret</password>"
				+ "</docbase-connection></connections></config>").getBytes(StandardCharsets.UTF_8));

		// the listener modules of the main classes, deployed by the README's Ant file
		Project ant = new Project();
		ant.init();
		// User properties are set before configureProject so deploy.xml sees them, and in Ant they
		// take precedence over properties the file defines.
		ant.setUserProperty("jar", new File(target, "inbound-listeners.jar").getPath());
		ant.setUserProperty("docbase", DOCBASE);
		ant.setUserProperty("user", "tester");
		ant.setUserProperty("password", "secret");
		ProjectHelper.configureProject(ant, new File("deploy.xml"));
		ant.executeTarget("deploy");

		// installed processes whose initiate activities are an HTTP and a web-service receive activity
		IDfSessionManager manager = DocbaseUtils.createIDfSessionManager(DOCBASE, "tester", "secret");
		// Kept static so the tests can load the workflows the requests start.
		session = manager.getSession(DOCBASE);
		createProcess(manager, "Orders", "initiate.xml");
		// The Shop process id is kept because the web-service endpoint address contains it.
		shopId = createProcess(manager, "Shop", "initiate-ws.xml");

		// Port 0 lets Jetty bind any free port; the real port is read from the connector after
		// start.
		server = new Server(0);
		webApp = new WebAppContext("src/main/webapp", "/bps");
		// With parent-first loading, the web application uses the test classpath's classes, so the
		// framework and task-creator singletons the tests inspect are the same instances the
		// application uses.
		webApp.setParentLoaderPriority(true);
		server.setHandler(webApp);
		server.start();
		// The base ends with "/bps/", so the tests append paths without a leading slash.
		base = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/bps/";
	}

	/**
	 * Creates the process from example/process.xml, sets the exec subtype of its Initiate activity
	 * to 2, stores the named definition file as that activity's content and returns the process
	 * id.
	 */
	private static String createProcess(IDfSessionManager manager, String name, String definition) throws Exception {
		IDfProcessEx process = new ProcessCreator(resource("process.xml")).createProcess(manager, DOCBASE, name, "tester");
		IDfActivity initiate = (IDfActivity) session.getObject(new DfId(FunctionalTestUtils.getActivityID(process, "Initiate")));
		initiate.setExecSubtype(2);
		ByteArrayOutputStream content = new ByteArrayOutputStream();
		// The definition points at a fixed WSDL file URL, which is replaced by the file: URI of
		// the copy under target/test-classes so the listener can open it; if the text is absent,
		// the content stays as read.
		content.write(new String(Files.readAllBytes(new File("target/test-classes/example/" + definition).toPath()), StandardCharsets.UTF_8)
				.replace("file:/srv/bps/orders.wsdl", new File("target/test-classes/example/orders.wsdl").toURI().toString()).getBytes(StandardCharsets.UTF_8));
		initiate.setContent(content);
		initiate.save();
		return process.getObjectId().toString();
	}

	@AfterClass
	public static void stop() throws Exception {
		// Stopping Jetty also stops the web application and with it the framework.
		server.stop();
	}

	private static InputStream resource(String name) {
		return InboundWebApplicationTest.class.getResourceAsStream("/example/" + name);
	}

	/**
	 * The framework is expected to be running from boot; stopping the web application must shut it
	 * down and remove the task creator for the suffix "orders".
	 */
	@Test
	public void bootStartsTheFrameworkAndStopShutsItDown() throws Exception {
		BPSInboundFramework framework = BPSInboundFramework.getInstance();
		assertTrue(framework.isStarted());
		assertEquals("bps", webApp.getServletContext().getAttribute("config"));
		// the framework's messages reach the appenders of the logger "bps"
		assertTrue(Logger.getRootLogger().getAppender("console") != null);
		// Exactly one listener manager, for the single docbase named in bps.xml.
		assertEquals(Arrays.asList(DOCBASE), Arrays.asList(framework.getAllListenerManagers()));
		assertTrue(HTTPURLSuffixToTaskCreator.getInstance().getURLSuffixToTaskCreator("orders") != null);

		webApp.stop();
		assertFalse(framework.isStarted());
		assertNull(HTTPURLSuffixToTaskCreator.getInstance().getURLSuffixToTaskCreator("orders"));

		// Restarted so that tests run after this one still find the framework running.
		webApp.start();
		assertTrue(framework.isStarted());
	}

	@Test
	public void startWithoutConfigFails() throws Exception {
		// A bare context runs BPSInboundServlet with no config init-param; init order 1 makes it
		// initialize during start, and the test expects start to rethrow the servlet's
		// ServletException.
		Server bare = new Server(0);
		ServletContextHandler context = new ServletContextHandler();
		context.addServlet(BPSInboundServlet.class, "/").setInitOrder(1);
		bare.setHandler(context);
		try {
			bare.start();
			fail("the start must fail without the init-param config");
		} catch (ServletException e) {
			assertEquals("Parameter 'config' must be defined in web.xml.", e.getMessage());
		} finally {
			// Stopped in finally so the server is released whether start fails or not.
			bare.stop();
		}
	}

	/**
	 * The mapping rules of the Orders definition map the form parameter customer to the variable
	 * customerName, and the response body is the id of the new workflow.
	 */
	@Test
	public void httpPostStartsAWorkflowWithTheMappedValues() throws Exception {
		HttpURLConnection post = request("http/orders", "POST");
		post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		write(post, "customer=Ann");
		assertEquals(200, post.getResponseCode());
		IDfWorkflowEx workflow = (IDfWorkflowEx) session.getObject(new DfId(read(post.getInputStream())));
		assertEquals(1, workflow.getRuntimeState());
		assertEquals("Ann", workflow.getPrimitiveVariableValue("customerName"));

		// An unknown suffix gives 404, and the message holds the full request URL.
		HttpURLConnection unknown = request("http/nosuch", "POST");
		write(unknown, "customer=Bob");
		assertEquals(404, unknown.getResponseCode());
		assertTrue(read(unknown.getErrorStream()).contains("No Listener configured for request url : " + base + "http/nosuch"));
	}

	@Test
	public void webServicePublishesTheWsdlAndStartsAWorkflowOnAPost() throws Exception {
		// The published WSDL's soap:address location must be rewritten to base + webservice/<Shop
		// process id>/Orders.
		HttpURLConnection wsdl = request("webservice/Shop?WSDL", "GET");
		assertEquals(200, wsdl.getResponseCode());
		Document doc = XMLUtils.parse(wsdl.getInputStream());
		String address = base + "webservice/" + shopId + "/Orders";
		assertEquals(address, doc.getElementsByTagNameNS("http://schemas.xmlsoap.org/wsdl/soap/", "address").item(0)
				.getAttributes().getNamedItem("location").getNodeValue());

		// Without "?WSDL" the request is rejected with 400, and an unknown process name gives 404.
		HttpURLConnection noWsdl = request("webservice/Shop", "GET");
		assertEquals(400, noWsdl.getResponseCode());
		assertTrue(read(noWsdl.getErrorStream()).contains("The URL should end with ?WSDL."));
		assertEquals(404, request("webservice/Nosuch?WSDL", "GET").getResponseCode());

		// Posts straight to the endpoint address. The SOAPAction value is quoted as SOAP 1.1
		// headers are, and the body elements are found by tag name, so an envelope without
		// namespaces is enough.
		HttpURLConnection post = (HttpURLConnection) new URL(address).openConnection();
		post.setRequestMethod("POST");
		post.setRequestProperty("SOAPAction", "\"urn:submit\"");
		write(post, "<Envelope><Body><submit><customer>Cy</customer></submit></Body></Envelope>");
		assertEquals(200, post.getResponseCode());
		IDfWorkflowEx workflow = (IDfWorkflowEx) session.getObject(new DfId(read(post.getInputStream())));
		assertEquals("Cy", workflow.getPrimitiveVariableValue("customerName"));

		// Exactly one endpoint is expected, because only Shop has a web-service initiate activity.
		List<ListWebservices.WSDLInfo> endpoints = ListWebservices.getWebservicesEndpointInfo();
		assertEquals(1, endpoints.size());
		assertEquals("Shop", endpoints.get(0).getProcessName());
		assertEquals("webservice/" + shopId, endpoints.get(0).getWsdlUrl());
		assertEquals(Collections.singletonMap("Orders", Arrays.asList("submit")), endpoints.get(0).getOperations());
	}

	/**
	 * Opening the connection sends nothing; the request goes out when its output or response is
	 * first used.
	 */
	private static HttpURLConnection request(String path, String method) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
		connection.setRequestMethod(method);
		return connection;
	}

	/**
	 * setDoOutput must come before getOutputStream, and closing the stream finishes the request
	 * body.
	 */
	private static void write(HttpURLConnection connection, String body) throws Exception {
		connection.setDoOutput(true);
		OutputStream out = connection.getOutputStream();
		out.write(body.getBytes(StandardCharsets.UTF_8));
		out.close();
	}

	/**
	 * The "\A" delimiter makes the whole stream a single token; an empty stream gives "".
	 */
	private static String read(InputStream in) {
		Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
		return scanner.hasNext() ? scanner.next() : "";
	}
}
