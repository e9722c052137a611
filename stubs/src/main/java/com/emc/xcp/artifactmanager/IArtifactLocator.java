// Stand-in for the outside artifact API: finds the artifacts of an application.
package com.emc.xcp.artifactmanager;

import com.seldevia.fc.common.DfException;

/** Finds artifacts by URN. */
public interface IArtifactLocator {

	/** The artifact with the URN, or null. */
	IArtifact getArtifact(String urn) throws DfException;
}
