/*
 * Prepares a fresh docbase with a Processing Form folder under /System/Workflow and a form
 * template named Claim. It starts a one-step workflow built by ProcessCreator and takes the Review
 * workitem from it. With FormTemplateName set as transient data, the test writes object_name of
 * the first attachment through setProcessDataValue and then saves the context. After that, the
 * workitem's attachment must be a dm_xfm_form carrying the written name, filed in the Processing
 * Form folder.
 */
package com.seldevia.bps.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.MappingRule;
import com.seldevia.bps.mapper.ProcessDataNode;
import com.seldevia.bps.test.FunctionalTestUtils;
import com.seldevia.bps.test.ProcessCreator;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfSysObject;
import com.seldevia.fc.client.IDfWorkitem;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.junit.Test;

/**
 * An attachment written through its process data path while a form template is named becomes a
 * new form instance of that template, bound to the workitem when the context is saved.
 */
public class WorkItemExecutionContextTest {
	private static final String DOCBASE = "WorkItemExecutionContextTest";

	/**
	 * The parent is given as a path, so the test creates /System/Workflow before the Processing
	 * Form folder inside it.
	 */
	private static IDfSysObject folder(IDfSession session, String parent, String name) throws Exception {
		IDfSysObject folder = (IDfSysObject) session.newObject("dm_folder");
		folder.setObjectName(name);
		folder.link(parent);
		folder.save();
		return folder;
	}

	@Test
	public void attachmentWithFormTemplateIsAFormInstance() throws Exception {
		// Deleting this docbase's database file makes every run start empty. If docbase.dir is
		// unset, the name is resolved against the working directory.
		new File(System.getProperty("docbase.dir"), DOCBASE + ".mv.db").delete();
		IDfSessionManager sessionManager = DocbaseUtils.createIDfSessionManager(DOCBASE, "tester", "secret");
		IDfSession session = sessionManager.getSession(DOCBASE);
		folder(session, "/System", "Workflow");
		folder(session, "/System/Workflow", "Processing Form");
		IDfSysObject template = (IDfSysObject) session.newObject("dm_xfm_form");
		template.setObjectName("Claim");
		template.setString("template_type", "form");
		template.link("/Temp");
		template.save();
		IDfProcessEx process = new ProcessCreator(new ByteArrayInputStream(("<BPM><Process><Packages/><Process_Variables/>"
				+ "<Activities><Activity name=\"Review\" type=\"STEP\"/></Activities></Process></BPM>").getBytes("UTF-8")))
				.createProcess(sessionManager, DOCBASE, "Claims", "tester");
		IDfWorkflowEx workflow = FunctionalTestUtils.createWorkflow(process.getObjectId().toString(), session);
		workflow.save();
		workflow.execute();
		IDfWorkitem workitem = ProcessUtils.getWorkItem(workflow, FunctionalTestUtils.getActivityID(process, "Review"));

		ExecutionContext context = ExecutionContextCreator.createExecutionContext(workitem, session);
		// The template name is set before the attachment is written, because the test expects the
		// write to produce an instance of that named template.
		context.setTransientData("FormTemplateName", "Claim");
		DocbaseUtils.setProcessDataValue(new ProcessDataNode("/Process Data/Attachments[0]/dm_document/object_name"), context, "claim 7",
				MappingRule.OVERWRITE);
		context.save();

		// Attachments are read only after save, since saving is where the new instance is expected
		// to be bound to the workitem.
		IDfCollection attachments = workitem.getAttachments();
		assertTrue(attachments.next());
		assertEquals("dm_xfm_form", attachments.getString("r_component_type"));
		// Value 0 of the repeating r_component_id holds the attached object's id.
		IDfSysObject instance = (IDfSysObject) session.getObject(attachments.getRepeatingId("r_component_id", 0));
		attachments.close();
		assertEquals("claim 7", instance.getObjectName());
		// The lookup by path checks where the instance was filed, not only what it is called.
		assertEquals("claim 7", session.getObjectByPath("/System/Workflow/Processing Form/claim 7").getString("object_name"));
	}
}
