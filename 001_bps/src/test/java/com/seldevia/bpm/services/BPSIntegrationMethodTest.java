/*
 * Builds a fresh docbase once for the class: it registers a structured data type, packs the
 * ExampleService classes into a jar deployed as a module, creates the process, and stores the
 * service definition as the content of the Greet activity. Each test then starts its own workflow
 * through startWorkflow and runs BPSIntegrationMethod on that workflow's Greet workitem. The
 * static fields filled by deployServiceAndProcess carry the session and the ids to both tests.
 * Because each test has its own workflow, the tests do not depend on each other's order. The first
 * test checks the docbase through the session and DQL; the second captures log output.
 */
package com.seldevia.bpm.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bps.outbound.ExampleService;
import com.seldevia.bps.outbound.Service;
import com.seldevia.bps.services.DfLoggerEventListener;
import com.seldevia.bps.test.FunctionalTestUtils;
import com.seldevia.bps.test.ProcessCreator;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.bps.utils.anttasks.BOFModuleManager;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.SimpleLayout;
import org.apache.log4j.WriterAppender;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The BPSIntegration method runs the example service, deployed as a module, on the workitem of
 * an automatic activity: input rules read a primitive and a structured variable, the output rules
 * write a variable and the attribute of a package (created and bound on the way), and the workitem
 * ends finished; a second run on it fails.
 */
public class BPSIntegrationMethodTest {
	/**
	 * Names the docbase, and also the database file deleted before each run, so every run starts
	 * empty.
	 */
	private static final String DOCBASE = "BPSIntegrationMethodTest";

	/**
	 * Opened once in deployServiceAndProcess and shared by startWorkflow and both tests.
	 */
	private static IDfSession session;

	/**
	 * Used to create workflows, and matched against the process id in the logged request and
	 * response lines.
	 */
	private static String processId;

	/**
	 * Greet's activity: its workitem is the one the method runs on, and its id appears in the
	 * request log line.
	 */
	private static String activityId;

	/**
	 * Passed to addStartActivity so that each new workflow starts at Initiate.
	 */
	private static String initiateActivityId;

	/**
	 * After Greet completes, the one remaining dormant workitem must belong to this activity.
	 */
	private static String archiveActivityId;

	/**
	 * The order of steps matters: the type info is saved before the process is created, and the
	 * definition is stored on Greet only after the process exists, because its id comes from the
	 * process.
	 */
	@BeforeClass
	public static void deployServiceAndProcess() throws Exception {
		// a new docbase for each run
		new File(System.getProperty("docbase.dir"), DOCBASE + ".mv.db").delete();
		// These credentials must match the ones later passed to BPSIntegrationMethod.main and
		// execute.
		IDfSessionManager sessionManager = DocbaseUtils.createIDfSessionManager(DOCBASE, "tester", "secret");
		session = sessionManager.getSession(DOCBASE);

		// the structured data type Customer with the attribute address.city
		IDfPersistentObject attribute = session.newObject("dmc_wfsd_type_info");
		// One dmc_wfsd_type_info object links the attribute path address.city of Customer to the
		// element attribute address_city, as a single, non-repeating value.
		attribute.setString("sdt_name", "Customer");
		attribute.setString("element_type_name", "dmc_wfsd_element_customer");
		attribute.setString("attr_element_type_name", "address_city");
		attribute.setInt("attr_type", 2);
		attribute.setInt("attr_is_repeating", 0);
		attribute.setRepeatingString("attr_sdt_name", 0, "address.city");
		attribute.save();

		// the service module, deployed the way CreateBOFModuleTask deploys one
		File jar = new File("target/example-service.jar");
		// The class directory is derived from ExampleService's code source, so this works only
		// when the classes are loaded from a directory of class files.
		File classes = new File(new File(ExampleService.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "com/seldevia/bps/outbound");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		for (File file : classes.listFiles()) {
			// The prefix also takes nested class files such as ExampleService$1.class, which the
			// module needs alongside the main class.
			if (file.getName().startsWith("ExampleService")) {
				out.putNextEntry(new JarEntry("com/seldevia/bps/outbound/" + file.getName()));
				out.write(Files.readAllBytes(file.toPath()));
			}
		}
		// The jar must be closed, and so complete, before createStandardBOFModule reads it.
		out.close();
		// The module is registered as ExampleRuntimeModule, with ExampleService as the
		// implementation class and Service as the interface; of the file arrays, only the one
		// holding the jar is non-empty.
		BOFModuleManager.createStandardBOFModule(session, "ExampleRuntimeModule", ExampleService.class.getName(), Service.class.getName(),
				new File[0], new File[] { jar }, new String[0], new File[0], false);

		IDfProcessEx process = new ProcessCreator(resource("example-process.xml")).createProcess(sessionManager, DOCBASE, "Example", "tester");
		processId = process.getObjectId().toString();
		activityId = FunctionalTestUtils.getActivityID(process, "Greet");
		initiateActivityId = FunctionalTestUtils.getActivityID(process, "Initiate");
		archiveActivityId = FunctionalTestUtils.getActivityID(process, "Archive");
		IDfActivity greet = (IDfActivity) session.getObject(new DfId(activityId));
		ByteArrayOutputStream definition = new ByteArrayOutputStream();
		// The service definition XML is read from the test classpath and saved as the content of
		// Greet.
		definition.write(Files.readAllBytes(new File(BPSIntegrationMethodTest.class.getResource("/com/seldevia/bps/outbound/example-service.xml").toURI()).toPath()));
		greet.setContent(definition);
		greet.save();
	}

	/**
	 * Returns null when the resource is missing, which would then fail inside ProcessCreator.
	 */
	private static InputStream resource(String name) {
		return BPSIntegrationMethodTest.class.getResourceAsStream("/com/seldevia/bps/outbound/" + name);
	}

	/**
	 * Starts a workflow of the process for the customer and returns the dormant workitem of Greet.
	 */
	private static IDfWorkitem startWorkflow(String customerName, String city) throws Exception {
		IDfWorkflowEx workflow = FunctionalTestUtils.createWorkflow(processId, session);
		workflow.setInitiateAct("Initiate");
		workflow.setPrimitiveObjectValue("customerName", customerName);
		// The XML is built by concatenation, so city must not contain XML markup characters.
		workflow.setStructuredDataTypeVariableValue("customer", XMLUtils.parse(new ByteArrayInputStream(
				("<Customer><address><city>" + city + "</city></address></Customer>").getBytes("UTF-8"))).getDocumentElement());
		// An empty map binds no packages at start.
		FunctionalTestUtils.addStartActivity(initiateActivityId, workflow, new HashMap<String, IDfPersistentObject>());
		workflow.save();
		workflow.execute();
		return ProcessUtils.getWorkItem(workflow, activityId);
	}

	@Test
	public void runsTheServiceOnTheWorkitemAndCompletesIt() throws Exception {
		IDfWorkitem workitem = startWorkflow("Ann", "Oslo");

		// The arguments are docbase, user, password and workitem id.
		BPSIntegrationMethod.main(new String[] { DOCBASE, "tester", "secret", workitem.getObjectId().toString() });

		workitem = (IDfWorkitem) session.getObject(workitem.getObjectId());
		assertEquals(2, workitem.getRuntimeState());
		IDfWorkflowEx workflow = (IDfWorkflowEx) session.getObject(workitem.getWorkflowId());
		assertEquals("Hello Ann from Oslo", workflow.getPrimitiveVariableValue("greeting"));
		// The first package row's r_component_id[0] is the document whose object name the output
		// rules set.
		IDfCollection packages = workitem.getAllPackages(null);
		packages.next();
		assertEquals("Hello Ann from Oslo", ((IDfSysObject) session.getObject(packages.getRepeatingId("r_component_id", 0))).getObjectName());
		packages.close();

		// a finished workitem cannot be completed again: the workflow keeps one workitem for Archive
		try {
			// main lets the DfException for an already finished workitem reach the caller.
			BPSIntegrationMethod.main(new String[] { DOCBASE, "tester", "secret", workitem.getObjectId().toString() });
			fail("a finished workitem must not be completed again");
		} catch (DfException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(workitem.getObjectId() + " cannot be completed: its state is 2"));
		}
		DfQuery query = new DfQuery();
		// The query looks for dormant workitems of this workflow; exactly one must exist, for
		// Archive, so the failed second run did not advance the workflow again.
		query.setDQL("select r_object_id from dmi_workitem where r_workflow_id = '" + workflow.getObjectId() + "' and r_runtime_state = 0");
		IDfCollection dormant = query.execute(session, 0);
		assertTrue(dormant.next());
		assertEquals(archiveActivityId, ((IDfWorkitem) session.getObject(dormant.getId("r_object_id"))).getActDefId().toString());
		assertFalse(dormant.next());
		dormant.close();
	}

	@Test
	public void sendsTheServiceMessagesToTheLog() throws Exception {
		IDfWorkitem workitem = startWorkflow("Bob", "Rome");
		Logger logger = Logger.getLogger(DfLoggerEventListener.class);
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Collects everything logged through DfLoggerEventListener's logger in memory, in
		// SimpleLayout.
		WriterAppender appender = new WriterAppender(new SimpleLayout(), log);
		Level level = logger.getLevel();
		logger.addAppender(appender);
		// DEBUG is needed for the request and response lines; the finally block restores the old
		// level and removes the appender so later code sees the logger unchanged.
		logger.setLevel(Level.DEBUG);
		try {
			BPSIntegrationMethod.execute(DOCBASE, "tester", "secret", workitem.getObjectId().toString());
		} finally {
			logger.setLevel(level);
			logger.removeAppender(appender);
		}
		String messages = log.toString();
		// Message fields are logged as path=value, for example /Message/city=Rome.
		assertTrue(messages, messages.contains("Request Message for process id - " + processId + ": activityId - " + activityId));
		assertTrue(messages, messages.contains("/Message/city=Rome"));
		assertTrue(messages, messages.contains("Response Message for process id - " + processId) && messages.contains("/Message/greeting=Hello Bob from Rome"));
	}
}
