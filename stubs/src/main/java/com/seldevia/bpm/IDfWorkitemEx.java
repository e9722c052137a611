// Stand-in for the workflow engine's client API: a workitem reading and writing its workflow's data.
package com.seldevia.bpm;

import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import org.w3c.dom.Element;

/** A workitem; its variables, packages and attachments are those of its workflow. */
public interface IDfWorkitemEx extends IDfWorkitem {

	/** The IDfPackage objects of the workflow. */
	IDfList getPackageObjectsWithBinding() throws DfException;

	void addAttachment(String componentType, IDfId componentId) throws DfException;

	Object getPrimitiveVariableValue(String name) throws DfException;

	void setPrimitiveObjectValue(String name, Object value) throws DfException;

	Element getStructuredDataTypeVariableValue(String name) throws DfException;

	void setStructuredDataTypeVariableValue(String name, Element value) throws DfException;
}
