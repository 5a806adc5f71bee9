package com.renrevia.navigate.classify;

import com.renrevia.navigate.Resources;

/**
 * Orders facet names that are amounts of money ("$1,200.50", "EUR 30", "(15.00)") by their value;
 * currency signs, letters and digit grouping are ignored, and parentheses mean a negative amount.
 */
public class CurrencyComparator extends NumberComparator
{
	private static final long serialVersionUID = 8100L;

	protected Double toNumber(Object o)
	{
		if (o instanceof Number)
			return super.toNumber(o);
		if (o == null)
			return null;
		String s = o.toString().trim();
		// A minus anywhere also marks the amount negative, e.g. "-$5" and "$5-" both give -5.
		boolean negative = s.startsWith("(") && s.endsWith(")") || s.indexOf('-') >= 0;
		StringBuffer digits = new StringBuffer();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			if (Character.isDigit(c) || c == '.')
				digits.append(c);
		}
		// Only digits and dots are kept: "$1,200.50" becomes "1200.50"; "1.2.3" fails to parse and
		// yields null.
		if (digits.length() == 0)
			return null;
		Double value = super.toNumber(digits.toString());
		if ((value != null) && negative)
			value = Double.valueOf(-value.doubleValue());
		return value;
	}

	public String toString()
	{
		return Resources.get("CURRENCY_COMPARATOR");
	}
}
