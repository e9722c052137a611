/*
 * Joins the string forms of two or more inputs, in order, into one string. execute normalises the
 * arguments through FunctionHelper.getFunctionParams, checks the count, and appends each value,
 * using the helper's default string for nulls. The metadata lets every input be a single- or
 * multi-valued string and allows unlimited links. It treats one multi-valued input, or two inputs
 * of any kind, as complete.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class ConcatFunction implements Function {
  /**
   * Implements the concat function. concat(a,b,c...) returns the concatenation of all the strings
   * a,b,c...
   */
  @Override
  public String getName() {
	return "Concat";
  }
  public String getDisplayName() {
      return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CONCAT");
  }
	
  @Override
  public Object execute(IDfSession session, Object[] params) {
      
    params = FunctionHelper.getFunctionParams(params);

    
    // The minimum is checked after getFunctionParams, so it counts the reshaped values.
    if (params == null || params.length < 2) {   
    	
      throw new IllegalArgumentException("Invalid number of arguments passed to the function. Expected atleast 2. Actual "
                                        + ((params == null) ? "0" : params.length));
    }
    
    StringBuilder buf = new StringBuilder();
    // No try block wraps this loop, so a conversion failure reaches the caller exactly as thrown.
    for (Object param : params) {  
      // Example: "a", null and "b" give "a" + default + "b".
      if(param == null)
    	 buf.append(FunctionHelper.getDefaultStringValue());  
      else  
    	 buf.append(ClassConversionUtils.convertToString(param));  
    }
    return buf.toString();
  }
  
  public String getExample() {
      return "string " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CONCAT") + " (str1, str2, ...)";
    }
  
  public PropertyResourceBundle getResourceBundle() {
      return (PropertyResourceBundle) ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), ConcatFunction.class.getClassLoader());
    }
  public String getCompleteFunctionImagePath() {
	return "/images/concat-complete.gif";
  }
  
  public String getIncompleteFunctionImagePath() {
	return "/images/concat-invalid.gif";
  }
  
	public FunctionType[] getAllowedTypes(int i) {

            // The index is ignored, so every position accepts the same two forms.
            FunctionType[] retValue = new FunctionType[2];
            retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
            retValue[1] = new FunctionType(false, FunctionType.DOCUMENTUM_STRING_TYPE);
        return retValue;
    }
    

	public FunctionType getReturnType(FunctionType[] functionParam) {
        return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
	}

	public boolean isComplete(FunctionType[] funcParams) {
		return hasMinInputLinks(funcParams);
	}

	public boolean hasMinInputLinks(FunctionType[] funcTypes) {
		 // This follows the same rule as ArithmiticFunction: one single-valued input is not
		 // enough, but one multi-valued input is.
		 if (funcTypes == null || funcTypes.length == 0) {
		      return false;
		    }
		    else if (funcTypes.length == 1 && funcTypes[0].isSingleValued()) {
		      return false;
		    }
		    return true;	
	}

	public boolean canAddInputLink(FunctionType[] funcTypes) {
		return true;
	}
	public boolean isDFCSessionRequired() {
		return false;
	}
	public String getCategory() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING");
	}
}
