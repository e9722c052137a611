// Stand-in for the repository client: the credentials of a session.
package com.seldevia.fc.common;

/** A user name and password. */
public interface IDfLoginInfo {

	String getUser();

	String getPassword();
}
