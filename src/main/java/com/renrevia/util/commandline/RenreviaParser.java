package com.renrevia.util.commandline;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Helpers for command-line option values.
 */
public class RenreviaParser
{

	private RenreviaParser()
	{
	}

	/**
	 * Splits each value at the separator and joins the parts, trimmed and without empty ones,
	 * into one list: ["a,b", "c"] gives [a, b, c].
	 */
	public static List concatSeparatedList(List values, String separator)
	{
		List rc = new ArrayList();
		// A null list gives an empty list, never null.
		if (values == null)
		{
			return rc;
		}
		for (int i = 0; i < values.size(); i++)
		{
			Object v = values.get(i);
			if (v == null)
			{
				continue;
			}
			// Every character of separator splits, and runs of separators give no empty parts;
			// values other than strings are split through toString().
			StringTokenizer st = new StringTokenizer(v.toString(), separator);
			while (st.hasMoreTokens())
			{
				String s = st.nextToken().trim();
				if (s.length() > 0)
				{
					rc.add(s);
				}
			}
		}
		return rc;
	}
}
