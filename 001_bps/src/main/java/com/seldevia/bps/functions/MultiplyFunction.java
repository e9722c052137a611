/*
 * Multiplies two or more numeric mapper inputs into one double, left to right, and reads its
 * display text, example and category from the shared functions resource bundle. execute first
 * passes the arguments through FunctionHelper.getFunctionParams, then counts them, converts each
 * one and folds it into a running product.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Implementation for Multiplication function 
 *
 */
public class MultiplyFunction extends ArithmiticFunction {

    @Override
    public String getName() {
        return "Multiply";
    }

    public String getDisplayName() {
       return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_MULTIPLY");
    }
  
    @Override
    public Object execute(IDfSession session, Object[] params) {
        // Starts at zero, but the first converted argument overwrites it, so the zero never enters
        // the product.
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
            		
            		// For (2, 3, 4) the running value goes 2, then 6, then 24, and 24.0 is
            		// returned boxed as a Double.
            		if(i==0){
            			retVal = doubleValue;
            		}else{
            			retVal = retVal * doubleValue;
            		}
            	}
            } catch (Throwable t) {
            	// Any failure inside the loop, conversion errors included, is rethrown with every
            	// argument joined by commas in the message.
            	throw new RuntimeException("Could not execute Multiply Function("
                        +  ClassConversionUtils.convertObjectArrayToString(params, ",") + ")", t);
            }
        } else {
            // Fewer than two arguments, or null after normalization, is rejected before any
            // conversion.
            throw new IllegalArgumentException("Invalid number of arguments passed to the function. Expected atleast 2. Actual "
                    + (params == null ? "0" :params.length));
        }
        return retVal;
    }

    public String getExample() {
        return "num " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_MULTIPLY") + " (num1, num2, ...)";
    }
    
    public PropertyResourceBundle getResourceBundle() {
        // The cast holds only while the bundle is loaded from a properties file; the lookup uses
        // the default locale and this class's loader.
        return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), 
                                                                MultiplyFunction.class.getClassLoader());
    }
    
    public String getCompleteFunctionImagePath() {
        return "/images/multiply-complete.gif";
    }
    
    public String getIncompleteFunctionImagePath() {
        return "/images/multiply-invalid.gif";
    }
    
    @Override
    public String getCategory() { 
    	return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_ARITHMETIC"); 
    } 

}
