/*
 * Each test builds a schedule with setters and calls calculateNextRecurrence with the current time
 * first and the previous start second, then compares the result with a Calendar from at(). In
 * every case the expected result keeps the previous start's hour (08:00), not the current time's
 * (12:00), and only the date moves. The last test checks that a weekly schedule with no day set is
 * refused with a SchedulerRuntimeException.
 */
package com.renrevia.scheduler;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.junit.Test;

/**
 * Next start dates of the weekly, monthly-by-day and monthly-by-weekday schedules.
 */
public class ScheduleComputationTest
{
	/**
	 * Months are Calendar's zero-based constants, so Calendar.DECEMBER is 11. Minutes and seconds
	 * are 0, and the millisecond is pinned to 0, so two calls with the same arguments give equal
	 * Dates for assertEquals.
	 */
	private static Calendar at(int year, int month, int day, int hour)
	{
		Calendar c = new GregorianCalendar(year, month, day, hour, 0, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}

	@Test
	public void weeklyTakesTheNextActiveWeekdayAfterNow()
	{
		DayOfWeek week = new DayOfWeek();
		week.setMonday(true);
		week.setThursday(true);
		// anchor Mon 2026-12-07 08:00, now Tue 2026-12-08 12:00: next is Thu 2026-12-10 08:00
		Date now = at(2026, Calendar.DECEMBER, 8, 12).getTime();
		// With Monday and Thursday set, Tuesday the 8th is past that week's Monday, so Thursday
		// the 10th is next, at the anchor's 08:00.
		Date next = week.calculateNextRecurrence(now, at(2026, Calendar.DECEMBER, 7, 8));
		assertEquals(at(2026, Calendar.DECEMBER, 10, 8).getTime(), next);
	}

	@Test
	public void weeklyRollsIntoTheNextMonth()
	{
		DayOfWeek week = new DayOfWeek();
		week.setMonday(true);
		// now Tue 2026-12-29: no Monday left in December, next is Mon 2027-01-04 08:00
		Date now = at(2026, Calendar.DECEMBER, 29, 12).getTime();
		Date next = week.calculateNextRecurrence(now, at(2026, Calendar.DECEMBER, 28, 8));
		assertEquals(at(2027, Calendar.JANUARY, 4, 8).getTime(), next);
	}

	@Test
	public void monthlyByDayTakesTheFifteenthThenTheFirst()
	{
		DayOfMonth days = new DayOfMonth();
		days.setFirst(true);
		days.setFifteenth(true);
		Date now = at(2026, Calendar.DECEMBER, 8, 12).getTime();
		// With the 1st and 15th set, from the 8th the 15th is next.
		Date next = days.calculateNextRecurrence(now, at(2026, Calendar.DECEMBER, 1, 8));
		assertEquals(at(2026, Calendar.DECEMBER, 15, 8).getTime(), next);

		now = at(2026, Calendar.DECEMBER, 20, 12).getTime();
		// From the 20th the 15th has passed, so the 1st of the following month is next, across the
		// year end.
		next = days.calculateNextRecurrence(now, at(2026, Calendar.DECEMBER, 15, 8));
		assertEquals(at(2027, Calendar.JANUARY, 1, 8).getTime(), next);
	}

	@Test
	public void monthlyByDayOnTheLastDayAfterMonthsWithoutARun()
	{
		DayOfMonth days = new DayOfMonth();
		days.setLast(true);
		// last run 2026-09-30 08:00, now 2026-12-08: October and November are past, next is
		// 2026-12-31 08:00
		Date now = at(2026, Calendar.DECEMBER, 8, 12).getTime();
		// December has 31 days, so its last day is the 31st, though September's was the 30th.
		Date next = days.calculateNextRecurrence(now, at(2026, Calendar.SEPTEMBER, 30, 8));
		assertEquals(at(2026, Calendar.DECEMBER, 31, 8).getTime(), next);
	}

	@Test
	public void monthlyByWeekdayFromALaterDayOfLastMonth()
	{
		DayOfWeek monday = new DayOfWeek();
		monday.setMonday(true);
		Month month = new Month();
		month.setDayOfWeek(monday);
		// The occurrence flags pick which Monday of the month counts. Mondays of December 2026
		// fall on the 7th, 14th, 21st and 28th, and the 1st occurrence (the 7th) is not set, so
		// the 2nd (the 14th) is expected.
		month.setSecondOccurrence(true);
		month.setFourthOccurrence(true);
		// last run on the 4th Monday of November (the 23rd), now Tue 2026-12-08: next is the 2nd
		// Monday of December, 2026-12-14 08:00
		Date now = at(2026, Calendar.DECEMBER, 8, 12).getTime();
		Date next = month.calculateNextRecurrence(now, at(2026, Calendar.NOVEMBER, 23, 8));
		assertEquals(at(2026, Calendar.DECEMBER, 14, 8).getTime(), next);
	}

	@Test
	public void weeklyWithoutActiveDayIsRejected()
	{
		try
		{
			// The call must throw; if it returns, fail() ends the test.
			new DayOfWeek().getActiveDayOfWeek();
			org.junit.Assert.fail("no active day must be rejected");
		}
		catch (SchedulerRuntimeException expected)
		{
			// Any message passes as long as it contains the key, so the wording around it can
			// change.
			org.junit.Assert.assertTrue(expected.getMessage().indexOf("SCHEDULER_INVALID_NUMBER_OF_ACTIVE_DAYS") >= 0);
		}
	}
}
