/*
 * Models a calendar day, plus an hour when built from a timestamp, and derives the labels and
 * numeric keys a time dimension needs. Every constructor stores year, month and day and then calls
 * setQuarter, which fills the quarter and the first and last months that getQuarterRange uses. Day
 * stepping is done with the static month-length rule rather than Calendar. Week keys walk back to
 * the Sunday that starts the week through repeated single-day steps. Numeric ids are built by
 * concatenating zero-padded digits and parsing the result.
 */
package com.renrevia.analytics.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * Useful methods to translate time back and fort
 * 
 */
public class TimeHelper {

	// attributes

	private int year;
	private int month;
	private int day;
	private int firstMonthOfQuarter;
	private int lastMonthOfQuarter;
	/**
	 * Stays 0 until setQuarter runs, and a month outside 1 to 12 leaves it at 0.
	 */
	private int quarter = 0;
	private int hour = 0;
	public static final int MAX_MONTH = 12;
	public static final String MONTH_NAME[] = new String[MAX_MONTH];
	/**
	 * Holds two-digit month numbers, which go into time descriptions such as year-03-05.
	 */
	public static final String MONTH_ABV_NAME[] = new String[MAX_MONTH];
	long passedDate;

	private static final String dollarId_ = new String(
			"$Id: TimeHelper.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");

	static {
		MONTH_NAME[0] = "January";
		MONTH_NAME[1] = "February";
		MONTH_NAME[2] = "March";
		MONTH_NAME[3] = "April";
		MONTH_NAME[4] = "May";
		MONTH_NAME[5] = "June";
		MONTH_NAME[6] = "July";
		MONTH_NAME[7] = "August";
		MONTH_NAME[8] = "September";
		MONTH_NAME[9] = "October";
		MONTH_NAME[10] = "November";
		MONTH_NAME[11] = "December";

		MONTH_ABV_NAME[0] = "01";
		MONTH_ABV_NAME[1] = "02";
		MONTH_ABV_NAME[2] = "03";
		MONTH_ABV_NAME[3] = "04";
		MONTH_ABV_NAME[4] = "05";
		MONTH_ABV_NAME[5] = "06";
		MONTH_ABV_NAME[6] = "07";
		MONTH_ABV_NAME[7] = "08";
		MONTH_ABV_NAME[8] = "09";
		MONTH_ABV_NAME[9] = "10";
		MONTH_ABV_NAME[10] = "11";
		MONTH_ABV_NAME[11] = "12";
		
	}

	public TimeHelper(int year, int month, int day) {
		this.setYear(year);
		this.setMonth(month);
		this.setDay(day);
		this.setQuarter();
	}

	public TimeHelper(long passedDate) {
		java.util.Date date = new java.util.Date(passedDate);
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		setYear(cal.get(Calendar.YEAR));
		// Calendar months are zero-based, hence + 1; all fields are read in the JVM's default time
		// zone.
		setMonth(cal.get(Calendar.MONTH) + 1);
		setDay(cal.get(Calendar.DAY_OF_MONTH));
		setHour(cal.get(Calendar.HOUR_OF_DAY));
		this.setQuarter();		
	}

	public void setHour(int hour) {
		this.hour = hour;
	}	
	
	public TimeHelper(java.util.Date date) {
		this(date.getTime());
	}

	/**
	 * this will move a day back
	 * 
	 */
	public TimeHelper getPrevDay() {
		// declare variables
		int newYear = year;
		int newMonth = month;
		int newDay = day;

		// check validation of day first.
		if (day <= this.getLastDayOfMonth()) {
			if (day > 1)
				newDay = day - 1;
			else {
				if (month > 1) {
					newMonth = month - 1;
					newDay = getLastDayOfMonth(newMonth, year);
				} else {
					newYear = year - 1;
					newMonth = MAX_MONTH;
					newDay = 31;
				}
			}
		}

		// return time instance
		return new TimeHelper(newYear, newMonth, newDay);

	}

	/**
	 * this will move a day forward
	 * 
	 */
	public TimeHelper getNextDay() {
		// declare variables
		int newYear = year;
		int newMonth = month;
		int newDay = day;

		// A day at or past the month's length rolls to day 1 of the next month, and month 12 rolls
		// into month 1 of the next year.
		if (day < this.getLastDayOfMonth()) {
			newDay++;
		} else {
			newDay = 1;

			if (month < MAX_MONTH)
				newMonth++;
			else {
				newYear++;
				newMonth = 1;
			}
		}

		// return time instance
		return new TimeHelper(newYear, newMonth, newDay);

	}

	/**
	 * Steps one day per iteration. A zero or negative interval returns this same instance.
	 */
	public TimeHelper getPrevDays(int interval) {
		TimeHelper timeHelper = this;

		for (int i = 1; i <= interval; i++) {
			timeHelper = timeHelper.getPrevDay();
		}

		return timeHelper;

	}

	public TimeHelper getNextDays(int interval) {
		TimeHelper timeHelper = this;

		for (int i = 1; i <= interval; i++) {
			timeHelper = timeHelper.getNextDay();
		}

		return timeHelper;
	}

	/**
	 * Leap years follow GregorianCalendar.isLeapYear, so February gets 29 days in those years.
	 */
	public static int getLastDayOfMonth(int month, int year) {
		int day = 31;

		if (month == 4 || month == 6 || month == 9 || month == 11)
			day = 30;
		else if (month == 2) {
			day = 28;

			GregorianCalendar gc = new GregorianCalendar();
			if (gc.isLeapYear(year))
				day = 29;
		}

		return day;
	}

	public int getDay() {
		return day;
	}

	public int getMonth() {
		return month;
	}

	public int getYear() {
		return year;
	}

	public int getNextYears(int interval) {
		return (year + interval);
	}

	public void setDay(int day) {
		this.day = day;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public String toString() {
		return year + "." + month + "." + day;
	}

	public String getMonthName() {
		return MONTH_NAME[month - 1];
	}

	public String getAbvMonthName() {
		return MONTH_ABV_NAME[month - 1];
	}

	public String getAbvMonthName(int month) {
		return MONTH_ABV_NAME[month - 1];
	}

	/**
	 * Drops the first two characters of the year, so a four-digit year yields its last two digits.
	 */
	public String getYearAfter2K() {
		return ("" + this.year).substring(2);
	}

	/**
	 * Formats as 01-MM-YY - DD-MM-YY, so month 4 of a year ending in 10 gives 01-04-10 - 30-04-10.
	 */
	public String getMonthRange() {
		String monthRange = null;

		String firstDay = "01" + "-" + getAbvMonthName() + "-" + getYearAfter2K();
		String lastDay = getLastDayOfMonth() + "-" + getAbvMonthName() + "-"
				+ getYearAfter2K();

		monthRange = firstDay + " - " + lastDay;

		return monthRange;
	}

	public String getQuarterRange() {
		String quarterRange = null;

		// Depends on the quarter bounds set by setQuarter; setMonth alone does not refresh them.
		String firstDay = "01" + "-" + getAbvMonthName(firstMonthOfQuarter) + "-"
				+ getYearAfter2K();
		String lastDay = getLastDayOfMonth(lastMonthOfQuarter, year) + "-"
				+ getAbvMonthName(lastMonthOfQuarter) + "-" + getYearAfter2K();

		quarterRange = firstDay + " - " + lastDay;

		return quarterRange;
	}

	private int getLastDayOfMonth() {
		return TimeHelper.getLastDayOfMonth(month, year);
	}

	public int getQuarter() {
		return quarter;
	}

	public void setQuarter() {

		switch (month) {
		case 1:
		case 2:
		case 3:
			this.quarter = 1;
			firstMonthOfQuarter = 1;
			lastMonthOfQuarter = 3;
			break;
		case 4:
		case 5:
		case 6:
			this.quarter = 2;
			firstMonthOfQuarter = 4;
			lastMonthOfQuarter = 6;
			break;
		case 7:
		case 8:
		case 9:
			this.quarter = 3;
			firstMonthOfQuarter = 7;
			lastMonthOfQuarter = 9;
			break;
		case 10:
		case 11:
		case 12:
			this.quarter = 4;
			firstMonthOfQuarter = 10;
			lastMonthOfQuarter = 12;
			break;
		}
	}

	/**
	 * Returns Calendar's day-of-week constant, 1 for Sunday through 7 for Saturday, which
	 * getDayOfWeekDesc and the week methods rely on.
	 */
	public int getDayOfWeek() {
		int dayOfWeek = Calendar.SUNDAY;

		Calendar cal = Calendar.getInstance();
		cal.setTime(new GregorianCalendar(year, month - 1, day).getTime());
		dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);

		return dayOfWeek;
	}

	public String getWeekRange() {
		String weekRange = null;

		TimeHelper timeHelper;

		// Weeks run Sunday to Saturday. A Wednesday (4) steps back 3 days and forward 3 days.
		int daysToFirstDay = this.getDayOfWeek() - 1;
		int daysToLastDay = 7 - this.getDayOfWeek();

		// get the first day of the current week
		timeHelper = this.getPrevDays(daysToFirstDay);
		String firstDay = timeHelper.getTimeDesc();

		// get the last day of the current week
		timeHelper = this.getNextDays(daysToLastDay);
		String lastDay = timeHelper.getTimeDesc();

		weekRange = firstDay + " / " + lastDay;

		return weekRange;
	}

	public int getWeekId() {
		int weekId = 0;

		TimeHelper timeHelper;

		// All seven days of a week share their Sunday's time id, even when the week crosses a
		// month or year boundary.
		int daysToFirstDay = this.getDayOfWeek() - 1;

		// get the first day of the current week
		timeHelper = this.getPrevDays(daysToFirstDay);
		weekId = timeHelper.getTimeId();

		return weekId;
	}

	public String getDayOfWeekDesc(int dayOfWeek) {
		// Any value outside 1 to 7 falls back to Sunday.
		String dayOfWeekDesc = "Sunday";

		switch (dayOfWeek) {
		case 1:
			dayOfWeekDesc = "Sunday";
			break;
		case 2:
			dayOfWeekDesc = "Monday";
			break;
		case 3:
			dayOfWeekDesc = "Tuesday";
			break;
		case 4:
			dayOfWeekDesc = "Wednesday";
			break;
		case 5:
			dayOfWeekDesc = "Thursday";
			break;
		case 6:
			dayOfWeekDesc = "Friday";
			break;
		case 7:
			dayOfWeekDesc = "Saturday";
			break;
		}

		return dayOfWeekDesc;
	}

	public int getTimeId() {
		int timeId = 0;

		// Month 3 and day 5 append 0305 to the year digits before parsing.
		timeId = Integer.parseInt("" + year + TimeHelper.get2BytesString(month)
				+ TimeHelper.get2BytesString(day));

		return timeId;
	}

	public int getHour() {
		return this.hour;
	}
	
	public String getTimeDesc() {
		String timeStr = null;

		timeStr = year + "-" + getAbvMonthName(month) + "-"
				+ TimeHelper.get2BytesString(day);

		return timeStr;
	}

	public static String get2BytesString(int value) {
		String st = "" + value;

		// 7 becomes 07, while 12 stays 12.
		if (value < 10)
			st = "0" + value;

		return st;
	}

	/**
	 * Prints range, quarter and week output for a fixed year-end day as a manual check.
	 */
	public static void main(String[] args) throws Exception {

		TimeHelper time = new TimeHelper(2005, 12, 31);

		System.out.println(time.getMonthRange());
		System.out.println(time.getQuarter());
		System.out.println(time.getQuarterRange());
		System.out.println(time.getWeekId());
		System.out.println(time.getWeekRange());

	}

}
