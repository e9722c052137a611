// Stand-in for the workflow engine: a structured data type (SDT).
package com.seldevia.bpm.impl;

import com.seldevia.bpm.sdt.IDfStructuredDataType;
import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.common.DfException;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/** A structured data type, known by its name; its attributes are its dmc_wfsd_type_info objects. */
public class DfStructuredDataType implements IDfStructuredDataType {

	/** One attribute: its path, the table and column of its values, its type id, whether it repeats. */
	static final class Attribute {
		String path;
		String table;
		String column;
		int type;
		boolean repeating;
	}

	private final String name;

	DfStructuredDataType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** The attributes of the type as the docbase of the session defines them. */
	List<Attribute> getAttributes(Session session) throws DfException {
		List<Attribute> attributes = new ArrayList<Attribute>();
		try {
			PreparedStatement ps = session.getConnection().prepareStatement("SELECT r.attr_sdt_name,"
					+ " s.element_type_name, s.attr_element_type_name, s.attr_type, s.attr_is_repeating"
					+ " FROM dmc_wfsd_type_info_s s JOIN dmc_wfsd_type_info_r r ON r.r_object_id = s.r_object_id"
					+ " WHERE s.sdt_name = ? AND r.attr_sdt_name IS NOT NULL");
			ps.setString(1, name);
			ResultSet rs = ps.executeQuery();
			while (rs.next()) {
				Attribute a = new Attribute();
				a.path = rs.getString(1);
				a.table = rs.getString(2);
				a.column = rs.getString(3);
				a.type = rs.getInt(4);
				a.repeating = rs.getInt(5) == 1;
				attributes.add(a);
			}
			ps.close();
		} catch (SQLException e) {
			throw new DfException("Cannot read structured data type " + name + ": " + e.getMessage(), e);
		}
		return attributes;
	}
}
