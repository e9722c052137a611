/*
 * Provides the execution-context operations for a workflow rather than a workitem, with process
 * variables read and written directly on the workflow object. One constructor takes package names
 * and types from a PackageInfo array plus an initiate activity, so packages start without ids and
 * are created on demand. The other reads names, types and first component ids from a workitem's
 * packages and leaves the activity entries empty. Package and attachment objects are fetched on
 * first use and cached in the inherited maps. Parameter substitution is built lazily from the
 * workflow id and an optional ACT_SEQ_NO entry.
 */
package com.seldevia.bps.services;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bpm.rtutil.ParamResolutionContext;
import com.seldevia.bpm.rtutil.ParamResolutionScheme;
import com.seldevia.bps.mapper.PackageInfo;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

import org.w3c.dom.Element;

public class WorkflowExecutionContext extends AbstractExecutionContext {
	private IDfWorkflowEx workflow;

	private String initiateActivityId;

	private ParamResolutionContext paramResolutionCtx = null;

	private ParamResolutionScheme paramResolutionScheme = null;

	public WorkflowExecutionContext(IDfWorkflowEx workflow,
			PackageInfo[] packageInfoArray, IDfSession session,
			String initiateActivityId) throws DfException {
		super(session);

		// Only types are recorded here, so getPackageObject finds no ids and creates each package
		// when called with create set.
		for (PackageInfo pkgInfo : packageInfoArray) {
			this.pkgNameToTypeMap.put(pkgInfo.getPackageName(),
					pkgInfo.getPackageType());
		}
		this.workflow = workflow;
		this.initiateActivityId = initiateActivityId;

		this.executionData.put("WORKFLOW_ID", this.workflow.getObjectId()
				.toString());
		this.executionData.put("PROCESS_ID", this.workflow.getProcessId()
				.toString());
		this.executionData.put("ACTIVITY_ID", this.initiateActivityId);
		// ACTIVITY_NAME holds whatever getInitiateAct returns for the workflow, while ACTIVITY_ID
		// holds the id passed in.
		this.executionData.put("ACTIVITY_NAME", workflow.getInitiateAct());
	}

	public WorkflowExecutionContext(IDfWorkflowEx workflow,
			IDfWorkitem workitem, IDfSession session) throws DfException {
		super(session);

		this.workflow = workflow;
		// Rows are read by column name; only the first component id of each package is kept, and
		// packages without a valid id keep only their type.
		IDfCollection coll = workitem.getAllPackages(null);
		try {
			while (coll.next()) {
				String packageName = coll
						.getString("r_package_name");
				String packageType = coll
						.getString("r_package_type");
				this.pkgNameToTypeMap.put(packageName, packageType);
				IDfId componentId = coll.getRepeatingId("r_component_id", 0);
				if ((componentId != null) && (!componentId.isNull()))
					this.pkgNameToObjIdMap.put(packageName, componentId);
			}
		} finally {
			// Errors on close are swallowed so that they cannot replace an exception thrown while
			// reading the rows.
			if (coll != null)
				try {
					coll.close();
				} catch (Throwable t) {
				}
		}
		// With no initiate activity, package creation passes a null activity id to the
		// form-instance helper, and the activity entries in executionData are empty strings.
		this.initiateActivityId = null;

		this.executionData.put("WORKFLOW_ID", this.workflow.getObjectId()
				.toString());
		this.executionData.put("PROCESS_ID", this.workflow.getProcessId()
				.toString());
		this.executionData.put("ACTIVITY_ID", "");
		this.executionData.put("ACTIVITY_NAME", "");
	}

	public Object getExecutionData(String name) {
		return this.executionData.get(name);
	}

	public void setExecutionData(String name, Object data) throws DfException {
		// These two keys are also applied to the workflow object before being stored; for them,
		// data must be non-null because toString is called on it.
		if ("workflow.supervisor".equals(name))
			this.workflow.setSupervisorName(data.toString());
		else if ("workflow.name".equals(name))
			this.workflow.setObjectName(data.toString());
		this.executionData.put(name, data);
	}

	public String getRunTimeSubstData(String text) {
		if (this.paramResolutionCtx == null) {
			createParamResolution();
		}
		return this.paramResolutionScheme.resolve(text);
	}

	private void createParamResolution() {
		String actSeqNo = null;
		// ACT_SEQ_NO is optional, and a null sequence number is passed when it is absent; the
		// workitem id argument here is always null.
		if (this.getExecutionData("ACT_SEQ_NO") != null) {
			actSeqNo = this.getExecutionData("ACT_SEQ_NO").toString();
		}
		this.paramResolutionCtx = new ParamResolutionContext(getSession(),
				null, this.getExecutionData("WORKFLOW_ID").toString(),
				actSeqNo);
		this.paramResolutionCtx.setDateFormat("mm/dd/yyyy hh:mi:ss");
		this.paramResolutionScheme = new ParamResolutionScheme(
				this.paramResolutionCtx);
	}

	public IDfPersistentObject getPackageObject(String packageName,
			boolean create) throws DfException {
		if (!this.pkgNameToTypeMap.containsKey(packageName))
			throw new IllegalArgumentException(
					"Package not found or not visible to the workflow: "
							+ packageName);
		IDfPersistentObject pkgObj = null;
		// Lookup order: the cached object, then a fetch by known id, then creation if requested;
		// created objects are only cached here and not queued anywhere.
		if (this.pkgNameToObjMap.containsKey(packageName)) {
			pkgObj = this.pkgNameToObjMap
					.get(packageName);
		} else if (this.pkgNameToObjIdMap.containsKey(packageName)) {
			pkgObj = getSession().getObject(
					this.pkgNameToObjIdMap.get(packageName));
			this.pkgNameToObjMap.put(packageName, pkgObj);
		} else if (create) {
			pkgObj = ProcessUtils.createFormInstanceForPackageIfNeeded(
					getSession(), this.initiateActivityId, packageName);
			if (pkgObj == null) {
				pkgObj = getSession().newObject(
						this.pkgNameToTypeMap.get(packageName));
				setContentTypeToCrtext(pkgObj);
			}
			this.pkgNameToObjMap.put(packageName, pkgObj);
			this.pkgNameToObjIdMap.put(packageName, pkgObj.getObjectId());
		}
		return pkgObj;
	}

	public IDfPersistentObject getAttachmentObject(String csId, int csIndex,
			boolean create, String attachmentTypeName) throws DfException {
		IDfPersistentObject csObj = null;
		// The existing slot is tried first; if it yields no object because no id is stored,
		// control falls through to the creation step below when create is set.
		if ((this.attachmentsObjIdList.isIndexValid(csId, csIndex))
				|| ((csId.startsWith("LAST")) && (!create))) {
			String csIndexFull = this.attachmentsObjIdList.getFullIndex(csId,
					csIndex);
			if (this.attachmentsObjMap.containsKey(csIndexFull)) {
				csObj = this.attachmentsObjMap
						.get(csIndexFull);
			} else {
				IDfId csObjId = this.attachmentsObjIdList
						.getValue(csIndexFull);
				if ((csObjId != null) && (!csObjId.isNull())) {
					csObj = getSession().getObject(csObjId);
					this.attachmentsObjMap.put(csIndexFull, csObj);
				}
			}
		}
		// Creation follows the transient data: a form template name yields a form instance,
		// otherwise a parent_id yields a light object, otherwise a plain object with crtext
		// content is made.
		if ((csObj == null) && (create) && (attachmentTypeName != null)) {
			String formTemplateName = (String) getTransientData("FormTemplateName");
			String parentId = (String) getTransientData("parent_id");
			if (!StringUtils.isEmpty(formTemplateName)) {
				String formTemplateId = ProcessUtils.getFormTemplateIDFromName(
						getSession(), formTemplateName);
				if (formTemplateId == null) {
					throw new RuntimeException(
							"Form template with name: " + formTemplateName
									+ " could not be found");
				}
				String processingFormFolderPath = "/System/Workflow/Processing Form";
				String itemType = "dm_xfm_form";
				csObj = ProcessUtils.createFormInstance(getSession(),
						formTemplateId, processingFormFolderPath);
				attachmentTypeName = itemType;
			} else {
				if (!StringUtils.isEmpty(parentId)) {
					csObj = getSession().newLightObject(attachmentTypeName,
							new DfId(parentId));
				} else {
					csObj = getSession().newObject(attachmentTypeName);
					setContentTypeToCrtext(csObj);
				}
			}
			setAttachmentObject(csId, csIndex, csObj);
		}
		return csObj;
	}

	/**
	 * Variables go straight to the workflow object; this class keeps no local copy of them.
	 */
	public Object getPrimitiveVariableValue(String varName) throws DfException {
		return this.workflow.getPrimitiveVariableValue(varName);
	}

	public void setPrimitiveObjectValue(String primitiveVarName,
			Object primitiveVarValue) throws DfException {
		this.workflow.setPrimitiveObjectValue(primitiveVarName,
				primitiveVarValue);
	}

	public Element getStructuredDataTypeVariableValue(String complexVarName)
			throws DfException {
		return this.workflow
				.getStructuredDataTypeVariableValue(complexVarName);
	}

	public void setStructuredDataTypeVariableValue(
			String structuredDataTypeVarName,
			Element structuredDataTypeVarValue) throws DfException {
		this.workflow.setStructuredDataTypeVariableValue(
				structuredDataTypeVarName, structuredDataTypeVarValue);
	}

	public Object getProcessParameterValue(String paramName)
			throws DfException {
		// The process is fetched by the workflow's process id on every call.
		IDfProcessEx procEx = (IDfProcessEx) getSession().getObject(
				this.workflow.getProcessId());
		return procEx.getPrimitiveParameterValue(paramName);
	}

	public boolean isLoggingEnabled() {
		return true;
	}
}
