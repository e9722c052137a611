// Stand-in for the repository server: one docbase, stored in an embedded H2 database.
package com.seldevia.fc.client.impl;

import java.io.File;
import java.lang.reflect.Constructor;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.common.DfException;

/**
 * A docbase: one H2 file database named after the docbase, in the folder that the system
 * property {@value #FOLDER_PROPERTY} names. A new name creates a new docbase with the schema
 * ({@code schema.sql} beside this class). The types are read from the table {@code dm_type}
 * (name, super_name, java_class) and the columns of the {@code <type>_s} and {@code <type>_r}
 * tables; each type gets a view of its name that joins its single-attribute tables.
 */
public final class Docbase {

	/** The system property naming the folder of the docbases. */
	public static final String FOLDER_PROPERTY = "docbase.dir";

	private static final Map<String, Docbase> DOCBASES = new HashMap<String, Docbase>();

	private final String name;
	private final String url;
	private final Map<String, TypeInfo> types = new LinkedHashMap<String, TypeInfo>();

	private Docbase(String name) throws SQLException {
		this.name = name;
		File file = new File(folder(), name);
		this.url = "jdbc:h2:file:" + file.getAbsolutePath()
				+ ";AUTO_SERVER=TRUE;DB_CLOSE_DELAY=-1;LOCK_TIMEOUT=10000";
		Connection c = connect();
		try {
			boolean created = false;
			ResultSet rs = c.getMetaData().getTables(null, null, "DMI_OBJECT_TYPE", null);
			if (!rs.next()) {
				Statement st = c.createStatement();
				st.execute("RUNSCRIPT FROM 'classpath:/com/seldevia/fc/client/impl/schema.sql'");
				created = true;
			}
			rs.close();
			readTypes(c);
			if (created) {
				createViews(c);
				numberTypes(c);
			}
		} finally {
			c.close();
		}
	}

	/** The folder of the docbases: the system property, else docbases/ in the temporary folder. */
	public static File folder() {
		String dir = System.getProperty(FOLDER_PROPERTY);
		return dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "docbases");
	}

	/** The docbase of the name, created when new. */
	public static synchronized Docbase get(String name) throws DfException {
		Docbase d = DOCBASES.get(name);
		if (d == null) {
			try {
				d = new Docbase(name);
			} catch (SQLException e) {
				throw new DfException("Cannot open docbase " + name + ": " + e.getMessage(), e);
			}
			DOCBASES.put(name, d);
		}
		return d;
	}

	/** The names of the docbases stored in the folder. */
	public static List<String> names() {
		List<String> names = new ArrayList<String>();
		File[] files = folder().listFiles();
		if (files != null) {
			for (File f : files) {
				if (f.getName().endsWith(".mv.db")) {
					names.add(f.getName().substring(0, f.getName().length() - ".mv.db".length()));
				}
			}
		}
		return names;
	}

	public String getName() {
		return name;
	}

	Connection connect() throws SQLException {
		// registers the driver of this class loader too (each Ant taskdef loads the classes anew)
		org.h2.Driver.load();
		return DriverManager.getConnection(url, "sa", "");
	}

	/** The type of the name; DfException when the docbase has no such type. */
	public TypeInfo getType(String typeName) throws DfException {
		TypeInfo t = types.get(typeName.toLowerCase());
		if (t == null) {
			throw new DfException("Type " + typeName + " does not exist in docbase " + name);
		}
		return t;
	}

	/** The type of the name, or null. */
	public TypeInfo findType(String typeName) {
		return types.get(typeName.toLowerCase());
	}

	/** A new object id: 16 hex characters. */
	String newId(Connection c) throws SQLException {
		ResultSet rs = c.createStatement().executeQuery("SELECT NEXT VALUE FOR dmi_id_seq");
		rs.next();
		String id = String.format("%016x", rs.getLong(1));
		rs.close();
		return id;
	}

	/** The id of the folder at the path, or null. */
	String folderIdByPath(Connection c, String path) throws DfException {
		try {
			PreparedStatement ps = c.prepareStatement("SELECT r_object_id FROM dm_folder_r WHERE r_folder_path = ?");
			ps.setString(1, path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
			ResultSet rs = ps.executeQuery();
			String id = rs.next() ? rs.getString(1) : null;
			ps.close();
			return id;
		} catch (SQLException e) {
			throw new DfException("Cannot look up folder " + path + ": " + e.getMessage(), e);
		}
	}

	/** A new instance of the Java class of the type, for the object of the id. */
	PersistentObject instantiate(Session session, TypeInfo type, String id) throws DfException {
		try {
			Class<?> c = Class.forName(type.getJavaClass());
			Constructor<?> k = c.getConstructor(Session.class, TypeInfo.class, String.class);
			return (PersistentObject) k.newInstance(session, type, id);
		} catch (Exception e) {
			throw new DfException("Cannot create the object of type " + type.getName() + ": " + e, e);
		}
	}

	private void readTypes(Connection c) throws SQLException {
		Map<String, String[]> declared = new LinkedHashMap<String, String[]>();
		ResultSet rs = c.createStatement().executeQuery("SELECT name, super_name, java_class FROM dm_type");
		while (rs.next()) {
			declared.put(rs.getString(1).toLowerCase(), new String[] { rs.getString(2), rs.getString(3) });
		}
		rs.close();
		for (String t : declared.keySet()) {
			addType(c, t, declared);
		}
	}

	private TypeInfo addType(Connection c, String typeName, Map<String, String[]> declared) throws SQLException {
		TypeInfo t = types.get(typeName);
		if (t != null) {
			return t;
		}
		String[] decl = declared.get(typeName);
		TypeInfo sup = decl[0] == null ? null : addType(c, decl[0].toLowerCase(), declared);
		t = new TypeInfo(typeName, sup, decl[1]);
		for (int r = 0; r < 2; r++) {
			String table = typeName + (r == 0 ? "_s" : "_r");
			PreparedStatement ps = c.prepareStatement("SELECT column_name, data_type FROM information_schema.columns"
					+ " WHERE table_schema = 'PUBLIC' AND table_name = ? ORDER BY ordinal_position");
			ps.setString(1, table.toUpperCase());
			ResultSet cols = ps.executeQuery();
			boolean found = false;
			while (cols.next()) {
				found = true;
				String col = cols.getString(1).toLowerCase();
				if (!col.equals("r_object_id") && !col.equals("i_position")) {
					t.addAttr(col, table, r == 1, kind(cols.getString(2)));
				}
			}
			ps.close();
			if (found) {
				t.addTable(table, r == 1);
			}
		}
		types.put(typeName, t);
		return t;
	}

	private static TypeInfo.Kind kind(String sqlType) {
		String s = sqlType.toUpperCase();
		if (s.contains("INT")) {
			return TypeInfo.Kind.INT;
		}
		if (s.contains("BOOL")) {
			return TypeInfo.Kind.BOOLEAN;
		}
		if (s.contains("DOUBLE") || s.contains("FLOAT") || s.contains("REAL") || s.contains("DECIMAL")
				|| s.contains("NUMERIC")) {
			return TypeInfo.Kind.DOUBLE;
		}
		if (s.contains("TIME") || s.contains("DATE")) {
			return TypeInfo.Kind.TIME;
		}
		return TypeInfo.Kind.STRING;
	}

	/** Gives each row of dm_type an object id (r_object_id), as the types are objects too. */
	private void numberTypes(Connection c) throws SQLException {
		c.createStatement().execute("ALTER TABLE dm_type ADD r_object_id VARCHAR(16)");
		PreparedStatement ps = c.prepareStatement("UPDATE dm_type SET r_object_id = ? WHERE name = ?");
		for (String t : types.keySet()) {
			ps.setString(1, newId(c));
			ps.setString(2, t);
			ps.executeUpdate();
		}
		ps.close();
	}

	/** A view per type, of its name: r_object_id, r_object_type and every single attribute. */
	private void createViews(Connection c) throws SQLException {
		Statement st = c.createStatement();
		for (TypeInfo t : types.values()) {
			StringBuilder cols = new StringBuilder("o.r_object_id, o.r_object_type");
			StringBuilder from = new StringBuilder(" FROM dmi_object_type o");
			for (String table : t.getSingleTables()) {
				from.append(" JOIN ").append(table).append(" ON ").append(table)
						.append(".r_object_id = o.r_object_id");
			}
			for (TypeInfo.Attr a : t.getAttrs().values()) {
				if (!a.repeating) {
					cols.append(", ").append(a.table).append('.').append(a.name);
				}
			}
			st.execute("CREATE VIEW " + t.getName() + " AS SELECT " + cols + from);
		}
		st.close();
	}
}
