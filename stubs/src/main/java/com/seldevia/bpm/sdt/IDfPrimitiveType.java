// Stand-in for the workflow engine's client API: the primitive types of process variables.
package com.seldevia.bpm.sdt;

/** The type of a primitive process variable, with the engine's numeric id. */
public enum IDfPrimitiveType {

	BOOLEAN(0), INTEGER(1), STRING(2), DATE(4), DOUBLE(5);

	private final int id;

	private IDfPrimitiveType(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
