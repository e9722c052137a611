// Stand-in for the workflow engine: a workitem (dmi_workitem) of a workflow.
package com.seldevia.bpm.impl;

import com.seldevia.bpm.IDfWorkitemEx;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.impl.Collection;
import com.seldevia.fc.client.impl.PersistentObject;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.client.impl.TypeInfo;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfList;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Element;

/**
 * A workitem for one activity of a workflow's process: dormant (0), acquired (1), finished (2).
 * Its variables, packages and attachments are those of its workflow.
 */
public class DfWorkitem extends PersistentObject implements IDfWorkitemEx {

	public DfWorkitem(Session session, TypeInfo type, String id) {
		super(session, type, id);
	}

	private DfWorkflow getWorkflow() throws DfException {
		return (DfWorkflow) session.getObject(getWorkflowId());
	}

	public int getRuntimeState() throws DfException {
		return getInt("r_runtime_state");
	}

	public void acquire() throws DfException {
		setInt("r_runtime_state", 1);
		save();
	}

	/** Finishes an acquired workitem, and the workflow goes on to the next activity of the process. */
	public void complete() throws DfException {
		if (getRuntimeState() != 1) {
			throw new DfException("Workitem " + getObjectId() + " cannot be completed: its state is " + getRuntimeState() + ", not acquired (1)");
		}
		setInt("r_runtime_state", 2);
		save();
		DfWorkflow workflow = getWorkflow();
		workflow.startActivity((DfProcess) session.getObject(workflow.getProcessId()), getInt("r_act_seqno") + 1);
	}

	public IDfId getWorkflowId() throws DfException {
		return getId("r_workflow_id");
	}

	public IDfId getActDefId() throws DfException {
		return getId("r_act_def_id");
	}

	public IDfActivity getActivity() throws DfException {
		return (IDfActivity) session.getObject(getActDefId());
	}

	/** The workflow's packages: r_package_name, r_package_type, r_component_id (repeating). */
	public IDfCollection getAllPackages(String attributes) throws DfException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String id : getWorkflow().getWorkflowObjectIds("dmi_package")) {
			PersistentObject pkg = session.getObject(id);
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("r_package_name", pkg.getString("r_package_name"));
			row.put("r_package_type", pkg.getString("r_package_type"));
			row.put("r_component_id", pkg.getValues("r_component_id"));
			rows.add(row);
		}
		return new Collection(rows);
	}

	public IDfList getPackageObjectsWithBinding() throws DfException {
		DfList packages = new DfList();
		for (String id : getWorkflow().getWorkflowObjectIds("dmi_package")) {
			packages.append(session.getObject(id));
		}
		return packages;
	}

	/** The workflow's attachments: r_component_type, r_component_id. */
	public IDfCollection getAttachments() throws DfException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (String id : getWorkflow().getWorkflowObjectIds("dmi_wf_attachment")) {
			PersistentObject attachment = session.getObject(id);
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("r_component_type", attachment.getString("r_component_type"));
			row.put("r_component_id", attachment.getString("r_component_id"));
			rows.add(row);
		}
		return new Collection(rows);
	}

	public void addAttachment(String componentType, IDfId componentId) throws DfException {
		getWorkflow().addAttachment(componentType, componentId);
	}

	/** Makes the object the only component of the workflow's package of the name. */
	public void setComponent(String packageName, IDfId componentId) throws DfException {
		for (String id : getWorkflow().getWorkflowObjectIds("dmi_package")) {
			PersistentObject pkg = session.getObject(id);
			if (pkg.getString("r_package_name").equals(packageName)) {
				pkg.removeAll("r_component_id");
				pkg.appendValue("r_component_id", componentId.getId());
				pkg.save();
				return;
			}
		}
		throw new DfException("Workflow " + getWorkflowId() + " has no package " + packageName);
	}

	public Object getPrimitiveVariableValue(String name) throws DfException {
		return getWorkflow().getPrimitiveVariableValue(name);
	}

	public void setPrimitiveObjectValue(String name, Object value) throws DfException {
		getWorkflow().setPrimitiveObjectValue(name, value);
	}

	public Element getStructuredDataTypeVariableValue(String name) throws DfException {
		return getWorkflow().getStructuredDataTypeVariableValue(name);
	}

	public void setStructuredDataTypeVariableValue(String name, Element value) throws DfException {
		getWorkflow().setStructuredDataTypeVariableValue(name, value);
	}
}
