/*
 * Computes e raised to one mapper input and describes the function to the mapper: name, localized
 * display text, example, category, icons and link rules. execute normalizes its arguments through
 * FunctionHelper before checking that exactly one remains. It replaces a null or empty value with
 * FunctionHelper's default double, converts any other value with ClassConversionUtils, and wraps
 * conversion failures. The link methods together allow exactly one input link.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;

/**
 * This function returns e raised to the power of a number.
 * 
 */
public class ExponentFunction extends ArithmiticFunction {

    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.Function#getName()
     */
    public String getName() {
        return "Exponent";
    }

    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.Function#getDisplayName()
     */
    public String getDisplayName() {
        return getResourceBundle().getString(
          FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_EXPONENT);
    }
    
    /**
     * This method executes the Exponent function for a single number.
     * According obj1 = 0 then,
     * Example Result = 1.
     */
    public Object execute(IDfSession session, Object[] params) {
        // The argument count is checked on FunctionHelper's result, not on the raw array.
        params = FunctionHelper.getFunctionParams(params);
        // This check runs before the try block, so a wrong count surfaces directly as
        // IllegalArgumentException.
        if(params == null || params.length != 1)
            throw new IllegalArgumentException("Invalid number of arguments passed to the function. "
                    + "Expected 1. Actual " + (params == null ? "0" : params.length));
        try
        {
            Double doubleValue; 
            // Null and the empty String are both treated as a missing value and replaced by the
            // default double.
            if(params[0] == null || "".equals(params[0]))
            {
                doubleValue  = FunctionHelper.getDeFaultDoubleValue();
            }
            else
            {
                doubleValue  = ClassConversionUtils.convertToDouble(params[0]);
            }
            // The Double is unboxed for Math.exp; for example 1 gives about 2.718, and inputs
            // above roughly 709.78 give Infinity.
            return Math.exp(doubleValue);
        } 
        catch(Throwable t){
            // Wraps conversion failures with the comma-joined arguments in the message and keeps
            // the original Throwable as the cause.
            throw new RuntimeException("Could not execute Exponent Function(" + ClassConversionUtils.convertObjectArrayToString(params, ",") + ")", t);
        }
       
    }

    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.Function#getExample()
     */
    public String getExample() {
    	// Builds the usage hint from "num ", the localized name and " (num1)".
    	return "num " +getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_EXPONENT) +" (num1)";
    }


    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.Function#getResourceBundle()
     */
    public PropertyResourceBundle getResourceBundle() {
        return (PropertyResourceBundle)PropertyResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(),ExponentFunction.class.getClassLoader());
    }

    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.Function#getCompleteFunctionImagePath()
     */
    public String getCompleteFunctionImagePath() {
        return "/images/copy-complete.gif";
    }

    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.Function#getIncompleteFunctionImagePath()
     */
    public String getIncompleteFunctionImagePath() {
        return "/images/copy-invalid.gif";
    }

    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.Function#getCategory()
     */
    public String getCategory() {
        return getResourceBundle().getString(
          FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_CATEGORY_ARITHMETIC);
    }
    
    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.InputLinkListener#hasMinInputLinks(com.seldevia.bps.functions.FunctionType[])
     */
    public boolean hasMinInputLinks(FunctionType[] funcTypes) {
        // Only a single link satisfies the minimum; null or any other count returns false.
        return (funcTypes == null || funcTypes.length != 1) ? false : true;              
    }
    
    /* (non-Javadoc)
     * @see com.seldevia.bps.functions.InputLinkListener#canAddInputLink(com.seldevia.bps.functions.FunctionType[])
     */
    public boolean canAddInputLink(FunctionType[] funcTypes) {
        // Adding is allowed only while there are no links, so there is at most one input.
        return (funcTypes == null || funcTypes.length == 0) ? true : false;   
    }

}
