// Stand-in for the repository client: an enumeration of values.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** An enumeration of values (module descriptors, interface names). */
public interface IDfEnumeration {

	boolean hasMoreElements() throws DfException;

	Object nextElement() throws DfException;
}
