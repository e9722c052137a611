package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/*
 * A Sigmoid Function class which extends the Arithmatic Function
 */
public class SigmoidFunction extends ArithmiticFunction {
	/*
	 * Gets the name of the function
	 */
	public String getName() {
		return "Sigmoid";
	}
	
	/*
	 * Gets the localized display name of the function
	 */
	public String getDisplayName() {
		return getResourceBundle().getString ("DF_WF_MAPPER_FUNCTION_SIGMOID");
	}
	
	/*
	 * Executes the Sigmoid function
	 * @param session the IDfSession which can be used to execute the function
	 * @param params the parameters that needs to be passed to the function
	 * @return the resultant object from executing the function 
	 */
	public Object execute (IDfSession session, Object[] params) {
		Double doubleValue;
		
		params = FunctionHelper.getFunctionParams(params);
		if (params == null || params.length != 1) {
			throw new IllegalArgumentException ("Invalid number of arguments passed to the function. Expected 1. Actual " +  (params==null? "0" : params.length));
		}
		try {			
			// A null or empty-string argument uses the helper's default double.
			doubleValue = ((params[0] == null) || ("".equals(params[0])))? FunctionHelper.getDeFaultDoubleValue(): ClassConversionUtils.convertToDouble (params[0]);			
			// Logistic curve: 0 gives 0.5. For very negative input, exp overflows to Infinity and
			// the result is 0.0, while very positive input gives 1.0. No exception is raised for
			// large values.
			return (1.0 / (1 + Math.exp( - doubleValue)));			
		} catch (Throwable t) {
			// Only conversion failures reach here. The arithmetic above does not throw.
			throw new RuntimeException ("Could not execute Sigmoid Function(" + ClassConversionUtils.convertObjectArrayToString (params, ",") + ")",  t);
		}		
	}

	/*
	 * Gets the example of the function
	 */
	public String getExample() {
		return "num " + getResourceBundle().getString ("DF_WF_MAPPER_FUNCTION_SIGMOID") + " (num1)";
	}
	
	/*
	 * Gets the resource bundle for the function that contains all the resource strings
	 */
	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle ("com.seldevia.bps.functions.resources", Locale.getDefault(), SigmoidFunction.class.getClassLoader());
	}
	
	/*
	 * Gets the image for this function when the function is complete
	 */
	public String getCompleteFunctionImagePath() {
		return "/images/copy-complete.gif";
	}

	/*
	 * Gets the image for this function when the function is not complete
	 */
	public String getIncompleteFunctionImagePath() {
		return "/images/copy-invalid.gif";
	}
	
	/*
	 * Gets the category of the function
	 */
	public String getCategory() {
		return getResourceBundle().getString ("DF_WF_MAPPER_FUNCTION_CATEGORY_ARITHMETIC");
	}
	
	/*
	 * Returns whether the function has minimum number of input links
	 */
	public boolean hasMinInputLinks (FunctionType[] funcTypes) {
		// Exactly one input link needs to be present
		return (funcTypes != null && funcTypes.length == 1);
	}

	/*
	 * Ensures that the nodes cannot be added to more than one input link of the function
	 * @param funcTypes the current parameters of the function
	 * @return boolean true  - the function can allow input links
	 *                 false - the function does not allow input links
	 */
	public boolean canAddInputLink (FunctionType[] funcTypes) {
		// Allows a link only while none exists, so there can never be more than the single input.
		return (funcTypes == null || funcTypes.length == 0);
	}
}
