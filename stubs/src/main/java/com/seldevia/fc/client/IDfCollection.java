// Stand-in for the repository client: a query result.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** The rows of a query; next() moves to the next row. */
public interface IDfCollection extends IDfTypedObject {

	boolean next() throws DfException;

	void close() throws DfException;
}
