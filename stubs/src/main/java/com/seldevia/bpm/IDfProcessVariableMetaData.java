// Stand-in for the workflow engine's client API: the declaration of a process variable.
package com.seldevia.bpm;

import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.bpm.sdt.IDfStructuredDataType;

/** A process variable's type: primitive, or a structured data type. */
public interface IDfProcessVariableMetaData {

	boolean isPrimitiveType();

	IDfPrimitiveType getPrimitiveType();

	IDfStructuredDataType getStructuredDataType();
}
