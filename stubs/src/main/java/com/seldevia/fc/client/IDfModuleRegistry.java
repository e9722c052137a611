// Stand-in for the repository client: the module registry of a docbase.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** The modules deployed into a docbase. */
public interface IDfModuleRegistry {

	IDfEnumeration getModuleDescriptors() throws DfException;

	/** The descriptor of the named module; DfException when there is none. */
	IDfModuleDescriptor getModuleDescriptor(String moduleName) throws DfException;
}
