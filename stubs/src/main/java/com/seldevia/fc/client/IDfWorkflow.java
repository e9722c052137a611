// Stand-in for the repository client: a running process instance (dm_workflow).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

/** A workflow. r_runtime_state is 0 dormant, 1 running, 2 finished, 4 terminated. */
public interface IDfWorkflow extends IDfPersistentObject {

	IDfId getProcessId() throws DfException;

	int getRuntimeState() throws DfException;

	/** Starts the workflow: see the stand-in's workflow engine rules in README. */
	void execute() throws DfException;

	/** Adds a package (its components may be null) to the workflow, for the named activity. */
	void addPackage(String activityName, String portName, String packageName, String packageType,
			String noteText, boolean notePersistent, IDfList componentIds) throws DfException;
}
