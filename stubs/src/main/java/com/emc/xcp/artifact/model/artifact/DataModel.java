// Stand-in for the outside artifact API: the model of an application artifact.
package com.emc.xcp.artifact.model.artifact;

import java.util.Map;

/** The model of an artifact: the name/value properties of its repository object. */
public class DataModel {

	protected final Map<String, String> properties;

	public DataModel(Map<String, String> properties) {
		this.properties = properties;
	}
}
