/*
 * Returns the day of the month of a single date-like value as an Integer. execute rejects anything
 * but one argument and returns null for a null argument. Otherwise it converts the value to a
 * date, formats it with the two-digit pattern "dd" and parses the digits back into a number. The
 * editor methods allow a date, string or integer input at index 0, exactly one link, and an
 * integer result.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class GetDayFunction implements Function {	

	public Object execute(IDfSession session, Object[] params) {
		if ((params == null) || (params.length != 1)) {
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected 1. Actual "
							+ ((params == null) ? "0" : params.length));
		} else {
			if ((params[0] == null)) {
				return null;
			}

			try {
				// A List argument fails this check. The catch below turns that, a failed
				// conversion or a parse error into one RuntimeException that names the input.
				FunctionHelper.assertSingleValued(0, params);
				Object dateObj = ClassConversionUtils.convertToDate(params[0]);
			   SimpleDateFormat sdf = new SimpleDateFormat("dd",Locale.ENGLISH);
			   // SimpleDateFormat.format(Object) takes the Object returned by the conversion
			   // directly. The two-digit text, such as "07", parses to 7, so leading zeros
			   // disappear.
			   return new Integer(sdf.format(dateObj));			   
			} catch (Throwable t) {
				throw new RuntimeException(
						"Could not execute GetDay function with Date:"
								+ params[0]);
			}
		}
	}
	
	public String getDisplayName() {
		PropertyResourceBundle rsBundle = getResourceBundle();
		return rsBundle.getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_GET_DAY);
	}	

	public String getName() {
		return "Get Day";
	}

	public String getCompleteFunctionImagePath(){
		return "/images/getDay-complete.png";
	}
	
	public String getIncompleteFunctionImagePath(){
		return "/images/getDay-invalid.png";
	}
	
	public FunctionType[] getAllowedTypes(int i) {
		
		List<FunctionType> funcParams = new ArrayList<FunctionType>();
		// Only index 0 has allowed types; any other index gets an empty array, not null.
		if(i == 0){
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_DATE_TYPE));
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE));
		}
		return funcParams.toArray(new FunctionType[0]);
	}

	public FunctionType getReturnType(FunctionType[] funcType) {
		return new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE);
	}
	
	public boolean isComplete(FunctionType[] funcParams) {
		return hasMinInputLinks(funcParams);
	}

	public boolean isDFCSessionRequired() {
		return false;
	}

	public boolean canAddInputLink(FunctionType[] funcParams) {	
		if(funcParams == null || funcParams.length == 0){
			return true;
		}
		return false;
	}
	
	public boolean hasMinInputLinks(FunctionType[] funcParams){
		return (funcParams != null && (funcParams.length == 1));
	}	
	
	public String getExample(){
		return "integer " + getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_GET_DAY) + " (date)";
	}
	
	public PropertyResourceBundle getResourceBundle(){
		return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), GetDayFunction.class.getClassLoader());
	}
	
	public String getCategory() {
		return getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_CATEGORY_DATE);
	}
	

}
