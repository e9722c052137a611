// Stand-in for the repository client: a time value of an attribute.
package com.seldevia.fc.common;

import java.util.Date;

/** A time value holding a Date (null for the null time). */
public class DfTime implements IDfTime {

	private final Date date;

	public DfTime(Date date) {
		this.date = date;
	}

	public Date getDate() {
		return date;
	}

	public String toString() {
		return String.valueOf(date);
	}
}
