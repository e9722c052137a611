// Stand-in for the repository client: the description of a deployed module.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** A module deployed into the repository (a dmc_module object). */
public interface IDfModuleDescriptor {

	String getObjectName() throws DfException;

	/** The names (String) of the interfaces the module implements. */
	IDfEnumeration getInterfaceNames() throws DfException;
}
