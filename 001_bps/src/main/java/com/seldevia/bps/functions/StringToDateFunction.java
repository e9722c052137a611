/*
 * Parses a date string against a caller-supplied SimpleDateFormat pattern and returns a
 * java.util.Date, for the "String to Date" mapper function. execute requires exactly two
 * arguments, returns null if either is null and insists that both are Strings. It then parses with
 * English month and day names. The link methods follow the same rules: two single-valued string
 * inputs, a single-valued date output, and completion once both inputs are linked.
 */
package com.seldevia.bps.functions;

import com.seldevia.fc.client.IDfSession;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * A function that takes a date as string with a given pattern
 * and returns a java.util.Date object, parsed with the English locale.
 *
 */
public class StringToDateFunction extends StringFunction implements Function {

	public StringToDateFunction() {
	}

	public String getName() {
		return "String to Date";
	}

	public String getDisplayName() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_STRINGTODATE");
	}

	public Object execute(IDfSession session, Object[] params) {
		if (params != null && params.length == 2) {
			// A null date or a null pattern yields null rather than an error, and this check comes
			// before the type checks.
			if (params[0] == null || params[1] == null) {
				return null;
			}

			// Only actual String instances pass; no conversion from other types is attempted for
			// either argument.
			if ( !(params[0] instanceof String) ) {
				throw new IllegalArgumentException(
						"Date provided is of invalid type. Expected: " + String.class.toString() 
						+ ". Actual: " + params[0].getClass().getName());
			}
			
			if ( !(params[1] instanceof String) ) {
				throw new IllegalArgumentException(
						"Pattern provided is of invalid type. Expected: " + String.class.toString() 
						+ ". Actual: " + params[1].getClass().getName());
			}
 
			// Get date
			String dateStr = (String) params[0];
			// Get pattern
			String formatStr = (String) params[1];
			//create converter from string to date using the given pattern 
			SimpleDateFormat sdf = new SimpleDateFormat(formatStr, Locale.ENGLISH);

			// The formatter is built outside this try, so a malformed pattern throws
			// IllegalArgumentException from the constructor without being wrapped. A date that
			// does not match the pattern raises ParseException, which is wrapped here with both
			// values.
			try{
			    // A new formatter is created on every call, so calls share no formatter state;
			    // with Locale.ENGLISH, "January 15, 1976" and "MMMM dd, yyyy" parse the same on
			    // any default locale.
			    return sdf.parse(dateStr);
			} catch (Throwable t) {
				throw new RuntimeException(
						"Could not execute StringToDate function for Date:" 
						+ params[0] + " with Pattern:" + params[1], t);
			}
		} else {
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected 2. Actual "
					+ (params == null ? "0" : params.length));
		}
	}

	/** Return an example call for sample mapping created from this function */
	public String getExample() {
		return "java.util.Date " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_STRINGTODATE") + " (\"January 15, 1976\", \"MMMM dd, yyyy\")"; 	
	}

	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle(
				"com.seldevia.bps.functions.resources", Locale.getDefault(),
				StringToDateFunction.class.getClassLoader());
	}

	public String getCompleteFunctionImagePath() {
		return "/images/stringtodate-complete.gif";
	}

	public String getIncompleteFunctionImagePath() {
		return "/images/stringtodate-invalid.gif";
	}
	
	@Override
	public FunctionType[] getAllowedTypes(int i) {
		FunctionType[] retValue = null;
		// Slots 0 and 1 both take a single-valued string; any other index gets null.
		if (i == 0 || i == 1) {
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
		}
			
		return retValue;
	}

	@Override
	public FunctionType getReturnType(FunctionType[] functionParam) {
		return new FunctionType(true, FunctionType.DOCUMENTUM_DATE_TYPE);
	}
    
    @Override
    public boolean isComplete(FunctionType[] funcParams) {
        return hasMinInputLinks(funcParams);
    }
    
    @Override
    public boolean hasMinInputLinks(FunctionType[] funcTypes) {
        return funcTypes != null && funcTypes.length >= 2;
    }

    @Override
    public boolean canAddInputLink(FunctionType[] funcTypes) {
        // Input links may be added only while fewer than two exist.
        return funcTypes == null || funcTypes.length < 2;
    }
    
	@Override
	public String getCategory() { 
		// Listed under the date category, though the class derives from StringFunction.
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_DATE");  
	} 
}
