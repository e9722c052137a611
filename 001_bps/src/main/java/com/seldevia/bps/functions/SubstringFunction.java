/*
 * Takes a substring of one string value by a start index and an optional end index, for the
 * "Substring" mapper function. execute accepts two or three single-valued arguments and falls back
 * to FunctionHelper defaults for a null string or a null start. It converts the indexes to
 * integers and delegates to String.substring. The link methods allow two or three inputs, a string
 * followed by integers, and report completion once two are linked.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Performs the standard java substring function on the input string.
 * Takes three parameters- the input string, start index(inclusive), and end index (exclusive).
 * The parameters are acceptable as single value parameters only.
 *
 */
public class SubstringFunction extends StringFunction implements Function {
	public SubstringFunction() {
		
	}
	
	public String getName() {
		return "Substring";
	}

	public String getDisplayName() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_SUBSTRING");
	}

	public Object execute(IDfSession session, Object[] params) {
		if (params != null && (params.length >= 2 && params.length <=3) ) {
			FunctionHelper.assertSingleValued(0, params);
			FunctionHelper.assertSingleValued(1, params);
			if (params.length == 3) {
				FunctionHelper.assertSingleValued(2, params);
			}
			
			// A null string or a null start index is replaced with FunctionHelper's default value
			// instead of failing.
			String str = params[0] == null ? FunctionHelper.getDefaultStringValue() : ClassConversionUtils.convertToString(params[0]);
			int startIndex = params[1] == null ? FunctionHelper.getDefaultIntegerValue().intValue() : ClassConversionUtils.convertToInteger(params[1]); 
			// Minus one marks "no end index", which selects the one-argument substring call below.
			int endIndex = -1;
			// A null third argument leaves the end at minus one, so the call behaves as if only
			// two arguments were given.
			if (params.length >= 3 && params[2] != null) {
				endIndex = ClassConversionUtils.convertToInteger(params[2]);
			}
			
			try {
				// Any negative end, including one passed explicitly, falls through to
				// substring(startIndex); "mapping" with 1 and 4 gives "app", and "mapping" with 4
				// alone gives "ing".
				if (endIndex >=0) {
					return str.substring(startIndex, endIndex);
				}
				return str.substring(startIndex);
			}
			catch (IndexOutOfBoundsException ex) {
				// Out-of-range indexes, such as a start past the end or a start greater than the
				// end, are rethrown with the string and both indexes in the message; other
				// exceptions pass through unwrapped.
				throw new RuntimeException("Could not execute Substring function: string:" + str + "; start: " + startIndex + "; end: " + endIndex, ex);
			}
		} else {
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected 2 or 3. Actual "
					+ (params == null ? "0" : params.length));
		}
	}

	public String getExample() {
		return "string " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_SUBSTRING") + " (str, startIndex) or " 
			+ getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_SUBSTRING") + " (str, startIndex, endIndex)"; 
	}

	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle(
				"com.seldevia.bps.functions.resources", Locale.getDefault(),
				SubstringFunction.class.getClassLoader());
	}

	public String getCompleteFunctionImagePath() {
		return "/images/substring-complete.gif";
	}

	public String getIncompleteFunctionImagePath() {
		return "/images/substring-invalid.gif";
	}
	
	@Override
	public FunctionType[] getAllowedTypes(int i) {
		FunctionType[] retValue = null;
		if (i == 0) {
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
		}
		else if (i == 1 || i == 2) {
			// Slots 1 and 2 each take a single-valued integer, for the start and the end
			// respectively.
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE);
		}
		
		return retValue;
	}

	@Override
	public FunctionType getReturnType(FunctionType[] functionParam) {
		return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
	}

	@Override
	public boolean isComplete(FunctionType[] funcParams) {
	    return hasMinInputLinks(funcParams);
	}
	
	@Override
	public boolean hasMinInputLinks(FunctionType[] funcTypes) {
	    return funcTypes != null && funcTypes.length >= 2;
	}

	@Override
	public boolean canAddInputLink(FunctionType[] funcTypes) {
	    // A third link is allowed but a fourth is not, matching the upper bound that execute
	    // checks.
	    return funcTypes == null || funcTypes.length < 3;
	}
    
	@Override
	public String getCategory() { 
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING"); 
	}   
}
