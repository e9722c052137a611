// Stand-in for the workflow engine's client API: hands out the access to structured data types.
package com.seldevia.bpm.sdt;

import com.seldevia.bpm.impl.DfStructuredDataTypeDAO;

/** Creates the DAO that reads structured data types from the docbase. */
public class DfStructuredDataTypeDAOFactory {

	public static IDfStructuredDataTypeDAOEx getDocbaseDAO() {
		return new DfStructuredDataTypeDAO();
	}
}
