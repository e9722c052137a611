// Stand-in for the workflow engine's run-time utilities: binds package components to a workitem.
package com.seldevia.bpm.rtutil;

import com.seldevia.bpm.IDfWorkitemEx;
import com.seldevia.bpm.impl.DfWorkitem;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.common.DfException;

/** Binds objects to the packages of a workitem's workflow. */
public class WorkitemAdapter {

	private final IDfWorkitemEx workitem;

	public WorkitemAdapter(IDfWorkitemEx workitem) {
		this.workitem = workitem;
	}

	/** Makes the object the (only) component of the named package. */
	public void setComponent(String packageName, IDfPersistentObject component) throws DfException {
		((DfWorkitem) workitem).setComponent(packageName, component.getObjectId());
	}
}
