package com.seldevia.bps.utils;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;

/**
 * Helpers for the files that are deployed into the repository with a module.
 */
public class PackageUtils
{
	/**
	 * @param session the repository session
	 * @param dosExtension a file name extension, e.g. "txt"
	 * @return the name of the repository format for files with that extension, or null if there
	 *         is none
	 * @throws DfException if the query fails
	 */
	public static String getFormatNameFromDOSExtn(IDfSession session, String dosExtension) throws DfException
	{
		IDfQuery query = new DfQuery();
		// Single quotes are doubled so the extension stays one DQL string literal; a null
		// extension throws NullPointerException.
		query.setDQL("select name from dm_format where dos_extension = '" + dosExtension.replace("'", "''") + "'");
		IDfCollection coll = query.execute(session, IDfQuery.DF_READ_QUERY);
		try
		{
			// When several formats share the extension, only the first row returned is used.
			return coll.next() ? coll.getString("name") : null;
		}
		finally
		{
			// Closed in finally so the collection is released even if reading fails.
			coll.close();
		}
	}
}
