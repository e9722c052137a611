package com.seldevia.bps.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class FunctionLocatorTest {

	/**
	 * Every function is found by its name, and its display name, example and category come from
	 * the functions resource bundle.
	 */
	@Test
	public void findsEveryFunctionAndItsTexts() {
		FunctionLocator locator = FunctionLocator.getInstance();
		Set<String> names = new HashSet<String>();
		for (Function function : locator.getAllFunctions()) {
			names.add(function.getName());
			// Surrounding spaces are ignored, and the lookup returns the same instance each time.
			assertSame(function, locator.getFunction(" " + function.getName() + " "));
			assertTrue(function.getName(), function.getDisplayName().length() > 0);
			// The example text has to contain the display name.
			assertTrue(function.getName(), function.getExample().contains(function.getDisplayName()));
			assertTrue(function.getName(), function.getCategory().length() > 0);
		}
		// Names are collected in a set, so a duplicate name lowers this count just as a removed
		// function does.
		assertEquals(30, names.size());
		assertTrue(names.contains("GetNthLevelSupervisor"));
		// A name that is not registered gives null, not an exception.
		assertNull(locator.getFunction("Evaluate Expression"));
	}

	/**
	 * The mapper checks the links from a function's output by its return type.
	 */
	@Test
	public void declaresTheReturnTypes() {
		FunctionLocator locator = FunctionLocator.getInstance();
		// a copy without its input link has no return type yet
		assertNull(locator.getFunction("Copy").getReturnType(new FunctionType[0]));
		// Here the return type is fixed and needs no input types, so null is accepted.
		assertEquals(FunctionType.DOCUMENTUM_DATE_TYPE, locator.getFunction("String to Date").getReturnType(null).getType());
	}
}
