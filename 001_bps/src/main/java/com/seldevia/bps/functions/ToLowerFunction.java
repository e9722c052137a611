/*
 * Lower-cases a single string value for the "ToLower" mapper function and describes its one input
 * link to the mapper. execute accepts exactly one argument, passes null through and rejects
 * anything that is not a String. The type methods give the input's own type and cardinality as the
 * output type. Unlike the string functions that extend StringFunction, it implements Function
 * directly and declares isDFCSessionRequired itself.
 */
package com.seldevia.bps.functions;

import com.seldevia.fc.client.IDfSession;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ToLowerFunction implements Function {

    public String getName() {
        return "ToLower";
    }

    public String getDisplayName() {
        return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_TOLOWER");
    }
    
    public Object execute(IDfSession session, Object[] params) {
        if (params != null && params.length == 1) {
            // A null input gives a null result rather than an error.
            if (params[0] == null)
                return null;
            Object strObject = params[0];
            if (strObject instanceof String) {
                // toLowerCase() with no argument follows the JVM default locale, so the result for
                // some letters can differ between locales.
                return strObject.toString().toLowerCase();
            } else {
                // Non-string values, numbers included, are rejected with their class in the
                // message instead of being converted.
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
     * Return an example call for sample mapping created from this Function
     */
    public String getExample() {
        return "string " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_TOLOWER")
                + " (str)";
    }

    public PropertyResourceBundle getResourceBundle() {
        return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), ToLowerFunction.class.getClassLoader());        
    }
    
    public String getCompleteFunctionImagePath() {
        return "/images/lowerCase-complete.gif";
    }
 
    public String getIncompleteFunctionImagePath() {
        return "/images/lowerCase-invalid.gif";
    }
    
    public FunctionType[] getAllowedTypes(int index) {
        List<FunctionType> funcParams = new ArrayList<FunctionType>();
        // Index 0 gets a single-valued string; any other index gets an empty array, not null.
        if(index == 0){
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
        }
        return funcParams.toArray(new FunctionType[0]);
    }
    

    public FunctionType getReturnType(FunctionType[] functionParam) {
        // The output copies the single input's cardinality and type, so a repeating input gives a
        // repeating output type; anything other than exactly one linked input gives null.
        if (functionParam != null && functionParam.length == 1){
            return new FunctionType(
                                    functionParam[0].isSingleValued(), 
                                    functionParam[0].getType());
        }
        return null;
    }
     
    public boolean isComplete(FunctionType[] funcParams) {        
        // Complete only with exactly one linked input, the same rule that hasMinInputLinks
        // applies.
        if (funcParams == null || funcParams.length != 1){
            return false;
        }
        return true;
    }
    
    public boolean canAddInputLink(FunctionType[] funcParams) {        
        // A link may be added only when none exists yet.
        return funcParams == null || funcParams.length == 0;
    }
    
    public boolean hasMinInputLinks(FunctionType[] funcTypes) {
        return funcTypes != null && funcTypes.length == 1;
    }
    
    public boolean isDFCSessionRequired() { return false; }
    
    public String getCategory() { 
    	return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING"); 
    }   
}
