// Stand-in for the workflow engine's client API: a workflow with variables, packages and attachments.
package com.seldevia.bpm;

import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import org.w3c.dom.Element;

/** A workflow whose variables may be written before its first save. */
public interface IDfWorkflowEx extends IDfWorkflow {

	void setProcessId(IDfId processId) throws DfException;

	void setInitiateAct(String activityName) throws DfException;

	String getInitiateAct() throws DfException;

	void setSupervisorName(String name) throws DfException;

	void setObjectName(String name) throws DfException;

	void addPackageToInitiateAct(String packageName, String packageType, IDfList componentIds) throws DfException;

	void addAttachment(String componentType, IDfId componentId) throws DfException;

	Object getPrimitiveVariableValue(String name) throws DfException;

	void setPrimitiveObjectValue(String name, Object value) throws DfException;

	Element getStructuredDataTypeVariableValue(String name) throws DfException;

	void setStructuredDataTypeVariableValue(String name, Element value) throws DfException;
}
