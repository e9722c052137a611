// Stand-in for the repository client: the list of known docbases.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** The docbases this client knows. */
public interface IDfDocbaseMap {

	int getDocbaseCount() throws DfException;

	String getDocbaseName(int index) throws DfException;
}
