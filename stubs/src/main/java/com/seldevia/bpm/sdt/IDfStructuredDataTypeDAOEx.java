// Stand-in for the workflow engine's client API: access to the structured data types of a docbase.
package com.seldevia.bpm.sdt;

import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

/** Looks up structured data types. */
public interface IDfStructuredDataTypeDAOEx {

	/** The named structured data type; DfException when the docbase does not define it. */
	IDfStructuredDataType lookupStructuredDataType(IDfSession session, String name) throws DfException;
}
