package com.renrevia.util;

import java.util.Arrays;

/**
 * Simple statistics over arrays of values. An empty array gives 0.
 */
public class Statistics
{

	private Statistics()
	{
	}

	public static double mean(long[] values)
	{
		if (values == null || values.length == 0)
		{
			return 0;
		}
		// Summed as a double so a total past Long.MAX_VALUE does not wrap; [1, 2] gives 1.5.
		double sum = 0;
		for (int i = 0; i < values.length; i++)
		{
			sum += values[i];
		}
		return sum / values.length;
	}

	/**
	 * @return the middle value, or the mean of the two middle values for an even count.
	 */
	public static double median(long[] values)
	{
		if (values == null || values.length == 0)
		{
			return 0;
		}
		// Sorted on a copy so the caller's array keeps its order.
		long[] sorted = values.clone();
		Arrays.sort(sorted);
		int mid = sorted.length / 2;
		if (sorted.length % 2 == 1)
		{
			return sorted[mid];
		}
		// Cast before adding so two large longs cannot overflow; [4, 1, 3, 2] gives (2 + 3) / 2 =
		// 2.5.
		return (sorted[mid - 1] + (double)sorted[mid]) / 2;
	}

	public static double min(long[] values)
	{
		if (values == null || values.length == 0)
		{
			return 0;
		}
		long rc = values[0];
		for (int i = 1; i < values.length; i++)
		{
			rc = Math.min(rc, values[i]);
		}
		return rc;
	}

	public static double max(long[] values)
	{
		if (values == null || values.length == 0)
		{
			return 0;
		}
		long rc = values[0];
		for (int i = 1; i < values.length; i++)
		{
			rc = Math.max(rc, values[i]);
		}
		return rc;
	}
}
