/*
 * Reads workflow definition metadata from a repository session. Each method loads a process or
 * activity object from the ID strings it is given, then filters variables or packages into a new
 * map keyed by name. The two variable methods split the activity's visible variables by whether
 * the process metadata marks them primitive, so together they cover each visible name exactly
 * once. Any DfException is rethrown as an unchecked RuntimeException, and no state is shared, so
 * the calls can run in any order.
 */
package com.seldevia.bps.inbound.actionHandler;

import com.seldevia.bpm.IDfActivityEx;
import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfProcessVariableMetaData;
import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.bpm.sdt.IDfStructuredDataType;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;

import java.util.HashMap;
import java.util.Map;

public class RepositoryProcessDataHandler implements ProcessDataHandler {


	/**
	 * Returns an empty map when the activity shows no variables; a name that appears twice just
	 * overwrites its own entry.
	 */
	public Map<String, IDfPrimitiveType> getPrimitiveVariableTypes(IDfSession session, String processId, String actId) {

		Map<String, IDfPrimitiveType> primitiveTypeMap = new HashMap<String, IDfPrimitiveType>();

		IDfActivityEx activity = null;
		IDfProcessEx processEx = null;

		try {

			activity = (IDfActivityEx) session.getObject(new DfId(actId));

			processEx = (IDfProcessEx) session.getObject(new DfId(processId));

			// Visibility comes from the activity, but the type is looked up in the process-level
			// metadata for the same name.
			String[] vars = activity.getVisibleVariableNames();
			for(String varName : vars) {

				IDfProcessVariableMetaData varMetaData = processEx.getVariableMetaData(varName);
				if(varMetaData.isPrimitiveType()) {
					primitiveTypeMap.put(varName, varMetaData.getPrimitiveType());
				}
			}

			return primitiveTypeMap;
		} catch (DfException e) {
			throw new RuntimeException("Error occurred in retrieving primitive variable type info", e);
		}
	}

	public Map<String, IDfStructuredDataType> getSdtVariableTypes(IDfSession session, String processId, String actId) {

		Map<String, IDfStructuredDataType> sdtMap = new HashMap<String, IDfStructuredDataType>();

		IDfActivityEx activity = null;
		IDfProcessEx processEx = null;

		try {

			processEx = (IDfProcessEx) session.getObject(new DfId(processId));

			activity = (IDfActivityEx) session.getObject(new DfId(actId));

			String[] vars = activity.getVisibleVariableNames();
			for(String varName : vars) {

				IDfProcessVariableMetaData varMetaData = processEx.getVariableMetaData(varName);
				// Anything not primitive is treated as structured, so this map and the primitive
				// map never share a key.
				if(!varMetaData.isPrimitiveType()) {
					sdtMap.put(varName, varMetaData.getStructuredDataType());
				}
			}

			return sdtMap;
		} catch (DfException e) {
			throw new RuntimeException("Error occurred in retrieving sdt variable type info", e);
		}
	}

	public Map<String, String> getVisiblePackageTypes(IDfSession session, String processId, String actId) {

		Map<String, String> packageNameToTypeMap = new HashMap<String, String>();
		IDfCollection col = null;

		try {

			IDfActivityEx activityEx = (IDfActivityEx) session.getObject(new DfId(actId));

			col = activityEx.getPackagesMetaData();

			while(col.next()) {
				String packageName = col.getString("r_package_name");
				String packageType = col.getString("r_package_type");
				int packageFlag = col.getInt("r_package_flag");

				// Only flags 1 and 3 are kept; for example, a row with flag 2 is skipped. A later
				// row with the same package name replaces an earlier one.
				if(packageFlag == 1 || packageFlag == 3) {
					packageNameToTypeMap.put(packageName, packageType);
				}
			}


		} catch (DfException e) {
			throw new RuntimeException("Error occurred in retrieving package type details", e);
		} finally {
			// Close errors are swallowed so they cannot replace the returned map or an exception
			// that is already being thrown.
			if(col != null) try{col.close();} catch(DfException ignore) {}
		}

		return packageNameToTypeMap;
	}

	/**
	 * Only the process ID is needed here, because the namespace is read straight from the process
	 * object.
	 */
	public String getTargetNamespaceUri(IDfSession session, String processId) {
		IDfProcessEx processEx = null;

		try {

			processEx = (IDfProcessEx) session.getObject(new DfId(processId));
			return processEx.getTargetNamespaceURI();
		} catch (DfException e) {
			throw new RuntimeException("Error occurred in retrieving target namespace", e);
		}
	}
}
