/*
 * Formats a Date as text with a caller-supplied SimpleDateFormat pattern, always using English
 * month and day names whatever the default locale is. execute checks the argument count first,
 * returns null if either argument is null, and then checks both types before formatting. The
 * editor methods require a date link at index 0 and a string pattern link at index 1 before the
 * function counts as complete.
 */
package com.seldevia.bps.functions;

import com.seldevia.fc.client.IDfSession;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class DateToStringFunction extends StringFunction implements Function {
	
	public String getName() {
		return "Date To String";
	}

	public String getDisplayName() {
		PropertyResourceBundle rsBundle = getResourceBundle();
		return rsBundle.getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_DATETOSTRING);
	}

	public Object execute(IDfSession session, Object[] params) {
		if ((params == null) || (params.length != 2)) {
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected 2. Actual "
							+ ((params == null) ? "0" : params.length));
		} else {
			// The null check runs before the type checks, so a missing date or pattern yields null
			// rather than an error.
			if ((params[0] == null) || (params[1] == null)) {
				return null;
			}

			if (!(params[0] instanceof Date)) {
				throw new IllegalArgumentException(
						"Date provided is of invalid type. Expected: "
								+ Date.class.toString() + ". Actual: "
								+ params[0].getClass().getName());
			}

			if (!(params[1] instanceof String)) {
				throw new IllegalArgumentException(
						"Pattern provided is of invalid type. Expected: "
								+ String.class.toString() + ". Actual: "
								+ params[1].getClass().getName());
			}

			Date date = (Date) params[0];
			String format = (String) params[1];

			try {
			   // A new formatter is built on every call, so no SimpleDateFormat, which is not
			   // thread-safe, is shared between calls. An invalid pattern makes the constructor
			   // throw IllegalArgumentException, which the catch wraps together with the date and
			   // the pattern. For example, pattern "dd/MM" gives the day and month separated by a
			   // slash.
			   SimpleDateFormat sdf = new SimpleDateFormat(format,Locale.ENGLISH);		   
				return sdf.format(date);
			} catch (Throwable t) {
				throw new RuntimeException(
						"Could not execute DateToString function for Date:"
								+ params[0] + " with Pattern:" + params[1], t);
			}
		}
	}
	
	
	public String getExample(){
		return "<html><body>java.lang.String"
		+ " " + getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_DATETOSTRING)
		+ " (java.util.Date, "
		+ "\"MMMM dd, yyyy\""
		+ ")" + "<br> (" + getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_DATEPATTERN) + ")"
		+ ")</body></html>";
	}
	
	public PropertyResourceBundle getResourceBundle(){
		return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), DateToStringFunction.class.getClassLoader());
	}
	
	public String getCompleteFunctionImagePath(){
		return "/images/datetostring-complete.gif";
	}
	
	public String getIncompleteFunctionImagePath(){
		return "/images/datetostring-invalid.gif";
	}
	
	/**
	 * Index 0 admits only a date and index 1 only a string; any other index returns null, not an
	 * empty array.
	 */
	public FunctionType[] getAllowedTypes(int i) {
		FunctionType[] retValue = null;
		if (i == 0){
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_DATE_TYPE);
		}
		else if(i == 1){
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
		}
		return retValue;
	}

	public FunctionType getReturnType(FunctionType[] functionParam) {
		return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
	}
	
	public boolean isComplete(FunctionType[] funcParams) {
		return hasMinInputLinks(funcParams);
	}
	
	public boolean  hasMinInputLinks(FunctionType[] funcTypes){
		return (funcTypes != null && funcTypes.length >= 2);
	}
	
	/**
	 * Two links are needed for completeness, and once two are present no further link is accepted.
	 */
	public boolean canAddInputLink(FunctionType[] funcTypes){
		if(funcTypes == null || funcTypes.length < 2){
			return true;
		}
		return false;
	}

	public String getCategory() {
		return getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_CATEGORY_STRING);
	}

}
