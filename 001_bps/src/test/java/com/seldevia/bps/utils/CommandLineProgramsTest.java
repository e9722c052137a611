package com.seldevia.bps.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bps.ServiceDefinitionDAO;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The command-line programs, run through their main methods (or, for UpdateServiceDefinition,
 * whose main ends the JVM, the method it calls) against a docbase of the stand-in.
 */
public class CommandLineProgramsTest {
	private static final String DOCBASE = "CommandLineProgramsTest";

	private static final String INTEGRATION = "/System/Workflow/Activity Templates/Integration";

	private static final String[] LOGIN = { DOCBASE, "tester", "secret" };

	private static IDfSessionManager sessionManager;

	private static IDfSession session;

	@BeforeClass
	public static void openNewDocbase() throws Exception {
		System.setProperty("docbase.dir", "target/docbases");
		File[] files = new File("target/docbases").listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			if (files[i].getName().startsWith(DOCBASE + ".")) {
				files[i].delete();
			}
		}
		sessionManager = DocbaseUtils.createIDfSessionManager(DOCBASE, "tester", "secret");
		session = sessionManager.getSession(DOCBASE);
	}

	@AfterClass
	public static void release() {
		sessionManager.release(session);
	}

	private static IDfActivity activity(String name, String folder, int definitionState) throws Exception {
		IDfActivity activity = (IDfActivity) session.newObject("dm_activity");
		activity.setObjectName(name);
		activity.link(folder);
		activity.save();
		if (definitionState > 0) {
			activity.validate();
		}
		if (definitionState > 1) {
			activity.install();
		}
		return activity;
	}

	private static IDfPersistentObject find(String qualification) throws Exception {
		return session.getObjectByQualification(qualification);
	}

	private static String methodId() throws Exception {
		return find("dm_method where object_name = 'BPSIntegration'").getObjectId().toString();
	}

	/** What main prints on System.out. */
	private static String output(Runnable main) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		System.setOut(new PrintStream(bytes, true));
		try {
			main.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

	@Test
	public void populateCreatesItsAutomaticTemplatePairEvenWithoutTheIconFiles() throws Exception {
		PopulateServiceDefinition.main(LOGIN);

		Set<String> inputMethods = new HashSet<String>();
		IDfCollection coll = DocbaseUtils.executeQuery(session, "select r_object_id from dm_activity where FOLDER('"
				+ INTEGRATION + "') and a_content_type = 'xml'", 0);
		while (coll.next()) {
			IDfActivity template = (IDfActivity) session.getObject(coll.getId("r_object_id"));
			assertEquals(1, template.getInt("exec_type"));
			assertEquals(methodId(), template.getString("exec_method_id"));
			assertEquals("2", template.getDefinitionState());
			inputMethods.add(new ServiceDefinitionDAO().load(template.getContent()).getConfigParams().get("CUSTOMERDATA_INPUT_METHOD"));
			// the icon files of the designer's machine are missing here: no icon is uploaded
			assertNull(find("dm_document where object_name = '" + template.getString("special_app") + "'"));
		}
		coll.close();
		assertEquals(new HashSet<String>(Arrays.asList("THROUGH_MAPPER", "MANUAL_INPUT")), inputMethods);
	}

	@Test
	public void updateReplacesTheServiceDefinitionOfTheNamedActivity() throws Exception {
		String xml = "<ServiceDefinition><Name>Order Intake</Name><RuntimeModuleName>HTTPInboundRuntimeModule</RuntimeModuleName>"
				+ "<DesignModuleName>HTTPInboundDesignModule</DesignModuleName></ServiceDefinition>";
		IDfActivity activity = activity("Order Intake", "/Temp", 0);

		new UpdateServiceDefinition(sessionManager, DOCBASE).save("Order Intake", new ByteArrayInputStream(xml.getBytes("UTF-8")));
		activity = (IDfActivity) find("dm_activity where object_name = 'Order Intake'");
		assertEquals("xml", activity.getContentType());
		assertEquals("HTTPInboundRuntimeModule", new ServiceDefinitionDAO().load(activity.getContent()).getRuntimeModuleName());

		try {
			new UpdateServiceDefinition(sessionManager, DOCBASE).save("No Such Activity", new ByteArrayInputStream(xml.getBytes("UTF-8")));
			fail("an activity that does not exist was updated");
		} catch (NullPointerException expected) {
			// no activity of that name
		}
	}

	@Test
	public void checkReportsWhatIsPresentAndWhatIsMissing() throws Exception {
		for (String name : new String[] { "Config", "Flow", "Sample" }) {
			IDfSysObject folder = (IDfSysObject) session.newObject("dm_folder");
			folder.setObjectName(name);
			folder.link("/System/Workflow");
			folder.save();
		}

		String report = output(new Runnable() {
			public void run() {
				try {
					CheckBPSModules.main(LOGIN);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		String nl = System.getProperty("line.separator");
		assertTrue(report, report.contains("Query Result: All the required System/Workflow for BPM is present"));
		assertTrue(report, report.contains("Query Result: The following 1 are the list of Object Types not installed:" + nl + "bpm_cutoff" + nl));
	}

	@Test
	public void validateResetsTheExecutionAttributesOfTheListedTemplates() throws Exception {
		activity("HTTP Inbound - Step", INTEGRATION, 2);
		activity("Email Inbound - Initiate", INTEGRATION, 1);
		activity("JMS Outbound", INTEGRATION, 0);
		activity("Custom Template", INTEGRATION, 2);

		ValidateActivtyTemplates.main(LOGIN);

		IDfActivity step = (IDfActivity) find("dm_activity where object_name = 'HTTP Inbound - Step'");
		assertEquals("0 1 dm_bps_inbound_user 0", step.getInt("exec_type") + " " + step.getExecSubtype() + " "
				+ step.getString("performer_name") + " " + step.getDefinitionState());
		IDfActivity initiate = (IDfActivity) find("dm_activity where object_name = 'Email Inbound - Initiate'");
		assertEquals("0 2 dm_bps_inbound_user 0", initiate.getInt("exec_type") + " " + initiate.getExecSubtype() + " "
				+ initiate.getString("performer_name") + " " + initiate.getDefinitionState());
		IDfActivity outbound = (IDfActivity) find("dm_activity where object_name = 'JMS Outbound'");
		assertEquals("1 0 " + methodId(), outbound.getInt("exec_type") + " " + outbound.getExecSubtype() + " "
				+ outbound.getString("exec_method_id"));
		// a template that the program does not list stays installed
		assertEquals("2", ((IDfActivity) find("dm_activity where object_name = 'Custom Template'")).getDefinitionState());
	}

	@Test
	public void setAttributesUpdatesTheListenerRowsUpToAMalformedLine() throws Exception {
		IDfActivity receiveOrder = activity("Receive Order", "/Temp", 2);
		receiveOrder.setExecSubtype(2);
		receiveOrder.save();
		IDfActivity receivePayment = activity("Receive Payment", "/Temp", 2);
		receivePayment.setExecSubtype(1);
		receivePayment.save();
		IDfProcessEx process = (IDfProcessEx) session.newObject("dm_process");
		process.setObjectName("Orders");
		process.addActivity("Receive Order", receiveOrder.getObjectId(), "INITIATE", 0);
		process.addActivity("Receive Payment", receivePayment.getObjectId(), "STEP", 0);
		process.save();
		for (IDfActivity activity : new IDfActivity[] { receiveOrder, receivePayment }) {
			IDfPersistentObject listener = session.newObject("dmc_bps_listener");
			listener.setString("listener_act_id", activity.getObjectId().toString());
			listener.save();
		}
		File file = new File("target/listeners.txt");
		FileWriter writer = new FileWriter(file);
		writer.write("# process::activity::preferred instance::run in all instances\n\nOrders::Receive Order::BPS_2::true\n");
		writer.close();

		SetAttributesInListenerTable.main(new String[] { DOCBASE, "tester", "secret", file.getPath() });
		IDfPersistentObject row = find("dmc_bps_listener where listener_act_id = '" + receiveOrder.getObjectId() + "'");
		assertEquals("BPS_2 true", row.getString("preferred_instance") + " " + row.getBoolean("run_in_all_instances"));

		writer = new FileWriter(file);
		writer.write("Orders::Receive Payment::BPS_3\nOrders::Receive Order\n");
		writer.close();
		try {
			SetAttributesInListenerTable.main(new String[] { DOCBASE, "tester", "secret", file.getPath() });
			fail("a line without a preferred instance was accepted");
		} catch (Exception expected) {
			assertTrue(expected.getMessage().contains("Orders::Receive Order does not have the required parameters"));
		}
		// the line before the malformed one is saved
		row = find("dmc_bps_listener where listener_act_id = '" + receivePayment.getObjectId() + "'");
		assertEquals("BPS_3 false", row.getString("preferred_instance") + " " + row.getBoolean("run_in_all_instances"));
	}

	@Test
	public void docbaseVerificationListsTheDocbasesOfThisHost() throws Exception {
		String listing = output(new Runnable() {
			public void run() {
				try {
					DocbaseVerificationUtils.main(new String[0]);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		assertTrue(listing, listing.contains("docbase name is: " + DOCBASE + System.getProperty("line.separator")));
	}
}
