/*
 * Checks that ConfigurationComparatorUtils.getComparatorMap compares every value when no names are
 * listed. Once a list of names is given, only the named values count, and the values declared
 * repeating are compared without regard to order. The separator setting splits both the name list
 * and the repeating values.
 */
package com.seldevia.bps.inbound.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.seldevia.bps.Constants;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * Which configuration values make two listeners the same.
 */
public class ConfigurationComparatorUtilsTest
{
	@Test
	public void namedValuesCountAndRepeatingOnesInAnyOrder()
	{
		Map<String, String> first = new HashMap<String, String>();
		first.put("QUEUE", "q1");
		first.put("THREADS", "1");
		// The copy differs from the first map only in THREADS.
		Map<String, String> second = new HashMap<String, String>(first);
		second.put("THREADS", "4");
		// without a list of names every value counts
		assertNotEquals(ConfigurationComparatorUtils.getComparatorMap(first),
				ConfigurationComparatorUtils.getComparatorMap(second));

		// Both maps get the same three settings: the names QUEUE and HOSTS, the separator ";", and
		// HOSTS marked as repeating.
		for (Map<String, String> config : new Map[] { first, second })
		{
			config.put(Constants.CONFIG_COMPARATOR_PARAMETER_NAMES, "QUEUE;HOSTS");
			config.put(Constants.CONFIG_COMPARATOR_PARAMETER_NAME_SEPERATOR, ";");
			config.put(Constants.CONFIG_COMPARATOR_PARAMETER_NAMES_REPEATING, "HOSTS");
		}
		first.put("HOSTS", "a;b");
		second.put("HOSTS", "b;a");
		// The maps compare equal even though THREADS is 1 against 4, because THREADS is not named,
		// and the HOSTS values a;b and b;a hold the same elements.
		assertEquals(ConfigurationComparatorUtils.getComparatorMap(first),
				ConfigurationComparatorUtils.getComparatorMap(second));
		// QUEUE is a named value, so changing it makes the maps differ again.
		second.put("QUEUE", "q2");
		assertNotEquals(ConfigurationComparatorUtils.getComparatorMap(first),
				ConfigurationComparatorUtils.getComparatorMap(second));
	}
}
