/*
 * Divides the first numeric argument by each later one in turn, after lists and arrays are
 * flattened into one argument sequence. Null or empty-string arguments count as 0, and all other
 * values are converted to double. Any failure comes back as a RuntimeException that lists the
 * arguments joined by commas.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class DivideFunction extends ArithmiticFunction {

	public String getName() {
		return "Divide";
	}

	public String getDisplayName() {
		PropertyResourceBundle rsBundle = getResourceBundle();
		return rsBundle.getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_DIVIDE);
	}

	public Object execute(IDfSession session, Object[] params) {
		// Flattening runs before the count check, so a single list of two numbers passes it. For
		// example, ([20, 4], 2) becomes 20, 4, 2 and gives 20 / 4 / 2 = 2.5.
		params = FunctionHelper.getFunctionParams(params);
		
		if ((params == null) || (params.length < 2)) {
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected atleast 2. Actual "
							+ ((params == null) ? "0" : params.length));
		} else {
			double retVal = 0, doubleValue = 0;
			
			try {
				for (int i = 0; i < params.length; i++) {
					if(params[i] == null || "".equals(params[i])){
						doubleValue = FunctionHelper.getDeFaultDoubleValue().doubleValue();
					}
					else{
						doubleValue = ClassConversionUtils.convertToDouble(
								params[i]).doubleValue();
					}
					
					if (i == 0) {
						retVal = doubleValue;
					} else {
						// Double division does not throw on zero, so a null divisor (taken as 0)
						// produces Infinity or NaN rather than an exception.
						retVal /= doubleValue;
					}					
				}
				return retVal;			
			} catch (Throwable t) {
				throw new RuntimeException("Could not execute Divide Function("
						+ ClassConversionUtils.convertObjectArrayToString(params, ",") + ")", t);
			}
		}
	}

	public String getExample(){
		return "num"
		+ " " + getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_DIVIDE) + " ("
		+ "("
		+ "(num1, num2)"
		+ ", "
		+ "num3"
		+ ")..."
		+ ")";
	}
	
	public PropertyResourceBundle getResourceBundle(){
		return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), DivideFunction.class.getClassLoader());
	}
	
	public String getCompleteFunctionImagePath(){
		return "/images/divide-complete.gif";
	}
	
	public String getIncompleteFunctionImagePath(){
		return "/images/divide-invalid.gif";
	}
	
	public String getCategory() {
		return getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_CATEGORY_ARITHMETIC);
	}
}
