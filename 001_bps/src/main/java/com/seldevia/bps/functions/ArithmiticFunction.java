/*
 * Holds shared input rules for arithmetic mapper functions: any number of integer or type 5
 * inputs, single- or multi-valued, with a result type set by those inputs. Subclasses supply
 * execution and display details.
 */
package com.seldevia.bps.functions;

/**
 * Base class for arithmetic functions
 */
public abstract class ArithmiticFunction implements Function {
    /**
     * Requires at least two inputs, or a single multi-valued input.
     */
	public boolean hasMinInputLinks(FunctionType[] funcTypes) {
		// Example: one multi-valued input counts as enough, one single-valued input does not, and
		// two inputs of any kind do.
		if (funcTypes == null || funcTypes.length == 0) {
			return false;
		}
		else if (funcTypes.length == 1 && funcTypes[0].isSingleValued()) {
			return false;
		}
		 return true;
	}
	
	public boolean canAddInputLink(FunctionType[] funcTypes) {
		// There is no upper bound on the number of inputs.
		return true;
	}

	public FunctionType[] getAllowedTypes(int i) {
		// The index is ignored, so every input position accepts the same four forms.
		FunctionType[] retValue = new FunctionType[4];
		retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE);
		retValue[1] = new FunctionType(true, 5);
		retValue[2] = new FunctionType(false, FunctionType.DOCUMENTUM_INTEGER_TYPE);
		retValue[3] = new FunctionType(false, 5);
		return retValue;
	}

	public FunctionType getReturnType(FunctionType[] functionParam) {
		// any input of type 5 makes the result type 5, otherwise type 1
		for (int i=0; i<functionParam.length; i++) {
			if (functionParam[i].getType() == 5) {
				return new FunctionType(true, 5);
			}
		}
		return new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE);
	}

	public boolean isComplete(FunctionType[] funcParams) {
		return hasMinInputLinks(funcParams);
	}
	
	public boolean isDFCSessionRequired() {
		return false;
	}
}
