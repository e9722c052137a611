// Stand-in for the workflow engine: an activity definition (dm_activity).
package com.seldevia.bpm.impl;

import com.seldevia.bpm.IDfActivityEx;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.impl.Collection;
import com.seldevia.fc.client.impl.PersistentObject;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.client.impl.TypeInfo;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An activity definition with its ports and package entries (see schema.sql); the package
 * metadata rows are r_package_name, r_package_type, r_package_flag, r_package_id. validate, install,
 * uninstall and invalidate set r_definition_state and save.
 */
public class DfActivity extends PersistentObject implements IDfActivityEx {

	public DfActivity(Session session, TypeInfo type, String id) {
		super(session, type, id);
	}

	public void addPort(String portName, String portType) throws DfException {
		appendValue("port_name", portName);
		appendValue("port_type", portType);
	}

	/** Adds a package entry to the port; the operation and label are not kept. */
	public void addPackageInfoEx(String portName, String packageName, String packageType, IDfId componentId,
			String operation, String label, int flag) throws DfException {
		appendValue("r_package_port", portName);
		appendValue("r_package_name", packageName);
		appendValue("r_package_type", packageType);
		appendValue("r_package_flag", Integer.valueOf(flag));
		appendValue("r_package_id", componentId.getId());
	}

	public IDfCollection getPackagesMetaData() throws DfException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < getPackageCount(); i++) {
			Map<String, Object> row = new HashMap<String, Object>();
			row.put("r_package_name", getPackageName(i));
			row.put("r_package_type", getPackageType(i));
			row.put("r_package_flag", getValues("r_package_flag").get(i));
			row.put("r_package_id", getRepeatingString("r_package_id", i));
			rows.add(row);
		}
		return new Collection(rows);
	}

	public int getPackageCount() throws DfException {
		return getValueCount("r_package_name");
	}

	public String getPackageName(int index) throws DfException {
		return getRepeatingString("r_package_name", index);
	}

	public String getPackageType(int index) throws DfException {
		return getRepeatingString("r_package_type", index);
	}

	public String getPortName(int index) throws DfException {
		return getRepeatingString("r_package_port", index);
	}

	public String getPortType(int index) throws DfException {
		return getRepeatingString("port_type", findString("port_name", getPortName(index)));
	}

	/** The variables of the processes that hold this activity. */
	public String[] getVisibleVariableNames() throws DfException {
		List<String> names = new ArrayList<String>();
		try {
			PreparedStatement ps = session.getConnection().prepareStatement("SELECT DISTINCT var_name FROM dm_process_r"
					+ " WHERE var_name IS NOT NULL AND r_object_id IN"
					+ " (SELECT r_object_id FROM dm_process_r WHERE r_act_def_id = ?)");
			ps.setString(1, getObjectId().getId());
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				names.add(rs.getString(1));
			}
			ps.close();
		} catch (SQLException e) {
			throw new DfException("Cannot read the variables of activity " + getObjectId() + ": " + e.getMessage(), e);
		}
		return names.toArray(new String[names.size()]);
	}

	public int getExecSubtype() throws DfException {
		return getInt("exec_subtype");
	}

	public void setExecSubtype(int subtype) throws DfException {
		setInt("exec_subtype", subtype);
	}

	public void setExecType(int type) throws DfException {
		setInt("exec_type", type);
	}

	public void setExecMethodId(IDfId methodId) throws DfException {
		setId("exec_method_id", methodId);
	}

	public void setExecTimeOut(int seconds) throws DfException {
		setInt("exec_timeout", seconds);
	}

	public void setPerformerType(int type) throws DfException {
		setInt("performer_type", type);
	}

	public void setPerformerName(String name) throws DfException {
		setString("performer_name", name);
	}

	public void setSpecialApp(String name) throws DfException {
		setString("special_app", name);
	}

	public String getDefinitionState() throws DfException {
		return getString("r_definition_state");
	}

	public void validate() throws DfException {
		setDefinitionState(1);
	}

	public void install() throws DfException {
		setDefinitionState(2);
	}

	public void uninstall() throws DfException {
		setDefinitionState(1);
	}

	public void invalidate() throws DfException {
		setDefinitionState(0);
	}

	private void setDefinitionState(int state) throws DfException {
		setInt("r_definition_state", state);
		save();
	}
}
