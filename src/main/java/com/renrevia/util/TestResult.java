/*
 * Pairs a result level, ERROR 0 through SUCCESS 3, with an optional message; the one-argument
 * constructor leaves the message null, and SUCCESS_RESULT is one shared success instance.
 */
package com.renrevia.util;

public class TestResult {
	static { new String("$Id: TestResult.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }
	public static final int ERROR = 0;
	public static final int WARNING = 1;
	public static final int NOTE = 2;
	public static final int SUCCESS = 3;

	public static TestResult SUCCESS_RESULT = new TestResult(SUCCESS);

	private int _result;
	private String _message;

	public TestResult(int result, String message) {
		_result = result;
		_message = message;
	}

	public TestResult(int result) {
		this(result, null);
	}

	public int getResult() {
		return _result;
	}

	public String getMessage() {
		return _message;
	}
}
