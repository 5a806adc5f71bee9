/*
 * Gathers the JUnit tests of the match package and its expression and vil subpackages into one
 * suite, one TestSuite per test class, built by the static suite() method.
 */
package com.renrevia.match;

import junit.framework.TestSuite;

public class Suite extends TestSuite {
	public Suite(String name) {
		super(name);
	}

	/** Collects the match package's tests. */
	public static TestSuite suite() {
		// Nested test suites are added in this order, which is the order they run.
		TestSuite suite = new TestSuite();
		suite.addTest(new TestSuite(SimpleRange.Test.class));
		suite.addTest(new TestSuite(AllAnswersSentenceMatcher.Test.class));
		suite.addTest(new TestSuite(com.renrevia.match.expression.IMLExpression.Test.class));
		suite.addTest(new TestSuite(com.renrevia.match.expression.TestHash.class));
		suite.addTest(new TestSuite(com.renrevia.match.vil.VILParser.Test.class));
		return suite;
	}
}
