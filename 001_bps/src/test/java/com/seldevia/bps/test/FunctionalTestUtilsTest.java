package com.seldevia.bps.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bpm.IDfWorkitemEx;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.bps.utils.XMLUtils;
import com.seldevia.fc.client.IDfPackage;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.test.PackageLoader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A process made by ProcessCreator from its XML description runs as a workflow: its workitems
 * follow the activities, and its variables are found by a correlation query.
 */
public class FunctionalTestUtilsTest {
	private static final String DOCBASE = "FunctionalTestUtilsTest";

	private static final String PROCESS = "<BPM><Process><Packages><Package name=\"Order\" type=\"dm_document\" flag=\"1\"/></Packages>"
			+ "<Process_Variables><Variable name=\"amount\" type=\"INTEGER\"/><Variable name=\"customer\" sdt=\"Customer\"/></Process_Variables>"
			+ "<Activities><Activity name=\"Review\" type=\"STEP\"/><Activity name=\"Archive\" type=\"END\"/></Activities></Process></BPM>";

	private static IDfSessionManager sessionManager;

	private static IDfSession session;

	private static IDfProcess process;

	@BeforeClass
	public static void createProcess() throws Exception {
		System.setProperty("docbase.dir", "target/docbases");
		File[] old = new File("target/docbases").listFiles();
		for (int i = 0; old != null && i < old.length; i++) {
			if (old[i].getName().startsWith(DOCBASE + ".")) {
				old[i].delete();
			}
		}
		sessionManager = DocbaseUtils.createIDfSessionManager(DOCBASE, "tester", "secret");
		session = sessionManager.newSession(DOCBASE);
		// the structured data type Customer: a name and repeating phone numbers
		String[][] attributes = { { "name", "customer_name", "0" }, { "phone", "phone", "1" } };
		for (String[] attribute : attributes) {
			IDfPersistentObject info = session.newObject("dmc_wfsd_type_info");
			info.setString("sdt_name", "Customer");
			info.setRepeatingString("attr_sdt_name", 0, attribute[0]);
			info.setString("element_type_name", "dmc_wfsd_customer");
			info.setString("attr_element_type_name", attribute[1]);
			info.setInt("attr_type", 2);
			info.setString("attr_is_repeating", attribute[2]);
			info.save();
		}
		IDfProcessEx created = new ProcessCreator(new ByteArrayInputStream(PROCESS.getBytes("UTF-8"))).createProcess(
				sessionManager, DOCBASE, "Orders", "tester");
		process = (IDfProcess) session.getObject(created.getObjectId());
	}

	private static IDfWorkflowEx startWorkflow() throws Exception {
		IDfWorkflowEx workflow = FunctionalTestUtils.createWorkflow(process.getObjectId().getId(), session);
		Map<String, IDfPersistentObject> packages = new PackageLoader(session, new ByteArrayInputStream(
				"<WorkflowState><Package name=\"Order\" type=\"dm_document\"/></WorkflowState>".getBytes("UTF-8"))).getPackages();
		FunctionalTestUtils.addStartActivity(FunctionalTestUtils.getActivityID(process, "Initiate"), workflow, packages);
		workflow.save();
		workflow.execute();
		return workflow;
	}

	@Test
	public void workitemsFollowTheActivities() throws Exception {
		IDfWorkflowEx workflow = startWorkflow();
		String review = FunctionalTestUtils.getActivityID(process, "Review");
		IDfWorkitemEx workitem = ProcessUtils.getWorkItem(workflow, review);
		assertNotNull(workitem);
		IDfPackage order = (IDfPackage) workitem.getPackageObjectsWithBinding().get(0);
		assertEquals("Order", order.getPackageName());
		assertNotNull(order.getComponentId(0));

		ProcessUtils.completeWorkitem(workitem);
		assertNull(ProcessUtils.getWorkItem(workflow, review));
		IDfWorkitemEx archive = ProcessUtils.getWorkItem(workflow, FunctionalTestUtils.getActivityID(process, "Archive"));
		assertEquals(0, archive.getRuntimeState());
		ProcessUtils.completeWorkitem(archive);
		assertEquals(2, ((IDfWorkflow) session.getObject(workflow.getObjectId())).getRuntimeState());
	}

	@Test
	public void variablesWrittenByAWorkitemCorrelate() throws Exception {
		IDfWorkflowEx workflow = startWorkflow();
		// another workflow of the process with the same amount but no customer does not match
		startWorkflow().setPrimitiveObjectValue("amount", Integer.valueOf(42));
		IDfWorkitemEx workitem = ProcessUtils.getWorkItem(workflow, FunctionalTestUtils.getActivityID(process, "Review"));
		workitem.setPrimitiveObjectValue("amount", "42");
		workitem.setStructuredDataTypeVariableValue("customer", XMLUtils.parse(new ByteArrayInputStream(
				"<Customer><name>Ann</name><phone>1</phone><phone>2</phone></Customer>".getBytes("UTF-8"))).getDocumentElement());
		assertEquals(Integer.valueOf(42), workflow.getPrimitiveVariableValue("amount"));
		assertEquals("Ann", workflow.getStructuredDataTypeVariableValue("customer").getElementsByTagName("name").item(0).getTextContent());

		String processId = process.getObjectId().getId();
		IDfWorkflow found = ProcessUtils.getWorkflowFromCorrelation(session, "SELECT distinct s0.workflow_id FROM dmc_wfsd_element_integer s0, "
				+ "dmc_wfsd_customer s1  WHERE s0.process_id = '" + processId + "' AND s1.process_id = '" + processId
				+ "' AND s0.int_value = 42 AND s1.customer_name = 'Ann' AND ANY s1.phone IN ('2','3') AND s0.workflow_id = s1.workflow_id");
		assertEquals(workflow.getObjectId(), found.getObjectId());
	}
}
