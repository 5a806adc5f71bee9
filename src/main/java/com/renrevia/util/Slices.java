package com.renrevia.util;

import com.renrevia.util.junit.RenreviaTestCase;

public class Slices {

	/**
	 * Shared by every empty result.
	 */
	private static String[] emptyStringArray = new String[0];

	/**
	 * The Python style slice operatior. Build an array from <tt>arr</tt>
	 * starting at <i>start</i> index.
	 * @param start The index of the arr to begin copying.
	 * @return The new array.
	 */
	public static String[] slice(String[] arr, int start) {
		return slice(arr, start, arr.length);
	}

	/**
	 * The Python style slice operatior. Build an array from <tt>arr</tt>
	 * beginning at <i>start</i> index up until but <u>not</u> at <i>stop</i>
	 * index.
	 * @param start The index of the arr to begin copying.
	 * @param stop The index directly after the last index to copy.
	 * @return The new array.
	 */

	public static String[] slice(String[] arr, int start, int stop) {
		//bound the indices
		if (start < 0) 
			start = 0;
		if (stop > arr.length)
			stop = arr.length;
		// Start is clamped to 0 and stop to arr.length, so out-of-range bounds never throw.
		// Negative indices are not counted from the end. For example, slice(["a","b","c"], -5, 2)
		// gives ["a","b"].
		if (start >= arr.length || stop <= start)
			return emptyStringArray;
		int count = stop - start;
		String[] retval = new String[count];
		System.arraycopy(arr, start, retval, 0, count);
		return retval;
	}

	public static class Test extends RenreviaTestCase {
		public Test(String test) {
			super(test);
		}

		public void testSlices_slice() {
			String[] data = { "one", "two", "three"};
			assertTrue(equalArray(Slices.slice(data, 2), new String[] { "three" }));
			assertTrue(equalArray(Slices.slice(data, 0, 2), new String[] { "one", "two" }));
		}
	}
}
