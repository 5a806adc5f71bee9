/*
 * Parses the trimmed text with the shared date-time format while holding its lock, and retries
 * once with " GMT" appended; a second failure is wrapped in ConfigControllerException, and null
 * yields null.
 */
package com.renrevia.config.controllers.datetime;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.util.junit.RenreviaTestCase;

import java.text.ParseException;
import java.util.Date;

/**
 * Reads a date and time ("2014-04-09 15:55:39 GMT", or without zone read as GMT) into a
 * java.util.Date.
 */
public class DateTimeController extends CalendricalController
{
	public Object get(Object o) throws ConfigControllerException
	{
		if (o == null)
			return null;
		String s = o.toString().trim();
		try
		{
			synchronized (DATE_TIME_FORMAT_1)
			{
				try
				{
					// An explicit zone is honoured: 1970-01-01 02:00:00 GMT+01:00 gives 3600000
					// ms.
					return DATE_TIME_FORMAT_1.parse(s);
				}
				catch (ParseException ex)
				{
					// Example: "1970-01-01 01:00:01" becomes "1970-01-01 01:00:01 GMT", 3601
					// seconds after the epoch, so 3601000 ms.
					return DATE_TIME_FORMAT_1.parse(s + " GMT");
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

		public void testDateTimeController_get() throws Exception
		{
			Date d = (Date) new DateTimeController().get("1970-01-01 01:00:01");
			assertEquals(3601000L, d.getTime());
		}

		public void testDateTimeController_zone() throws Exception
		{
			Date d = (Date) new DateTimeController().get("1970-01-01 02:00:00 GMT+01:00");
			assertEquals(3600000L, d.getTime());
		}
	}
}
