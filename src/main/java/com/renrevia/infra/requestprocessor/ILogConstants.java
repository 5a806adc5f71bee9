/*
 * Event ID strings for request processor logging. Because it extends the shared log constants
 * interface, one type gives access to both the shared IDs and these request-level ones. Each value
 * equals its field name, so an ID found in a log maps straight back to the constant that defines
 * it.
 */
package com.renrevia.infra.requestprocessor;

public interface ILogConstants extends com.renrevia.log.ILogConstants
{
	/**
	 * Request lifecycle events, with the current and prior transaction IDs.
	 */
	public static final String REQUEST_RESTART = "REQUEST_RESTART";
	public static final String REQUEST_START = "REQUEST_START";
	public static final String REQUEST_START_VERBOSE = "REQUEST_START_VERBOSE";
	public static final String REQUEST_END = "REQUEST_END";
	public static final String REQUEST_TRANSACTIONID = "REQUEST_TRANSACTIONID";
	public static final String REQUEST_PRIOR_TRANSACTIONID = "REQUEST_PRIOR_TRANSACTIONID";
	/**
	 * Events for requests, and request codes, that require authentication.
	 */
	public static final String REQUEST_REQUIRES_AUTHENTICATION = "REQUEST_REQUIRES_AUTHENTICATION";
	public static final String REQUEST_CODE_REQUIRES_AUTHENTICATION = "REQUEST_CODE_REQUIRES_AUTHENTICATION";
	/**
	 * The language a request arrived in and the language chosen for the result.
	 */
	public static final String REQUEST_LANGUAGE = "REQUEST_LANGUAGE";
	public static final String RESULT_LANGUAGE = "RESULT_LANGUAGE";
	/**
	 * Details about the user and session, including the request headers and parameters.
	 */
	public static final String USER_REFERER = "USER_REFERER";
	public static final String USER_INT_SESSION ="USER_INT_SESSION";
	public static final String USER_EXT_SESSION = "USER_EXT_SESSION";
	public static final String USER_HOST = "USER_HOST";
	public static final String USER_ADDR = "USER_ADDR";
	public static final String USER_NAME = "USER_NAME";
	public static final String USER_ID = "USER_ID";
	public static final String USER_REQUEST_HEADER = "USER_REQUEST_HEADER";
	public static final String USER_REQUEST_PARAMETER = "USER_REQUEST_PARAMETER";
	/**
	 * Fallback IDs whose names begin with UNKNOWN_, one for each user detail that may be missing.
	 */
	public static final String UNKNOWN_HOST = "UNKNOWN_HOST";
	public static final String UNKNOWN_ADDR = "UNKNOWN_ADDR";
	public static final String UNKNOWN_USER = "UNKNOWN_USER";
	public static final String UNKNOWN_REFERER = "UNKNOWN_REFERER";
	public static final String UNKNOWN_REFERER_EMAIL = "UNKNOWN_REFERER_EMAIL";
	public static final String UNKNOWN_SEGMENT = "UNKNOWN_SEGMENT";
	/**
	 * Timing events for request creation, handler execution, response creation and processor
	 * execution.
	 */
	public static final String TIMING_REQUEST_CREATION = "TIMING_REQUEST_CREATION";
	public static final String TIMING_HANDLER_EXECUTION = "TIMING_HANDLER_EXECUTION";
	public static final String TIMING_RESPONSE_CREATION = "TIMING_RESPONSE_CREATION";
	public static final String TIMING_PROCESSOR_EXECUTION = "TIMING_PROCESSOR_EXECUTION";
	/**
	 * Processor failures: no handlers, a null handler, a handler failure, an exception while
	 * resetting the session, and the execution rundown.
	 */
	public static final String REQUEST_PROCESSOR_NO_HANDLERS = "REQUEST_PROCESSOR_NO_HANDLERS";
	public static final String REQUEST_PROCESSOR_NULL_HANDLER = "REQUEST_PROCESSOR_NULL_HANDLER";
	public static final String REQUEST_PROCESSOR_HANDLER_FAILED = "REQUEST_PROCESSOR_HANDLER_FAILED";
	public static final String REQUEST_PROCESSOR_RESET_SESSION_EXCEPTION = "REQUEST_PROCESSOR_RESET_SESSION_EXCEPTION";
	public static final String REQUEST_PROCESSOR_EXECUTION_RUNDOWN = "REQUEST_PROCESSOR_EXECUTION_RUNDOWN";
	public static final String REQUEST_HANDLER_EXCEPTION = "REQUEST_HANDLER_EXCEPTION";
	public static final String NO_HANDLERS_FOR_REQUEST = "NO_HANDLERS_FOR_REQUEST";
	public static final String HANDLER_EXCEPTION_WITH_RESPONSE = "HANDLER_EXCEPTION_WITH_RESPONSE";
	public static final String HANDLER_DEBUG_EXCEPTION = "HANDLER_DEBUG_EXCEPTION";
}
