// Stand-in for the repository client: the session manager.
package com.seldevia.fc.client.impl.session;

import java.util.HashMap;
import java.util.Map;

import com.seldevia.fc.client.DfAuthenticationException;
import com.seldevia.fc.client.DfIdentityException;
import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.impl.Docbase;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfLoginInfo;

/**
 * Hands out sessions of the docbases it holds an identity for. Sign-in is not rebuilt: any
 * user name and password is accepted. Every call of getSession or newSession opens a new
 * session; release closes it.
 */
public class SessionManager implements IDfSessionManager {

	private final Map<String, IDfLoginInfo> identities = new HashMap<String, IDfLoginInfo>();

	public void setIdentity(String docbaseName, IDfLoginInfo loginInfo) {
		identities.put(docbaseName, loginInfo);
	}

	public IDfSession getSession(String docbaseName) throws DfIdentityException, DfAuthenticationException,
			DfServiceException {
		return newSession(docbaseName);
	}

	public IDfSession newSession(String docbaseName) throws DfIdentityException, DfAuthenticationException,
			DfServiceException {
		IDfLoginInfo login = identities.get(docbaseName);
		if (login == null) {
			throw new DfIdentityException("No identity for docbase " + docbaseName);
		}
		try {
			return new Session(Docbase.get(docbaseName), this, login.getUser());
		} catch (DfException e) {
			throw new DfServiceException(e.getMessage());
		}
	}

	public void release(IDfSession session) {
		if (session != null) {
			((Session) session).close();
		}
	}
}
