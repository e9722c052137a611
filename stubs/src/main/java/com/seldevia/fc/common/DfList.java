// Stand-in for the repository client: a list of values.
package com.seldevia.fc.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A list of values backed by an ArrayList. */
public class DfList implements IDfList {

	private final List<Object> values = new ArrayList<Object>();

	public DfList() {
	}

	public DfList(Object[] values) {
		this.values.addAll(Arrays.asList(values));
	}

	public int getCount() {
		return values.size();
	}

	public Object get(int index) {
		return values.get(index);
	}

	public void appendId(IDfId id) {
		values.add(id);
	}

	/** Adds any value (the stand-in's own lists of objects). */
	public void append(Object value) {
		values.add(value);
	}
}
