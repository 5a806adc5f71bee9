/*
 * Builds one JUnit suite by adding, in a fixed order, the suites returned by the static suite()
 * methods of six packages' Suite classes.
 */
package com.renrevia;

import junit.framework.TestSuite;

public class Suite extends TestSuite {
	public Suite(String name) {
		super(name);
	}

	public static TestSuite suite() {
		TestSuite suite = new TestSuite();

		suite.addTest(com.renrevia.retrieve.Suite.suite());
		suite.addTest(com.renrevia.match.Suite.suite());
		suite.addTest(com.renrevia.util.Suite.suite());

		suite.addTest(com.renrevia.content.Suite.suite());
		suite.addTest(com.renrevia.request.Suite.suite());
		suite.addTest(com.renrevia.config.controllers.Suite.suite());

		return suite;
	}

}
