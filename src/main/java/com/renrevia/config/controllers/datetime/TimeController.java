/*
 * Parses a configuration string into a Date with the inherited FULL_TIME_FORMAT_1. If that parse
 * fails, it appends " GMT" and tries again, logging a tracking event when the retry succeeds. The
 * nested Test case creates a fresh controller in setUp before each test method.
 */
package com.renrevia.config.controllers.datetime;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Execution;
import com.renrevia.util.junit.RenreviaTestCase;

import java.text.ParseException;
import java.util.Date;

/**
 * @Desc Converts between TIME Strings.
 * 
 * 
 */
public class TimeController extends CalendricalController implements Controller {
  @Override
  public Object get(Object o) throws ConfigControllerException {
    Date rc = null;
    // The argument must be a String; any other type fails this cast with a ClassCastException
    // before parsing starts.
    String s = (String) o;
    try {
      rc = FULL_TIME_FORMAT_1.parse(s);
    } catch (ParseException e) {
      // The string has no time zone that could be parsed, so retry assuming GMT.
      String s2 = s + " GMT";
      try {
        rc = FULL_TIME_FORMAT_1.parse(s2);
        // The logged Exception is created but never thrown, so the event records the input string
        // together with a stack trace of where the GMT fallback happened.
        Execution
            .context()
            .log()
            .event(
                0,
                "CONFIG_TIME_ASSUMING_GMT",
                s,
                new Exception("TRACKING_ONLY"));
        Execution.context().log().rundown();
      } catch (ParseException e2) {
        // When the GMT retry also fails, the caller gets a ConfigControllerException that wraps
        // the first parse failure.
        throw new ConfigControllerException(e);
      }
    }
    return rc;
  }

  public static class Test extends RenreviaTestCase {
    TimeController controller = null;

    public Test(String test) {
      super(test);
    }

    public void setUp() {
      controller = new TimeController();
    }

    public void testTimeController_get() {

    }

    public void testTimeController_fail() {

    }
  }
}
