package com.seldevia.bps.utils;

import java.util.HashSet;
import java.util.Set;

/**
 * Set operations that leave their arguments untouched and return a new set, so that they can be
 * given live key sets of maps.
 */
public class SetUtils
{
	/**
	 * @return the elements of a that are not in b
	 */
	public static <T> Set<T> subtract(Set<T> a, Set<T> b)
	{
		// Copying a first keeps the caller's set, such as a live key set, unchanged by removeAll.
		Set<T> result = new HashSet<T>(a);
		result.removeAll(b);
		return result;
	}

	/**
	 * @return the elements that are in both a and b
	 */
	public static <T> Set<T> intersection(Set<T> a, Set<T> b)
	{
		Set<T> result = new HashSet<T>(a);
		result.retainAll(b);
		return result;
	}

	/**
	 * @return the union of all the given sets
	 */
	@SafeVarargs
	public static <T> Set<T> add(Set<T>... sets)
	{
		// With no sets given, the result is an empty set.
		Set<T> result = new HashSet<T>();
		for (Set<T> set : sets)
			result.addAll(set);
		return result;
	}
}
