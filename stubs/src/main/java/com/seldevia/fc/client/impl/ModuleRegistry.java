// Stand-in for the repository client: the module registry (modules deployed as dmc_module and dmc_jar objects).
package com.seldevia.fc.client.impl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import com.seldevia.fc.client.DfServiceException;
import com.seldevia.fc.client.IDfEnumeration;
import com.seldevia.fc.client.IDfModuleDescriptor;
import com.seldevia.fc.client.IDfModuleRegistry;
import com.seldevia.fc.common.DfException;

/**
 * The modules of a docbase, as a deployment writes them: a {@code dmc_module} (or subtype)
 * object with {@code object_name}, {@code primary_class} and {@code a_interfaces}, filed in
 * {@code /System/Modules[/Aspect|/TBO]}, and {@code dmc_jar} objects holding the jar files,
 * filed in the module (a folder) directly or in a {@code dmc_java_library} filed there.
 */
public class ModuleRegistry implements IDfModuleRegistry {

	private final Session session;

	ModuleRegistry(Session session) {
		this.session = session;
	}

	public IDfEnumeration getModuleDescriptors() throws DfException {
		List<Object> descriptors = new ArrayList<Object>();
		for (String id : ids("SELECT r_object_id FROM dmc_module ORDER BY object_name", null)) {
			descriptors.add(new Descriptor(session.getObject(id)));
		}
		return new Enumeration(descriptors);
	}

	public IDfModuleDescriptor getModuleDescriptor(String moduleName) throws DfException {
		return new Descriptor(module(moduleName));
	}

	/** A new instance of the module's primary class, loaded from its jars through a new class loader. */
	public Object newModule(String moduleName) throws DfException {
		PersistentObject module = module(moduleName);
		List<String> jars = ids("SELECT j.r_object_id FROM dmc_jar j JOIN dm_sysobject_r r"
				+ " ON r.r_object_id = j.r_object_id WHERE r.i_folder_id = ?"
				+ " UNION SELECT j.r_object_id FROM dmc_jar j JOIN dm_sysobject_r r ON r.r_object_id = j.r_object_id"
				+ " JOIN dmc_java_library l ON l.r_object_id = r.i_folder_id"
				+ " JOIN dm_sysobject_r lr ON lr.r_object_id = l.r_object_id WHERE lr.i_folder_id = ?",
				module.getObjectId().getId());
		List<URL> urls = new ArrayList<URL>();
		try {
			for (String jarId : jars) {
				File file = File.createTempFile("module", ".jar");
				file.deleteOnExit();
				InputStream in = session.getObject(jarId).getContent();
				OutputStream out = new FileOutputStream(file);
				byte[] buf = new byte[8192];
				for (int n; (n = in.read(buf)) > 0;) {
					out.write(buf, 0, n);
				}
				out.close();
				urls.add(file.toURI().toURL());
			}
			ClassLoader parent = Thread.currentThread().getContextClassLoader();
			ClassLoader loader = new URLClassLoader(urls.toArray(new URL[urls.size()]),
					parent != null ? parent : ModuleRegistry.class.getClassLoader());
			return loader.loadClass(module.getString("primary_class")).newInstance();
		} catch (IOException e) {
			throw new DfServiceException("Cannot read the jars of module " + moduleName + ": " + e);
		} catch (ReflectiveOperationException e) {
			throw new DfServiceException("Cannot create module " + moduleName + ": " + e);
		}
	}

	private PersistentObject module(String moduleName) throws DfException {
		List<String> ids = ids("SELECT r_object_id FROM dmc_module WHERE object_name = ?", moduleName);
		if (ids.isEmpty()) {
			throw new DfServiceException("Module " + moduleName + " is not deployed in docbase "
					+ session.getDocbaseName());
		}
		return session.getObject(ids.get(0));
	}

	private List<String> ids(String sql, String param) throws DfException {
		List<String> ids = new ArrayList<String>();
		try {
			PreparedStatement ps = session.getConnection().prepareStatement(sql);
			for (int i = 1; param != null && i <= ps.getParameterMetaData().getParameterCount(); i++) {
				ps.setString(i, param);
			}
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				ids.add(rs.getString(1));
			}
			ps.close();
		} catch (SQLException e) {
			throw new DfException("Cannot read the module registry: " + e.getMessage(), e);
		}
		return ids;
	}

	/** A module's name and interface names, read when the descriptor is made. */
	private static final class Descriptor implements IDfModuleDescriptor {
		private final String name;
		private final List<Object> interfaces;

		Descriptor(PersistentObject module) throws DfException {
			name = module.getObjectName();
			interfaces = Collections.unmodifiableList(module.getValues("a_interfaces"));
		}

		public String getObjectName() {
			return name;
		}

		public IDfEnumeration getInterfaceNames() {
			return new Enumeration(interfaces);
		}
	}

	/** An enumeration over a list. */
	static final class Enumeration implements IDfEnumeration {
		private final Iterator<Object> it;

		Enumeration(List<Object> values) {
			it = values.iterator();
		}

		public boolean hasMoreElements() {
			return it.hasNext();
		}

		public Object nextElement() {
			return it.next();
		}
	}
}
