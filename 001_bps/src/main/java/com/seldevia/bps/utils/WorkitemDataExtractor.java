package com.seldevia.bps.utils;

import com.seldevia.bps.mapper.expression.DataExtractor;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfId;

/**
 * Reads an attribute of a workitem, given by its id (as execution data "all_workitems" lists
 * them), so that conditions can pick a workitem of the workflow.
 */
public class WorkitemDataExtractor implements DataExtractor {
	private IDfSession session;

	public WorkitemDataExtractor(IDfSession session) {
		this.session = session;
	}

	public Object getValue(Object item, String attrNode) throws Exception {
		// The item's string form is taken as the object id, and attrNode is the attribute name
		// read with getString.
		return session.getObject(new DfId(item.toString())).getString(attrNode);
	}
}
