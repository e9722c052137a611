// Stand-in for the workflow engine's run-time utilities: what run-time parameters are resolved against.
package com.seldevia.bpm.rtutil;

import com.seldevia.fc.client.IDfSession;

/** The session, workitem (may be null), workflow and activity sequence number (may be null). */
public class ParamResolutionContext {

	final IDfSession session;

	final String workitemId;

	final String workflowId;

	final String actSeqNo;

	/** A date mask in the docbase's notation, e.g. "mm/dd/yyyy hh:mi:ss". */
	String dateFormat = "mm/dd/yyyy hh:mi:ss";

	public ParamResolutionContext(IDfSession session, String workitemId, String workflowId, String actSeqNo) {
		this.session = session;
		this.workitemId = workitemId;
		this.workflowId = workflowId;
		this.actSeqNo = actSeqNo;
	}

	public void setDateFormat(String dateFormat) {
		this.dateFormat = dateFormat;
	}
}
