// Stand-in for the repository client: a repository user.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** A user (dm_user). */
public interface IDfUser extends IDfPersistentObject {

	boolean isSuperUser() throws DfException;
}
