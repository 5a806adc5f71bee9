/*
 * Holds an inclusive integer interval [start, end] and answers containment, overlap, equality and
 * ordering queries about it, handing the containment and overlap tests to RangesLite. The hash
 * code is cached, and setRange marks it for recomputation. The nested Test case checks the
 * accessors, equals and compareTo, and main runs that check without a test runner.
 */
package com.renrevia.match;

import com.renrevia.retrieve.index.RangesLite;
import com.renrevia.util.junit.RenreviaTestCase;

import java.io.Serializable;

/**
 * Takes integer start and end parameters as an Range fragment.
 */
public class SimpleRange implements Range, Serializable {
	static {
		new String("$Id: SimpleRange.java 42649 2012-06-18 16:26:55Z dev@example.com $");
	}

	private static final long serialVersionUID = 8100L;

	/**
	 * Both bounds are inclusive. Writes to these public fields should go through setRange so that
	 * the cached hash follows them.
	 */
	public int start, end;
	/**
	 * While true, the next hashCode call recomputes the hash. setRange and the subclass setters
	 * set it back to true.
	 */
	protected boolean calculateHash = true;
	protected int hashCode;

	public SimpleRange() {}

	public SimpleRange(int s, int e) {
		setRange(s, e);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#setRange(int, int)
	 */
	public void setRange(int s, int e) {
		start = s;
		end = e;
		calculateHash = true;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#start()
	 */
	public final int start() {
		return start;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#end()
	 */
	public final int end() {
		return end;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#length()
	 */
	public final int length() {
		// Both ends count, so [0,1] gives 2 and [5,5] gives 1. When end is more than one below
		// start the result is negative, and toIntArray then throws NegativeArraySizeException.
		return (end - start + 1);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#includes(int)
	 */
	public boolean includes(int n) {
		return RangesLite.includes(start, end, n);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#includes(com.renrevia.match.Range)
	 */
	public boolean includes(Range r) {
		return RangesLite.includes(start, end, r.start(), r.end());
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#includes(int, int)
	 */
	public boolean includes(int start, int stop) {
		return RangesLite.includes(this.start, end, start, stop);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#overlaps(com.renrevia.match.Range)
	 */
	public boolean overlaps(Range r) {
		return RangesLite.overlaps(start, end, r.start(), r.end());
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#overlaps(int, int)
	 */
	public boolean overlaps(int start, int stop) {
		return RangesLite.overlaps(this.start, end, start, stop);
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#rangeEqual(com.renrevia.match.Range)
	 */
	public boolean rangeEqual(Range r) {
		return ((r.start() == this.start) && (r.end() == this.end));
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#rangeEqual(int, int)
	 */
	public boolean rangeEqual(int start, int stop) {
		return ((this.start == start) && (this.end == stop));
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#toIntArray()
	 */
	public int[] toIntArray() {
		// Lists every position in the range, so [3,5] gives {3, 4, 5}.
		int[] tokens = new int[length()];
		for (int i = 0; i < length(); i++) {
			tokens[i] = start() + i;
		}
		return tokens;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals(Object o) {
		// Any Range implementation with the same bounds is equal, whatever its class.
		if (o instanceof Range) {
			Range r = (Range) o;
			return ((r.start() == this.start) && (r.end() == this.end));
		}
		return false;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see com.renrevia.match.Range#compareTo(java.lang.Object)
	 */
	public int compareTo(Object o) {
		Range r = (Range) o;
		int startDiff, endDiff;
		// For a SimpleRange the fields are read directly. Other Range types are read through their
		// accessors.
		if (o instanceof SimpleRange) {
			SimpleRange sr = (SimpleRange) o;
			startDiff = start - sr.start;
			endDiff = end - sr.end;
		} else {
			startDiff = start - r.start();
			endDiff = end - r.end();
		}
		// Orders by start first and by end only on a tie. Comparing [0,1] with [0,2] gives
		// startDiff 0 and endDiff -1, so the result is negative.
		if (startDiff != 0)
			return startDiff;
		if (endDiff != 0)
			return endDiff;
		return 0;
	}

	/**
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Object#hashCode()
	 */
	public int hashCode() {
		if (calculateHash) {
			// Puts start in the high 16 bits and ORs in end, so [1,2] gives 65536 | 2 = 65538.
			hashCode = (start << 16) | end;
			calculateHash = false;
		}
		return hashCode;
	}

	/**
	 * Override of Object.toString()
	 */
	public String toString() {
		return "[" + start + "," + end + "]";
	}

	// #TEST Range
	
	/**
	 * Test suite for class defined above.
	 */
	public static class Test extends RenreviaTestCase {
		private static int time;
		public Test() {
			super("");
		}
		public Test(String name) {
			super(name);
		}

		public void testRange() throws Exception {
			Range r1 = new SimpleRange(0, 1);
			Range r2 = new SimpleRange(0, 1);
			Range r3 = new SimpleRange(0, 2);
			Range r4 = new SimpleRange(1, 2);
			assertTrue("Start of Range not set Correctly.", r1.start() == 0);
			assertTrue("End of Range not set Correctly.", r1.end() == 1);
			// Gives 2, not 1, because both ends are inclusive.
			assertTrue("Length of Range not correct.", r1.length() == 2);
			assertTrue("Equals of Range not correct.", r1.equals(r2));
			assertTrue("CompareTo of Range not correct.", r1.compareTo(r2) == 0);
			assertTrue("CompareTo of Range not correct.", r1.compareTo(r3) < 0);
			assertTrue("CompareTo of Range not correct.", r1.compareTo(r4) < 0);
			// [1,2] sorts after [0,2] because the start is compared before the end.
			assertTrue("CompareTo of Range not correct.", r4.compareTo(r3) > 0);
		}
	}
	
	// Test main() ---------------------------------------------------------------
	public static void main(String[] args) throws Exception {
		System.out.println("Unit Testing...");
		// Calls the test method directly, so any failed assert surfaces as an exception from main.
		new SimpleRange.Test("foo").testRange();
		System.out.println("Unit Test Succeeded.");
	}
}
