package com.seldevia.bps.inbound;

/**
 *  This class abstracts the information to connect to a docbase : -
 *  <p>
 *  <ul>
 *  <li>Docbase name
 *  <li>User name
 *  <li>Password
 *  <li>Domain
 *  <ul>
 */
public final class DocbaseInfo {

	/**
	 * Name of docbase
	 */
	private String docbaseName;

	/**
	 * Username to connect to the docbase.
	 */
	private String userName;

	/**
	 * User password
	 */
	private String password;

	/**
	 *  User domain
	 */
	private String domain;


	/**
	 * Constructor for <code>DocbaseInfo</code>
	 *
	 * @param docbaseName  - Name of the docbase to connect to
	 * @param userName     - User name
	 * @param password     - Password
	 * @param domain       - Domain
	 */
	public DocbaseInfo(String docbaseName, String userName, String password, String domain ) {
		this.docbaseName= docbaseName;
		this.userName= userName;
		this.password= password;
		this.domain= domain;
	}

	public String getDocbaseName() {
		return this.docbaseName;
	}

	public String getUserName() {
		return this.userName;
	}

	public String getPassword() {
		return this.password;
	}

	public String getDomain() {
		return this.domain;
	}


	/**
	 * Initial capacity of 200 only sizes the buffer; longer values still fit.
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer(200);
		buf.append("Docbase Name = "+docbaseName+" ");
		buf.append("User Name = "+userName+ " ");
		// the password is masked so it never ends up in logs
		buf.append("Password  = "+(password == null ? null : "****")+ " ");
		buf.append("Domain Name = "+domain+" ");
		return buf.toString();
	}
}
