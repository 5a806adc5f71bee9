/*
 * Groups two index test classes into one JUnit suite; suite() builds a new plain TestSuite each
 * call.
 */
package com.renrevia.retrieve;

import junit.framework.TestSuite;

public class Suite extends TestSuite {
	public Suite(String name) {
		super(name);
	}

	/** Collects the retrieve package's tests. */
	public static TestSuite suite() {
		TestSuite suite = new TestSuite();
		suite.addTest(new TestSuite(com.renrevia.retrieve.index.RangeSetLiteTest.class));
		suite.addTest(new TestSuite(com.renrevia.retrieve.index.impl.scoring.DocumentResult.Test.class));
		return suite;
	}
}
