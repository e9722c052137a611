// Stand-in for the workflow engine's client API: a process definition with variables.
package com.seldevia.bpm;

import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.bpm.sdt.IDfStructuredDataType;
import com.seldevia.fc.client.IDfProcess;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/** A process definition with its variables, parameters, activities and links. */
public interface IDfProcessEx extends IDfProcess {

	void addVariable(String name, IDfPrimitiveType type) throws DfException;

	void addVariable(String name, IDfStructuredDataType type) throws DfException;

	IDfProcessVariableMetaData getVariableMetaData(String name) throws DfException;

	/** The value of the process parameter, or null when the process has no such parameter. */
	Object getPrimitiveParameterValue(String name) throws DfException;

	void addActivity(String name, IDfId activityId, String type, int priority) throws DfException;

	void addLink(String name, String sourceActivity, String sourcePort, String destinationActivity,
			String destinationPort) throws DfException;

	/** The id of the named activity of the process, or null. */
	IDfId getActivityIdByName(String activityName) throws DfException;

	String getTargetNamespaceURI() throws DfException;
}
