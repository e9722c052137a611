package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class GetValueFunction implements Function {

    public Object execute(IDfSession session, Object[] params) {

        if (!(params != null && params.length == 2))
            throw new IllegalArgumentException(
                    "Invalid number of arguments passed to the function. Expected 2. Actual "+(params==null ? "0" : params.length));
        
        // The index is read as a string so that a non-numeric value can be rejected before any
        // conversion.
        String index = ClassConversionUtils.convertToString(params[1]);
        
        // if the first parameter is a list then check for the index value
        // and return the object if it exists at that index
        if( params[ 0 ] instanceof List )
        {
        	List<?> paramList = (List<?>) params[0];
        	
        	// An empty list or a non-numeric index gives null.
        	if( StringUtils.isNumeric(index) && paramList.size() > 0 )
        	{
        		int intIndex = ClassConversionUtils.convertToInteger(index);
        		// use the absolute index if the intIndex is < 0
        		intIndex = getAbsoluteIndex(intIndex, paramList );
        		// check if index is beyond the range
        		if( intIndex >= 0 && intIndex < paramList.size() )
        		{
        			// the second parameter is the index that is supposed to have the required value
        			return paramList.get( intIndex );
        		}
        		
        	}
        	// matching value  not found
        	return null;
        }
        
        // not a list return the param as is
        return params[0];

    }

    /**
     * Converts the index to an absolute value if it is negative index
     * @param intIndex
     * @param paramList
     * @return - the absolute index
     */
    private int getAbsoluteIndex( int intIndex, List<?> paramList ){
    	// Negative indexes count from the end: with size 4, -1 maps to 3 and -5 maps to -1, which
    	// the range check then rejects.
    	if( intIndex < 0 ){
    		intIndex = paramList.size()+intIndex;
    	}
    	return intIndex;
    }
    /**
     * @see com.seldevia.bps.functions.Function#getDisplayName()
     */
    public String getDisplayName() {
        return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_GET_VALUE");
    }

    public String getName() {
        return "GetValue";
    }

    public String getCompleteFunctionImagePath() {
        return "/images/count-complete.gif";
    }

    public String getIncompleteFunctionImagePath() {
        return "/images/count-invalid.gif";
    }

    public FunctionType[] getAllowedTypes(int index) {
        // allows the first param to take the value of any type of parameter
        if (index == 0) {
            // Seven type codes are each offered in both single and multi-valued form, giving 14
            // entries.
            int types[] = new int[] { 0, 6, 4, 1, 5, 2, 3 };
            // allows for multiple values for each type
            FunctionType[] funcParams = new FunctionType[types.length * 2];
            
            for( int i=0; i<types.length; i++ )
            {
            	// the same function can use multi or single values
            	funcParams[ 2 * i ] = new FunctionType( true, types[ i ] );
            	funcParams[ 2 * i + 1 ] = new FunctionType( false, types[ i ] );
            }
            
            return funcParams;
        }
        else if (index == 1) {
        	// only allow integer values
            return new FunctionType[] { new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE) };
        }

        return new FunctionType[0];
    }

    public FunctionType getReturnType(FunctionType[] funcType) {
        // Without a first parameter there is no return type.
        if (funcType == null || funcType.length == 0)
            return null;

        // single-valued result of the same type as the first parameter
        return new FunctionType(true, funcType[0].getType());
    }

    /**
     * @see com.seldevia.bps.functions.Function#isComplete(com.seldevia.bps.functions.FunctionType[])
     */
    public boolean isComplete(FunctionType[] funcParams) {
        return hasMinInputLinks(funcParams);
    }

    /**
     * @see com.seldevia.bps.functions.Function#isDFCSessionRequired()
     */
    public boolean isDFCSessionRequired() {
        return false;
    }

    /**
     * @see com.seldevia.bps.functions.Function#canAddInputLink(com.seldevia.bps.functions.FunctionType[])
     */
    public boolean canAddInputLink(FunctionType[] funcParams) {
        // At most two links are allowed, the list and the index.
        return funcParams == null || funcParams.length < 2;
    }
    
    /**
     * @see com.seldevia.bps.functions.Function#hasMinInputLinks(com.seldevia.bps.functions.FunctionType[])
     */
    public boolean hasMinInputLinks(FunctionType[] funcParams) {
        return funcParams != null && funcParams.length == 2;
    }

    /**
     * @see com.seldevia.bps.functions.Function#getExample()
     */
    public String getExample() {
        return "object "+getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_GET_VALUE") + " (object param[], int index)";
    }
    
    /**
     * @see com.seldevia.bps.functions.Function#getResourceBundle()
     */
    public PropertyResourceBundle getResourceBundle() {
        return (PropertyResourceBundle) ResourceBundle.getBundle("com.seldevia.bps.functions.resources", 
        		Locale.getDefault(), GetValueFunction.class.getClassLoader());
    } 

    /**
     * @see com.seldevia.bps.functions.Function#getCategory()
     */
    public String getCategory() {
        return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING");
    }

}
