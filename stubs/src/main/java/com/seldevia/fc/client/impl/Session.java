// Stand-in for the repository client: a session with a docbase (one H2 connection).
package com.seldevia.fc.client.impl;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfModuleRegistry;
import com.seldevia.fc.client.IDfPersistentObject;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfSessionManager;
import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.client.IDfUser;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.IDfId;

/**
 * A session: one connection to the docbase's database. Outside a transaction every call
 * commits at once; beginTrans() starts a transaction that holds the locks that lock() takes
 * until commitTrans() or abortTrans(). The objects that the session created or read are kept
 * by id, so that getObject() returns a new object before it is saved.
 */
public class Session implements IDfSession {

	private final Docbase docbase;
	private final IDfSessionManager manager;
	private final String userName;
	private final Connection connection;
	private final Map<String, PersistentObject> objects = new HashMap<String, PersistentObject>();
	private boolean transaction;

	public Session(Docbase docbase, IDfSessionManager manager, String userName) throws DfException {
		this.docbase = docbase;
		this.manager = manager;
		this.userName = userName;
		try {
			this.connection = docbase.connect();
		} catch (SQLException e) {
			throw new DfException("Cannot connect to docbase " + docbase.getName() + ": " + e.getMessage(), e);
		}
	}

	/** The connection of the session (for the stand-in's own classes). */
	public Connection getConnection() {
		return connection;
	}

	public Docbase getDocbase() {
		return docbase;
	}

	/** Closes the connection (the session manager releases it); an open transaction is aborted. */
	public void close() {
		try {
			if (transaction) {
				connection.rollback();
			}
			connection.close();
		} catch (SQLException e) {
			// the connection is gone either way
		}
	}

	public String getDocbaseName() {
		return docbase.getName();
	}

	public IDfSessionManager getSessionManager() {
		return manager;
	}

	public String getLoginUserName() {
		return userName;
	}

	public IDfUser getUser(String name) throws DfException {
		String id = firstId("SELECT r_object_id FROM dm_user WHERE user_name = ?", name);
		return id == null ? null : (IDfUser) getObject(id);
	}

	/** A new ticket: a one-off password for the user (any password signs in here). */
	public String getLoginTicketEx(String name, String scope, int timeoutMinutes, boolean singleUse,
			String serverName) {
		return UUID.randomUUID().toString();
	}

	public IDfTypedObject getServerConfig() throws DfException {
		String id = firstId("SELECT r_object_id FROM dm_server_config WHERE object_name = ?", docbase.getName());
		return id == null ? null : getObject(id);
	}

	public IDfModuleRegistry getModuleRegistry() {
		return new ModuleRegistry(this);
	}

	public IDfPersistentObject newObject(String typeName) throws DfException {
		TypeInfo type = docbase.getType(typeName);
		String id;
		try {
			id = docbase.newId(connection);
		} catch (SQLException e) {
			throw new DfException("Cannot create an object id: " + e.getMessage(), e);
		}
		PersistentObject o = docbase.instantiate(this, type, id);
		o.initNew();
		objects.put(id, o);
		return o;
	}

	/** A new object of the type (the stand-in keeps no shared parent: it is a full object). */
	public IDfPersistentObject newLightObject(String typeName, IDfId parentId) throws DfException {
		return newObject(typeName);
	}

	public IDfPersistentObject getObject(IDfId id) throws DfException {
		return getObject(id.getId());
	}

	/** The object of the id: the one this session holds (re-read unless new or changed), else read. */
	public PersistentObject getObject(String id) throws DfException {
		PersistentObject o = objects.get(id);
		if (o != null) {
			if (!o.isDirty() && !o.load()) {
				objects.remove(id);
				throw new DfException("Object " + id + " does not exist in docbase " + docbase.getName());
			}
			return o;
		}
		String typeName = firstId("SELECT r_object_type FROM dmi_object_type WHERE r_object_id = ?", id);
		if (typeName == null) {
			throw new DfException("Object " + id + " does not exist in docbase " + docbase.getName());
		}
		o = docbase.instantiate(this, docbase.getType(typeName), id);
		o.load();
		objects.put(id, o);
		return o;
	}

	/** Forgets a destroyed object. */
	void forget(String id) {
		objects.remove(id);
	}

	public IDfPersistentObject getObjectByQualification(String qualification) throws DfException {
		IDfCollection c = executeDql("select r_object_id from " + qualification);
		String id = c.next() ? c.getString("r_object_id") : null;
		c.close();
		return id == null ? null : getObject(id);
	}

	public IDfPersistentObject getObjectByPath(String path) throws DfException {
		String id = docbase.folderIdByPath(connection, path);
		int slash = path.lastIndexOf('/');
		if (id == null && slash > 0) {
			String parent = docbase.folderIdByPath(connection, path.substring(0, slash));
			if (parent != null) {
				id = firstId("SELECT s.r_object_id FROM dm_sysobject_s s JOIN dm_sysobject_r r"
						+ " ON r.r_object_id = s.r_object_id WHERE r.i_folder_id = ? AND s.object_name = ?",
						parent, path.substring(slash + 1));
			}
		}
		return id == null ? null : getObject(id);
	}

	/** Runs a DQL statement. */
	public IDfCollection executeDql(String dql) throws DfException {
		return new DqlTranslator(docbase, dql).execute(connection);
	}

	/** The first column of the first row of a query with parameters, or null. */
	public String firstId(String sql, String... params) throws DfException {
		try {
			PreparedStatement ps = connection.prepareStatement(sql);
			for (int i = 0; i < params.length; i++) {
				ps.setString(i + 1, params[i]);
			}
			ResultSet rs = ps.executeQuery();
			String v = rs.next() ? rs.getString(1) : null;
			ps.close();
			return v;
		} catch (SQLException e) {
			throw new DfException("Query failed: " + sql + ": " + e.getMessage(), e);
		}
	}

	public void beginTrans() throws DfException {
		if (transaction) {
			throw new DfException("A transaction is already active");
		}
		try {
			connection.setAutoCommit(false);
		} catch (SQLException e) {
			throw new DfException("Cannot begin a transaction: " + e.getMessage(), e);
		}
		transaction = true;
	}

	public void commitTrans() throws DfException {
		endTrans(true);
	}

	public void abortTrans() throws DfException {
		endTrans(false);
	}

	private void endTrans(boolean commit) throws DfException {
		if (!transaction) {
			throw new DfException("No transaction is active");
		}
		transaction = false;
		try {
			if (commit) {
				connection.commit();
			} else {
				connection.rollback();
			}
			connection.setAutoCommit(true);
		} catch (SQLException e) {
			throw new DfException("Cannot end the transaction: " + e.getMessage(), e);
		}
	}

	public boolean isTransactionActive() {
		return transaction;
	}
}
