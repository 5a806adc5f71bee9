package com.renrevia.navigate.classify;

import com.renrevia.navigate.Resources;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders facet names alphabetically, ignoring case; names equal but for case are ordered by their
 * exact text so the order is total.
 */
public class AlphaComparator implements Comparator, Serializable
{
	private static final long serialVersionUID = 8100L;

	public int compare(Object o1, Object o2)
	{
		String s1 = String.valueOf(o1);
		String s2 = String.valueOf(o2);
		int c = s1.compareToIgnoreCase(s2);
		// Ties under case folding fall back to exact text, e.g. "Apple" before "apple", so
		// distinct names never compare equal; null compares as the text "null".
		return c != 0 ? c : s1.compareTo(s2);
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
		return Resources.get("ALPHA_COMPARATOR");
	}
}
