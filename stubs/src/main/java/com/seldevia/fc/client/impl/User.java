// Stand-in for the repository client: a repository user (dm_user).
package com.seldevia.fc.client.impl;

import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfException;

/** A user; a superuser has user_privileges 16 or more. */
public class User extends PersistentObject implements IDfUser {

	public User(Session session, TypeInfo type, String id) {
		super(session, type, id);
	}

	public boolean isSuperUser() throws DfException {
		return getInt("user_privileges") >= 16;
	}
}
