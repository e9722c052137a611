/*
 * Looks up a repository user's e-mail address by user name with a read query against dm_user.
 * execute turns its one argument into a string, returns null for an empty name, and otherwise
 * hands off to the static lookup. The lookup returns user_address from the first matching row, or
 * null when no row matches. The editor methods accept one string link at index 0 and report a
 * string result in the identity management category.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.bps.utils.DocbaseUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

public class GetEMailAddress extends IdentityFunction {

	public String getName() {
		return "GetEMailAddress";
	}

	public String getDisplayName() {
		PropertyResourceBundle rsBundle = getResourceBundle();
		return rsBundle.getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_GET_EMAIL_ADDRESS);
	}	
	
	public Object execute(IDfSession session, Object[] params) {
		if ((params == null) || (params.length != 1)) {
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected 1. Actual "
							+ ((params == null) ? "0" : params.length));
		}

		// The argument is converted before the emptiness test, and a name that StringUtils.isEmpty
		// accepts returns null before any query runs.
		String userName = ClassConversionUtils.convertToString(params[0]);

		if (StringUtils.isEmpty(userName)) {
			return null;
		}

		return getEMailAddress(session, userName);
	}

	private static String getEMailAddress(IDfSession session, String userName) {
		IDfQuery qry = new DfQuery();
		// Single quotes are doubled so the name stays inside the DQL literal
		qry.setDQL("select user_address, user_source, user_ldap_dn from dm_user where user_name = '" + userName.replace("'", "''") + "'");
		// The collection is declared outside the try so the finally block can close it on every
		// path, including the early return of the first row and a failed query.
		IDfCollection coll = null;
		try {
			coll = qry.execute( session, IDfQuery.DF_READ_QUERY);
			// Only the first row is read; if several users match, the others are ignored.
			if ( coll.next()) {
				coll.getString("user_address");
				return coll.getString("user_address");
			}
		} catch (Exception ex) {
			// A failed lookup is an error, not a user without an address
			throw new RuntimeException("Could not execute GetEMailAddress function for user: " + userName, ex);
		} finally {
			if (coll != null) {
				try {
					coll.close();
				} catch (DfException e) {
				  e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Runs one lookup from the command line: it opens a session through a session manager, prints
	 * the address found and releases the session.
	 */
	public static void main(String[] args) throws DfException {
		IDfSessionManager mgr = DocbaseUtils.createIDfSessionManager("BPM_Inbound_D6", "tuser1", "<password>");
		IDfSession session =  mgr.newSession("BPM_Inbound_D6");
		System.out.println(getEMailAddress(session, "tuser1"));
		mgr.release(session);
	}

	public String getExample(){
		return "string " + getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_GET_EMAIL_ADDRESS) + " (str)";
	}
	
	public PropertyResourceBundle getResourceBundle(){
		return (PropertyResourceBundle)ResourceBundle.getBundle("com.seldevia.bps.functions.resources", Locale.getDefault(), GetEMailAddress.class.getClassLoader());
	}
	
	public String getCompleteFunctionImagePath(){
		return "/images/getEmail-complete.gif";
	}
	
	public String getIncompleteFunctionImagePath(){
		return "/images/getEmail-invalid.gif";
	}
	

	public FunctionType[] getAllowedTypes(int i) {	
		List<FunctionType> funcParams = new ArrayList<FunctionType>();
		if(i ==0)
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
		return funcParams.toArray(new FunctionType[0]);

	}

	public FunctionType getReturnType(FunctionType[] functionParam) {
		return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
	}
	
	/**
	 * Exactly one link makes the function complete. canAddInputLink is the negation of this test,
	 * and hasMinInputLinks is the same test.
	 */
	public boolean isComplete(FunctionType[] funcParams) {
		if(funcParams != null && funcParams.length == 1)
			return true;
		return false;
	}

	public boolean canAddInputLink(FunctionType[] funcParams){
		return !(isComplete(funcParams));
	}
	
	public boolean  hasMinInputLinks(FunctionType[] funcTypes){
		return isComplete(funcTypes);
	}

	public String getCategory() {
		return getResourceBundle().getString(FunctionResourceBundle.DF_WF_MAPPER_FUNCTION_CATEGORY_IDENTITY_MANAGEMENT);
	}
}
