// Stand-in for the workflow engine: reads structured data types from the docbase.
package com.seldevia.bpm.impl;

import com.seldevia.bpm.sdt.IDfStructuredDataType;
import com.seldevia.bpm.sdt.IDfStructuredDataTypeDAOEx;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.common.DfException;

/** A structured data type exists when the docbase has dmc_wfsd_type_info objects of its name. */
public class DfStructuredDataTypeDAO implements IDfStructuredDataTypeDAOEx {

	public IDfStructuredDataType lookupStructuredDataType(IDfSession session, String name) throws DfException {
		DfStructuredDataType sdt = new DfStructuredDataType(name);
		if (sdt.getAttributes((Session) session).isEmpty()) {
			throw new DfException("Structured data type " + name + " does not exist");
		}
		return sdt;
	}
}
