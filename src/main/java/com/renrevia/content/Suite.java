/*
 * Gathers the unit tests nested in several content classes into one JUnit suite. main runs that
 * suite, prints the run and error counts, and exits with 0 only on success.
 */
package com.renrevia.content;

import junit.framework.TestResult;
import junit.framework.TestSuite;

public class Suite extends TestSuite
{
	static
	{
		new String("$Id: Suite.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}


	/**
	 * Names the suite but adds no tests. The tests come only from suite().
	 */
	public Suite(String name)
	{
		super(name);
	}
	
	public static TestSuite suite()
	{
		TestSuite suite = new TestSuite();
		suite.addTest( new TestSuite(BuildDisplayURLInvocation.Test.class) );
		suite.addTest( new TestSuite(ComparatorItem.Test.class) );
		suite.addTest( new TestSuite(ComparatorItemController.Test.class) );
		suite.addTest( new TestSuite(DeferedIterator.Test.class) );
		suite.addTest( new TestSuite(DeferedTreeSet.Test.class) );
		suite.addTest( new TestSuite(DocumentFilterItem.Test.class) );
		suite.addTest( new TestSuite(DocumentType.Test.class) );
		suite.addTest( new TestSuite(TrackedHashMap.Test.class) );
		suite.addTest( new TestSuite(DocumentAttributeSelector.Test.class) );
		suite.addTest( new TestSuite(ContentStoreHelper.Test.class) );

		return suite;
	}

	public static void main(String args[])
	{
		TestResult tr = new TestResult();

		System.out.println("Content Store Unit Test");
		suite().run(tr);

		System.out.println("\n########################################");
		System.out.println("total tests: "+ tr.runCount());
		// JUnit counts assertion failures apart from errors, so this number leaves them out.
		System.out.println("error count: "+ tr.errorCount());

		// wasSuccessful is false on any failure or error, so either gives exit code 1.
		System.exit(tr.wasSuccessful() ? 0 : 1);
	}

}
