/*
 * Parses the object's trimmed text with the shared zoned date format while holding that format's
 * lock, and retries once with " GMT" appended; only a second parse failure becomes a
 * ConfigControllerException.
 */
package com.renrevia.config.controllers.datetime;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.util.junit.RenreviaTestCase;

import java.text.ParseException;
import java.util.Date;

/**
 * Reads a date ("2014-04-09 GMT", or "2014-04-09" read as GMT) into a java.util.Date.
 */
public class DateController extends CalendricalController
{
	public Object get(Object o) throws ConfigControllerException
	{
		// A null value passes through as no date rather than as an error.
		if (o == null)
			return null;
		String s = o.toString().trim();
		try
		{
			synchronized (DATE_FORMAT_1)
			{
				try
				{
					return DATE_FORMAT_1.parse(s);
				}
				catch (ParseException ex)
				{
					// Example: "1970-01-02" has no zone, so "1970-01-02 GMT" is parsed, giving
					// 86400000 ms, one day after the epoch.
					return DATE_FORMAT_1.parse(s + " GMT");
				}
			}
		}
		catch (ParseException ex)
		{
			throw new ConfigControllerException(o, ex);
		}
	}

	public static class Test extends RenreviaTestCase
	{
		public Test(String name)
		{
			super(name);
		}

		public void testDateController_get() throws Exception
		{
			Date d = (Date) new DateController().get("1970-01-02");
			assertEquals(24L * 3600 * 1000, d.getTime());
		}

		public void testDateController_fail()
		{
			try
			{
				new DateController().get("not a date");
				fail("no exception");
			}
			catch (ConfigControllerException ex)
			{
				// expected
			}
		}
	}
}
