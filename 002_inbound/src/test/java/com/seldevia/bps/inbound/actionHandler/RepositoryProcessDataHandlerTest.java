/*
 * Builds, in a fresh docbase, a structured data type record, an activity with three packages on
 * one input port, and a process that holds the activity and declares one primitive and one
 * structured variable. It then checks what RepositoryProcessDataHandler reports for that process
 * and activity. The docbase file is deleted once before the test, and the single test creates
 * everything it checks through the shared static session.
 */
package com.seldevia.bps.inbound.actionHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.seldevia.bpm.IDfActivityEx;
import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.sdt.DfStructuredDataTypeDAOFactory;
import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.impl.session.SessionManager;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfLoginInfo;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The handler answers, for an activity of a process, the packages it sees and the types of the
 * process variables.
 */
public class RepositoryProcessDataHandlerTest {
	private static final String DOCBASE = "RepositoryProcessDataHandlerTest";

	private static IDfSession session;

	@BeforeClass
	public static void openDocbase() throws Exception {
		// Removes the docbase file of an earlier run so its objects do not add to what the handler
		// finds; delete just returns false when there is no such file.
		new File(System.getProperty("docbase.dir"), DOCBASE + ".mv.db").delete();
		IDfSessionManager sessionManager = new SessionManager();
		sessionManager.setIdentity(DOCBASE, new DfLoginInfo("tester", "secret"));
		// Static because it is opened in the @BeforeClass method and then shared by the test.
		session = sessionManager.newSession(DOCBASE);
	}

	@Test
	public void answersVisiblePackagesAndVariableTypes() throws Exception {
		// The type info record makes "Customer" known as a structured data type, and it is saved
		// before the process looks that type up by name.
		IDfPersistentObject attribute = session.newObject("dmc_wfsd_type_info");
		attribute.setString("sdt_name", "Customer");
		attribute.setRepeatingString("attr_sdt_name", 0, "name");
		attribute.setString("element_type_name", "dmc_wfsd_customer");
		attribute.setString("attr_element_type_name", "name");
		attribute.setInt("attr_type", 2);
		attribute.save();

		IDfActivityEx activity = (IDfActivityEx) session.newObject("dm_activity");
		activity.setObjectName("Receive");
		activity.addPort("Input:0", "INPUT");
		// Order (flag 1) and Invoice (flag 3) are expected among the visible packages while Hidden
		// (flag 0) is not, so the test pins that a zero flag leaves a package out.
		activity.addPackageInfoEx("Input:0", "Order", "dm_document", DfId.DF_NULLID, null, "", 1);
		activity.addPackageInfoEx("Input:0", "Invoice", "dm_sysobject", DfId.DF_NULLID, null, "", 3);
		activity.addPackageInfoEx("Input:0", "Hidden", "dm_document", DfId.DF_NULLID, null, "", 0);
		activity.save();
		IDfProcessEx process = (IDfProcessEx) session.newObject("dm_process");
		process.setObjectName("Orders");
		process.addVariable("count", IDfPrimitiveType.INTEGER);
		process.addVariable("customer", DfStructuredDataTypeDAOFactory.getDocbaseDAO().lookupStructuredDataType(session, "Customer"));
		// The activity is saved before this call, so the id linked into the process is that of the
		// stored object.
		process.addActivity("Receive", activity.getObjectId(), "STEP", 0);
		process.save();
		String processId = process.getObjectId().getId();
		String activityId = activity.getObjectId().getId();

		ProcessDataHandler handler = new RepositoryProcessDataHandler();
		Map<String, String> visible = new HashMap<String, String>();
		visible.put("Order", "dm_document");
		visible.put("Invoice", "dm_sysobject");
		// Package name maps to package type; Hidden must be absent.
		assertEquals(visible, handler.getVisiblePackageTypes(session, processId, activityId));
		// Only "count" is expected, so the structured variable "customer" must not appear among
		// the primitive types.
		assertEquals(Collections.singletonMap("count", IDfPrimitiveType.INTEGER),
				handler.getPrimitiveVariableTypes(session, processId, activityId));
		// Only the keys are compared, because the value is the looked-up structured type object.
		assertEquals(Collections.singleton("customer"), handler.getSdtVariableTypes(session, processId, activityId).keySet());
		try {
			// An id that belongs to no saved activity must throw a RuntimeException; fail throws
			// an AssertionError, which is not a RuntimeException, so the catch cannot hide it.
			handler.getPrimitiveVariableTypes(session, processId, "0000000000000001");
			fail("an activity that does not exist was answered");
		} catch (RuntimeException expected) {
		}
	}
}
