package com.renrevia.navigate.classify;

import com.renrevia.navigate.Resources;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders facet names of any kind: two numbers by value, two values of one comparable type by
 * their natural order, anything else alphabetically by its text. Nulls come last.
 */
public class GenericComparator implements Comparator, Serializable
{
	private static final long serialVersionUID = 8100L;

	private final NumberComparator numbers = new NumberComparator();

	public int compare(Object o1, Object o2)
	{
		if (o1 == o2)
			return 0;
		if (o1 == null)
			return 1;
		if (o2 == null)
			return -1;
		// Numeric strings count as numbers here, so "9" sorts before "10" and before 9.5.
		Double d1 = numbers.toNumber(o1);
		Double d2 = numbers.toNumber(o2);
		if ((d1 != null) && (d2 != null))
			return d1.compareTo(d2);
		// Strings are excluded so they reach the case-insensitive order instead of String's
		// case-sensitive one.
		if ((o1 instanceof Comparable) && (o1.getClass() == o2.getClass()) && !(o1 instanceof String))
			return ((Comparable) o1).compareTo(o2);
		return new AlphaComparator().compare(o1, o2);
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
		return Resources.get("GENERIC_COMPARATOR");
	}
}
