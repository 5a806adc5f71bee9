package com.renrevia.config.controllers;

import com.renrevia.config.controllers.datetime.DateController;
import com.renrevia.config.controllers.datetime.DateTimeController;
import com.renrevia.config.controllers.datetime.DayOfWeekController;
import com.renrevia.config.controllers.datetime.MonthController;
import com.renrevia.config.controllers.datetime.TimeController;

import junit.framework.TestSuite;

public class Suite extends TestSuite {
	public Suite(String name) {
		super(name);
	}

	/** Collects the controllers' tests. */
	public static TestSuite suite() {
		TestSuite suite = new TestSuite();
		suite.addTest(new TestSuite(DateController.Test.class));
		suite.addTest(new TestSuite(DateTimeController.Test.class));
		suite.addTest(new TestSuite(DayOfWeekController.Test.class));
		suite.addTest(new TestSuite(MonthController.Test.class));
		suite.addTest(new TestSuite(TimeController.Test.class));
		return suite;
	}
}
