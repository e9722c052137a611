// Stand-in for the repository client: the local client.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** The local client: docbase and server maps, services and modules. */
public interface IDfClient {

	IDfDocbaseMap getDocbaseMap() throws DfException;

	/** The servers of a docbase: repeating r_host_name and r_server_name. */
	IDfTypedObject getServerMap(String docbaseName) throws DfException;

	/** A new instance of the service that implements the named interface. */
	Object newService(String interfaceName, IDfSessionManager sessionManager) throws DfServiceException;

	/** A new instance of the module deployed into the docbase, loaded through a new class loader. */
	Object newModule(String docbaseName, String moduleName, IDfSessionManager sessionManager)
			throws DfException;
}
