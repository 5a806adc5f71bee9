package com.renrevia.util;

import junit.framework.TestSuite;

public class Suite extends TestSuite {
	public Suite(String name) {
		super(name);
	}

	public static TestSuite suite() {
		// Collects the package's tests, plus the sql parser's tests, into one suite.
		TestSuite suite = new TestSuite();
		// Add the tests (or suites of tests) to the returned suite
		suite.addTest(com.renrevia.util.sql.parser.Suite.suite());
		suite.addTest(new TestSuite(URLUtil.Test.class));
		suite.addTest(new TestSuite(Slices.Test.class));
		suite.addTest(new TestSuite(TroveIntObjectIterator.Test.class));
		return suite;
	}
}
