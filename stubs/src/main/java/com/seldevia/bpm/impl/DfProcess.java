// Stand-in for the workflow engine: a process definition (dm_process).
package com.seldevia.bpm.impl;

import com.seldevia.bpm.IDfProcessEx;
import com.seldevia.bpm.IDfProcessVariableMetaData;
import com.seldevia.bpm.sdt.IDfPrimitiveType;
import com.seldevia.bpm.sdt.IDfStructuredDataType;
import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.client.impl.PersistentObject;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.client.impl.TypeInfo;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

/**
 * A process definition. Its activities, links, parameters and variables are parallel repeating
 * attributes (see schema.sql). A new process is saved as the CURRENT version.
 */
public class DfProcess extends PersistentObject implements IDfProcessEx {

	public DfProcess(Session session, TypeInfo type, String id) {
		super(session, type, id);
	}

	public void save() throws DfException {
		if (isNew() && getValueCount("r_version_label") == 0) {
			appendValue("r_version_label", "CURRENT");
		}
		super.save();
	}

	public void addVariable(String name, IDfPrimitiveType type) throws DfException {
		addVariable(name, type.getId(), "");
	}

	public void addVariable(String name, IDfStructuredDataType type) throws DfException {
		addVariable(name, -1, ((DfStructuredDataType) type).getName());
	}

	private void addVariable(String name, int typeId, String sdtName) throws DfException {
		appendValue("var_name", name);
		appendValue("var_type", Integer.valueOf(typeId));
		appendValue("var_sdt_name", sdtName);
	}

	public IDfProcessVariableMetaData getVariableMetaData(String name) throws DfException {
		int index = findString("var_name", name);
		if (index < 0) {
			throw new DfException("Process " + getObjectId() + " has no variable " + name);
		}
		int typeId = ((Number) getValues("var_type").get(index)).intValue();
		IDfPrimitiveType primitive = null;
		for (IDfPrimitiveType t : IDfPrimitiveType.values()) {
			if (t.getId() == typeId) {
				primitive = t;
			}
		}
		return new DfProcessVariableMetaData(primitive,
				primitive != null ? null : new DfStructuredDataType(getRepeatingString("var_sdt_name", index)));
	}

	public Object getPrimitiveParameterValue(String name) throws DfException {
		int index = findString("parameter_name", name);
		return index < 0 ? null : getRepeatingString("parameter_value", index);
	}

	public void addActivity(String name, IDfId activityId, String type, int priority) throws DfException {
		appendValue("r_act_name", name);
		appendValue("r_act_def_id", activityId.getId());
		appendValue("r_act_type", type);
	}

	public void addLink(String name, String sourceActivity, String sourcePort, String destinationActivity,
			String destinationPort) throws DfException {
		appendValue("r_link_name", name);
		appendValue("r_link_src_act", sourceActivity);
		appendValue("r_link_src_port", sourcePort);
		appendValue("r_link_dest_act", destinationActivity);
		appendValue("r_link_dest_port", destinationPort);
	}

	public IDfId getActivityIdByName(String activityName) throws DfException {
		int index = findString("r_act_name", activityName);
		return index < 0 ? null : getRepeatingId("r_act_def_id", index);
	}

	public String getTargetNamespaceURI() throws DfException {
		return getString("target_namespace");
	}

	public void validate() throws DfException {
		setDefinitionState(1);
	}

	/** Installs the process, and its activities too when installActivities is true. */
	public void install(boolean installActivities, boolean resumeHaltedWorkflows) throws DfException {
		if (installActivities) {
			for (int i = 0; i < getValueCount("r_act_def_id"); i++) {
				IDfActivity activity = (IDfActivity) session.getObject(new DfId(getRepeatingString("r_act_def_id", i)));
				if (!"2".equals(activity.getDefinitionState())) {
					activity.install();
				}
			}
		}
		setDefinitionState(2);
	}

	public void uninstall() throws DfException {
		setDefinitionState(1);
	}

	private void setDefinitionState(int state) throws DfException {
		setInt("r_definition_state", state);
		save();
	}
}
