// Stand-in for the workflow engine: the declaration of a process variable.
package com.seldevia.bpm.impl;

import com.seldevia.bpm.IDfProcessVariableMetaData;
import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.bpm.sdt.IDfStructuredDataType;

/** A primitive type, or (when that is null) a structured data type. */
public class DfProcessVariableMetaData implements IDfProcessVariableMetaData {

	private final IDfPrimitiveType primitiveType;

	private final IDfStructuredDataType structuredDataType;

	DfProcessVariableMetaData(IDfPrimitiveType primitiveType, IDfStructuredDataType structuredDataType) {
		this.primitiveType = primitiveType;
		this.structuredDataType = structuredDataType;
	}

	public boolean isPrimitiveType() {
		return primitiveType != null;
	}

	public IDfPrimitiveType getPrimitiveType() {
		return primitiveType;
	}

	public IDfStructuredDataType getStructuredDataType() {
		return structuredDataType;
	}
}
