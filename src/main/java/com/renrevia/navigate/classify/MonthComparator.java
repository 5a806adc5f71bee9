/*
 * Compares month-name strings by their place in the calendar, parsing both through one shared,
 * locked SimpleDateFormat.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.Resources;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

/**
 * Orders full month names January, February, March, etc.
 * 
 */
public class MonthComparator implements Comparator {
	private static DateFormat monthFormat;

	static {
		String revision = "$Id: MonthComparator.java 42649 2012-06-18 16:26:55Z maintainer@example.com $";
		// SimpleDateFormat is not thread-safe, so this one shared instance is only used while
		// holding its lock.
		monthFormat = new SimpleDateFormat("MMMM");
	}

	/**
	 * The "MMMM" pattern uses the default locale, and each parsed date falls in the same epoch
	 * year, so Date order equals month order. If either name fails to parse, the pair counts as
	 * equal.
	 */
	public int compare(Object o1, Object o2) {
		try {
			synchronized (monthFormat) {
				Date d1 = monthFormat.parse((String) o1);
				Date d2 = monthFormat.parse((String) o2);
				return d1.compareTo(d2);
			}
		} catch (ParseException e) {
			return 0;
		}
	}

	public String toString() {
		return Resources.get("MONTH_COMPARATOR");
	}

	public static void main(String[] args) {
		Comparator c = new MonthComparator();
		System.out.println(c.compare(new Facet("January"), new Facet("March")));
		System.out.println(c.compare(new Facet("March"), new Facet("January")));
		System.out.println(c.compare(new Facet("March"), new Facet("April")));
		System.out.println(c.compare(new Facet("April"), new Facet("March")));
	}
}
