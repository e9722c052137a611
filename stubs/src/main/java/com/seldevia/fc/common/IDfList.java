// Stand-in for the repository client: a list of values.
package com.seldevia.fc.common;

/** A list of values (ids, objects). */
public interface IDfList {

	int getCount() throws DfException;

	Object get(int index) throws DfException;

	void appendId(IDfId id) throws DfException;
}
