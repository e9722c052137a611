// Stand-in for the outside artifact API: an e-mail template artifact.
package com.emc.xcp.model.emailtemplate;

import com.emc.xcp.artifact.model.artifact.DataModel;

import java.util.Map;

/** An e-mail template: the properties subject, body and format (HTML or PLAIN_TEXT). */
public class EmailTemplate extends DataModel {

	public EmailTemplate(Map<String, String> properties) {
		super(properties);
	}

	public String getSubject() {
		return properties.get("subject");
	}

	public String getBody() {
		return properties.get("body");
	}

	/** Null when the format property is not set. */
	public Format getFormat() {
		String format = properties.get("format");
		return format == null ? null : Format.valueOf(format);
	}
}
