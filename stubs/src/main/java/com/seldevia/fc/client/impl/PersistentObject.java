// Stand-in for the repository client: a stored repository object (and its sysobject, folder and content parts).
package com.seldevia.fc.client.impl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.IDfDocument;
import com.seldevia.fc.client.IDfFolder;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.client.IDfType;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.IDfId;

/**
 * A repository object of any type, read from and written to the tables of its type
 * (see {@link TypeInfo}). The sysobject parts (name, folder links, content) work on the types
 * that have those attributes ({@code object_name}, {@code i_folder_id}, {@code a_content_type}).
 * A subclass for a type is named in the {@code java_class} column of {@code dm_type} and has the
 * constructor {@code (Session, TypeInfo, String id)}.
 */
public class PersistentObject extends TypedObject implements IDfFolder, IDfDocument {

	protected final Session session;
	protected final TypeInfo type;
	private final String id;
	private final Map<String, Object> singles = new HashMap<String, Object>();
	private final Map<String, List<Object>> repeatings = new HashMap<String, List<Object>>();
	private boolean isNew;
	private boolean dirty;
	private byte[] newContent;

	public PersistentObject(Session session, TypeInfo type, String id) {
		this.session = session;
		this.type = type;
		this.id = id;
	}

	/** Marks the object as new (not saved yet). */
	void initNew() {
		isNew = true;
		dirty = true;
	}

	/** True until the first save. */
	public boolean isNew() {
		return isNew;
	}

	public IDfSession getSession() {
		return session;
	}

	public IDfId getObjectId() {
		return new DfId(id);
	}

	public IDfType getType() {
		return type;
	}

	public boolean isDirty() {
		return dirty;
	}

	// ---- attribute values

	private TypeInfo.Attr attr(String attrName) throws DfException {
		TypeInfo.Attr a = type.getAttr(attrName);
		if (a == null) {
			throw new DfException("Attribute " + attrName + " does not exist in type " + type.getName());
		}
		return a;
	}

	protected Object value(String attrName) throws DfException {
		if ("r_object_id".equalsIgnoreCase(attrName)) {
			return id;
		}
		if ("r_object_type".equalsIgnoreCase(attrName)) {
			return type.getName();
		}
		TypeInfo.Attr a = attr(attrName);
		if (a.repeating) {
			List<Object> l = repeatings.get(a.name);
			return l == null || l.isEmpty() ? null : l.get(0);
		}
		return singles.get(a.name);
	}

	protected List<Object> values(String attrName) throws DfException {
		TypeInfo.Attr a = attr(attrName);
		if (!a.repeating) {
			return asList(value(attrName));
		}
		List<Object> l = repeatings.get(a.name);
		if (l == null) {
			l = new ArrayList<Object>();
			repeatings.put(a.name, l);
		}
		return l;
	}

	/** The value of a single attribute (first value of a repeating one), in its Java type. */
	public Object getValue(String attrName) throws DfException {
		return value(attrName);
	}

	/** The values of a repeating attribute; changes to the list are not saved unless set again. */
	public List<Object> getValues(String attrName) throws DfException {
		return new ArrayList<Object>(values(attrName));
	}

	/** Sets a single attribute (or the first value of a repeating one), converting the value to its kind. */
	public void setValue(String attrName, Object value) throws DfException {
		TypeInfo.Attr a = attr(attrName);
		if (a.repeating) {
			setRepeatingValue(attrName, 0, value);
			return;
		}
		singles.put(a.name, convert(a, value));
		dirty = true;
	}

	/** Sets the value at the index of a repeating attribute (index = count appends). */
	public void setRepeatingValue(String attrName, int index, Object value) throws DfException {
		TypeInfo.Attr a = attr(attrName);
		List<Object> l = values(attrName);
		if (index == l.size()) {
			l.add(convert(a, value));
		} else {
			l.set(index, convert(a, value));
		}
		dirty = true;
	}

	/** Appends a value to a repeating attribute. */
	public void appendValue(String attrName, Object value) throws DfException {
		setRepeatingValue(attrName, values(attrName).size(), value);
	}

	/** Removes all values of a repeating attribute. */
	public void removeAll(String attrName) throws DfException {
		values(attrName).clear();
		dirty = true;
	}

	public void setString(String attrName, String value) throws DfException {
		setValue(attrName, value);
	}

	public void setInt(String attrName, int value) throws DfException {
		setValue(attrName, Integer.valueOf(value));
	}

	public void setBoolean(String attrName, boolean value) throws DfException {
		setValue(attrName, Boolean.valueOf(value));
	}

	public void setId(String attrName, IDfId value) throws DfException {
		setValue(attrName, value == null ? null : value.getId());
	}

	public void setRepeatingString(String attrName, int index, String value) throws DfException {
		setRepeatingValue(attrName, index, value);
	}

	/** The value converted to the kind of the attribute (null stays null). */
	static Object convert(TypeInfo.Attr a, Object v) {
		if (v == null) {
			return null;
		}
		switch (a.kind) {
		case INT:
			return v instanceof Number ? Integer.valueOf(((Number) v).intValue())
					: v instanceof Boolean ? Integer.valueOf(((Boolean) v).booleanValue() ? 1 : 0)
					: Integer.valueOf(v.toString().trim());
		case BOOLEAN:
			return v instanceof Boolean ? v : v instanceof Number ? Boolean.valueOf(((Number) v).intValue() != 0)
					: Boolean.valueOf("T".equalsIgnoreCase(v.toString()) || "true".equalsIgnoreCase(v.toString())
							|| "1".equals(v.toString()));
		case DOUBLE:
			return v instanceof Number ? Double.valueOf(((Number) v).doubleValue()) : Double.valueOf(v.toString());
		case TIME:
			return v instanceof Date ? new Date(((Date) v).getTime()) : null;
		default:
			return asString(v);
		}
	}

	/** The value stored for an unset attribute. */
	private static Object defaultValue(TypeInfo.Attr a) {
		switch (a.kind) {
		case INT:
			return Integer.valueOf(0);
		case BOOLEAN:
			return Boolean.FALSE;
		case DOUBLE:
			return Double.valueOf(0);
		case TIME:
			return null;
		default:
			return "";
		}
	}

	private static Object toSql(Object v) {
		return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
	}

	private static Object fromSql(Object v) {
		return v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v;
	}

	// ---- storage

	/** Reads the object's rows; false when it is not stored. */
	boolean load() throws DfException {
		try {
			Connection c = session.getConnection();
			singles.clear();
			repeatings.clear();
			boolean found = false;
			for (String table : type.getSingleTables()) {
				PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table + " WHERE r_object_id = ?");
				ps.setString(1, id);
				ResultSet rs = ps.executeQuery();
				if (rs.next()) {
					found = true;
					ResultSetMetaData md = rs.getMetaData();
					for (int i = 1; i <= md.getColumnCount(); i++) {
						String col = md.getColumnLabel(i).toLowerCase();
						if (!col.equals("r_object_id")) {
							singles.put(col, fromSql(rs.getObject(i)));
						}
					}
				}
				ps.close();
			}
			for (String table : type.getRepeatingTables()) {
				PreparedStatement ps = c.prepareStatement("SELECT * FROM " + table
						+ " WHERE r_object_id = ? ORDER BY i_position");
				ps.setString(1, id);
				ResultSet rs = ps.executeQuery();
				ResultSetMetaData md = rs.getMetaData();
				while (rs.next()) {
					for (int i = 1; i <= md.getColumnCount(); i++) {
						String col = md.getColumnLabel(i).toLowerCase();
						Object v = fromSql(rs.getObject(i));
						if (!col.equals("r_object_id") && !col.equals("i_position") && v != null) {
							values(col).add(v);
						}
					}
				}
				ps.close();
			}
			newContent = null;
			dirty = false;
			isNew = false;
			return found;
		} catch (SQLException e) {
			throw new DfException("Cannot read object " + id + ": " + e.getMessage(), e);
		}
	}

	/**
	 * The type name argument is ignored. A stored object is always reread from its tables and true
	 * is returned, even when load finds no row. A new object returns false without reading.
	 */
	public boolean fetch(String typeNameIgnored) throws DfException {
		if (isNew) {
			return false;
		}
		load();
		return true;
	}

	/** Writes the object's rows (and its content), setting the sysobject dates and folder paths. */
	public void save() throws DfException {
		Date now = new Date();
		if (type.getAttr("r_modify_date") != null) {
			setValue("r_modify_date", now);
		}
		if (isNew && type.getAttr("r_creation_date") != null) {
			setValue("r_creation_date", now);
		}
		if (type.getAttr("i_chronicle_id") != null && new DfId(asString(value("i_chronicle_id"))).isNull()) {
			setValue("i_chronicle_id", id);
		}
		if (type.getAttr("r_folder_path") != null) {
			setFolderPaths();
		}
		try {
			Connection c = session.getConnection();
			if (isNew) {
				PreparedStatement ps = c.prepareStatement(
						"INSERT INTO dmi_object_type (r_object_id, r_object_type) VALUES (?, ?)");
				ps.setString(1, id);
				ps.setString(2, type.getName());
				ps.executeUpdate();
				ps.close();
			}
			for (String table : type.getSingleTables()) {
				List<TypeInfo.Attr> cols = columns(table);
				StringBuilder sql = new StringBuilder();
				if (isNew) {
					sql.append("INSERT INTO ").append(table).append(" (r_object_id");
					for (TypeInfo.Attr a : cols) {
						sql.append(", ").append(a.name);
					}
					sql.append(") VALUES (?");
					for (int i = 0; i < cols.size(); i++) {
						sql.append(", ?");
					}
					sql.append(')');
				} else {
					sql.append("UPDATE ").append(table).append(" SET r_object_id = ?");
					for (TypeInfo.Attr a : cols) {
						sql.append(", ").append(a.name).append(" = ?");
					}
					sql.append(" WHERE r_object_id = ?");
				}
				PreparedStatement ps = c.prepareStatement(sql.toString());
				ps.setString(1, id);
				int n = 2;
				for (TypeInfo.Attr a : cols) {
					Object v = singles.get(a.name);
					ps.setObject(n++, toSql(v == null ? defaultValue(a) : v));
				}
				if (!isNew) {
					ps.setString(n, id);
				}
				ps.executeUpdate();
				ps.close();
			}
			for (String table : type.getRepeatingTables()) {
				List<TypeInfo.Attr> cols = columns(table);
				PreparedStatement del = c.prepareStatement("DELETE FROM " + table + " WHERE r_object_id = ?");
				del.setString(1, id);
				del.executeUpdate();
				del.close();
				int rows = 0;
				StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" (r_object_id, i_position");
				for (TypeInfo.Attr a : cols) {
					sql.append(", ").append(a.name);
					rows = Math.max(rows, values(a.name).size());
				}
				sql.append(") VALUES (?, ?");
				for (int i = 0; i < cols.size(); i++) {
					sql.append(", ?");
				}
				sql.append(')');
				PreparedStatement ps = c.prepareStatement(sql.toString());
				for (int row = 0; row < rows; row++) {
					ps.setString(1, id);
					ps.setInt(2, row);
					int n = 3;
					for (TypeInfo.Attr a : cols) {
						List<Object> l = values(a.name);
						ps.setObject(n++, toSql(row < l.size() ? l.get(row) : null));
					}
					ps.executeUpdate();
				}
				ps.close();
			}
			if (newContent != null) {
				PreparedStatement ps = c.prepareStatement("MERGE INTO dmr_content (parent_id, content) KEY (parent_id)"
						+ " VALUES (?, ?)");
				ps.setString(1, id);
				ps.setBytes(2, newContent);
				ps.executeUpdate();
				ps.close();
				newContent = null;
			}
		} catch (SQLException e) {
			throw new DfException("Cannot save object " + id + " of type " + type.getName() + ": "
					+ e.getMessage(), e);
		}
		isNew = false;
		dirty = false;
	}

	private List<TypeInfo.Attr> columns(String table) {
		List<TypeInfo.Attr> cols = new ArrayList<TypeInfo.Attr>();
		for (TypeInfo.Attr a : type.getAttrs().values()) {
			if (a.table.equals(table)) {
				cols.add(a);
			}
		}
		return cols;
	}

	public void destroy() throws DfException {
		if (!isNew) {
			try {
				Connection c = session.getConnection();
				List<String> tables = new ArrayList<String>(type.getRepeatingTables());
				tables.addAll(type.getSingleTables());
				tables.add("dmi_object_type");
				int deleted = 0;
				for (String table : tables) {
					PreparedStatement ps = c.prepareStatement("DELETE FROM " + table + " WHERE r_object_id = ?");
					ps.setString(1, id);
					deleted = ps.executeUpdate();
					ps.close();
				}
				// the last table is dmi_object_type: an object destroyed before is refused, as the server does
				if (deleted == 0) {
					throw new DfException("Cannot destroy object " + id + ": it does not exist");
				}
				PreparedStatement ps = c.prepareStatement("DELETE FROM dmr_content WHERE parent_id = ?");
				ps.setString(1, id);
				ps.executeUpdate();
				ps.close();
			} catch (SQLException e) {
				throw new DfException("Cannot destroy object " + id + ": " + e.getMessage(), e);
			}
		}
		session.forget(id);
	}

	/** Locks the object's rows in the session's transaction, until it commits or aborts. */
	public void lock() throws DfException {
		if (isNew) {
			return;
		}
		try {
			Connection c = session.getConnection();
			List<String> tables = new ArrayList<String>(type.getSingleTables());
			tables.add("dmi_object_type");
			for (String table : tables) {
				PreparedStatement ps = c.prepareStatement("SELECT r_object_id FROM " + table
						+ " WHERE r_object_id = ? FOR UPDATE");
				ps.setString(1, id);
				ps.executeQuery().close();
				ps.close();
			}
		} catch (SQLException e) {
			throw new DfException("Cannot lock object " + id + ": " + e.getMessage(), e);
		}
	}

	// ---- sysobject parts

	public String getObjectName() throws DfException {
		return getString("object_name");
	}

	public void setObjectName(String name) throws DfException {
		setString("object_name", name);
	}

	public IDfId getChronicleId() throws DfException {
		String c = getString("i_chronicle_id");
		return new DfId(new DfId(c).isNull() ? id : c);
	}

	public void link(String folderPath) throws DfException {
		String folderId = session.getDocbase().folderIdByPath(session.getConnection(), folderPath);
		if (folderId == null) {
			throw new DfException("Folder " + folderPath + " does not exist");
		}
		if (!values("i_folder_id").contains(folderId)) {
			appendValue("i_folder_id", folderId);
		}
	}

	public void unlink(String folderPath) throws DfException {
		String folderId = session.getDocbase().folderIdByPath(session.getConnection(), folderPath);
		if (folderId == null || !values("i_folder_id").remove(folderId)) {
			throw new DfException("Object " + id + " is not linked to " + folderPath);
		}
		dirty = true;
	}

	public int getFolderIdCount() throws DfException {
		return getValueCount("i_folder_id");
	}

	/** r_folder_path: the path of each folder the folder is linked into, plus its name; a cabinet's is /name. */
	private void setFolderPaths() throws DfException {
		List<Object> paths = new ArrayList<Object>();
		String name = getObjectName();
		List<Object> parents = values("i_folder_id");
		if (parents.isEmpty()) {
			paths.add("/" + name);
		}
		try {
			for (Object parent : parents) {
				PreparedStatement ps = session.getConnection().prepareStatement(
						"SELECT r_folder_path FROM dm_folder_r WHERE r_object_id = ? AND r_folder_path IS NOT NULL");
				ps.setString(1, parent.toString());
				ResultSet rs = ps.executeQuery();
				while (rs.next()) {
					paths.add(rs.getString(1) + "/" + name);
				}
				ps.close();
			}
		} catch (SQLException e) {
			throw new DfException("Cannot read the folders of " + id + ": " + e.getMessage(), e);
		}
		removeAll("r_folder_path");
		for (Object p : paths) {
			appendValue("r_folder_path", p);
		}
	}

	public String getContentType() throws DfException {
		return getString("a_content_type");
	}

	public void setContentType(String contentType) throws DfException {
		setString("a_content_type", contentType);
	}

	public void setFile(String fileName) throws DfException {
		try {
			newContent = Files.readAllBytes(Paths.get(fileName));
			dirty = true;
		} catch (IOException e) {
			throw new DfException("Cannot read file " + fileName + ": " + e.getMessage(), e);
		}
	}

	public boolean setContent(ByteArrayOutputStream content) throws DfException {
		newContent = content.toByteArray();
		dirty = true;
		return true;
	}

	public ByteArrayInputStream getContent() throws DfException {
		byte[] bytes = contentBytes();
		if (bytes == null) {
			throw new DfException("Object " + id + " has no content");
		}
		return new ByteArrayInputStream(bytes);
	}

	/**
	 * This stub keeps one content per object in dmr_content, keyed by parent_id, so the count is
	 * only ever 0 or 1. In the repository client, an object's content can have more than one page.
	 */
	public int getPageCount() throws DfException {
		return contentBytes() == null ? 0 : 1;
	}

	private byte[] contentBytes() throws DfException {
		if (newContent != null || isNew) {
			return newContent;
		}
		try {
			PreparedStatement ps = session.getConnection().prepareStatement(
					"SELECT content FROM dmr_content WHERE parent_id = ?");
			ps.setString(1, id);
			ResultSet rs = ps.executeQuery();
			byte[] bytes = rs.next() ? rs.getBytes(1) : null;
			ps.close();
			return bytes;
		} catch (SQLException e) {
			throw new DfException("Cannot read the content of " + id + ": " + e.getMessage(), e);
		}
	}
}
