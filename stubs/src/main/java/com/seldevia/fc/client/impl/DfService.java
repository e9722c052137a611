// Stand-in for the repository client: the base of a service that DfClient.newService hands out.
package com.seldevia.fc.client.impl;

import com.seldevia.fc.client.IDfSessionManager;

/**
 * A service implementation. DfClient.newService(interfaceName, sessionManager) finds the
 * implementation of the interface through java.util.ServiceLoader (a file
 * META-INF/services/&lt;interfaceName&gt;), creates it, and gives it the session manager here.
 */
public abstract class DfService {

	private IDfSessionManager sessionManager;

	public void setSessionManager(IDfSessionManager sessionManager) {
		this.sessionManager = sessionManager;
	}

	public IDfSessionManager getSessionManager() {
		return sessionManager;
	}
}
