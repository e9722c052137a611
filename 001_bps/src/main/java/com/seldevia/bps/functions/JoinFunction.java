/*
 * Concatenates string values with a separator taken from the last argument. execute requires at
 * least two arguments and checks that the separator is single-valued. It then passes the arguments
 * through FunctionHelper.getFunctionParams and appends each value except the last, each followed
 * by the separator. Finally it cuts off the trailing separator. The designer methods accept a
 * multi-valued string list at position 0 and a single separator string at position 1, and exactly
 * two links make the function complete.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * This is used for joining two or more strings together using a join token
 */
public class JoinFunction extends StringFunction implements Function {

	public String getName() {
		return "Join";
	}

	public String getDisplayName() {
		return getResourceBundle()
				.getString("DF_WF_MAPPER_FUNCTION_JOIN");
	}
	
	public Object execute(IDfSession session, Object[] params) {
		
	       
		if (!(params != null && params.length>=2))
            throw new IllegalArgumentException(
                    "Invalid number of arguments passed to the function. Expected atleast 2. Actual "+(params==null ? "0" : params.length));
		
		// the last parameter is not allowed to be multi-valued
		FunctionHelper.assertSingleValued( params.length-1, params);

		StringBuilder retVal = new StringBuilder("");
		
		// The separator and the values are read from the array this call returns, not from the raw
		// arguments.
		params = FunctionHelper.getFunctionParams( params );
		String joinToken = ClassConversionUtils.convertToString(params[params.length-1]);
		// everything but the last parameter is the join value
		for( int i=0; i<params.length-1; i++ )
		{
			// Every value is followed by the token, so values a and b with token - build a-b-
			// here.
			retVal.append(ClassConversionUtils.convertToString(params[i])).append(joinToken);
		}
		
		// This removes exactly one token's length from the end, turning a-b- into a-b; an empty
		// builder is left unchanged.
		if( retVal.length() > 0 ) {
			// trim the last instance of a join token
			retVal = new StringBuilder(retVal.substring(0, retVal.length()-String.valueOf(joinToken).length()));
		}
		return retVal.toString();
	}

	public String getExample() {
		return new StringBuilder("string ").append(getResourceBundle()
				.getString("DF_WF_MAPPER_FUNCTION_JOIN")).append(" (string[], joinToken)").toString();
	}

	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle(
				"com.seldevia.bps.functions.resources",
				Locale.getDefault(), getClass().getClassLoader());
	}

	public String getCompleteFunctionImagePath() {
		return "/images/join-complete.gif";
	}

	public String getIncompleteFunctionImagePath() {
		return "/images/join-invalid.gif";
	}
	
	public FunctionType[] getAllowedTypes(int index) {
		FunctionType[] retValue = null;
		// Positions other than 0 and 1 return null rather than an empty array.
		if( index == 0 )
		{
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType( false, FunctionType.DOCUMENTUM_STRING_TYPE );
		}
		else if( index == 1 ){
			retValue = new FunctionType[1];
			retValue[0] = new FunctionType( true, FunctionType.DOCUMENTUM_STRING_TYPE );
		}
		return retValue;
	}
	
	public FunctionType getReturnType(FunctionType[] functionParam) {
		return new FunctionType( true, FunctionType.DOCUMENTUM_STRING_TYPE );
	} 
	
	public boolean isComplete(FunctionType[] funcParams) {
		return hasMinInputLinks( funcParams );
	}

	public boolean hasMinInputLinks(FunctionType[] funcTypes) {
		return funcTypes!=null && funcTypes.length==2;
	}

	public boolean canAddInputLink(FunctionType[] funcTypes) {
		return funcTypes==null || funcTypes.length<2;
	}
    
    public String getCategory() {
        return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING");
    }      
}
