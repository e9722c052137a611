// Stand-in for the workflow engine: one attribute of a structured data type (dmc_wfsd_type_info).
package com.seldevia.bpm.impl;

import com.seldevia.fc.client.impl.PersistentObject;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.client.impl.TypeInfo;
import com.seldevia.fc.common.DfException;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Saving the attribute creates its column (and the table of the type's values when new):
 * workflow_id, process_id, object_name (the variable) and one column per attribute, of the SQL
 * type of attr_type (0 boolean, 1 integer, 2 and 3 string, 4 date, 5 double).
 */
public class DfStructuredDataTypeAttribute extends PersistentObject {

	private static final String[] SQL_TYPES = { "BOOLEAN", "INT", "VARCHAR(4000)", "VARCHAR(4000)", "TIMESTAMP", "DOUBLE" };

	public DfStructuredDataTypeAttribute(Session session, TypeInfo type, String id) {
		super(session, type, id);
	}

	public void save() throws DfException {
		super.save();
		String table = getString("element_type_name");
		try {
			Statement st = session.getConnection().createStatement();
			st.execute("CREATE TABLE IF NOT EXISTS " + table
					+ " (workflow_id VARCHAR(16), process_id VARCHAR(16), object_name VARCHAR(255))");
			st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + getString("attr_element_type_name")
					+ " " + SQL_TYPES[getInt("attr_type")]);
			st.close();
		} catch (SQLException e) {
			throw new DfException("Cannot create the values of " + table + ": " + e.getMessage(), e);
		}
	}
}
