/*
 * Defines the keys that the mapper functions pass to getString on the
 * com.seldevia.bps.functions.resources bundle. Each constant's value is its own name, and the
 * class holds no state, so it is only read statically. These are compile-time constants, so
 * callers compile the values into their own code and must be recompiled if one changes. A key
 * missing from the properties file makes getString throw MissingResourceException, which callers
 * such as getDisplayName let propagate.
 */
package com.seldevia.bps.functions;

import java.io.Serializable;

public class FunctionResourceBundle implements Serializable{

	/**
	 * These keys name individual functions. For example, DateToStringFunction and CountFunction
	 * read their display names and example text through the DATETOSTRING and COUNT keys.
	 */
	public static final String	DF_WF_MAPPER_FUNCTION_STRINGTODATE			= "DF_WF_MAPPER_FUNCTION_STRINGTODATE";
	public static final String	DF_WF_MAPPER_FUNCTION_DATETOSTRING			= "DF_WF_MAPPER_FUNCTION_DATETOSTRING";
	public static final String  DF_WF_MAPPER_FUNCTION_ADD					= "DF_WF_MAPPER_FUNCTION_ADD";
	public static final String  DF_WF_MAPPER_FUNCTION_SUBTRACT					= "DF_WF_MAPPER_FUNCTION_SUBTRACT";
	public static final String  DF_WF_MAPPER_FUNCTION_DIVIDE					= "DF_WF_MAPPER_FUNCTION_DIVIDE";
	public static final String  DF_WF_MAPPER_FUNCTION_ABS						= "DF_WF_MAPPER_FUNCTION_ABS";
	public static final String  DF_WF_MAPPER_FUNCTION_EXPONENT					= "DF_WF_MAPPER_FUNCTION_EXPONENT";
	public static final String  DF_WF_MAPPER_FUNCTION_MULTIPLY					= "DF_WF_MAPPER_FUNCTION_MULTIPLY";
	public static final String  DF_WF_MAPPER_FUNCTION_CONCAT					= "DF_WF_MAPPER_FUNCTION_CONCAT";
	public static final String  DF_WF_MAPPER_FUNCTION_COPY						= "DF_WF_MAPPER_FUNCTION_COPY";
	public static final String  DF_WF_MAPPER_FUNCTION_SUBSTRING					= "DF_WF_MAPPER_FUNCTION_SUBSTRING";
	public static final String  DF_WF_MAPPER_FUNCTION_BYTETOSTRING				= "DF_WF_MAPPER_FUNCTION_BYTETOSTRING";
	public static final String  DF_WF_MAPPER_FUNCTION_STRINGTOBYTE				= "DF_WF_MAPPER_FUNCTION_STRINGTOBYTE";
	public static final String  DF_WF_MAPPER_FUNCTION_SPLIT						= "DF_WF_MAPPER_FUNCTION_SPLIT";
	public static final String  DF_WF_MAPPER_FUNCTION_JOIN						= "DF_WF_MAPPER_FUNCTION_JOIN";
	public static final String  DF_WF_MAPPER_FUNCTION_TOUPPER					= "DF_WF_MAPPER_FUNCTION_TOUPPER";
	public static final String  DF_WF_MAPPER_FUNCTION_TOLOWER					= "DF_WF_MAPPER_FUNCTION_TOLOWER";
	/**
	 * This key supplies the text appended to the DateToString example to describe its pattern
	 * argument; it names no function.
	 */
	public static final String  DF_WF_MAPPER_FUNCTION_DATEPATTERN				= "DF_WF_MAPPER_FUNCTION_DATEPATTERN";
	public static final String  DF_WF_MAPPER_FUNCTION_DATE_FORMAT_ERROR			= "DF_WF_MAPPER_FUNCTION_DATE_FORMAT_ERROR";
	public static final String  DF_WF_MAPPER_FUNCTION_GET_N_TH_LEVEL_SUPERVISOR	= "DF_WF_MAPPER_FUNCTION_GET_N_TH_LEVEL_SUPERVISOR";
	public static final String  DF_WF_MAPPER_FUNCTION_GET_EMAIL_ADDRESS			= "DF_WF_MAPPER_FUNCTION_GET_EMAIL_ADDRESS";	
	public static final String  DF_WF_MAPPER_FUNCTION_GET_DAY					= "DF_WF_MAPPER_FUNCTION_GET_DAY";
	public static final String  DF_WF_MAPPER_FUNCTION_GET_MONTH					= "DF_WF_MAPPER_FUNCTION_GET_MONTH";
	public static final String  DF_WF_MAPPER_FUNCTION_GET_YEAR					= "DF_WF_MAPPER_FUNCTION_GET_YEAR";		
	public static final String  DF_WF_MAPPER_FUNCTION_ADD_DAYS					= "DF_WF_MAPPER_FUNCTION_ADD_DAYS";
	public static final String  DF_WF_MAPPER_FUNCTION_COUNT						= "DF_WF_MAPPER_FUNCTION_COUNT";
	public static final String  DF_WF_MAPPER_FUNCTION_ADD_BUSINESS_DAYS			= "DF_WF_MAPPER_FUNCTION_ADD_BUSINESS_DAYS";
	/**
	 * These category keys are returned by getCategory: arithmetic for Divide, string for Count and
	 * DateToString, date for Get Day, and identity management for GetEMailAddress.
	 */
	public static final String  DF_WF_MAPPER_FUNCTION_CATEGORY_ARITHMETIC		= "DF_WF_MAPPER_FUNCTION_CATEGORY_ARITHMETIC";
	public static final String  DF_WF_MAPPER_FUNCTION_CATEGORY_STRING			= "DF_WF_MAPPER_FUNCTION_CATEGORY_STRING";
	public static final String	DF_WF_MAPPER_FUNCTION_CATEGORY_DATE				= "DF_WF_MAPPER_FUNCTION_CATEGORY_DATE";
	public static final String	DF_WF_MAPPER_FUNCTION_CATEGORY_CONTENT_MANAGEMENT				= "DF_WF_MAPPER_FUNCTION_CATEGORY_CONTENT_MANAGEMENT";
	public static final String	DF_WF_MAPPER_FUNCTION_CATEGORY_IDENTITY_MANAGEMENT				= "DF_WF_MAPPER_FUNCTION_CATEGORY_IDENTITY_MANAGEMENT";
	public static final String  DF_WF_MAPPER_FUNCTION_GET_VALUE					= "DF_WF_MAPPER_FUNCTION_GET_VALUE";
	public static final String  DF_WF_MAPPER_FUNCTION_GET_TICKET				= "DF_WF_MAPPER_FUNCTION_GET_TICKET";
}
