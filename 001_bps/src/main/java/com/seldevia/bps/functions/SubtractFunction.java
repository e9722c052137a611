/*
 * Subtracts each later numeric input from the first, left to right, and returns a double, for the
 * "Subtract" mapper function. execute normalizes the arguments through
 * FunctionHelper.getFunctionParams, requires at least two, and converts each one before folding it
 * into a running difference.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Implementation for Subtraction function
 *
 */
public class SubtractFunction extends ArithmiticFunction {

    @Override
    public String getName() {
        return "Subtract";
    }

    public String getDisplayName() {
       return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_SUBTRACT");
    }

  
    @Override
    public Object execute(IDfSession session, Object[] params) {
        double retVal = 0D;
        params = FunctionHelper.getFunctionParams(params);
        if (params != null && params.length >= 2) {
            try {
            	for(int i=0;i<params.length;i++){
            		Double doubleValue = null;
            		// A null or empty-string argument takes FunctionHelper's default double
            		// instead of going to the converter.
            		if(null==params[i] || "".equals(params[i])){
            			doubleValue = FunctionHelper.getDeFaultDoubleValue();
            		}else{
            			doubleValue =  ClassConversionUtils.convertToDouble(params[i]);
            		}
            		
            		// The first argument seeds the result and each later one is subtracted: for
            		// (10, 3, 2) the value goes 10, then 7, then 5, matching the nesting shown in
            		// getExample.
            		if(i==0){
            			retVal = doubleValue;
            		}else{
            			retVal = retVal - doubleValue;
            		}
            	}
            } catch (Throwable t) {
            	 // Any failure during conversion or arithmetic is rethrown with all the arguments
            	 // listed, separated by commas.
            	 throw new RuntimeException("Could not execute Subtract Function("
                         +  ClassConversionUtils.convertObjectArrayToString(params, ",") + ")", t);
            }
        } else {
            // Fewer than two arguments, or null after normalization, is rejected before any
            // conversion.
            throw new IllegalArgumentException("Invalid number of arguments passed to the function. Expected atleast 2. Actual "
                    + (params == null ? "0" : params.length));
        }
        return retVal;
    }

    public String getExample() {
        return "num " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_SUBTRACT")
                + "(((num1, num2), num3), ...)";
    }
    
    public PropertyResourceBundle getResourceBundle() {
        // Looks up the shared functions bundle for the default locale through this class's loader;
        // the cast holds only for a bundle backed by a properties file.
        return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), 
                SubtractFunction.class.getClassLoader());
    }
    
    public String getCompleteFunctionImagePath() {
        return "/images/subtract-complete.gif";
    }
    
    public String getIncompleteFunctionImagePath() {
        return "/images/subtract-invalid.gif";
    }
    
    @Override
    public String getCategory() {
    	return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_ARITHMETIC");  
    } 
}
