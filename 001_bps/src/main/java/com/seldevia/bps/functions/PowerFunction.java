package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/* 
 * A Power Function class which extends the Arithmatic Function
 */
public class PowerFunction extends ArithmiticFunction {
	/*
	 * Gets the name of the function
	 */
	public String getName() {
		return "Power";
	}
	
	/*
	 * Gets the localized display name of the function
	 */
	public String getDisplayName() {
		return getResourceBundle().getString ("DF_WF_MAPPER_FUNCTION_POWER");
	}
	
	/*
	 * Executes the Power function
	 * @param session the IDfSession which can be used to execute the function
	 * @param params the parameters that needs to be passed to the function
	 * @return the resultant object from executing the function 
	 */
	public Object execute (IDfSession session, Object[] params) {
		Double base, power;
		// The parameters are normalized by the helper before the count is checked, so the check
		// applies to the normalized array.
		params = FunctionHelper.getFunctionParams(params);
		if (params == null || params.length != 2) {
			throw new IllegalArgumentException ("Invalid number of arguments passed to the function. Expected 2. Actual " +  (params==null? "0" : params.length));
		}
		try {
			// A null or empty-string argument uses the helper's default double instead of failing
			// conversion.
			base = ((params[0] == null) || ("".equals(params[0])))? FunctionHelper.getDeFaultDoubleValue(): ClassConversionUtils.convertToDouble(params[0]);
			power = ((params[1] == null) || ("".equals(params[1])))? FunctionHelper.getDeFaultDoubleValue(): ClassConversionUtils.convertToDouble(params[1]);
			// For example, pow(2, 10) gives 1024.0. A negative base with a fractional exponent
			// returns NaN rather than throwing, so the catch does not see it.
			return Math.pow(base, power);
		} catch (Throwable t) {
			// Conversion failures are wrapped with the normalized arguments joined by commas.
			throw new RuntimeException ("Could not execute Power Function(" + ClassConversionUtils.convertObjectArrayToString (params, ",") + ")", t);
		}
	}
	
	/*
 	 * Gets the example of the function
	 */
	public String getExample() {
		return "num " + getResourceBundle().getString ("DF_WF_MAPPER_FUNCTION_POWER") + " (base, exponent)";
	}
	
	/*
	 * Gets the resource bundle for the function that contains all the resource strings
	 */
	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle ("com.seldevia.bps.functions.resources", Locale.getDefault(), PowerFunction.class.getClassLoader());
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
		// Exactly two input links need to be present
		return (funcTypes != null && funcTypes.length == 2);
	}
	
	/*
	 * Ensures that the nodes cannot be added to more than two input links of the function
	 * @param funcTypes the current parameters of the function
	 * @return boolean true  - the function can allow input links
	 *                 false - the function does not allow input links
	 */
	public boolean canAddInputLink (FunctionType[] funcTypes) {
		// Accepts links only while fewer than two exist, which keeps the count at the exactly two
		// that hasMinInputLinks requires.
		return (funcTypes == null || funcTypes.length < 2);
	}
}
