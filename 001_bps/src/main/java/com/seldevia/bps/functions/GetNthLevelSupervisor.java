/*
 * Finds the user a given number of supervisor steps above a named user by following each user's
 * user_admin attribute in the repository. execute validates two single-valued arguments, a user
 * name and a level, then hands them to the static lookup. The lookup issues one read query per
 * step and stops early when a user has no supervisor recorded. Those queries need a session, which
 * the base class reports as required. The designer methods declare a string and an integer input
 * and a string result, and treat the function as complete only with exactly two links.
 */
package com.seldevia.bps.functions;

import com.seldevia.bps.utils.ClassConversionUtils;
import com.seldevia.bps.utils.DocbaseUtils;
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

public class GetNthLevelSupervisor extends IdentityFunction {

	public String getName() {
		return "GetNthLevelSupervisor";
	}

	public String getDisplayName() {
		return getResourceBundle().getString(
				"DF_WF_MAPPER_FUNCTION_GET_N_TH_LEVEL_SUPERVISOR");
	}

	public Object execute(IDfSession session, Object[] params) {

		if (!(params != null && params.length == 2))
			throw new IllegalArgumentException(
					"Invalid number of arguments passed to the function. Expected 2. Actual "
							+ (params == null ? "0" : params.length));

		if (params[0] == null)
			return null;

		FunctionHelper.assertSingleValued(0, params);
		FunctionHelper.assertSingleValued(1, params);

		String userName = ClassConversionUtils.convertToString(params[0]);
		// A null level falls back to FunctionHelper's default integer value instead of failing.
		int level = params[1] == null ? FunctionHelper
				.getDefaultIntegerValue() : ClassConversionUtils
				.convertToInteger(params[1]);
		return getNthLevelSupervisor(session, userName, level);
	}

	private static String getNthLevelSupervisor(IDfSession session,
			String userName, int level) {

		// Each loop pass moves up one supervisor; a level of zero or less skips the loop and
		// returns the given name unchanged.
		int currLevel = 0;

		while (currLevel < level) {
			IDfQuery qry = new DfQuery();
			qry
					.setDQL("select user_admin from dm_user where user_name = '"
							+ escapeDqlLiteral(userName) + "' and user_admin IS NOT NULLSTRING");
			IDfCollection coll = null;
			try {
				coll = qry.execute(session, IDfQuery.DF_READ_QUERY);

				// No row means the user is unknown or has no user_admin set, so the last name
				// reached is returned. For example, with level 3, if tuser2's supervisor is A and
				// A has none, the result is A.
				if (coll.next()) {
					userName = coll.getString("user_admin");
				} else {
					return userName;
				}
			} catch (DfException e) {
				// a failed query for this level leaves the supervisor unknown
				throw new RuntimeException("Could not execute GetNthLevelSupervisor function for user: "
						+ userName + " at level " + (currLevel + 1), e);
			} finally {

				// The collection is closed whether the step succeeded, returned early or threw. A
				// failed close is only printed, so it does not replace the result or the original
				// exception.
				if (coll != null)
					try {
						coll.close();
					} catch (DfException e) {
						e.printStackTrace();
					}
			}
			currLevel++;
		}

		return userName;
	}

	// doubles single quotes so the value stays inside the DQL string literal
	private static String escapeDqlLiteral(String value) {
		// Doubling each single quote keeps the name inside the quoted literal, so a'b becomes
		// a''b; null passes through as null.
		return value == null ? null : value.replace("'", "''");
	}

	public static void main(String[] args) throws DfException {
		IDfSessionManager mgr = DocbaseUtils.createIDfSessionManager(
				"BPM_Inbound_D6", "tuser1", "<password>");
		IDfSession session = mgr.newSession("BPM_Inbound_D6");

		System.out.println(getNthLevelSupervisor(session, "tuser2", 5));
	}

	public String getExample() {
		return "string "
				+ getResourceBundle().getString(
						"DF_WF_MAPPER_FUNCTION_GET_N_TH_LEVEL_SUPERVISOR")
				+ " (str,int)";
	}

	public PropertyResourceBundle getResourceBundle() {
		return (PropertyResourceBundle) ResourceBundle.getBundle(
				"com.seldevia.bps.functions.resources", Locale.getDefault(),
				GetNthLevelSupervisor.class.getClassLoader());
	}

	public String getCompleteFunctionImagePath() {
		return "/images/funct_generic-complete.gif";
	}

	public String getIncompleteFunctionImagePath() {
		return "/images/funct_generic-invalid.gif";
	}

	public FunctionType[] getAllowedTypes(int index) {
		List<FunctionType> funcParams = new ArrayList<FunctionType>();

		if (index == 0) {
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE));
		} else if (index == 1) {
			funcParams.add(new FunctionType(true, FunctionType.DOCUMENTUM_INTEGER_TYPE));
		}
		return funcParams.toArray(new FunctionType[0]);
	}

	public FunctionType getReturnType(FunctionType[] functionParam) {
		return new FunctionType(true, FunctionType.DOCUMENTUM_STRING_TYPE);
	}

	public boolean isComplete(FunctionType[] funcParams) {

		if (funcParams != null && funcParams.length == 2)
			return true;

		return false;
	}

	public boolean canAddInputLink(FunctionType[] funcParams) {
		// Any link count other than two allows another link, so once two inputs are linked no more
		// can be added.
		return !isComplete(funcParams);

	}

	public boolean hasMinInputLinks(FunctionType[] funcTypes) {
		return isComplete(funcTypes);
	}

	public String getCategory() {
		return getResourceBundle()
				.getString(
						"DF_WF_MAPPER_FUNCTION_CATEGORY_IDENTITY_MANAGEMENT");
	}
}
