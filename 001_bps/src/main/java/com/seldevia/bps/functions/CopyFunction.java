/*
 * Passes its single input through unchanged as a mapper function. execute checks that exactly one
 * argument was given and returns it as is, including null. The metadata accepts each of seven type
 * codes in single- and multi-valued form and permits exactly one link. It gives the result the
 * same type and valuedness as that one input.
 */
package com.seldevia.bps.functions;

import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class CopyFunction implements Function {
	  @Override
	  public String getName() {
		return "Copy";
	  }
	  public String getDisplayName() {
	      return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_COPY");
	  }
	  /**
	   * Implements the copy function. Copy(str) returns str.
	   */
	  @Override
	  public Object execute(IDfSession session, Object[] params) {
	      if (params==null || params.length != 1) {
	          throw new IllegalArgumentException("Invalid number of arguments passed to the function. Expected 1. Actual " 
			      + ((params == null) ? "0" : params.length));
	      }
	      // No conversion happens, so the caller receives the same reference that was passed in.
	      return params[0];   
	  } 

	  public String getExample() {
	      return "string " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_COPY") + " (str)";
	    }
	  
	  public PropertyResourceBundle getResourceBundle() {
	      return (PropertyResourceBundle) ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), CopyFunction.class.getClassLoader());
	    }
	  public String getCompleteFunctionImagePath() {
		return "/images/copy-complete.gif";
	  }
	  
	  public String getIncompleteFunctionImagePath() {
		return "/images/copy-invalid.gif";
	  }
	  
	  /**
       * For index 0 and 1, returns every type in single- and multi-valued form.
       * For higher indexes, returns null.
       */
	public FunctionType[] getAllowedTypes(int index) {
		if (index > 1){
			return null;
		}
		
		// Each code yields two entries, single-valued at an even position and multi-valued at the
		// next odd one, so the array holds 14 entries.
		int[] types = { 0, 6, 4, 1, 5, 2, 3 };
		FunctionType[] funcParams = new FunctionType[types.length * 2];
		for (int i = 0; i < types.length; i++) {
			funcParams[2 * i] = new FunctionType(true, types[i]);
			funcParams[2 * i + 1] = new FunctionType(false, types[i]);
		}
		return funcParams;
	}

	public FunctionType getReturnType(FunctionType[] functionParam) {
		// For a single input the result keeps that input's type and valuedness; any other count
		// has no return type.
		if (functionParam == null || functionParam.length != 1)
			return null;
		else
			return new FunctionType (functionParam[0].isSingleValued(), functionParam[0].getType());
	}

	public boolean isComplete(FunctionType[] funcParams) {
		if (funcParams == null || funcParams.length != 1)
			return false;
		return true;
	}

	public boolean canAddInputLink(FunctionType[] funcParams) {
		// A link is allowed only while none exist, so the count never passes one, and isComplete,
		// hasMinInputLinks and getReturnType all agree on exactly one input.
		return (funcParams == null || funcParams.length== 0);
	}

	public boolean hasMinInputLinks(FunctionType[] funcTypes) {
		// This is the same condition isComplete checks.
		return (funcTypes != null && funcTypes.length == 1);
	}
	
	public boolean isDFCSessionRequired() {
		return false;
	}
	
	public String getCategory() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING");
	}
}
