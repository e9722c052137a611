// Stand-in for the outside artifact API: the format of an e-mail template.
package com.emc.xcp.model.emailtemplate;

/** The body format of an e-mail template. */
public enum Format {
	HTML, PLAIN_TEXT
}
