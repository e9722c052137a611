// Stand-in for the repository client: an object id.
package com.seldevia.fc.common;

/** The id of a repository object: 16 hex characters; all zeros is the null id. */
public interface IDfId {

	String getId();

	boolean isNull();
}
