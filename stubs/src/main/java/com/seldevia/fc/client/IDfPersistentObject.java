// Stand-in for the repository client: a repository object.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/** A stored repository object: typed attribute writes, save, fetch, destroy and lock. */
public interface IDfPersistentObject extends IDfTypedObject {

	IDfId getObjectId() throws DfException;

	IDfSession getSession();

	IDfType getType() throws DfException;

	boolean isDirty() throws DfException;

	void setString(String attrName, String value) throws DfException;

	void setInt(String attrName, int value) throws DfException;

	void setBoolean(String attrName, boolean value) throws DfException;

	void setRepeatingString(String attrName, int index, String value) throws DfException;

	/** Removes all values of a repeating attribute. */
	void removeAll(String attrName) throws DfException;

	void save() throws DfException;

	void destroy() throws DfException;

	/** Re-reads the object; true when it was read again. */
	boolean fetch(String typeNameIgnored) throws DfException;

	/** Locks the object until the transaction of its session ends. */
	void lock() throws DfException;
}
