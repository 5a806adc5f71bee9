/*
 * Matches the trimmed text against the US weekday names, full or short and ignoring case, through
 * the base class lookup. The matching array index is returned as the Calendar day, null yields
 * null, and no match raises BAD_DAY_OF_WEEK.
 */
package com.renrevia.config.controllers.datetime;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.util.junit.RenreviaTestCase;

import java.util.Calendar;

/**
 * Reads a weekday name ("Monday", "mon") into its java.util.Calendar day (Integer,
 * Calendar.SUNDAY = 1).
 */
public class DayOfWeekController extends CalendricalController
{
	public Object get(Object o) throws ConfigControllerException
	{
		if (o == null)
			return null;
		String s = o.toString().trim();
		// Index 0 of the weekday arrays is empty and skipped, so matches run 1..7 as Calendar
		// does; "sat" matches "Sat" at 7, which is SATURDAY.
		int day = lookup(s, SYMBOLS.getWeekdays(), SYMBOLS.getShortWeekdays());
		if (day < 0)
			throw new ConfigControllerException("BAD_DAY_OF_WEEK", new Object[] { s }, null);
		return Integer.valueOf(day);
	}

	public static class Test extends RenreviaTestCase
	{
		public Test(String name)
		{
			super(name);
		}

		public void testDayOfWeekController_get() throws Exception
		{
			assertEquals(Integer.valueOf(Calendar.MONDAY), new DayOfWeekController().get("Monday"));
			assertEquals(Integer.valueOf(Calendar.SATURDAY), new DayOfWeekController().get("sat"));
		}

		public void testDayOfWeekController_fail()
		{
			try
			{
				new DayOfWeekController().get("someday");
				fail("no exception");
			}
			catch (ConfigControllerException ex)
			{
				// expected
			}
		}
	}
}
