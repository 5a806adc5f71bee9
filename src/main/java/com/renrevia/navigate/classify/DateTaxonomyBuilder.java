/*
 * Turns rows into date facets. createTaxonomy parses each row's first value column with toDate and
 * files the row id under its year and month name in a nested map. It also collects ids for five
 * periods measured against one current time. Each enabled, non-empty period gets a subfacet
 * holding a NoOpClassifier with those ids. Then, when STANDARD_DATE is set, the year map goes to a
 * StringTaxonomyBuilder to build the tree.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.util.Setting;

import gnu.trove.THashMap;
import gnu.trove.TIntArrayList;

import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds date facets from the first value column (dates, timestamps, milliseconds or date text):
 * with STANDARD_DATE a year / month tree ("2012" / "June"), and, each when its flag is set, the
 * facets TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR and ALL_DATES named by their *_LABEL settings.
 * Rows whose value is not a date are left out.
 */
public class DateTaxonomyBuilder extends SettingsHelper implements TaxonomyBuilder
{
	private static final long serialVersionUID = 8100L;

	public static final String STANDARD_DATE = "STANDARD_DATE";
	public static final String TODAY = "TODAY";
	public static final String THIS_WEEK = "THIS_WEEK";
	public static final String THIS_MONTH = "THIS_MONTH";
	public static final String THIS_YEAR = "THIS_YEAR";
	public static final String ALL_DATES = "ALL_DATES";

	/**
	 * These are tried in order after Timestamp.valueOf, and the first strict match wins, so
	 * "03/04/2012" is read month-first as March 4. Month and day names use the default locale.
	 */
	private static final String[] DATE_FORMATS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd",
			"MM/dd/yyyy", "dd MMM yyyy", "EEE, dd MMM yyyy HH:mm:ss zzz" };

	/**
	 * Flags for the periods and the facet names they get; only STANDARD_DATE is on by default.
	 */
	protected static Map defaultSettings = createDefaultSettings(new Setting[] {
			createSetting(STANDARD_DATE, Boolean.TRUE), createSetting(TODAY, Boolean.FALSE),
			createSetting(THIS_WEEK, Boolean.FALSE), createSetting(THIS_MONTH, Boolean.FALSE),
			createSetting(THIS_YEAR, Boolean.FALSE), createSetting(ALL_DATES, Boolean.FALSE),
			createSetting(TODAY + "_LABEL", "Today"), createSetting(THIS_WEEK + "_LABEL", "This Week"),
			createSetting(THIS_MONTH + "_LABEL", "This Month"), createSetting(THIS_YEAR + "_LABEL", "This Year"),
			createSetting(ALL_DATES + "_LABEL", "All Dates") });

	public Map getDefaultSettings()
	{
		return defaultSettings;
	}

	public void createTaxonomy(TIntArrayList ids, List[] values, Set types, Facet facet, List structuredColumns)
			throws NavigationException
	{
		// Only values[0] is read, and values[0].get(i) must exist for every index of ids.
		if ((values == null) || (values.length == 0))
			return;
		// Taken once, so every row is compared with the same instant.
		Calendar now = Calendar.getInstance();
		Map years = new THashMap();
		// This order fixes the relativeIds indexes 0 to 4 used below.
		String[] relative = { TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR, ALL_DATES };
		TIntArrayList[] relativeIds = new TIntArrayList[relative.length];
		for (int r = 0; r < relative.length; r++)
			relativeIds[r] = new TIntArrayList();
		// One formatter and one Calendar are reused for all rows; month names such as "June"
		// follow the default locale.
		SimpleDateFormat monthFormat = new SimpleDateFormat("MMMM");
		Calendar cal = Calendar.getInstance();
		for (int i = 0; i < ids.size(); i++)
		{
			Date date = toDate(values[0].get(i));
			if (date == null)
				continue;
			int id = ids.get(i);
			cal.setTime(date);
			// years maps year text to a map of month name to row ids, e.g. "2012" to "June" to [7,
			// 9].
			String year = String.valueOf(cal.get(Calendar.YEAR));
			Map months = (Map) years.get(year);
			if (months == null)
			{
				months = new THashMap();
				years.put(year, months);
			}
			String month = monthFormat.format(date);
			TIntArrayList monthIds = (TIntArrayList) months.get(month);
			if (monthIds == null)
			{
				monthIds = new TIntArrayList();
				months.put(month, monthIds);
			}
			monthIds.add(id);

			// The year is compared first, because DAY_OF_YEAR and MONTH repeat every year.
			boolean sameYear = cal.get(Calendar.YEAR) == now.get(Calendar.YEAR);
			if (sameYear && cal.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR))
				relativeIds[0].add(id);
			// Late-December days can fall in week 1. The month-distance test keeps a 30 December
			// row out of THIS_WEEK when now is 3 January of that year, since the months differ by
			// 11.
			if (sameYear && cal.get(Calendar.WEEK_OF_YEAR) == now.get(Calendar.WEEK_OF_YEAR)
					&& Math.abs(cal.get(Calendar.MONTH) - now.get(Calendar.MONTH)) <= 1)
				relativeIds[1].add(id);
			if (sameYear && cal.get(Calendar.MONTH) == now.get(Calendar.MONTH))
				relativeIds[2].add(id);
			if (sameYear)
				relativeIds[3].add(id);
			relativeIds[4].add(id);
		}

		for (int r = 0; r < relative.length; r++)
		{
			// A period is skipped when its flag is off or no row fell in it, so empty periods make
			// no subfacet.
			if (!getBooleanSetting(relative[r]) || relativeIds[r].size() == 0)
				continue;
			// The subfacet is named by the period's _LABEL setting, e.g. TODAY_LABEL "Today".
			Facet sub = facet.getSubfacet(getStringSetting(relative[r] + "_LABEL"));
			sub.addClassifier(new NoOpClassifier(structuredColumns, relativeIds[r]));
		}

		if (getBooleanSetting(STANDARD_DATE))
		{
			// A new builder is used, so this builder's own settings don't reach it; it gets
			// NumberComparator then MonthComparator as its sorters.
			StringTaxonomyBuilder tree = new StringTaxonomyBuilder();
			tree.setSetting(ClassifierAdapter.SORTERS_LABEL,
					Arrays.asList(new Object[] { new NumberComparator(), new MonthComparator() }));
			tree.createTaxonomyFacets(years, facet, types, structuredColumns);
		}
	}

	/**
	 * The date a column value stands for, or null.
	 */
	protected static Date toDate(Object value)
	{
		if (value == null)
			return null;
		if (value instanceof Date)
			return (Date) value;
		// A number is taken as milliseconds since the epoch.
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		String s = value.toString().trim();
		if (s.length() == 0)
			return null;
		try
		{
			// JDBC escape format only; "2012-06-05" alone fails here and is then matched by the
			// third pattern.
			return Timestamp.valueOf(s);
		}
		catch (IllegalArgumentException e)
		{
			// not JDBC escape format; try the others
		}
		for (int i = 0; i < DATE_FORMATS.length; i++)
		{
			try
			{
				SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i]);
				// Non-lenient parsing rejects "2012-13-40" instead of rolling it into the next
				// year.
				f.setLenient(false);
				// parse(String) can stop before the end of the text, so "2012-06-05 junk" still
				// gives 5 June 2012.
				return f.parse(s);
			}
			catch (ParseException e)
			{
				// next format
			}
		}
		// When no pattern fits, null is returned and createTaxonomy leaves the row out of every
		// facet.
		return null;
	}

	public String toString()
	{
		return getLabel("DATE_TAXONOMY_BUILDER");
	}
}
