package com.renrevia.util.junit;

import junit.framework.TestCase;

/**
 * Base of the tests nested in the product classes (their Test classes, run from their mains or
 * by a JUnit runner).
 */
public abstract class RenreviaTestCase extends TestCase
{

	public RenreviaTestCase()
	{
		super();
	}

	/**
	 * name is the test method that JUnit runs for this instance.
	 */
	public RenreviaTestCase(String name)
	{
		super(name);
	}

	/**
	 * @return true if both arrays are null, or hold equal elements in the same order.
	 */
	public static boolean equalArray(Object[] a, Object[] b)
	{
		return java.util.Arrays.equals(a, b);
	}

	/**
	 * Same rule for int and long arrays: both null, or the same length with equal elements.
	 */
	public static boolean equalArray(int[] a, int[] b)
	{
		return java.util.Arrays.equals(a, b);
	}

	public static boolean equalArray(long[] a, long[] b)
	{
		return java.util.Arrays.equals(a, b);
	}
}
