// Stand-in for the repository client: a package of a workflow.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/** A package of a workflow: name, type and its component ids. */
public interface IDfPackage {

	String getPackageName() throws DfException;

	String getPackageType() throws DfException;

	/** The component id at the index, or null when the package has no such component. */
	IDfId getComponentId(int index) throws DfException;
}
