// Stand-in for the repository client: typed reads shared by objects and query rows.
package com.seldevia.fc.client.impl;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.seldevia.fc.client.IDfTypedObject;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfId;
import com.seldevia.fc.common.DfTime;
import com.seldevia.fc.common.IDfId;
import com.seldevia.fc.common.IDfTime;

/**
 * Typed reads of attribute values. A single value is a String, Integer, Boolean, Double or
 * Date; a repeating attribute is a List of such values. Subclasses say where values live.
 */
public abstract class TypedObject implements IDfTypedObject {

	/** The value of a single attribute (the first value of a repeating one); null when unset. */
	protected abstract Object value(String attrName) throws DfException;

	/** The values of a repeating attribute (a single attribute gives a list of one). */
	protected abstract List<Object> values(String attrName) throws DfException;

	public String getString(String attrName) throws DfException {
		return asString(value(attrName));
	}

	public int getInt(String attrName) throws DfException {
		Object v = value(attrName);
		if (v instanceof Number) {
			return ((Number) v).intValue();
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? 1 : 0;
		}
		String s = asString(v).trim();
		return s.length() == 0 ? 0 : Integer.parseInt(s);
	}

	public boolean getBoolean(String attrName) throws DfException {
		Object v = value(attrName);
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue();
		}
		if (v instanceof Number) {
			return ((Number) v).intValue() != 0;
		}
		String s = asString(v);
		return "T".equalsIgnoreCase(s) || "true".equalsIgnoreCase(s) || "1".equals(s);
	}

	public IDfTime getTime(String attrName) throws DfException {
		Object v = value(attrName);
		return new DfTime(v instanceof Date ? (Date) v : null);
	}

	public IDfId getId(String attrName) throws DfException {
		return new DfId(asId(value(attrName)));
	}

	public int getValueCount(String attrName) throws DfException {
		return values(attrName).size();
	}

	public String getRepeatingString(String attrName, int index) throws DfException {
		return asString(values(attrName).get(index));
	}

	public IDfId getRepeatingId(String attrName, int index) throws DfException {
		return new DfId(asId(values(attrName).get(index)));
	}

	public String getAllRepeatingStrings(String attrName, String separator) throws DfException {
		StringBuilder sb = new StringBuilder();
		for (Object v : values(attrName)) {
			if (sb.length() > 0) {
				sb.append(separator == null ? "," : separator);
			}
			sb.append(asString(v));
		}
		return sb.toString();
	}

	public int findString(String attrName, String value) throws DfException {
		List<Object> all = values(attrName);
		for (int i = 0; i < all.size(); i++) {
			if (asString(all.get(i)).equals(value)) {
				return i;
			}
		}
		return -1;
	}

	/** The list of values held for an attribute: the list itself, one value, or none. */
	@SuppressWarnings("unchecked")
	protected static List<Object> asList(Object v) {
		if (v instanceof List) {
			return (List<Object>) v;
		}
		return v == null ? Collections.emptyList() : Collections.singletonList(v);
	}

	/** The text of a value as a string attribute reads it. */
	public static String asString(Object v) {
		if (v instanceof List) {
			List<?> l = (List<?>) v;
			return l.isEmpty() ? "" : asString(l.get(0));
		}
		if (v == null) {
			return "";
		}
		if (v instanceof Boolean) {
			return ((Boolean) v).booleanValue() ? "T" : "F";
		}
		if (v instanceof Date) {
			return new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").format((Date) v);
		}
		if (v instanceof IDfId) {
			return ((IDfId) v).getId();
		}
		return v.toString();
	}

	private static String asId(Object v) {
		String s = asString(v);
		return s.length() == 0 ? DfId.DF_NULLID.getId() : s;
	}
}
