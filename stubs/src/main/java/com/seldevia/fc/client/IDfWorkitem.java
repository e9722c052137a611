// Stand-in for the repository client: a task of a workflow (dmi_workitem).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/** A workitem. r_runtime_state is 0 dormant, 1 acquired, 2 finished. */
public interface IDfWorkitem extends IDfPersistentObject {

	int getRuntimeState() throws DfException;

	void acquire() throws DfException;

	void complete() throws DfException;

	IDfId getWorkflowId() throws DfException;

	IDfId getActDefId() throws DfException;

	IDfActivity getActivity() throws DfException;

	/** The packages of the workflow: r_package_name, r_package_type, r_component_id (repeating). */
	IDfCollection getAllPackages(String attributes) throws DfException;

	/** The attachments of the workflow: r_component_type, r_component_id. */
	IDfCollection getAttachments() throws DfException;
}
