/*
 * Moves a date forward or backward by a count of working days, where the working days are given as
 * a comma-separated list of English short day names. execute checks that exactly three
 * single-valued arguments were passed, converts them, and validates the day list with checkWdList.
 * It then steps one calendar day at a time, counting only days whose name is in the list. The
 * remaining methods describe the function to a mapper: its name, category, example text and icons,
 * which types each of the three inputs accepts, a date return type, and completeness only with
 * exactly three input links.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.IDfSession;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class AddBusinessDaysFunction implements Function {

	@Override
	public Object execute(IDfSession session, Object[] params) {
        if(params==null || params.length !=3){
            throw new IllegalArgumentException("Invalid number of arguments passed to the function. " +
                    "Expected 3. Actual " + ((params == null)? "0" : params.length));
        }
        try{
            FunctionHelper.assertSingleValued(0, params);
            FunctionHelper.assertSingleValued(1, params);
            FunctionHelper.assertSingleValued(2, params);
            
            Date date = ClassConversionUtils.convertToDate(params[0]);
            String calendar = ClassConversionUtils.convertToString(params[1]); // comma-separated working day names
            
            int noOfDays;
            //null checks
            if(date == null || StringUtils.isEmpty(calendar)){
                return null;
            }
            
            if(params[2] == null){
                noOfDays = FunctionHelper.getDefaultIntegerValue();
            }
            else{
                noOfDays = ClassConversionUtils.convertToInteger(params[2]);
            }	  		
            
            //splitting the working day names into a list
            List<String> wdList = getBusinessDays(calendar);
            // Requiring at least one of Mon to Sat also makes sure the loop below ends, since each
            // week then holds a day that moves the count toward zero; a list naming only Sun is
            // rejected here.
            if(!checkWdList(wdList)){
                // This is thrown inside the try, so it reaches callers wrapped a second time by
                // the catch below.
                throw new RuntimeException("Working Days provided are invalid");
            }
            // English short names such as "Mon" and "Tue" are produced whatever the default locale
            // is, so they can match the list entries exactly.
            SimpleDateFormat sdf = new SimpleDateFormat( "E", Locale.ENGLISH); 
            
            Calendar calObj = Calendar.getInstance();
            calObj.setTime(date);
            // A count of zero skips the loop and returns the input date; a negative count walks
            // backward, with noOfDays -= -1 raising it toward zero.
            int step = noOfDays > 0 ? 1:-1;
            while(noOfDays != 0){
            	//incrementing/decrementing the date by step for each day including non-business days
                calObj.add(Calendar.DAY_OF_WEEK, step);
                //substracting the step,if the day is in work day list i.e, the day is a working day
                String dayName = sdf.format(calObj.getTime());
                // Example: a Friday with "Mon,Tue,Wed,Thu,Fri" and a count of 1 steps through
                // Saturday and Sunday without counting, then Monday brings the count to 0, so
                // Monday is returned.
                if(wdList.contains(dayName))
                	noOfDays -=step;
            }
            return calObj.getTime();
        }catch(Throwable t){
            throw new RuntimeException("Could not execute AddBusinessDays function with Date:" + params[0] + 
                    "; Days:" + params[1] + "; No. of days:" +  params[2], t);
        }
	}

    // checks whether at least one of the days Mon-Sat is listed
    private boolean checkWdList(List<String> wdList) {
        String[] weekDays = {"Mon","Tue","Wed","Thu","Fri","Sat"};
        
        for (String day : weekDays) {
        	if (wdList.contains(day)) {
				return true;
			}
		}
        return false;
    }
    
    // splits the comma-separated working day names
    private List<String> getBusinessDays(String calendar){
         // Entries are not trimmed, so "Mon, Tue" yields " Tue", which never matches a formatted
         // day name.
         String[] wdStr = calendar.split(",");
         return Arrays.asList(wdStr);
    }
    
	public String getDisplayName() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_ADD_BUSINESS_DAYS");
	}
	
	@Override
	public String getName() {
		return "Add Business Days";
	}
	
	public String getCompleteFunctionImagePath() {
		return "/images/addBusinessDays-complete.png";
	}
	
	public String getIncompleteFunctionImagePath() {
		return "/images/addBusinessDays-invalid.png";
	}
	
	public FunctionType[] getAllowedTypes(int i) {
		List<FunctionType> funcParams = new ArrayList<FunctionType>();
		// The date input may arrive in date, string or integer form, each single-valued, and
		// ClassConversionUtils.convertToDate must then turn it into a date.
		if(i == 0){
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_DATE_TYPE));
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE));
		}

		if(i == 1){
            funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
		}
		
		// Any index other than 0, 1 or 2 gets an empty array.
		if(i == 2){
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
		// Allows at most the three links that hasMinInputLinks requires.
		return (funcParams == null || funcParams.length < 3);
	}

	public boolean hasMinInputLinks(FunctionType[] funcParams) {
		// Exactly three links make the function complete, and canAddInputLink stops the count from
		// rising above that.
		return (funcParams != null && funcParams.length==3);
	}
	
	public String getExample() {
		return "date " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_ADD_BUSINESS_DAYS") + " (date, string, integer)";
	}
	
	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), AddBusinessDaysFunction.class.getClassLoader());
	}

	public String getCategory() {
		return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_DATE");
	}
}
