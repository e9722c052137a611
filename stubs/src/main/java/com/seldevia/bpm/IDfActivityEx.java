// Stand-in for the workflow engine's client API: an activity definition with ports and packages.
package com.seldevia.bpm;

import com.seldevia.fc.client.IDfActivity;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/** An activity definition with ports, packages and visible variables. */
public interface IDfActivityEx extends IDfActivity {

	void addPort(String portName, String portType) throws DfException;

	void addPackageInfoEx(String portName, String packageName, String packageType, IDfId componentId,
			String operation, String label, int flag) throws DfException;

	/** The variables of the processes that hold this activity. */
	String[] getVisibleVariableNames() throws DfException;
}
