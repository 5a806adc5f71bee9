/*
 * Gathers the QuestionEntry and QuestionHistory unit tests into one suite; main runs it, prints
 * the run and error counts, and exits with status 0 on success or 1 otherwise.
 */
package com.renrevia.request;

import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 *
 * Request Test Suite Class
 *
  */

public class Suite extends TestSuite 
{
  static private final String cvsid = "$Id: Suite.java 42649 2012-06-18 16:26:55Z dev.author@mail.example $";

  public Suite(String name) {
    super(name);
  }

  public static TestSuite suite( ) {
      TestSuite suite= new TestSuite();
      suite.addTest(new TestSuite(QuestionEntry.Test.class));
      suite.addTest(new TestSuite(QuestionHistory.Test.class));
      return suite;
  }

  public static void main (String[] args) {

    TestResult tr = new TestResult();

    System.out.println("Request Unit Test");

    Suite.suite().run(tr);

    System.out.println("\n########################################");
    System.out.println("total tests: " + tr.runCount());
    System.out.println("error count: " + tr.errorCount());

    // wasSuccessful also counts failures, which are not printed, so the exit status can be 1 while
    // the error count shows 0.
    System.exit(tr.wasSuccessful()? 0 : 1);
  }
}
