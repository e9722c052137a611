/*
 * Static factories that pick the execution context type from what the caller holds. A work item
 * yields a WorkItemExecutionContext, and a workflow with package info and an owning activity
 * yields a WorkflowExecutionContext. A workflow id string is loaded into a workflow object and
 * paired with that workflow's latest work item.
 */
package com.seldevia.bps.services;

import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.mapper.PackageInfo;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

public class ExecutionContextCreator {
	public static ExecutionContext createExecutionContext(IDfWorkitem taskObj, IDfSession session) throws DfException {
		return new WorkItemExecutionContext(taskObj, session);
	}

	public static ExecutionContext createExecutionContext(IDfWorkflowEx wfObj, PackageInfo[] packageInfo, IDfSession session, String ourOwningActivity) throws DfException {
		return new WorkflowExecutionContext(wfObj, packageInfo, session, ourOwningActivity);
	}

	/**
	 * The object found by workflowId must be an IDfWorkflowEx, or the cast fails. Its own object
	 * id, not the raw argument, is placed in the work-item qualification.
	 */
	public static ExecutionContext createExecutionContext(String workflowId, IDfSession session) throws DfException {
		IDfWorkflowEx workflowObj = (IDfWorkflowEx)session.getObject(new DfId(workflowId));
		// Most recently created work item of the workflow
		IDfWorkitem workItemObj = (IDfWorkitem)session.getObjectByQualification("dmi_workitem where r_workflow_id='" + workflowObj.getObjectId().toString() + "' order by r_creation_date desc");

		return new WorkflowExecutionContext(workflowObj, workItemObj, session);
	}
}
