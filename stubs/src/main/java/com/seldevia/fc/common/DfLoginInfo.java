// Stand-in for the repository client: the credentials of a session.
package com.seldevia.fc.common;

/** A user name and password. */
public class DfLoginInfo implements IDfLoginInfo {

	private final String user;
	private final String password;

	public DfLoginInfo(String user, String password) {
		this.user = user;
		this.password = password;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}
}
