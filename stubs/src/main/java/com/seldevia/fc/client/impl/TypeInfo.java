// Stand-in for the repository server: a repository type as the docbase's schema declares it.
package com.seldevia.fc.client.impl;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.seldevia.fc.client.IDfType;

/**
 * A type: its supertype, the Java class of its objects, and its attributes (own and inherited),
 * each with the table that stores it. Single attributes live in {@code <type>_s}, repeating
 * ones in {@code <type>_r} (one row per position {@code i_position}).
 */
public final class TypeInfo implements IDfType {

	/** The kinds of attribute values. */
	public enum Kind {
		STRING, INT, BOOLEAN, DOUBLE, TIME
	}

	/** One attribute of a type. */
	public static final class Attr {
		public final String name;
		public final String table;
		public final boolean repeating;
		public final Kind kind;

		Attr(String name, String table, boolean repeating, Kind kind) {
			this.name = name;
			this.table = table;
			this.repeating = repeating;
			this.kind = kind;
		}
	}

	private final String name;
	private final String javaClass;
	private final Map<String, Attr> attrs = new LinkedHashMap<String, Attr>();
	private final List<String> singleTables = new ArrayList<String>();
	private final List<String> repeatingTables = new ArrayList<String>();

	TypeInfo(String name, TypeInfo superType, String javaClass) {
		this.name = name;
		this.javaClass = javaClass != null ? javaClass
				: superType != null ? superType.javaClass : PersistentObject.class.getName();
		if (superType != null) {
			attrs.putAll(superType.attrs);
			singleTables.addAll(superType.singleTables);
			repeatingTables.addAll(superType.repeatingTables);
		}
	}

	void addTable(String table, boolean repeating) {
		(repeating ? repeatingTables : singleTables).add(table);
	}

	void addAttr(String attrName, String table, boolean repeating, Kind kind) {
		attrs.put(attrName, new Attr(attrName, table, repeating, kind));
	}

	public String getName() {
		return name;
	}

	String getJavaClass() {
		return javaClass;
	}

	/** The attribute, or null. */
	public Attr getAttr(String attrName) {
		return attrs.get(attrName.toLowerCase());
	}

	public Map<String, Attr> getAttrs() {
		return attrs;
	}

	/** The {@code _s} tables of the type and its supertypes, the root type's first. */
	public List<String> getSingleTables() {
		return singleTables;
	}

	/** The {@code _r} tables of the type and its supertypes, the root type's first. */
	public List<String> getRepeatingTables() {
		return repeatingTables;
	}

	public String toString() {
		return name;
	}
}
