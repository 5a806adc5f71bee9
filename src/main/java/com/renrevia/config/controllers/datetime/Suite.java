package com.renrevia.config.controllers.datetime;

import com.renrevia.infra.Execution;

import junit.framework.TestResult;
import junit.framework.TestSuite;

/**
 * @Desc: An aggregate unit test that runs all the unit tests in this package.
 *
 */
public class Suite extends TestSuite {
  public Suite(String name) {
    super(name);
  }

  /**
   * the main entry point
   */
  public static TestSuite suite() {
    // Each nested Test class gets its own TestSuite, so a failure in one controller still lets the
    // others run and be counted.
    TestSuite suite = new TestSuite();

    // run all the unit tests below
    suite.addTest(new TestSuite(DateController.Test.class));
    suite.addTest(new TestSuite(TimeController.Test.class));
    suite.addTest(new TestSuite(DateTimeController.Test.class));
    suite.addTest(new TestSuite(MonthController.Test.class));
    suite.addTest(new TestSuite(DayOfWeekController.Test.class));

    return suite;
  }

  /**
   * the main entry point to support running from a command line
   *
   * @param args      the arguments (not used)
   */
  public static void main(String[] args) throws Exception {
    TestResult tr = new TestResult();

    System.out.println("DateTime Controller Unit Test");
    // Errors and failures collect in tr instead of being thrown, so the summary below is always
    // printed.
    suite().run(tr);
    System.out.println("\n########################################");
    System.out.println("total tests: " + tr.runCount());
    System.out.println("error count: " + tr.errorCount());

    // Exit code 0 only when every test passed. System.exit never returns, so the rundown call
    // after it is never reached.
    System.exit(tr.wasSuccessful() ? 0 : 1); // ensure the application terminates
    Execution.context().rundown();
  }
}
