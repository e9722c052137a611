// Stand-in for the repository server: translates the DQL that the code issues to SQL for H2.
package com.seldevia.fc.client.impl;

import java.sql.Connection;

import com.seldevia.fc.common.DfException;

/** Translates one DQL statement to SQL and runs it. */
class DqlTranslator {

	private final Docbase docbase;
	private final String dql;

	DqlTranslator(Docbase docbase, String dql) {
		this.docbase = docbase;
		this.dql = dql;
	}

	Collection execute(Connection connection) throws DfException {
		throw new DfException("Cannot translate DQL: " + dql + " (docbase " + docbase.getName() + ")");
	}
}
