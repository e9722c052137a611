// Stand-in for the workflow engine: a package of a workflow (dmi_package).
package com.seldevia.bpm.impl;

import com.seldevia.fc.client.IDfPackage;
import com.seldevia.fc.client.impl.PersistentObject;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.client.impl.TypeInfo;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/** A package of a workflow: name, type and components (r_component_id). */
public class DfPackage extends PersistentObject implements IDfPackage {

	public DfPackage(Session session, TypeInfo type, String id) {
		super(session, type, id);
	}

	public String getPackageName() throws DfException {
		return getString("r_package_name");
	}

	public String getPackageType() throws DfException {
		return getString("r_package_type");
	}

	public IDfId getComponentId(int index) throws DfException {
		return index < getValueCount("r_component_id") ? getRepeatingId("r_component_id", index) : null;
	}
}
