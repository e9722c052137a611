// Stand-in for the repository client: a time value of an attribute.
package com.seldevia.fc.common;

import java.util.Date;

/** A point in time; the null time has a null date. */
public interface IDfTime {

	Date getDate();
}
