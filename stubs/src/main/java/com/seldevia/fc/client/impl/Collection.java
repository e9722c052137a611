// Stand-in for the repository client: the rows of a query.
package com.seldevia.fc.client.impl;

import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.common.DfException;

/**
 * Rows held in memory; each row maps a lower-case column name to a value, or to a List of
 * values for a repeating attribute.
 */
public class Collection extends TypedObject implements IDfCollection {

	private final List<Map<String, Object>> rows;
	private int index = -1;

	public Collection(List<Map<String, Object>> rows) {
		this.rows = rows;
	}

	public boolean next() {
		if (index < rows.size()) {
			index++;
		}
		return index < rows.size();
	}

	public void close() {
		index = rows.size();
	}

	protected Object value(String attrName) throws DfException {
		return asList(raw(attrName)).isEmpty() ? null : asList(raw(attrName)).get(0);
	}

	protected List<Object> values(String attrName) throws DfException {
		return asList(raw(attrName));
	}

	private Object raw(String attrName) throws DfException {
		if (index < 0 || index >= rows.size()) {
			throw new DfException("The collection has no current row");
		}
		Map<String, Object> row = rows.get(index);
		String key = attrName.toLowerCase();
		if (!row.containsKey(key)) {
			throw new DfException("The collection has no attribute " + attrName);
		}
		return row.get(key);
	}

	public String toString() {
		return index >= 0 && index < rows.size() ? rows.get(index).toString() : "(no row)";
	}
}
