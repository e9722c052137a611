package com.seldevia.bps.inbound.utils;

import com.seldevia.bps.Constants;
import com.seldevia.bps.utils.StringUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Picks the configuration values that make two listeners the same. An activity's configuration
 * may name them in the parameter CONFIG_COMPARATOR_PARAMETER_NAMES, a list separated by the value
 * of CONFIG_COMPARATOR_PARAMETER_NAME_SEPERATOR (default ","); the parameters named in
 * CONFIG_COMPARATOR_PARAMETER_NAMES_REPEATING hold such lists too, and their values compare in any
 * order. Without a list of names, every configuration value counts.
 */
public class ConfigurationComparatorUtils
{
	private static final String DEFAULT_SEPERATOR = ",";

	private ConfigurationComparatorUtils()
	{
	}

	public static Map<String, String> getComparatorMap(Map<String, String> configParams)
	{
		String names = configParams.get(Constants.CONFIG_COMPARATOR_PARAMETER_NAMES);
		if (StringUtils.isEmpty(names))
		{
			return new HashMap<String, String>(configParams);
		}
		String seperator = configParams.get(Constants.CONFIG_COMPARATOR_PARAMETER_NAME_SEPERATOR);
		if (StringUtils.isEmpty(seperator))
		{
			seperator = DEFAULT_SEPERATOR;
		}
		String repeatingNames = configParams.get(Constants.CONFIG_COMPARATOR_PARAMETER_NAMES_REPEATING);
		String[] repeating = StringUtils.isEmpty(repeatingNames) ? new String[0] : split(repeatingNames, seperator);
		Map<String, String> comparatorMap = new HashMap<String, String>();
		for (String name : split(names, seperator))
		{
			String value = configParams.get(name);
			if (value != null && Arrays.asList(repeating).contains(name))
			{
				String[] values = split(value, seperator);
				Arrays.sort(values);
				value = Arrays.toString(values);
			}
			comparatorMap.put(name, value);
		}
		return comparatorMap;
	}

	private static String[] split(String list, String seperator)
	{
		String[] items = list.split(Pattern.quote(seperator));
		for (int i = 0; i < items.length; i++)
		{
			items[i] = items[i].trim();
		}
		return items;
	}
}
