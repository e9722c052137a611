/*
 * Decodes a byte array into a string using a character set name given as the second argument.
 * execute checks the argument count, passes a null byte array through as null, rejects a null
 * encoding, and builds the string with the named charset. The mapper metadata limits the first
 * input to type 6 and the second to a string, requires exactly two links, and reports a string
 * result.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.fc.client.IDfSession;

import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

/**
 * Class is used to convert byte array to string given charset as parameter
 *
 */
public class ByteToStringCopy extends StringFunction implements Function {

@Override
public String getName() {
	  return "Byte to String";
	}
public String getDisplayName() {

    return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_BYTETOSTRING");
  }
@Override
public Object execute(IDfSession session, Object[] params) {

    if (params == null || params.length != 2) {
      throw new IllegalArgumentException("Invalid number of arguments passed to the function. " +
                                         "Expected 2. Actual " + ((params == null) ? "0" : params.length));
    }
	    // A null byte input returns null before the encoding is checked, so a null encoding is an
	    // error only when there are bytes to decode.
	    if (params[0] == null) {
	      return null;
	    }
    if (params[1] == null) {
      // This is thrown outside the try, so callers get it directly rather than wrapped.
      throw new IllegalArgumentException("Encoding value should not be null");
    }
    try {
      FunctionHelper.assertSingleValued(0, params);
      FunctionHelper.assertSingleValued(1, params);
      byte[] bytes = ClassConversionUtils.convertTobyteArray(params[0]);
      String encoding = ClassConversionUtils.convertToString(params[1]);
      // An unknown charset name makes the String constructor throw UnsupportedEncodingException,
      // which the catch wraps with the encoding in its message.
      return new String(bytes, encoding);
    } 
    catch (Throwable t) {
      throw new RuntimeException("Could not execute ByteToString funtion" + " with encoding:" + 
        		                          params[1], t);
    }
  }
public String getExample() {
  	
      return "string " + getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_BYTETOSTRING") + " (byte[], encoding)";
    }

public PropertyResourceBundle getResourceBundle() {
    return (PropertyResourceBundle) ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), ByteToStringCopy.class.getClassLoader());
  }
public String getCompleteFunctionImagePath() {
	return "/images/bytetostring-complete.gif";
}
public String getIncompleteFunctionImagePath() {
	return "/images/bytetostring-invalid.gif";
}
public FunctionType[] getAllowedTypes(int i) {

    FunctionType[] retValue = null;
    
    if(i == 0){  	
        retValue = new FunctionType[]{new FunctionType(true, 6)};
    } else if(i == 1) {    
      retValue = new FunctionType[]{new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE)};
    }
    // Any index other than 0 or 1 returns null instead of an empty array.
    return retValue;  
  }
  
  public FunctionType getReturnType(FunctionType[] functionParam) {
    return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
  }
  
  public boolean isComplete(FunctionType[] funcParams) {
	return hasMinInputLinks(funcParams);
  }
  
  public boolean hasMinInputLinks(FunctionType[] funcTypes) {
    // With canAddInputLink below, exactly two links both satisfy this check and block further
    // links.
    return (funcTypes != null && funcTypes.length >= 2);
  }
  
  public boolean canAddInputLink(FunctionType[] funcTypes){
    return (funcTypes == null || funcTypes.length < 2);
  }

public String getCategory() {
	return getResourceBundle().getString("DF_WF_MAPPER_FUNCTION_CATEGORY_STRING");
}

}
