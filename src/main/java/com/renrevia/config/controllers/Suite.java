/*
 * Hands JUnit the datetime package's suite as the whole suite of this controllers package.
 */
package com.renrevia.config.controllers;

import junit.framework.TestSuite;

public class Suite extends TestSuite {
	public Suite(String name) {
		super(name);
	}

	/** Collects the controllers' tests. */
	public static TestSuite suite() {
		return com.renrevia.config.controllers.datetime.Suite.suite();
	}
}
