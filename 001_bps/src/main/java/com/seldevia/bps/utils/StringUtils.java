package com.seldevia.bps.utils;

/**
 * String helpers shared by the mapping, inbound and tool code.
 * <p>
 * A mapping value is either a path (such as "/Process Data/...") or a constant. A constant is
 * written between double quotes; inside it a double quote is written \" and a backslash \\.
 */
public class StringUtils
{
	private static final char QUOTE = '"';

	private static final char ESCAPE = '\\';

	/**
	 * @param str the string to check
	 * @return true if the string is null or ""
	 */
	public static boolean isEmpty(String str)
	{
		return str == null || str.length() == 0;
	}

	/**
	 * @param str the string to check
	 * @return true if the string is a whole int number, such as "12" or "-1"; false for null
	 */
	public static boolean isNumeric(String str)
	{
		// Integer.parseInt also accepts a leading "+". A number outside the int range, such as
		// "3000000000", throws and so gives false.
		if (isEmpty(str))
			return false;
		try
		{
			Integer.parseInt(str);
			return true;
		}
		catch (NumberFormatException e)
		{
			return false;
		}
	}

	/**
	 * @param mappingValue a mapping value
	 * @return true if the value is a constant, i.e. written between double quotes
	 */
	public static boolean isConstant(String mappingValue)
	{
		// The length check keeps a lone double quote from counting as a constant whose opening and
		// closing quote are the same character.
		return mappingValue != null && mappingValue.length() >= 2
				&& mappingValue.charAt(0) == QUOTE
				&& mappingValue.charAt(mappingValue.length() - 1) == QUOTE;
	}

	/**
	 * Gives the value of a constant: the quotes around it are removed and each escaped character
	 * stands for itself, e.g. "a\"b" gives a"b.
	 * 
	 * @param mappingValue a constant mapping value
	 * @return the value it stands for
	 */
	public static String unescapeConstantValue(String mappingValue)
	{
		String value = mappingValue.substring(1, mappingValue.length() - 1);
		StringBuilder strBuilder = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++)
		{
			char c = value.charAt(i);
			// A backslash that is the last character has nothing to escape and is kept, e.g. the
			// inner text a\ gives a\.
			if (c == ESCAPE && i + 1 < value.length())
				c = value.charAt(++i);
			strBuilder.append(c);
		}
		return strBuilder.toString();
	}

	/**
	 * Removes the double quotes around a value, e.g. a quoted SOAPAction header.
	 * 
	 * @param str the value, may be null
	 * @return the value without its quotes; the value itself if it is not quoted or is null
	 */
	public static String unescapeQuotes(String str)
	{
		// Only the outer pair of quotes is removed; escapes inside are left as they are, unlike in
		// unescapeConstantValue.
		if (isConstant(str))
			return str.substring(1, str.length() - 1);
		return str;
	}
}
