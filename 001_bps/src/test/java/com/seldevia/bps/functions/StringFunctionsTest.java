/*
 * Checks the string functions, Count and GetValue through the executor call that mapping rules
 * use: building and cutting strings, converting between strings and bytes in a named charset,
 * counting and indexing lists, applying a function per list position, and the arguments each
 * function rejects. No session is passed, since none of these reach the repository.
 */
package com.seldevia.bps.functions;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import com.seldevia.bps.FunctionExecutor;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The string functions, Count and GetValue, found by name and run the way mapping rules run them.
 */
public class StringFunctionsTest {

	private static Object run(String name, int ruleType, Object... values) {
		return FunctionExecutor.executeFunction(null, values, FunctionLocator.getInstance().getFunction(name), ruleType);
	}

	@Test
	public void buildsStrings() {
		List<String> abc = Arrays.asList("a", "b", "c");
		// Concat turns numbers into text, skips null and joins list elements in place: a, 1,
		// nothing, b, c.
		assertEquals("a1bc", run("Concat", 2, "a", 1, null, Arrays.asList("b", "c")));
		// Copy hands back the very list passed in, not a new one.
		assertSame(abc, run("Copy", 2, abc));
		assertEquals("ABC", run("ToUpper", 2, "abc"));
		assertEquals("abc", run("ToLower", 2, "ABC"));
		// Worked: from 1 to 3 of hello takes indexes 1 and 2, giving el.
		assertEquals("el", run("Substring", 2, "hello", 1, 3));
		// A position may be a numeric string, and an end of -1 runs to the end, so from 2 gives
		// llo.
		assertEquals("llo", run("Substring", 2, "hello", "2", -1));
		// Each character of the second argument is a separator, and the empty piece between two
		// adjacent separators is dropped.
		assertEquals(Arrays.asList("a", "b", "c"), run("Split", 2, "a,b;;c", ",;"));
		// A third argument picks one piece; -1 picks the last.
		assertEquals("c", run("Split", 2, "a,b,c", ",", -1));
		assertEquals("a-b-c", run("Join", 2, abc, "-"));
		assertEquals("\u00e9t\u00e9", run("Byte to String", 2, "\u00e9t\u00e9".getBytes(StandardCharsets.ISO_8859_1), "ISO-8859-1"));
		// The accented letter takes two bytes in UTF-8.
		assertArrayEquals(new byte[] { (byte) 0xc3, (byte) 0xa9 }, (byte[]) run("String To Byte", 2, "\u00e9", "UTF-8"));
	}

	@Test
	public void countsAndPicksValues() {
		List<String> abc = Arrays.asList("a", "b", "c");
		assertEquals(3, run("Count", 2, abc));
		assertEquals(0, run("Count", 2, (Object) null));
		assertEquals(1, run("Count", 2, "x"));
		assertEquals("b", run("GetValue", 2, abc, 1));
		// A negative index counts from the end; past the end or not a number gives null, and a
		// single value is returned whatever the index.
		assertEquals("c", run("GetValue", 2, abc, "-1"));
		assertNull(run("GetValue", 2, abc, 3));
		assertNull(run("GetValue", 2, abc, "x"));
		assertEquals("x", run("GetValue", 2, "x", 5));
	}

	@Test
	public void appliesForEachValue() {
		assertEquals(Arrays.asList("A", "B"), run("ToUpper", 1, Arrays.asList("a", "b")));
		// The array counts as a list, and the single separator is repeated at each position.
		assertEquals(Arrays.asList("a:1", "b:2"), run("Concat", 1, Arrays.asList("a", "b"), ":", new Object[] { 1, 2 }));
		// The start 1 applies to each string: ab gives b and bcd gives cd.
		assertEquals(Arrays.asList("b", "cd"), run("Substring", 1, Arrays.asList("ab", "bcd"), 1));
		// With no list among the arguments, rule type 1 returns a plain string.
		assertEquals("ell", run("Substring", 1, "hello", 1, 4));
	}

	@Test
	public void rejectsWrongInput() {
		assertThrows(IllegalArgumentException.class, () -> run("Concat", 2, "a"));
		assertThrows(IllegalArgumentException.class, () -> run("Copy", 2, "a", "b"));
		// ToUpper takes strings only, not numbers.
		assertThrows(IllegalArgumentException.class, () -> run("ToUpper", 2, 5));
		assertThrows(IllegalArgumentException.class, () -> run("Substring", 2, "hello"));
		assertThrows(IllegalArgumentException.class, () -> run("Split", 2, Arrays.asList("a"), ","));
		assertThrows(IllegalArgumentException.class, () -> run("Join", 2, "a"));
		assertThrows(IllegalArgumentException.class, () -> run("Count", 2, "a", "b"));
		assertThrows(IllegalArgumentException.class, () -> run("GetValue", 2, "a"));
		// a position past the end, and a position that is not a number
		assertThrows(RuntimeException.class, () -> run("Substring", 2, "hello", 9));
		// The position's NumberFormatException is thrown as it is.
		assertThrows(NumberFormatException.class, () -> run("Substring", 2, "hello", "x"));
		// A null charset name is rejected.
		assertThrows(IllegalArgumentException.class, () -> run("Byte to String", 2, new byte[0], null));
		assertThrows(RuntimeException.class, () -> run("String To Byte", 2, "a", "no-such-charset"));
	}
}
