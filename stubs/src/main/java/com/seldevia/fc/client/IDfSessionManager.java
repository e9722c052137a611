// Stand-in for the repository client: the session manager.
package com.seldevia.fc.client;

import com.seldevia.fc.common.IDfLoginInfo;

/** Hands out sessions for the docbases it has identities for. */
public interface IDfSessionManager {

	void setIdentity(String docbaseName, IDfLoginInfo loginInfo) throws DfServiceException;

	/** A session of the docbase (a new one here, as with newSession). */
	IDfSession getSession(String docbaseName) throws DfIdentityException, DfAuthenticationException,
			DfServiceException;

	IDfSession newSession(String docbaseName) throws DfIdentityException, DfAuthenticationException,
			DfServiceException;

	void release(IDfSession session);
}
