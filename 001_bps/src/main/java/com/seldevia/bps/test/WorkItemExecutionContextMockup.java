/*
 * Stands in for a work item's execution context in tests, keeping variable values, process
 * parameters and package objects in in-memory maps. Values go in through the setters and come back
 * unchanged from the matching getters, and a name that was never set yields null. Package and
 * attachment objects are created in the repository through the session passed to the constructor
 * and then cached, so later lookups return the same object. Execution data, substitution data and
 * the debug flag are fixed stubs.
 */
package com.seldevia.bps.test;

import com.seldevia.bpm.rtutil.ParamResolutionContext;
import com.seldevia.bpm.rtutil.ParamResolutionScheme;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.services.AbstractExecutionContext;
import com.seldevia.fc.client.DfAuthenticationException;
import com.seldevia.fc.client.DfIdentityException;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.common.DfException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.w3c.dom.Element;

public class WorkItemExecutionContextMockup extends AbstractExecutionContext implements ExecutionContext {

	/**
	 * The constructor does not set sessionManager or docbaseName. Callers assign these public
	 * fields directly, and the matching getters return null until they do.
	 */
	public IDfSessionManager sessionManager;
	public String docbaseName, workItemId;
	public Vector cleanupFiles;
	public Map<String, IDfPersistentObject> pkgNameToObjMap;
	public Map<String, String> pkgNameToTypeMap;
	
	private Map primitiveVarValues;
	private Map<String, List<Object>> repeatingPrimitiveVarValues;
	private Map sdtVarValues;
	private Map processParameterValues;
	private ParamResolutionContext paramResolutionCtx = null;
	private ParamResolutionScheme paramResolutionScheme = null;
	
	public WorkItemExecutionContextMockup(IDfSession session) throws DfServiceException, DfIdentityException, DfAuthenticationException {
		super(session);
		this.workItemId = "";
		this.primitiveVarValues = new HashMap();
		this.repeatingPrimitiveVarValues = new HashMap();
		this.sdtVarValues = new HashMap();
		this.processParameterValues = new HashMap();
		this.pkgNameToObjMap = new HashMap<String, IDfPersistentObject>();
		this.pkgNameToTypeMap = new HashMap<String, String>();
		// The inherited maps are the same maps, so save() and the inherited package methods see
		// the packages filled in here.
		super.pkgNameToObjMap = this.pkgNameToObjMap;
		super.pkgNameToTypeMap = this.pkgNameToTypeMap;
	}

	public Object getPrimitiveVariableValue(String name) {
		return primitiveVarValues.get(name);
	}

	public List<Object> getRepeatingPrimitiveVariableValue(String name) throws DfException {
		return repeatingPrimitiveVarValues.get(name);
	}

	public void setPrimitiveObjectValue(String name, Object value) {
		 primitiveVarValues.put(name, value);		
	}

	public void setRepeatingPrimitiveObjectValue(String name, List<Object> values) throws DfException {
		 repeatingPrimitiveVarValues.put(name, values);		
	}


	public Element getStructuredDataTypeVariableValue(String name) {
		return (Element)sdtVarValues.get(name);
	}

	public void setStructuredDataTypeVariableValue(String name, Element newValue) {
		sdtVarValues.put(name,newValue);
	}

	public Object getProcessParameterValue(String name) {
		return processParameterValues.get(name);
	}
	
	/**
	 * Always returns an empty string and ignores propName. setExecutionData below stores nothing,
	 * so a value set there is never read back.
	 */
	public Object getExecutionData(String propName) {
		return "";
	}

	public void setExecutionData(String propName, Object propValue) {
		
	}

	public String getRunTimeSubstData(String substData) {
		return "";
	}

	public boolean isDebugEnabled() {
		return false;
	}

	public Map getPackageNameToObjectMap(){
		return pkgNameToObjMap;
	}
	public IDfPersistentObject getPackageObject(String pkgName,boolean create) throws DfException {
		IDfPersistentObject obj=pkgNameToObjMap.get(pkgName);
		// A package object is created only when create is true and the name is absent from the
		// map. With create false, a missing package yields null.
		if(create&&(obj==null)){
			return createPackage(pkgName);
		}
		else
			return obj;
	}
	private IDfPersistentObject createPackage(String pkgName) throws DfException {
		IDfPersistentObject obj=null;
		// The object's type comes from pkgNameToTypeMap, so a package's type must be registered
		// before the package is created. The object is saved before it goes into the map, so the
		// cached object is already persisted.
		obj=getSession().newObject(pkgNameToTypeMap.get(pkgName));
		setContentTypeToCrtext(obj);
		obj.save();
		setPackageObject(pkgName,obj);
		return obj;
	}
	public void setPackageObject(String pkgName,IDfPersistentObject obj){
        pkgNameToObjMap.put(pkgName,obj);
	}

	public IDfPersistentObject getAttachmentObject(String attachmentIndex,int offset,boolean create, String type)  throws DfException {
		// A new attachment is made only when the index and offset are not yet valid, create is
		// true and a type is given. In every other case the method only looks up the map, which
		// can yield null.
		if(!attachmentsObjIdList.isIndexValid(attachmentIndex,offset)){
			if(create){
				if(type!=null) {
				IDfPersistentObject attachmentObj=getSession().newObject(type);
				setContentTypeToCrtext(attachmentObj);
				attachmentObj.save();
				setAttachmentObject(attachmentIndex,offset,attachmentObj,type);
				}
			}
		}
		return attachmentsObjMap.get(attachmentsObjIdList.getFullIndex(attachmentIndex,offset));
	}
	private void setAttachmentObject(String attachmentIndex,int offset,IDfPersistentObject attachmentObj,String type) throws DfException {
		// The three inherited structures are updated together: the id list gets the object id, the
		// object map gets the object under the full index, and the type list gets the type.
		attachmentsObjIdList.setValue(attachmentIndex,offset,attachmentObj.getObjectId());
		attachmentsObjMap.put(attachmentsObjIdList.getFullIndex(attachmentIndex,offset),attachmentObj);
		attachmentsTypeList.setValue(attachmentIndex,offset,type);
	}
	public IDfSessionManager getSessionManager() {
		return sessionManager;
	}

	public String getDocbaseName() {
		return docbaseName;
	}

	public Map<String, IDfPersistentObject> getPkgNameToObjMap() {
		return pkgNameToObjMap;
	}

	public Map<String, String> getPkgNameToTypeMap() {
		return pkgNameToTypeMap;
	}
}
