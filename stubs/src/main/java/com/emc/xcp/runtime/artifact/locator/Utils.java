// Stand-in for the outside artifact API: model URN helpers.
package com.emc.xcp.runtime.artifact.locator;

/** A model URN reads urn:&lt;category&gt;:&lt;namespace&gt;:&lt;name&gt;. */
public class Utils {

	/** The namespace (third field) of the URN. */
	public static String getNamespaceFromModelURN(String urn) {
		return urn.split(":")[2];
	}
}
