// Stand-in for the outside artifact API: an application artifact.
package com.emc.xcp.artifactmanager;

import com.emc.xcp.artifact.model.artifact.DataModel;

/** An artifact found by its URN. */
public interface IArtifact {

	DataModel getDataModel();
}
