/*
 * Wraps one workitem so that callers can read and change its packages, attachments, process
 * variables and runtime data, with writes held back until save. The constructor loads package
 * names, types and first component ids, plus attachment types and ids, from the workitem. It also
 * seeds executionData with the workitem, workflow, process and activity identifiers. Package and
 * attachment objects are fetched by id on first use and cached, and created ones are queued in the
 * newlyCreated lists. Variable writes go into local maps that take priority on read until save.
 * save runs the parent save, writes the queued variables and attaches the queued packages and
 * attachments to the refetched workitem, emptying the queues.
 */
package com.seldevia.bps.services;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfWorkflowEx;
import com.seldevia.bpm.IDfWorkitemEx;
import com.seldevia.bpm.rtutil.ParamResolutionContext;
import com.seldevia.bpm.rtutil.ParamResolutionScheme;
import com.seldevia.bpm.rtutil.WorkitemAdapter;
import com.seldevia.bps.ExecutionContext;
import com.seldevia.bps.WorkflowUtils;
import com.seldevia.bps.utils.ProcessUtils;
import com.seldevia.bps.utils.StringUtils;
import com.seldevia.bps.utils.WorkitemDataExtractor;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfPackage;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfWorkflow;
import com.seldevia.fc.client.IDfWorkitem;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

public class WorkItemExecutionContext extends AbstractExecutionContext implements
		ExecutionContext {
	static final String R_PACKAGE_NAME = "r_package_name";

	static final String R_PACKAGE_TYPE = "r_package_type";

	static final String R_COMPONENT_ID = "r_component_id";

	static final String R_COMPONENT_TYPE = "r_component_type";

	private String workItemId;

	private IDfSession session;

	/**
	 * Pending structured-variable values keyed by name; reads return these ahead of the workitem's
	 * stored values, and they are written only in save.
	 */
	private Map<String, Element> complexVarNameToValueMap;

	/**
	 * Pending primitive-variable values, with the same read priority and save-time write as the
	 * structured map.
	 */
	private Map<String, Object> primitiveVarNameToValueMap;

	/**
	 * Names of packages created or set through this context; save attaches them to the workitem
	 * and then clears the list, and a name set twice appears twice.
	 */
	private List<String> newlyCreatedPackagesList;

	/**
	 * Parallel to newlyCreatedAttachmentTypeList: position i in both lists holds one attachment
	 * and its type name, and null entries serve as padding.
	 */
	private List<IDfPersistentObject> newlyCreatedAttachmentList;

	private List<String> newlyCreatedAttachmentTypeList;

	/**
	 * Built by createParamResolution on the first substitution and reused afterwards.
	 */
	private ParamResolutionContext paramResolutionCtx = null;

	private ParamResolutionScheme paramResolutionScheme = null;

	public WorkItemExecutionContext(IDfWorkitem workitem, IDfSession session)
			throws DfException {
		super(session);

		IDfWorkitemEx wiEx = (IDfWorkitemEx) workitem;
		IDfList packageList = wiEx.getPackageObjectsWithBinding();

		this.complexVarNameToValueMap = new HashMap<String, Element>();
		this.primitiveVarNameToValueMap = new HashMap<String, Object>();
		this.newlyCreatedPackagesList = new ArrayList<String>();
		this.newlyCreatedAttachmentList = new ArrayList<IDfPersistentObject>();
		this.newlyCreatedAttachmentTypeList = new ArrayList<String>();

		this.session = getSession();
		for (int i = 0; i < packageList.getCount(); i++) {
			IDfPackage idp = (IDfPackage) packageList.get(i);
			String packageName = idp.getPackageName();
			String packageType = idp.getPackageType();
			this.pkgNameToTypeMap.put(packageName, packageType);
			// Only the first component id is kept; a package without a valid id still has its type
			// recorded, which lets getPackageObject create an object for it later.
			IDfId componentId = idp.getComponentId(0);
			if ((componentId != null) && (!componentId.isNull())) {
				this.pkgNameToObjIdMap.put(packageName, componentId);
			}
		}

		IDfCollection itemAttachments = workitem.getAttachments();
		// Attachments are stored under the string indexes "0", "1" and so on, in row order; the
		// index advances only after a valid id is stored, so the next row overwrites the type
		// entry of a row whose id is null.
		int csIndex = 0;
		try {
			while (itemAttachments.next()) {
				String index = Integer.toString(csIndex);
				String attachmentType = itemAttachments.getString("r_component_type");
				this.attachmentsTypeList.setValue(index, attachmentType);
				IDfId attachmentId = itemAttachments.getRepeatingId("r_component_id", 0);
				if ((attachmentId != null) && (!attachmentId.isNull())) {
					this.attachmentsObjIdList.setValue(index, attachmentId);
					csIndex++;
				}
			}
		} finally {
			// Errors on close are swallowed so that they cannot replace an exception thrown while
			// reading the rows.
			if (itemAttachments != null) {
				try {
					itemAttachments.close();
				}
				catch (Throwable t) {
				}
			}
		}

		// These keys are read later; for example, WORKFLOW_ID is used by createParamResolution and
		// by the all_workitems lookup.
		this.workItemId = workitem.getObjectId().toString();
		this.executionData.put("WORKITEM_ID", this.workItemId);

		IDfWorkflow workflow = (IDfWorkflow) session.getObject(workitem
				.getWorkflowId());
		this.executionData.put("WORKFLOW_ID", workflow.getObjectId()
				.toString());
		this.executionData.put("PROCESS_ID", workflow.getProcessId()
				.toString());

		this.executionData.put("ACTIVITY_NAME", workitem.getActivity()
				.getObjectName());
		this.executionData.put("ACTIVITY_ID", workitem.getActDefId()
				.toString());
	}

	public Object getExecutionData(String name) {
		// all_workitems is computed once, on first request, from the stored WORKFLOW_ID and cached
		// in executionData; a DfException is rethrown unchecked because this method declares none.
		if ("all_workitems".equals(name)) {
			if (this.executionData.get("all_workitems") == null) {
				try {
					this.setExecutionData("all_workitems",
							WorkflowUtils.findAllWorkItems((String) this.getExecutionData("WORKFLOW_ID"), this.getSession()));
				} catch (DfException e) {
					throw new RuntimeException(e);
				}
			}
		} else if ("workitem_evaluator".equals(name)) {
			// Each request for workitem_evaluator stores a fresh extractor, replacing any earlier
			// one.
			this.setExecutionData("workitem_evaluator", new WorkitemDataExtractor(this.session));
		}
		return this.executionData.get(name);
	}

	public void setExecutionData(String name, Object data) {
		this.executionData.put(name, data);
	}

	public String getRunTimeSubstData(String text) {
		if (this.paramResolutionCtx == null) {
			createParamResolution();
		}

		return this.paramResolutionScheme.resolve(text);
	}

	private void createParamResolution() {
		// Built from this workitem's id and the workflow id stored by the constructor, with the
		// last argument left null.
		this.paramResolutionCtx = new ParamResolutionContext(getSession(),
				this.workItemId, this.getExecutionData("WORKFLOW_ID")
						.toString(), null);

		this.paramResolutionCtx.setDateFormat("mm/dd/yyyy hh:mi:ss");
		this.paramResolutionScheme = new ParamResolutionScheme(
				this.paramResolutionCtx);
	}

	public IDfPersistentObject getPackageObject(String packageName,
			boolean create) throws DfException {
		// Only packages recorded from the workitem's bindings are accepted; any other name fails
		// before any lookup.
		if (!this.pkgNameToTypeMap.containsKey(packageName)) {
			throw new IllegalArgumentException(
					"Package not found or not visible to the workitem: "
							+ packageName);
		}

		IDfPersistentObject pkgObj = null;

		// Lookup order: the cached object, then a fetch by known id (cached afterwards), then
		// creation if requested; when none of these applies the result is null.
		if (this.pkgNameToObjMap.containsKey(packageName)) {
			pkgObj = this.pkgNameToObjMap.get(packageName);
		} else if (this.pkgNameToObjIdMap.containsKey(packageName)) {
			pkgObj = this.session.getObject(this.pkgNameToObjIdMap.get(packageName));
			this.pkgNameToObjMap.put(packageName, pkgObj);
		} else if (create) {
			// The workitem is refetched by id to get its activity definition id, which the helper
			// uses to decide whether to create a form instance for the package.
			IDfWorkitem workitem = (IDfWorkitem) this.session.getObject(new DfId(this.workItemId));

			String activityId = workitem.getActDefId().toString();
			pkgObj = ProcessUtils.createFormInstanceForPackageIfNeeded(
					getSession(), activityId, packageName);
			// No form instance was created, so a plain object of the package's declared type is
			// made, with its content type set to crtext.
			if (pkgObj == null) {
				pkgObj = getSession().newObject(
						this.pkgNameToTypeMap.get(packageName));
				setContentTypeToCrtext(pkgObj);
			}
			this.newlyCreatedPackagesList.add(packageName);

			this.pkgNameToObjMap.put(packageName, pkgObj);
			this.pkgNameToObjIdMap.put(packageName, pkgObj.getObjectId());
		}

		return pkgObj;
	}

	@Override
	public void setPackageObject(String packageName, IDfPersistentObject object) {
		// An object set directly is also queued, so save attaches it to the workitem as a package
		// component.
		super.setPackageObject(packageName, object);
		this.newlyCreatedPackagesList.add(packageName);
	}

	public boolean isLoggingEnabled() {
		return true;
	}

	public IDfPersistentObject getAttachmentObject(String csId, int csIndex,
			boolean create, String attachmentTypeName) throws DfException {
		IDfPersistentObject csObj = null;
		// The existing slot is used when the index is valid, or for a LAST-prefixed id when not
		// creating; if no id is stored there the result is null, and creation is reached only when
		// this condition is false.
		if ((this.attachmentsObjIdList.isIndexValid(csId, csIndex))
				|| ((csId.startsWith("LAST")) && (!create))) {
			String csIndexFull = this.attachmentsObjIdList.getFullIndex(csId,
					csIndex);
			if (this.attachmentsObjMap.containsKey(csIndexFull)) {
				csObj = this.attachmentsObjMap.get(csIndexFull);
			} else {
				IDfId csObjId = this.attachmentsObjIdList.getValue(csIndexFull);
				if ((csObjId != null) && (!csObjId.isNull())) {
					csObj = this.session.getObject(csObjId);
					this.attachmentsObjMap.put(csIndexFull, csObj);
				}
			}
		} else if ((create) && (attachmentTypeName != null)) {
			// Transient data steers creation: a form template name yields a form instance in the
			// processing form folder; otherwise a parent_id yields a light object; otherwise a
			// plain object with crtext content is made.
			String formTemplateName = (String) getTransientData("FormTemplateName");
			String parentId = (String) getTransientData("parent_id");

			if (!StringUtils.isEmpty(formTemplateName)) {
				String formTemplateId = ProcessUtils.getFormTemplateIDFromName(
						getSession(), formTemplateName);

				// An unknown template name raises an unchecked error instead of returning null.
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
					csObj = this.session.newObject(attachmentTypeName);
					setContentTypeToCrtext(csObj);
				}
			}
			// Registers the object through the overridden setAttachmentObject, which also queues
			// it for attachment on save.
			setAttachmentObject(csId, csIndex, csObj);
		}

		return csObj;
	}

	// Pads the list with nulls so that the next added element lands at the numeric index plus the increase.
	private void fillNewlyCreatedList(List<?> list, String strIndex,
			int increase) {
		if (!StringUtils.isNumeric(strIndex)) {
			return;
		}

		// Example: strIndex "2", increase 1 and list size 0 give finalSize 3, so three nulls are
		// added and the next add lands at position 3; a non-numeric id such as a LAST form skips
		// the padding.
		int finalSize = Integer.parseInt(strIndex);
		finalSize += increase;
		for (int newSize = list.size(); finalSize > newSize; newSize++) {
			list.add(null);
		}
	}

	@Override
	public void setAttachmentObject(String csId, int csIndex,
			IDfPersistentObject csObj) throws DfException {
		super.setAttachmentObject(csId, csIndex, csObj);
		// Both lists are padded and appended together so that their positions stay aligned for
		// attachNewlyCreatedAttachmentsToWorkItem.
		fillNewlyCreatedList(this.newlyCreatedAttachmentTypeList, csId, csIndex);
		fillNewlyCreatedList(this.newlyCreatedAttachmentList, csId, csIndex);
		this.newlyCreatedAttachmentTypeList.add(csObj.getType().getName());
		this.newlyCreatedAttachmentList.add(csObj);
	}

	public Object getPrimitiveVariableValue(String varName) throws DfException {
		// A value set through this context takes priority until save; otherwise the workitem is
		// refetched by id and its stored value is returned.
		if (this.primitiveVarNameToValueMap.containsKey(varName)) {
			return this.primitiveVarNameToValueMap.get(varName);
		}
		IDfWorkitemEx wiEx = (IDfWorkitemEx) this.session.getObject(new DfId(
				this.workItemId));
		return wiEx.getPrimitiveVariableValue(varName);
	}

	public void setPrimitiveObjectValue(String primitiveVarName,
			Object primitiveVarValue) throws DfException {
		this.primitiveVarNameToValueMap.put(primitiveVarName,
				primitiveVarValue);
	}

	public Element getStructuredDataTypeVariableValue(String complexVarName)
			throws DfException {
		if (this.complexVarNameToValueMap.containsKey(complexVarName)) {
			return this.complexVarNameToValueMap.get(complexVarName);
		}
		IDfWorkitemEx wiEx = (IDfWorkitemEx) this.session.getObject(new DfId(
				this.workItemId));
		return wiEx.getStructuredDataTypeVariableValue(complexVarName);
	}

	public void setStructuredDataTypeVariableValue(String structuredDataTypeVarName,
			Element structuredDataTypeVarValue) throws DfException {
		this.complexVarNameToValueMap.put(structuredDataTypeVarName,
				structuredDataTypeVarValue);
	}

	public Object getProcessParameterValue(String paramName)
			throws DfException {
		// Follows workitem to workflow to process, fetching each by id on every call, and reads
		// the parameter from the process.
		IDfWorkitemEx wiEx = (IDfWorkitemEx) this.session.getObject(new DfId(
				this.workItemId));
		IDfId workflowId = wiEx.getWorkflowId();
		IDfWorkflowEx wfEx = (IDfWorkflowEx) this.session.getObject(workflowId);
		IDfId processId = wfEx.getProcessId();
		IDfProcessEx procEx = (IDfProcessEx) this.session.getObject(processId);
		return procEx.getPrimitiveParameterValue(paramName);
	}

	@Override
	public void save() throws DfException {
		// The parent save runs first; the workitem is then refetched by id and receives the
		// variables before the package and attachment bindings.
		super.save();
		IDfWorkitemEx wiEx = (IDfWorkitemEx) this.session.getObject(new DfId(
				this.workItemId));
		saveComplexVariables(wiEx);
		savePrimitiveVariables(wiEx);
		attachNewlyCreatedPackagesToWorkItem(wiEx);
		attachNewlyCreatedAttachmentsToWorkItem(wiEx);
	}

	private void savePrimitiveVariables(IDfWorkitemEx wiEx) throws DfException {
		for (String primitiveVarName : this.primitiveVarNameToValueMap
				.keySet()) {
			wiEx.setPrimitiveObjectValue(primitiveVarName,
					this.primitiveVarNameToValueMap.get(primitiveVarName));
		}
	}

	private void saveComplexVariables(IDfWorkitemEx wiEx) throws DfException {
		for (String complexVarName : this.complexVarNameToValueMap.keySet()) {
			wiEx.setStructuredDataTypeVariableValue(complexVarName,
					this.complexVarNameToValueMap.get(complexVarName));
		}
	}

	private void attachNewlyCreatedPackagesToWorkItem(IDfWorkitemEx workItem)
			throws DfException {
		WorkitemAdapter workItemAdapter = new WorkitemAdapter(workItem);
		// Each queued name is bound to its cached object from pkgNameToObjMap; clearing the queue
		// afterwards keeps a later save from binding it again.
		for (String pkgName : this.newlyCreatedPackagesList) {
			workItemAdapter.setComponent(pkgName,
					this.pkgNameToObjMap.get(pkgName));
		}
		this.newlyCreatedPackagesList.clear();
	}

	private void attachNewlyCreatedAttachmentsToWorkItem(IDfWorkitemEx workItem)
			throws DfException {
		int i = 0;
		// i tracks the matching position in the type list; entries where the type or the object is
		// null, such as padding, are skipped.
		for (IDfPersistentObject dfObject : this.newlyCreatedAttachmentList) {
			if ((this.newlyCreatedAttachmentTypeList.get(i) != null)
					&& (dfObject != null)) {
				workItem.addAttachment(this.newlyCreatedAttachmentTypeList.get(i),
						dfObject.getObjectId());
			}
			i++;
		}
		// Both lists are cleared together so that they stay aligned for attachments queued after
		// this save.
		this.newlyCreatedAttachmentList.clear();
		this.newlyCreatedAttachmentTypeList.clear();
	}
}
