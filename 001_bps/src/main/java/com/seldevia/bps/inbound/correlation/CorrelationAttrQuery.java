/*
 * Looks up, in dmc_wfsd_type_info, the element type name, attribute name, attribute type and
 * repeating flag of the attribute named by sdtName and sdtAttrName, so correlation can format
 * values for it. The query is the fixed select list plus a where clause on both names, and any
 * bracketed index is removed from the attribute path first.
 */
package com.seldevia.bps.inbound.correlation;

import com.seldevia.fc.client.DfQuery;
import com.seldevia.fc.client.IDfCollection;
import com.seldevia.fc.client.IDfQuery;
import com.seldevia.fc.client.IDfSession;
import com.seldevia.fc.common.DfException;
import com.seldevia.fc.common.DfLogger;

public final class CorrelationAttrQuery
{
    private static final String fromClause = "select "
            + "element_type_name, "
            + "attr_element_type_name, "
            + "attr_type, "
            + "attr_is_repeating "
            + "from " + "dmc_wfsd_type_info";

    /**
     * Returns null when the query finds no row; a failure is logged and thrown. When several rows
     * match, the last one wins.
     */
    public static CorrelationRuleAttributeInfo createCorrelationAttributeInfo(
            final IDfSession session, final String sdtName,
            final String sdtAttrName) throws DfException
    {
        String queryStr = constructFullQuery(sdtName, sdtAttrName);
        IDfCollection coll = null;
        CorrelationRuleAttributeInfo correlationAttrInfo = null;
        try
        {
            IDfQuery query = new DfQuery();
            query.setDQL(queryStr);
            coll = query.execute(session, IDfQuery.DF_READ_QUERY);
            while (coll.next())
            {
                String elementTypeName = coll.getString("element_type_name");
                String attrName = coll.getString("attr_element_type_name");
                int attrType = coll.getInt("attr_type");
                int attrRepeating = coll.getInt("attr_is_repeating");
                // attr_is_repeating gives true only when it equals 1; any other value gives false.
                correlationAttrInfo = new CorrelationRuleAttributeInfo(
                        elementTypeName, attrName, attrType,
                        (attrRepeating == 1) ? true : false);
            }
        }
        catch (DfException dfe)
        {
            DfLogger
                    .error(
                            null,
                            "Error in running query to get correlation attribute info",
                            new String[] { sdtName, sdtAttrName }, dfe);
            // The error is logged with both names and rethrown unchanged, and the finally block
            // still closes the collection.
            throw dfe;
        }

        finally
        {
            if (coll != null)
            {
                try
                {
                    // A failure while closing is ignored so it cannot replace the query's own
                    // result or exception.
                    coll.close();
                }
                catch (DfException ignore)
                {
                }
            }
        }
        return correlationAttrInfo;
    }

    private static String constructFullQuery(final String sdtName,
            final String sdtAttrName)
    {
        StringBuilder builder = new StringBuilder();
        builder.append(fromClause);
        String attrName = sdtAttrName;
        // Only paths containing "[" are stripped, so a plain name reaches the where clause as
        // given.
        if (sdtAttrName.indexOf("[") >= 0)
        {
            attrName = stripAttrName(sdtAttrName);
        }
        builder.append(" where sdt_name = '").append(sdtName).append("'");
        // DQL's "any" matches when any value of the repeating column attr_sdt_name equals the
        // attribute name.
        builder.append(" and any attr_sdt_name = '").append(attrName).append(
                "'");
        builder.append(" enable(row_based)");

        return builder.toString();
    }

    /**
     * Removes every bracketed part of a path: "a[0].b[1]" splits into "a" and ".b[1]", the
     * recursion turns the rest into ".b", and the result is "a.b". Callers pass a path that
     * contains "[".
     */
    public static String stripAttrName(final String sdtAttrName)
    {
        int beginIndex = sdtAttrName.indexOf("[");
        int endIndex = sdtAttrName.indexOf("]");

        /*
         * Not valid. No ending ] found
         */
        if (endIndex < 0)
        {
            // A "[" with no "]" anywhere in the path is rejected.
            throw new RuntimeException("Does not have ending ]");
        }

        // Append upto beginIndex and from endIndex + 1(as endindex contains the
        // index of the ] char); a later index is stripped the same way.
        String firstPart = sdtAttrName.substring(0, beginIndex);
        String secondPart = sdtAttrName.substring(endIndex + 1);
        return secondPart.indexOf("[") >= 0 ? firstPart + stripAttrName(secondPart) : firstPart + secondPart;
    }

}
