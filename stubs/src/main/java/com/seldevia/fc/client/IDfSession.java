// Stand-in for the repository client: a session with a docbase.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/** A session with one docbase, with its own transaction. */
public interface IDfSession {

	String getDocbaseName() throws DfException;

	IDfSessionManager getSessionManager();

	String getLoginUserName() throws DfException;

	IDfUser getUser(String userName) throws DfException;

	String getLoginTicketEx(String userName, String scope, int timeoutMinutes, boolean singleUse,
			String serverName) throws DfException;

	IDfTypedObject getServerConfig() throws DfException;

	IDfModuleRegistry getModuleRegistry() throws DfException;

	/** A new object of the type; it has its id at once. */
	IDfPersistentObject newObject(String typeName) throws DfException;

	/** A new object of the type that shares the attributes of its parent object. */
	IDfPersistentObject newLightObject(String typeName, IDfId parentId) throws DfException;

	IDfPersistentObject getObject(IDfId id) throws DfException;

	/** The first object that matches "type where ...", or null. */
	IDfPersistentObject getObjectByQualification(String qualification) throws DfException;

	/** The object at the folder path, or null. */
	IDfPersistentObject getObjectByPath(String path) throws DfException;

	void beginTrans() throws DfException;

	void commitTrans() throws DfException;

	void abortTrans() throws DfException;

	boolean isTransactionActive() throws DfException;
}
