package com.renrevia.util.sort;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Sorting of values together with values associated to them. The sorts are stable.
 */
public class Sort
{

	private Sort()
	{
	}

	/**
	 * @return the positions 0..n-1 ordered by the keys at them (stable).
	 */
	private static Integer[] order(final Object[] keys, final Comparator c)
	{
		Integer[] idx = new Integer[keys.length];
		for (int i = 0; i < idx.length; i++)
		{
			idx[i] = Integer.valueOf(i);
		}
		// Arrays.sort on objects is a stable merge sort, so equal keys keep their original order.
		Arrays.sort(idx, new Comparator()
		{
			public int compare(Object o1, Object o2)
			{
				return c.compare(keys[((Integer)o1).intValue()], keys[((Integer)o2).intValue()]);
			}
		});
		return idx;
	}

	/**
	 * Sorts keys in place by the comparator and moves each int of associated with its key
	 * (associated[i] belongs to keys[i]; it must be at least as long as keys).
	 */
	public static void sortAssociatedArray(Object[] keys, int[] associated, Comparator c)
	{
		Integer[] idx = order(keys, c);
		// Copies are read from while the originals are written, so no element is overwritten
		// before it is moved.
		Object[] k = keys.clone();
		// associated must be at least as long as keys; elements beyond keys.length stay where they
		// are.
		int[] a = associated.clone();
		for (int i = 0; i < idx.length; i++)
		{
			int from = idx[i].intValue();
			keys[i] = k[from];
			associated[i] = a[from];
		}
	}

	/**
	 * Sorts keys in place by the comparator and moves each element of associated with its key.
	 */
	public static void sortAssociatedArray(Object[] keys, Object[] associated, Comparator c)
	{
		Integer[] idx = order(keys, c);
		Object[] k = keys.clone();
		Object[] a = associated.clone();
		for (int i = 0; i < idx.length; i++)
		{
			int from = idx[i].intValue();
			keys[i] = k[from];
			associated[i] = a[from];
		}
	}

	/**
	 * Reorders associated (whose element i belongs to element i of keys) into the order of the
	 * sorted keys. The keys list itself is left unchanged.
	 */
	public static void sortAssociatedList(List keys, List associated, Comparator c)
	{
		// Example: keys [c, a, b] give the order [1, 2, 0], so associated [x, y, z] becomes [y, z,
		// x].
		Integer[] idx = order(keys.toArray(), c);
		List a = new ArrayList(associated);
		for (int i = 0; i < idx.length; i++)
		{
			// associated must support set and hold at least keys.size() elements.
			associated.set(i, a.get(idx[i].intValue()));
		}
	}
}
