package com.renrevia.config.controllers.datetime;

import com.renrevia.config.Controller;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Base of the date and time controllers: the formats config values are written in, and the
 * lookup of month and weekday names. Formats ending in a zone (z) are tried first; a value without
 * a zone is read as GMT. The formats are shared, so parse calls on them are synchronized on the
 * format.
 */
public abstract class CalendricalController implements Controller
{
	/** 2014-04-09 GMT */
	public static final DateFormat DATE_FORMAT_1 = new SimpleDateFormat("yyyy-MM-dd z", Locale.US);
	/** 2014-04-09: also the name of the log store's daily folders */
	public static final DateFormat DATE_FORMAT_2 = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
	/** 15:55:39 GMT */
	public static final DateFormat FULL_TIME_FORMAT_1 = new SimpleDateFormat("HH:mm:ss z", Locale.US);
	/** 2014-04-09 15:55:39 GMT */
	public static final DateFormat DATE_TIME_FORMAT_1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US);

	/**
	 * The names are US English, so only English month and weekday names are recognised.
	 */
	protected static final DateFormatSymbols SYMBOLS = new DateFormatSymbols(Locale.US);

	/**
	 * Index of name (case-insensitive, full or short name) in the names, or -1.
	 */
	protected static int lookup(String name, String[] names, String[] shortNames)
	{
		String s = name.trim();
		for (int i = 0; i < names.length; i++)
		{
			// Empty names are skipped: the weekday table has an empty entry at index 0 and the
			// month table one at index 12, so the index returned is the Calendar constant.
			// shortNames must be at least as long as names.
			if (names[i].length() > 0 && (names[i].equalsIgnoreCase(s) || shortNames[i].equalsIgnoreCase(s)))
				return i;
		}
		return -1;
	}
}
