// Stand-in for the repository client: an object with typed attributes (objects, query rows).
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/** Typed read access to the single and repeating attributes of an object or a query row. */
public interface IDfTypedObject {

	String getString(String attrName) throws DfException;

	int getInt(String attrName) throws DfException;

	boolean getBoolean(String attrName) throws DfException;

	IDfTime getTime(String attrName) throws DfException;

	IDfId getId(String attrName) throws DfException;

	int getValueCount(String attrName) throws DfException;

	String getRepeatingString(String attrName, int index) throws DfException;

	IDfId getRepeatingId(String attrName, int index) throws DfException;

	/** All values of a repeating attribute joined with the separator. */
	String getAllRepeatingStrings(String attrName, String separator) throws DfException;

	/** The index of the value in a repeating attribute, or -1. */
	int findString(String attrName, String value) throws DfException;
}
