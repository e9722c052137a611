// Stand-in for the repository client: a DQL query.
package com.seldevia.fc.client;

import com.seldevia.fc.common.DfException;

/** A DQL statement run against a session. The statement decides what is done; 0 is a read query. */
public interface IDfQuery {

	int DF_READ_QUERY = 0;

	int DF_EXECREAD_QUERY = 3;

	int DF_EXEC_QUERY = 4;

	int DF_EXECUTE_QUERY = DF_EXEC_QUERY;

	void setDQL(String dql);

	IDfCollection execute(IDfSession session, int queryType) throws DfException;
}
