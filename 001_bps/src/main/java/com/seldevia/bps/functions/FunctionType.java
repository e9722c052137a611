package com.seldevia.bps.functions;

/**
 * The type of a function input or result: a type code (0 boolean, 1 integer, 2 string, 3 object
 * id, 4 date, 5 double, 6 byte array) and whether it is a single value or a repeating one.
 */
public class FunctionType {

	public static final int DOCUMENTUM_INTEGER_TYPE = 1;

	public static final int DOCUMENTUM_STRING_TYPE = 2;

	public static final int DOCUMENTUM_DATE_TYPE = 4;

	private boolean singleValued;

	private int type;

	public FunctionType(boolean singleValued, int type) {
		this.singleValued = singleValued;
		this.type = type;
	}

	public boolean isSingleValued() {
		return singleValued;
	}

	public int getType() {
		return type;
	}
}
