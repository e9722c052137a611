// Stand-in for the repository client: a process definition (dm_process).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/**
 * A process definition: its activities (r_act_name, r_act_def_id, r_act_type in parallel, in the
 * order they were added), links, variables and parameters (parameter_name, parameter_value).
 * r_definition_state is 0 draft, 1 validated, 2 installed.
 */
public interface IDfProcess extends IDfSysObject {

	void validate() throws DfException;

	void install(boolean installActivities, boolean resumeHaltedWorkflows) throws DfException;

	void uninstall() throws DfException;
}
