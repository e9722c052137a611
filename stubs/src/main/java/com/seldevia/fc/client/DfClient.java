// Stand-in for the repository client: the local client.
package com.seldevia.fc.client;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import com.seldevia.fc.client.impl.Collection;
import com.seldevia.fc.client.impl.DfService;
import com.seldevia.fc.client.impl.Docbase;
import com.seldevia.fc.client.impl.ModuleRegistry;
import com.seldevia.fc.common.DfException;

/**
 * The local client. The docbases are the ones stored in the stand-in's folder; each has one
 * server, on this host, named after the docbase.
 */
public final class DfClient implements IDfClient {

	private static final DfClient LOCAL = new DfClient();

	private DfClient() {
	}

	public static IDfClient getLocalClient() throws DfException {
		return LOCAL;
	}

	public IDfDocbaseMap getDocbaseMap() {
		final List<String> names = Docbase.names();
		return new IDfDocbaseMap() {
			public int getDocbaseCount() {
				return names.size();
			}

			public String getDocbaseName(int index) {
				return names.get(index);
			}
		};
	}

	public IDfTypedObject getServerMap(String docbaseName) throws DfException {
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			host = "localhost";
		}
		Map<String, Object> row = new HashMap<String, Object>();
		row.put("r_host_name", new ArrayList<Object>(Collections.singletonList(host)));
		row.put("r_server_name", new ArrayList<Object>(Collections.singletonList(docbaseName)));
		Collection map = new Collection(Collections.singletonList(row));
		map.next();
		return map;
	}

	public Object newService(String interfaceName, IDfSessionManager sessionManager) throws DfServiceException {
		try {
			Class<?> iface = Class.forName(interfaceName, true, Thread.currentThread().getContextClassLoader());
			for (Object service : ServiceLoader.load(iface)) {
				if (service instanceof DfService) {
					((DfService) service).setSessionManager(sessionManager);
				}
				return service;
			}
		} catch (ClassNotFoundException e) {
			throw new DfServiceException("Unknown service interface " + interfaceName);
		}
		throw new DfServiceException("No service implements " + interfaceName);
	}

	public Object newModule(String docbaseName, String moduleName, IDfSessionManager sessionManager)
			throws DfException {
		IDfSession session = sessionManager.getSession(docbaseName);
		try {
			return ((ModuleRegistry) session.getModuleRegistry()).newModule(moduleName);
		} finally {
			sessionManager.release(session);
		}
	}
}
