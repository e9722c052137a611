// Stand-in for the repository client: an object id.
package com.seldevia.fc.common;

/** An object id held as its 16-character text. */
public class DfId implements IDfId {

	public static final IDfId DF_NULLID = new DfId("0000000000000000");

	private final String id;

	public DfId(String id) {
		this.id = id == null ? "0000000000000000" : id;
	}

	public String getId() {
		return id;
	}

	public boolean isNull() {
		return id.length() == 0 || "0000000000000000".equals(id);
	}

	public String toString() {
		return id;
	}

	public boolean equals(Object o) {
		return o instanceof IDfId && id.equals(((IDfId) o).getId());
	}

	public int hashCode() {
		return id.hashCode();
	}
}
