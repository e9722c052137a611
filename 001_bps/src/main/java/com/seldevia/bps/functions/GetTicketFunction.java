package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfUser;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class GetTicketFunction implements Function {

	public String getName() {
		return "GetTicket";
	}

	public String getDisplayName() {
		return getResourceBundle().getString(
				"DF_WF_MAPPER_FUNCTION_GET_TICKET");
	}

	public Object execute(IDfSession session, Object[] params) {

		// Five arguments are accepted, although the message text says up to 4.
		if (!(params != null && params.length<=5))
		{
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected upto 4. Actual "
							+ (params == null ? "0" : params.length));
		}
		/*
		 * Username. If no user name is passed in, the ticket is generated for
		 * the current user. Generating a ticket for another user requires the
		 * current user to have Superuser privileges.
		 * 
		 * Scope. Defaults to "global".
		 * 
		 * Timeout. Defaults to 0.
		 * 
		 * Single use. Defaults to false.
		 * 
		 * Server name. Defaults to null.
		 */
		String loginUser = null;
		String scope = null;
		int timeOut = 0;
		String serverName = null;
		String username = null;
		boolean isSingleUse = false;
		try{
			
		loginUser = session.getLoginUserName();
		username = getValue(params, 0, 2,
				loginUser);
		
		// A ticket for anyone other than the login user requires the login user to be a superuser;
		// otherwise this throws, and the catch below wraps it.
		if(!loginUser.equals(username))
		{
			IDfUser user = session.getUser(loginUser);
			if(!user.isSuperUser())
				throw new RuntimeException("The current user:"+loginUser+" needs to have superuser privilege to generate login ticket for: "+username);
		}
		scope = getValue(params, 1, 2,
				"global");
		// Type code 1 gives an Integer and code 0 a Boolean; an empty or missing timeout
		// gives 0, and single use gives false.
		timeOut = getValue(params, 2, 1, 0);
		isSingleUse = getValue(params, 3, 0, false);
		serverName = (String) getValue(params, 4, 2,
				null);

		return session.getLoginTicketEx(username, scope, timeOut, isSingleUse, serverName);
		}catch(Throwable t){
			// Every failure is rethrown with the resolved arguments in the message and the
			// original cause attached.
			throw new RuntimeException("Could not generate a login ticket - user: "+username+"; scope: "+scope+"; timeout: "+timeOut+" Single use: "+isSingleUse+"; docbase: "+serverName, t);
		}
	}

	/**
	 * @param params
	 * @param index
	 *            - the index to look the value from
	 * @param type
	 *            - the type to convert it to
	 * @param defaultValue
	 *            - what to return if the param does not exist or is empty
	 * @return - the retrieved value converted to the required type or the
	 *         defaultValue if index > array size or the value at that index
	 *         is empty
	 */
	@SuppressWarnings("unchecked")
	private static <T> T getValue(Object[] params, int index, int type,
			T defaultValue) {
		if (params == null)
			return defaultValue;
		// return defaultValue for non existent params
		if (index + 1 > params.length)
			return defaultValue;
		// return defaultValue if the param is empty
		String strValue = ClassConversionUtils.convertToString(params[index]);
		// A value whose string form is empty also yields the default, so an empty scope becomes
		// "global".
		if(StringUtils.isEmpty(strValue))
			return defaultValue;
		
		return (T) ClassConversionUtils.convertObject(params[index], type);
	}

	public String getExample() {
		return new StringBuilder().append("string ").append(
				getResourceBundle().getString(
						"DF_WF_MAPPER_FUNCTION_GET_TICKET")).append(
				" (username - str, [scope - str], [timeout - int], [singleUse - boolean], [servername - str])  ").append("Ex: getTicket(\"tuser1\",\"global\",5,false,\"serverNameA\")").toString();
	}

	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle(
				"com.seldevia.bps.functions.resources", Locale.getDefault(),
				GetTicketFunction.class.getClassLoader());
	}

	public String getCompleteFunctionImagePath() {
		return "/images/getticket-complete.gif";
	}

	public String getIncompleteFunctionImagePath() {
		return "/images/getticket-invalid.gif";
	}

	public FunctionType[] getAllowedTypes(int index) {
		List<FunctionType> funcParams = new ArrayList<FunctionType>();
		// Inputs 0, 1 and 4 take strings; inputs 2 and 3 also accept strings, which are converted
		// in getValue.
		if( index == 0 || index == 1 || index==4 ){
			funcParams.add( new FunctionType( true, FunctionType.DOCUMENTUM_STRING_TYPE ) );
		} else if( index == 2 ){
			funcParams.add( new FunctionType( true, FunctionType.DOCUMENTUM_STRING_TYPE ) );
			funcParams.add( new FunctionType( true, FunctionType.DOCUMENTUM_INTEGER_TYPE ) );
		}else if( index == 3 ){
			funcParams.add( new FunctionType( true, FunctionType.DOCUMENTUM_STRING_TYPE ) );
			funcParams.add( new FunctionType( true, 0 ) );
		}
		return funcParams.toArray( new FunctionType[ funcParams.size() ] );
	}

	public FunctionType getReturnType(FunctionType[] funcType) {
		return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
	}

	public boolean isComplete(FunctionType[] funcParams) {
		return hasMinInputLinks(funcParams);
	}

	public boolean hasMinInputLinks(FunctionType[] funcTypes) {
		// Only the user name input is required; up to five inputs may be linked.
		return funcTypes != null && funcTypes.length >= 1;
	}
	
	public boolean canAddInputLink(FunctionType[] funcParams) {
		return funcParams==null || funcParams.length<5;
	}
	
	public String getCategory() {
		return getResourceBundle().getString(
				"DF_WF_MAPPER_FUNCTION_CATEGORY_STRING");
	}

}
