/*
 * Gathers the SQL parser's JUnit tests, the test class SQL.Test, into one suite a runner can call.
 */
package com.renrevia.util.sql.parser;

import junit.framework.TestSuite;

/**
 * The tests of the SQL parser.
 */
public class Suite extends TestSuite
{

	public Suite(String name)
	{
		super(name);
	}

	public static TestSuite suite()
	{
		TestSuite suite = new TestSuite();
		suite.addTest(new TestSuite(SQL.Test.class));
		return suite;
	}
}
