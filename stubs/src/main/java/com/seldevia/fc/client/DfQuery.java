// Stand-in for the repository client: a DQL query.
package com.seldevia.fc.client;

import com.seldevia.fc.client.impl.Session;
import com.seldevia.fc.common.DfException;

/** A DQL query, translated to SQL for the docbase's database. */
public class DfQuery implements IDfQuery {

	private String dql;

	public void setDQL(String dql) {
		this.dql = dql;
	}

	public IDfCollection execute(IDfSession session, int queryType) throws DfException {
		return ((Session) session).executeDql(dql);
	}
}
