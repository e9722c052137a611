/*
 * Adds a whole number of days, positive or negative, to a date and returns the resulting date.
 * execute requires exactly two single-valued arguments. It returns null for a null date,
 * substitutes the helper's default integer for a null count, and shifts a Calendar set to the
 * date. The other methods tell a mapper what the function is called, how it is shown, which types
 * each input accepts, that it returns a date, and that it needs exactly two input links.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class AddDaysFunction implements Function {

	@Override
	public Object execute(IDfSession session, Object[] params) {

        if(params==null || params.length !=2){
            throw new IllegalArgumentException("Invalid number of arguments passed to the function. Expected 2. Actual " +
                    ((params == null)? "0" : params.length));
        }

        try{
            FunctionHelper.assertSingleValued(0, params);
            FunctionHelper.assertSingleValued(1, params);
	  		 	  
            // A null date returns null before any conversion, and the count is not examined in
            // that case.
            if (params[0] == null){
        	return null;
            }

            Date dateObj = ClassConversionUtils.convertToDate(params[0]);
            Integer numOfdays;
            if(params[1] == null){
                numOfdays = FunctionHelper.getDefaultIntegerValue();
            }
            else{
                numOfdays = ClassConversionUtils.convertToInteger(params[1]);
            }

            Calendar calObj = Calendar.getInstance();
            calObj.setTime(dateObj);
            // Adding to DAY_OF_WEEK moves the date by whole days and carries across month and year
            // ends, so the last day of a month plus 1 gives the first day of the next month.
            calObj.add(Calendar.DAY_OF_WEEK, numOfdays);
            return calObj.getTime();
        }catch(Throwable t){
            throw new RuntimeException("Could not execute AddDays function with Date:" + params[0] +
                    "; No. of days:" +  params[1], t);
        }
	}

	public String getDisplayName() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_ADD_DAYS");
	}
	
	@Override
	public String getName() {
		return "Add Days";
	}
	
	public String getCompleteFunctionImagePath() {
		return "/images/addDays-complete.png";
	}
	
	public String getIncompleteFunctionImagePath() {
		return "/images/addDays-invalid.png";
	}
	
	public FunctionType[] getAllowedTypes(int i) {
		List<FunctionType> funcParams = new ArrayList<FunctionType>();
		// The date input may also arrive as a string or an integer, which
		// ClassConversionUtils.convertToDate is then asked to turn into a date.
		if(i == 0){
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_DATE_TYPE));
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE));
		}

		// Any index other than 0 or 1 gets an empty array.
		if(i == 1){
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE));
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
		}
		
		return funcParams.toArray(new FunctionType[] {});
	}

	public FunctionType getReturnType(FunctionType[] functionParam) {
        return new FunctionType(true, FunctionType.DOCUMENTUM_DATE_TYPE);
	}

	public boolean isComplete(FunctionType[] funcParams) {
		return hasMinInputLinks(funcParams);
	}

	public boolean isDFCSessionRequired() {
		return false;
	}

	public boolean canAddInputLink(FunctionType[] funcParams) {
		// Together with hasMinInputLinks, this fixes the input count at exactly two.
		return (funcParams == null || funcParams.length < 2);
	}

	public boolean hasMinInputLinks(FunctionType[] funcParams) {
		return (funcParams != null && funcParams.length==2);
	}
	
	public String getExample() {
		return "date " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_ADD_DAYS") + " (date, integer)";
	}

	
	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), AddDaysFunction.class.getClassLoader());
	}

	public String getCategory() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_DATE");
	}
}
