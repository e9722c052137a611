package com.seldevia.bps.utils;

import java.util.ArrayList;
import java.util.List;

/**This class provides utility methods for enumerations.
 */
public class EnumUtils
{
	/**Provides a list of all the string values of an enumeration
	 * @param enumClass Enum class
	 * @param <E> Enum class
	 * @return List of string values in the enumeration
	 */
	public static <E extends Enum<E>> List<String> getStringValues(final Class<E> enumClass)
	{
		// Values come from toString(), which may differ from name() if an enum overrides it.
		final List<String> list = new ArrayList<String>();
		final Object[] values = enumClass.getEnumConstants();
		for(Object enu : values)
		{
			list.add(enu.toString());
		}
		return list;
	}
	/**Provides the enum constant for the string value present if any within the input enumeration
	 * @param enumClass Enum class
	 * @param value Enum values to check for
	 * @param <E> Enum class
	 * @return Enum constant if found any otherwise null
	 */
	public static <E extends Enum<E>> E getAsEnumValue(final Class<E> enumClass,final String value)
	{
		final Object[] values = enumClass.getEnumConstants();
		for(Object enu : values)
		{
			// Matching uses toString() and is case-sensitive. A null value never matches, so null
			// is returned.
			if(enu.toString().equals(value))
			{
				return (E)enu;
			}
		}
		return null;
	}
	/**Provides the enum constant for the string value passed 
	 * @param enumClass Enum class
	 * @param value Enum values to check for
	 * @param undefined value returned when no constant matches
	 * @param <E> Enum class
	 * @return Enum constant if found otherwise undefined parameter passed
	 */
	public static <E extends Enum<E>> E getAsEnumValue(final Class<E> enumClass,final String value,final E undefined)
	{
		final Object[] values = enumClass.getEnumConstants();
		for(Object enu : values)
		{
			// Same matching as the two-argument form, but the caller's fallback is returned
			// instead of null.
			if(enu.toString().equals(value))
			{
				return (E)enu;
			}
		}
		return undefined;
	}

}
