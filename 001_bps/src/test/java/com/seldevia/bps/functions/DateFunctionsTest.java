/*
 * Checks the date functions through the executor call that mapping rules use, with no session:
 * formatting and parsing with a given pattern, reading day, month and year from a date or a date
 * string, adding calendar days and business days, and the input each function rejects. The fixed
 * Friday serves as the start date, so stepping over the year end and the weekend gives known
 * results.
 */
package com.seldevia.bps.functions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import com.seldevia.bps.FunctionExecutor;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * The date functions, found by name and run the way mapping rules run them.
 */
public class DateFunctionsTest {

	/** Friday 31 December 2010. */
	private static final Date FRIDAY = date(2010, Calendar.DECEMBER, 31);

	/**
	 * GregorianCalendar counts months from zero, hence the Calendar constants; the time is
	 * midnight, so these dates can equal dates parsed from strings without a time.
	 */
	private static Date date(int year, int month, int day) {
		return new GregorianCalendar(year, month, day).getTime();
	}

	/**
	 * Looks the function up by name and runs it with rule type 2 (all values in one call) or 1
	 * (one call per position); the session is null because no repository is asked.
	 */
	private static Object run(String name, int ruleType, Object... values) {
		return FunctionExecutor.executeFunction(null, values, FunctionLocator.getInstance().getFunction(name), ruleType);
	}

	@Test
	public void convertsAndReadsDates() {
		assertEquals("December 31, 2010", run("Date To String", 2, FRIDAY, "MMMM dd, yyyy"));
		assertEquals(FRIDAY, run("String to Date", 2, "2010-12-31", "yyyy-MM-dd"));
		assertNull(run("String to Date", 2, null, "yyyy-MM-dd"));
		// a date, or a string in the repository's date format
		assertEquals(31, run("Get Day", 2, FRIDAY));
		// The accepted string form is month/day/year, with or without a time, as this line and the
		// next show.
		assertEquals(12, run("Get Month", 2, "12/31/2010 23:59:59"));
		assertEquals(2010, run("Get Year", 2, "12/31/2010"));
		// With rule type 1 each list element is read on its own, so dates and date strings can be
		// mixed in one list.
		assertEquals(Arrays.asList(2010, 2011), run("Get Year", 1, Arrays.asList(FRIDAY, "01/01/2011")));
	}

	@Test
	public void addsDays() {
		// Worked: Friday 31 December plus 3 calendar days crosses the year end to Monday 3
		// January.
		assertEquals(date(2011, Calendar.JANUARY, 3), run("Add Days", 2, FRIDAY, 3));
		assertEquals(date(2010, Calendar.DECEMBER, 29), run("Add Days", 2, "12/31/2010", "-2"));
		// A null day count leaves the date unchanged.
		assertEquals(FRIDAY, run("Add Days", 2, FRIDAY, null));
		// business days step over the days not listed; the start day is not counted
		assertEquals(date(2011, Calendar.JANUARY, 3), run("Add Business Days", 2, FRIDAY, "Mon,Tue,Wed,Thu,Fri", 1));
		// Worked: with only Tuesday and Saturday as business days, the first after Friday is
		// Saturday 1 January and the second is Tuesday 4 January.
		assertEquals(date(2011, Calendar.JANUARY, 4), run("Add Business Days", 2, FRIDAY, "Tue,Sat", 2));
		// Worked: four weekdays back from Friday are Thursday, Wednesday, Tuesday and Monday 27
		// December.
		assertEquals(date(2010, Calendar.DECEMBER, 27), run("Add Business Days", 2, FRIDAY, "Mon,Tue,Wed,Thu,Fri", -4));
		assertEquals(Arrays.asList(date(2011, Calendar.JANUARY, 1), date(2011, Calendar.JANUARY, 2)),
				run("Add Days", 1, FRIDAY, Arrays.asList(1, 2)));
	}

	@Test
	public void rejectsWrongInput() {
		assertThrows(IllegalArgumentException.class, () -> run("Date To String", 2, FRIDAY));
		assertThrows(IllegalArgumentException.class, () -> run("Date To String", 2, "2010", "yyyy"));
		assertThrows(IllegalArgumentException.class, () -> run("Get Day", 2, FRIDAY, FRIDAY));
		// Business days need three arguments: the start, the list of day names and the count.
		assertThrows(IllegalArgumentException.class, () -> run("Add Business Days", 2, FRIDAY, 1));
		// dates that cannot be parsed
		assertThrows(RuntimeException.class, () -> run("String to Date", 2, "31.12.2010", "yyyy-MM-dd"));
		assertThrows(RuntimeException.class, () -> run("Get Month", 2, "31.12.2010"));
		assertThrows(RuntimeException.class, () -> run("Add Days", 2, "tomorrow", 1));
		assertThrows(RuntimeException.class, () -> run("Add Business Days", 2, FRIDAY, "Sun", 1));
	}
}
