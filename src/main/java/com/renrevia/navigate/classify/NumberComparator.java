package com.renrevia.navigate.classify;

import com.renrevia.navigate.Resources;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders facet names by their numeric value ("9" before "10"); names that are not numbers come
 * after all numbers, alphabetically.
 */
public class NumberComparator implements Comparator, Serializable
{
	private static final long serialVersionUID = 8100L;

	public int compare(Object o1, Object o2)
	{
		Double d1 = toNumber(o1);
		Double d2 = toNumber(o2);
		// Double.compareTo puts NaN (from the text "NaN") after every number and -0.0 before 0.0.
		if ((d1 != null) && (d2 != null))
			return d1.compareTo(d2);
		if (d1 != null)
			return -1;
		if (d2 != null)
			return 1;
		return new AlphaComparator().compare(o1, o2);
	}

	/**
	 * The number a name stands for, or null; subclasses strip their own decoration first.
	 */
	protected Double toNumber(Object o)
	{
		if (o instanceof Number)
			return Double.valueOf(((Number) o).doubleValue());
		if (o == null)
			return null;
		String s = o.toString().trim();
		if (s.length() == 0)
			return null;
		try
		{
			// Accepts Java literal forms such as "1e3" (1000) or "10d"; grouping commas make it
			// fail and yield null.
			return Double.valueOf(s);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}

	public boolean equals(Object o)
	{
		return o != null && o.getClass() == getClass();
	}

	public int hashCode()
	{
		return getClass().hashCode();
	}

	public String toString()
	{
		return Resources.get("NUMBER_COMPARATOR");
	}
}
