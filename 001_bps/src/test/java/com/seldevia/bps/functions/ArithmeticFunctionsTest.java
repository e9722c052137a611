package com.seldevia.bps.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.seldevia.bps.FunctionExecutor;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * The arithmetic functions, found by name and run the way mapping rules run them.
 */
public class ArithmeticFunctionsTest {

	/**
	 * A null session is passed because none of these calls needs one. The rule type decides
	 * whether the values go into one call (2) or into one call per position (1).
	 */
	private static Object run(String name, int ruleType, Object... values) {
		return FunctionExecutor.executeFunction(null, values, FunctionLocator.getInstance().getFunction(name), ruleType);
	}

	@Test
	public void computesOverAllValues() {
		// rule type 2: one call with every value; lists and arrays count as several operands,
		// numbers may come as strings and null counts as 0
		assertEquals(6.5, run("Add", 2, 1, "2", 3.5));
		assertEquals(6.0, run("Add", 2, Arrays.asList(1, 2, 3)));
		assertEquals(3.0, run("Add", 2, new Object[] { 1, 2 }, null));
		assertEquals(5.0, run("Subtract", 2, 10, 3, 2));
		assertEquals(24.0, run("Multiply", 2, Arrays.asList(2, 3), 4));
		assertEquals(2.0, run("Divide", 2, 12, 3, 2));
		// Division by zero follows double arithmetic and gives infinity rather than an exception.
		assertEquals(Double.POSITIVE_INFINITY, run("Divide", 2, 1, 0));
		assertEquals(4.0, run("Absolute", 2, -4));
		assertEquals(Math.exp(1), run("Exponent", 2, 1));
		assertEquals(1024.0, run("Power", 2, 2, 10));
		// The sigmoid of 0 is 1 / (1 + e^0) = 0.5.
		assertEquals(0.5, run("Sigmoid", 2, 0));
		assertEquals(Math.tanh(0.5), run("Tanh", 2, "0.5"));
	}

	@Test
	public void computesForEachValue() {
		// rule type 1: one call per position, as far as the shortest list goes; a single value
		// is repeated, and without lists the result is not wrapped in a list
		assertEquals(Arrays.asList(11.0, 12.0), run("Add", 1, Arrays.asList(1, 2, 3), 10, new Object[] { 0, 0 }));
		assertEquals(Arrays.asList(4.0, 2.0), run("Absolute", 1, Arrays.asList(-4, 2)));
		assertEquals(9.0, run("Power", 1, 3, 2));
		// An empty list allows no positions at all, so the single value 1 is never used and the
		// result is an empty list.
		assertEquals(Collections.emptyList(), run("Add", 1, Collections.emptyList(), 1));
	}

	@Test
	public void rejectsWrongInput() {
		// Add and Divide need at least two operands, Absolute exactly one and Power two; a
		// one-element list counts as a single operand.
		assertThrows(IllegalArgumentException.class, () -> run("Add", 2, 1));
		assertThrows(IllegalArgumentException.class, () -> run("Divide", 2, Arrays.asList(1)));
		assertThrows(IllegalArgumentException.class, () -> run("Absolute", 2, Arrays.asList(1, 2)));
		assertThrows(IllegalArgumentException.class, () -> run("Power", 2, 1));
		// The message names the function and the values as given, and the parse failure is kept as
		// the cause.
		RuntimeException e = assertThrows(RuntimeException.class, () -> run("Multiply", 2, 2, "x"));
		assertEquals("Could not execute Multiply Function(2,x)", e.getMessage());
		assertTrue(e.getCause() instanceof NumberFormatException);
		assertThrows(RuntimeException.class, () -> run("Sigmoid", 2, "one"));
		// Rule type 3 is not accepted.
		assertThrows(RuntimeException.class, () -> run("Add", 3, 1, 2));
	}
}
