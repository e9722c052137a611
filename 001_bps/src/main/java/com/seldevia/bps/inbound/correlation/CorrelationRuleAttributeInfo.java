/*
 * Describes one correlation attribute, its name, type code and whether it repeats, and turns it
 * into DQL. constructQueryClause writes the condition around the placeholder, and
 * getValuesForPlaceHolder writes the literal that later replaces that placeholder. String types
 * are quoted and escaped, dates wrapped in DATE(), and other values checked as numbers or
 * booleans. A list value becomes a comma-separated list, which fits the IN clause of a repeating
 * attribute.
 */
package com.seldevia.bps.inbound.correlation;

import com.seldevia.bps.functions.FunctionType;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.List;

public final class CorrelationRuleAttributeInfo
{
    /**
     * Passed as the second argument of DATE(); it must describe the same layout that DATE_FORMAT
     * produces from the Java value.
     */
    private static final String DQL_DATE_PATTERN = "'yyyy-mm-dd hh.mi.ss'";

    private static final String DATE_FORMAT = "yyyy-MM-dd HH.mm.ss";

    private String elementTypeName;

    private String attrName;

    private int attrType;

    private boolean isAttrRepeating;

    String constructedConst;

    private String placeHolder;

    public CorrelationRuleAttributeInfo(final String elementTypeName,
            final String attrName, final int attrType,
            final boolean isAttrRepeating)
    {
        this.elementTypeName = elementTypeName;
        this.attrName = attrName;
        this.attrType = attrType;
        this.isAttrRepeating = isAttrRepeating;
    }

    public String getElementTypeName()
    {
        return elementTypeName;
    }

    public String getAttrName()
    {
        return attrName;
    }

    public int getAttrType()
    {
        return attrType;
    }

    public boolean isAttrRepeating()
    {
        return isAttrRepeating;
    }

    public String getPlaceHolder()
    {
        return placeHolder;
    }

    public void setPlaceHolder(final String placeHolder)
    {
        this.placeHolder = placeHolder;
    }

    /**
     * For alias "w", attribute "status" and placeholder "%v1", a single-valued attribute gives
     * "w.status = %v1" and a repeating one "ANY w.status IN (%v1)". The placeholder must be set
     * first, or StringBuilder writes "null".
     */
    public String constructQueryClause(final String alias)
    {
        StringBuilder builder = new StringBuilder();

        if (isAttrRepeating)
        {
            builder.append("ANY ");
        }

        builder.append(alias + ".");
        builder.append(attrName);

        if (isAttrRepeating)
        {
            builder.append(" IN (");
        }
        else
        {
            builder.append(" = ");
        }

        builder.append(placeHolder);

        if (isAttrRepeating)
        {
            builder.append(")");
        }

        return builder.toString();
    }

    public String getValuesForPlaceHolder(Object value)
    {
        StringBuilder builder = new StringBuilder();
        if (value instanceof List)
        {
            builder.append(getQueryStringForValues((List) value));
        }
        else
        {
            builder.append(getQueryString(value));
        }
        return builder.toString();
    }

    private String getQueryString(Object value)
    {
        StringBuilder builder = new StringBuilder();
        // Type codes DOCUMENTUM_STRING_TYPE and 3 both get quotes, so an embedded quote is
        // doubled: it's becomes 'it''s'.
        if (FunctionType.DOCUMENTUM_STRING_TYPE == attrType || 3 == attrType)
        {
            builder.append("'");
        }
        else if (FunctionType.DOCUMENTUM_DATE_TYPE == attrType)
        {
            builder.append("DATE('");
        }

        if (FunctionType.DOCUMENTUM_DATE_TYPE == attrType)
        {
            SimpleDateFormat dateFormatter = new SimpleDateFormat(DATE_FORMAT);
            // SimpleDateFormat accepts a Date or a Number, taken as epoch milliseconds, and throws
            // IllegalArgumentException for any other value.
            String valueDate = dateFormatter.format(value);
            builder.append(valueDate);
        }
        else if (FunctionType.DOCUMENTUM_STRING_TYPE == attrType || 3 == attrType)
        {
            // escape single quotes inside the quoted DQL literal
            builder.append(String.valueOf(value).replace("'", "''"));
        }
        else
        {
            builder.append(getUnquotedLiteral(value));
        }

        if (FunctionType.DOCUMENTUM_STRING_TYPE == attrType || 3 == attrType)
        {
            builder.append("'");
        }
        else if (FunctionType.DOCUMENTUM_DATE_TYPE == attrType)
        {
            builder.append("',").append(DQL_DATE_PATTERN);
            builder.append(")");
        }
        return builder.toString();
    }

    private String getUnquotedLiteral(Object value)
    {
        // Numbers and booleans go through String.valueOf and null becomes "null"; other values are
        // trimmed and must parse as BigDecimal, so " 42 " becomes "42" and "4x" throws
        // IllegalArgumentException.
        if (value == null || value instanceof Number
                || value instanceof Boolean)
        {
            return String.valueOf(value);
        }
        String text = String.valueOf(value).trim();
        // For attribute type 0 the text true or false, in any case, is also accepted as written.
        if (0 == attrType
                && ("true".equalsIgnoreCase(text) || "false"
                        .equalsIgnoreCase(text)))
        {
            return text;
        }
        try
        {
            new BigDecimal(text);
        }
        catch (NumberFormatException nfe)
        {
            throw new IllegalArgumentException(
                    "Value is not a valid literal for attribute " + attrName);
        }
        return text;
    }

    /**
     * [1, 2, 3] on a numeric attribute gives "1,2,3"; each element goes through getQueryString, so
     * string elements are quoted one by one, and an empty list gives "".
     */
    private String getQueryStringForValues(List values)
    {
        int index = 0;
        int size = values.size();

        StringBuilder builder = new StringBuilder();
        for (Object eachValue : values)
        {
            builder.append(getQueryString(eachValue));
            index++;
            if (index < size)
            {
                builder.append(",");
            }
        }
        return builder.toString();
    }

}
