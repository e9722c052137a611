/*
 * Sums two or more inputs and returns the total as a double, counting them after
 * FunctionHelper.getFunctionParams has reshaped the argument array. Display text comes from the
 * shared functions resource bundle. The input rules and return type come from ArithmiticFunction.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class AddFunction extends ArithmiticFunction {
  /**
   * Implements the add function. add(a,b) returns a + b.
   */
  @Override
  public String getName() {
	return "Add";
  }
	
  public String getDisplayName() {
      return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_ADD");
  }

  @Override
  public Object execute(IDfSession session, Object[] params) {
      
      // The count check below runs on the array returned here, not on the raw arguments.
      params = FunctionHelper.getFunctionParams(params);
      
      if (params == null || params.length < 2) {
          throw new IllegalArgumentException("Invalid number of arguments passed to the function. " +
          		"Expected is atleast 2. Actual " + ((params == null)? "0" : params.length));
      }
	
	double retVal = 0.0;
	Double doubleValue;
	try {
		for (Object param : params) {
            // null and empty values fall back to the default double value
            if(param == null || "".equals(param)){
                doubleValue = FunctionHelper.getDeFaultDoubleValue();
            }
           else{
        	   doubleValue = ClassConversionUtils.convertToDouble(param);
            } 
            retVal  +=	doubleValue;
		}
		// The double is boxed, so the result is a Double even when every input was an integer.
		return retVal;
	} catch (Throwable t) {
		throw new RuntimeException("Could not execute Add Function("+ClassConversionUtils.convertObjectArrayToString(params, ",")+")", t);
	}
  }

  public String getExample() {
      return "num " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_ADD") + " (num1, num2, ...)";
  }
  
  public PropertyResourceBundle getResourceBundle() {
      return (PropertyResourceBundle) ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), AddFunction.class.getClassLoader());
  }

	public String getCompleteFunctionImagePath() {
		return "/images/add-complete.gif";
	}
	
	public String getIncompleteFunctionImagePath() {
		return "/images/add-invalid.gif";
	}

	public String getCategory() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_ARITHMETIC");
	}
}
