/*
 * Declares event definitions for a test starting, failing and warning, plus static helpers that
 * start or record those events and end them. Each helper comes in two forms: one takes an
 * EventManager directly, and the other fetches the manager from the current Execution context and
 * delegates. Arguments go into an Object array in the order of the definition's argument names.
 */
package com.renrevia.test;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class TestEvents
	implements MessageConstants, EventConstants
	{
	private static final String __ident = "$Revision: 6225 $";

	/**
	 * Shared module name for all four event definitions and their messages.
	 */
	private static final String TEST_MODULE = "com.renrevia.test";

	/**
	 * Test started. Args: [Test Class (String), Test Name (String)]
	 */
	public final static EventDefinition START_TEST = EventHelper.create(TEST_MODULE, "START_TEST", 0, new String[] { "TestClass", "TestMethod" }, MessageDefinition.create(TEST_MODULE, "START_TEST", 3, 2, 8));

	/**
	 * A test failed with an exception. Args: [Test Class (String), Test Name (String), Cause (Throwable) ]
	 */
	public final static EventDefinition TEST_FAIL_EXCEPTION = EventHelper.createAtomic(TEST_MODULE, "TEST_FAIL_EXCEPTION", 4, 0, new String[] { "TestClass", "TestMethod", "Cause" }, MessageDefinition.create(TEST_MODULE, "TEST_FAIL_EXCEPTION", 3, 3, 8));

	/**
	 * A test failed. Args: [Test Class (String), Test Name (String), Message (String) ]
	 */
	public final static EventDefinition TEST_FAIL_MESSAGE = EventHelper.createAtomic(TEST_MODULE, "TEST_FAIL_MESSAGE", 4, 0, new String[] { "TestClass", "TestMethod", "Message " }, MessageDefinition.create(TEST_MODULE, "TEST_FAIL_MESSAGE", 3, 3, 8));

	/**
	 * Test warning. Args: [Test Class (String), Test Name (String), Message (String) ]
	 */
	public final static EventDefinition TEST_WARN = EventHelper.createAtomic(TEST_MODULE, "TEST_WARN", 1, 0, new String[] { "TestClass", "TestMethod", "Message" }, MessageDefinition.create(TEST_MODULE, "TEST_WARN", 3, 3, 8));

	/**
	 * This is the only helper that calls start rather than record. START_TEST is also the only
	 * definition made with create instead of createAtomic. The returned instance is what endEvent
	 * hands to the manager.
	 */
	public final static EventInstance startStartTest(String testClass, String testMethod)
		{
		// The manager is looked up at call time, so the event goes to whichever manager the
		// current context holds.
		EventManager __eventManager = Execution.context().eventManager();
		return startStartTest(__eventManager, testClass, testMethod);
		}

	public final static EventInstance startStartTest(EventManager __eventManager, String testClass, String testMethod)
		{
		// Array order must match the declared names TestClass, TestMethod.
		return __eventManager.start(START_TEST, new Object[] { testClass, testMethod });
		}

	public final static EventInstance recordTestFailException(String testClass, String testMethod, Throwable cause)
		{
		EventManager __eventManager = Execution.context().eventManager();
		return recordTestFailException(__eventManager, testClass, testMethod, cause);
		}

	/**
	 * The cause travels third, matching the Cause name in TEST_FAIL_EXCEPTION.
	 */
	public final static EventInstance recordTestFailException(EventManager __eventManager, String testClass, String testMethod, Throwable cause)
		{
		return __eventManager.record(TEST_FAIL_EXCEPTION, new Object[] { testClass, testMethod, cause });
		}

	public final static EventInstance recordTestFailMessage(String testClass, String testMethod, String message)
		{
		EventManager __eventManager = Execution.context().eventManager();
		return recordTestFailMessage(__eventManager, testClass, testMethod, message);
		}

	public final static EventInstance recordTestFailMessage(EventManager __eventManager, String testClass, String testMethod, String message)
		{
		// The message travels third, matching its declared argument position.
		return __eventManager.record(TEST_FAIL_MESSAGE, new Object[] { testClass, testMethod, message });
		}

	public final static EventInstance recordTestWarn(String testClass, String testMethod, String message)
		{
		EventManager __eventManager = Execution.context().eventManager();
		return recordTestWarn(__eventManager, testClass, testMethod, message);
		}

	public final static EventInstance recordTestWarn(EventManager __eventManager, String testClass, String testMethod, String message)
		{
		return __eventManager.record(TEST_WARN, new Object[] { testClass, testMethod, message });
		}

	public static void endEvent(EventInstance eventInstance)
		{
		// Closes an instance through the current context's manager.
		endEvent(Execution.context().eventManager(), eventInstance);
		}

	public static void endEvent(EventManager __eventManager, EventInstance eventInstance)
		{
		__eventManager.end(eventInstance);
		}

	}
