/*
 * Implements a mapper function that counts values. A list input yields its size, a null input
 * yields 0 and any other single input yields 1. The editor methods allow exactly one input link,
 * accept seven type codes at any position and always report an integer result. Display name,
 * example and category text come from the shared resource bundle by key.
 */
package com.seldevia.bps.functions;

import com.seldevia.fc.client.IDfSession;

import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class CountFunction implements Function {

	/**
	 * The session is ignored. Only java.util.List is counted element by element, so a list of
	 * three values gives 3, while an Object[] counts as one value and gives 1.
	 */
	public Object execute(IDfSession session, Object[] params) {
		if ((params == null) || (params.length != 1)) {			
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected 1. Actual "
					+ ((params == null) ? "0" : params.length));
		} else {
			if (params[0] instanceof List) {
				return ((List)params[0]).size();
			} else {
				if (params[0] == null) {
					return 0;
				} else {
					return 1;
				}
			}
		}
	}
	
	public String getDisplayName() {
		PropertyResourceBundle rsBundle = getResourceBundle();
		return rsBundle.getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_COUNT);
	}	

	public String getName() {
		return "Count";
	}
	
	public String getCompleteFunctionImagePath(){
		return "/images/count-complete.png";
	}
	
	public String getIncompleteFunctionImagePath(){
		return "/images/count-invalid.png";
	}
	
	/**
	 * The index is ignored, so every link position gets the same 14 entries: for each of the seven
	 * codes, one entry with the flag true and one with it false.
	 */
	public FunctionType[] getAllowedTypes(int index) {	

		// Each type is accepted both single-valued and multi-valued
		int[] types = {0, 6, 4, 1, 5, 2, 3};
		
		FunctionType[] funcParams = new FunctionType[2*types.length];
		
		for(int i = 0; i < types.length; i ++){
			funcParams[2*i] = new FunctionType(true,types[i]);
			funcParams[2*i+1] = new FunctionType(false,types[i]);
		}
		
		return funcParams;
	}

	public FunctionType getReturnType(FunctionType[] type) {
		return new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE);
	}
	
	public boolean isComplete(FunctionType[] funcParams) {
		return hasMinInputLinks(funcParams);
	}

	public boolean isDFCSessionRequired() {
		return false;
	}

	/**
	 * A link can be added only while none exists, which together with hasMinInputLinks keeps the
	 * count at exactly one.
	 */
	public boolean canAddInputLink(FunctionType[] funcParams) {	
		if(funcParams == null || funcParams.length == 0){
			return true;
		}
		return false;
	}
	
	public boolean hasMinInputLinks(FunctionType[] funcParams){
		return (funcParams != null && (funcParams.length == 1));
	}
	
	public String getExample(){
		return "integer " + getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_COUNT) + " (object param[])";
	}
		
	public PropertyResourceBundle getResourceBundle(){
		// The cast requires the bundle to be found as a properties file; the default locale and
		// this class's loader pick which file that is.
		return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), CountFunction.class.getClassLoader());
	}
	
	public String getCategory() {
		return getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_CATEGORY_STRING);
	}

}
