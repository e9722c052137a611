/*
 * Holds static helpers shared by the mapper functions: default values for missing arguments,
 * flattening of argument arrays, and checks on whether an argument is multi-valued, which here
 * means it is a java.util.List.
 */
package com.seldevia.bps.functions;

import java.util.ArrayList;
import java.util.List;

public class FunctionHelper {	
	static String getDefaultStringValue() {
		return "";
	}

	static Integer getDefaultIntegerValue() {		
		return Integer.valueOf(0);
	}
	
	static Double getDeFaultDoubleValue(){
		return Double.valueOf(0);		
	}
	
	/**
	 * Flattens one level only. For example, {5, [1, 2], {3}} becomes {5, 1, 2, 3}, a list nested
	 * inside a list stays a single element, and null entries are kept as nulls.
	 */
	public static Object[] getFunctionParams(Object[] params){
		if(params == null)
			return null;
		ArrayList paramsAL = new ArrayList();
		for(int i =0; i < params.length; i++){
			if(params[i] instanceof List){
				paramsAL.addAll((List) params[i]);
			}
			// If a constant of type Array is added, then was added as an object[].
			// A non multi-value constant also will be treated here which will bring the 
			// length of object[] = 1
			else if(params[i] instanceof Object[]){
				Object[] objArr = (Object[])params[i];
				for (int j=0; j < objArr.length; j++) {
					paramsAL.add(objArr[j]);
				}
			}
			else{
				paramsAL.add(params[i]);
			}
		}
		params = new Object[paramsAL.size()];
		params = paramsAL.toArray(params);
		return params;
	}
	
	public static boolean isMultiValued(Object obj) {
		return obj instanceof List;
	}

	public static boolean isSingleValued(Object obj) {
		return !(obj instanceof List);
	}

	/**
	 * A null argument counts as single-valued because it is not a List. An index outside the array
	 * throws ArrayIndexOutOfBoundsException.
	 */
	public static void assertSingleValued(int paramIndex, Object[] obj) {
		if (FunctionHelper.isMultiValued(obj[paramIndex])) {
			throw new IllegalArgumentException("Function parameter at index "
					+ paramIndex + " is multi-valued");
		}
	}

	public static void assertMultiValued(int paramIndex, Object[] obj) {
		if (FunctionHelper.isSingleValued(obj[paramIndex])) {
			throw new IllegalArgumentException("Function parameter at index "
					+ paramIndex + " is single-valued");
		}
	}
}
