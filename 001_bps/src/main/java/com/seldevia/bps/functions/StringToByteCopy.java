/*
 * Encodes a single string into a byte array, using a charset name given as the second argument,
 * for the "String To Byte" mapper function. execute checks the argument count and returns null on
 * a null string. It then checks the encoding's type and that both arguments are single-valued
 * before calling String.getBytes. The link methods accept exactly two inputs, both string-typed,
 * and report the function complete once both are linked.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Implementation of the StringToByte function
 *
 */
public class StringToByteCopy extends StringFunction implements Function {
	
    public String getName() {
		return "String To Byte";
	}

	public String getDisplayName() {
        return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_STRINGTOBYTE");
    }
	
    public Object execute(IDfSession session, Object[] params) {      
        if (params != null && params.length == 2) {
            // A null string short-circuits to null before the encoding is inspected, so a null or
            // non-string encoding goes unnoticed in that case.
            if (params[0] == null)
    	        return null;            

            try {
            	// Only a String is accepted as the encoding; this throw happens inside the try, so
            	// it reaches the caller wrapped in the RuntimeException below.
            	if ( !(params[1] instanceof String) )
            		throw new IllegalArgumentException("Argument 2 is not String type:"
            				+ (params[1] == null ? "null" : params[1].getClass().toString()));
            	
            	FunctionHelper.assertSingleValued(0, params);
            	FunctionHelper.assertSingleValued(1, params);
            	
            	// An unknown charset name makes getBytes throw UnsupportedEncodingException, which
            	// is caught and wrapped with the encoding in the message; for example, "ab" with
            	// "UTF-8" gives two bytes.
            	return ClassConversionUtils.convertToString(params[0]).getBytes((String) params[1]);
            } catch (Exception ex) {
                throw new RuntimeException("Could not execute StringToByte function with encoding:" + params[1], ex);
            }
        } else {
            throw new IllegalArgumentException(
                    "Invalid number of arguments passed to the function. Expected 2. Actual " + ((params == null) ? "0" : params.length));
        }
    }
        
    /**
     * Return an example call for sample mapping created from this function
     */
    public String getExample() {
    	return "string "+ getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_STRINGTOBYTE") + " (str1, encoding)";
    }
    
    public PropertyResourceBundle getResourceBundle() {
        return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", 
                Locale.getDefault(), StringToByteCopy.class.getClassLoader());        
    }
    
    public String getCompleteFunctionImagePath() {
        return "/images/stringtobyte-complete.gif";
    }
    
    public String getIncompleteFunctionImagePath() {
        return "/images/stringtobyte-invalid.gif";
    }
    
    @Override
    public FunctionType[] getAllowedTypes(int i) {
        FunctionType[] retValue = null;
        // Both argument slots take a single-valued string; any other index gets null rather than
        // an empty array.
        if (i == 0 || i == 1) {
            retValue = new FunctionType[1];
            retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
        }
        
        return retValue;
    }

    @Override
    public FunctionType getReturnType(FunctionType[] functionParam) {
        // The result type is single-valued and fixed, whatever input types are linked.
        return new FunctionType(true, 6);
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
	    // Further links are allowed only while fewer than two are present, matching the exact
	    // count that execute demands.
	    return funcTypes == null || funcTypes.length < 2;
	}
	
	@Override
	public String getCategory() { 
	    return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING"); 
	}   
}
