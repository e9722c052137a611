/*
 * Upper-cases a single string value for the "ToUpper" mapper function and reports its link and
 * type rules to the mapper. execute requires exactly one argument, returns null for a null input
 * and throws for any non-String value. getReturnType echoes the linked input's type and
 * cardinality, and the link methods allow exactly one input. It implements Function directly
 * rather than extending StringFunction, so it supplies isDFCSessionRequired itself.
 */
package com.seldevia.bps.functions;

import com.seldevia.fc.client.IDfSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ToUpperFunction implements Function {

    public String getName() {
        return "ToUpper";
    }

    public String getDisplayName() {
        return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_TOUPPER");
    }

    public Object execute(IDfSession session, Object[] params) {
        if (params != null && params.length == 1) {
            // Null passes straight through as null.
            if (params[0] == null)
                return null;
            Object strObject = params[0];
            if (strObject instanceof String) {
                // toUpperCase() without a locale uses the JVM default locale, so the casing of
                // some letters depends on where the code runs.
                return strObject.toString().toUpperCase();
            } else {
                // Non-string values, numbers included, are rejected with their class in the
                // message rather than converted.
                throw new IllegalArgumentException(
                        "Function parameter is of invalid type " + strObject.getClass().toString());
            }
        } else {
            throw new IllegalArgumentException(
                    "Invalid number of arguments passed to the function. Expected 1. Actual "
                            + (params == null ? "0" : params.length));
        }
    }

    /**
     * Return an example call for sample mapping created from this function
     */
    public String getExample() {
        return "string " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_TOUPPER") + " (str)";
    }

    public PropertyResourceBundle getResourceBundle() {
        return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(),
                                                             ToUpperFunction.class.getClassLoader());        
    }
    
    public String getCompleteFunctionImagePath() {
        return "/images/upperCase-complete.gif";
    }

    public String getIncompleteFunctionImagePath() {
        return "/images/upperCase-invalid.gif";
    }
    
    public FunctionType[] getAllowedTypes(int index) {        
        List<FunctionType> funcParams = new ArrayList<FunctionType>();
        // Only index 0 takes an input, a single-valued string; other indexes get an empty array
        // rather than null.
        if(index == 0){
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
        }
        return funcParams.toArray(new FunctionType[0]);
    }
    
    public FunctionType getReturnType(FunctionType[] functionParam) {
        // With exactly one linked input, the result mirrors that input's cardinality and type;
        // otherwise the return type is null.
        if (functionParam != null && functionParam.length == 1){
            return new FunctionType(
                    functionParam[0].isSingleValued(), 
                    functionParam[0].getType());
        }
        return null;
    }
     
    public boolean isComplete(FunctionType[] funcParams) {        
        // isComplete and hasMinInputLinks agree: exactly one linked input is required.
        if (funcParams == null || funcParams.length != 1){
            return false;
        }
        return true;
    }
    
    public boolean canAddInputLink(FunctionType[] funcParams) {        
        // Adding a link is allowed only while none is present.
        return funcParams == null || funcParams.length == 0;
    }

    public boolean hasMinInputLinks(FunctionType[] funcTypes) {
        return funcTypes != null && funcTypes.length == 1;
    }
    
    /**
     * This function will not require a DFC session for execution       
     * 
     * @return false
     */    
    public boolean isDFCSessionRequired() { return false; }
    
    @Override
    public String getCategory() { 
    	return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING"); 
    }   
}
