/*
 * Looks the trimmed text up among the US month names, full or short and ignoring case, and falls
 * back to reading it as a number from 1 to 12. The result is the zero-based Calendar month, null
 * yields null, and anything else raises BAD_MONTH.
 */
package com.renrevia.config.controllers.datetime;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.util.junit.RenreviaTestCase;

import java.util.Calendar;

/**
 * Reads a month name ("March", "mar") or number (1-12) into its java.util.Calendar month
 * (Integer, Calendar.JANUARY = 0).
 */
public class MonthController extends CalendricalController
{
	public Object get(Object o) throws ConfigControllerException
	{
		if (o == null)
			return null;
		String s = o.toString().trim();
		// The empty thirteenth month name is skipped, so a match gives 0..11; for example "march"
		// gives 2.
		int month = lookup(s, SYMBOLS.getMonths(), SYMBOLS.getShortMonths());
		if (month < 0)
		{
			try
			{
				int n = Integer.parseInt(s);
				// A number outside 1..12 leaves month at -1, so "13" fails while "12" becomes 11.
				if (n >= 1 && n <= 12)
					month = n - 1;
			}
			catch (NumberFormatException ex)
			{
				// not a number either
			}
		}
		if (month < 0)
			throw new ConfigControllerException("BAD_MONTH", new Object[] { s }, null);
		return Integer.valueOf(month);
	}

	public static class Test extends RenreviaTestCase
	{
		public Test(String name)
		{
			super(name);
		}

		public void testMonthController_get() throws Exception
		{
			assertEquals(Integer.valueOf(Calendar.MARCH), new MonthController().get("march"));
			assertEquals(Integer.valueOf(Calendar.DECEMBER), new MonthController().get("12"));
		}

		public void testMonthController_fail()
		{
			try
			{
				new MonthController().get("13");
				fail("no exception");
			}
			catch (ConfigControllerException ex)
			{
				// expected
			}
		}
	}
}
