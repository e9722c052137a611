// Stand-in for the outside test kit: the docbase and account that tests use.
package com.seldevia.test;

/**
 * The test docbase, user and password, from the system properties test.docbase, test.user and
 * test.password.
 */
public class TestParameters {

	public static String getDocbaseName() {
		return System.getProperty("test.docbase");
	}

	public static String getDocbaseUser() {
		return System.getProperty("test.user");
	}

	public static String getDocbasePassword() {
		return System.getProperty("test.password");
	}
}
