package com.renrevia.response.cca;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/*
 *  The Official Log Methods for the CCAResponse package.
 */
public class CCAResponseLogEvents implements MessageConstants, EventConstants {

	/**
	 * Revision identifier kept as a constant string; nothing in this class reads it.
	 */
	private static final String __ident = "$Revision: 6225 $";

	// These constants are used in the message definition creation method calls
	// to give the log messages written by the methods in this class a "home
	// area."  This home area specifies the module that the messages belong to.
	private static final String CCA_RESPONSE_MODULE = "com.renrevia.response.cca";
	
	 /* 
	 * The definitions of the actual log messages posted by the methods in this class are 
	 * as follows;
	 * 
	 * Message for rsp initializing.
	 * (Sample String: RSP: Initializing handler %1%.)
	 * String - Name of handler.
	 */
	public static final MessageDefinition RSP_INITIALIZING =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,                     // String identified home module
			  "RSP_INITIALIZING",                      // String identified message code
			  5,                                       // Debug level
			  1,                                       // Number of format arguments
			  0                                        // Bitmask of sicAttrs                      
			  );
	
	/* 
	 * Message for response handler start event.
	 * (Sample String: RSP: Handler start: Handler=%1%, RuleContext=%2%.)
	 * String - Name of handler.
	 * Object - RuleContext to be passed into handler's buildResponseNode method.
	 */
	public static final MessageDefinition RSP_HANDLER_START =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE, 
			  "RSP_HANDLER_START",
			  5,
			  2,
			  0
			  );
	
	/* 
	 * Message for handler completion.
	 * (Sample String: RSP: Handler %1% completed in %2% ms.)
	 * String - Name of handler.
	 * long - processing time in ms.
	 */
	public static final MessageDefinition RSP_HANDLER_COMPLETED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_HANDLER_COMPLETED",
			  1,
			  2,
			  0
			  );
	
	/* 
	 * Message for handler processing failure.
	 * (Sample String: RSP: Handler %1% failed: %2%)
	 * String - handler name
	 * Throwable - error object
	 */
	public static final MessageDefinition RSP_HANDLER_FAILED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_HANDLER_FAILED",
			  1,
			  2,
			  0
			  );
	
	/* 
	 * Message for build response node handler execution start.
	 * (Sample String: RSP: Handler %1% executing buildResponseNode method.)
	 * String - name of handler (its identifier in responder.xml).
	 */
	public static final MessageDefinition RSP_BUILD_RESPONSE_NODE_START =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_BUILD_RESPONSE_NODE_START",
			  5,
			  1,
			  0
			  );
	
	/* 
	 * Message indicating that buildResponseNode() method of responseHandler threw an exception.
	 * (Sample String: RSP: Handler %1% failed on buildResponseNode() method.)
	 * use name of responseHandler
	 */
	public static final MessageDefinition RSP_BUILD_RESPONSE_NODE_FAILED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_BUILD_RESPONSE_NODE_FAILED",
			  1,
			  1,
			  0
			  );
	
	/* 
	 * Message for handler configuration error.
	 * (Sample String: RSP: Handler %1% defined in responder.xml has a configuration error: %2%. Note that missing "handlerClass" and/or "handlerName" could cause this error.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * Throwable - error
	 */
	public static final MessageDefinition RSP_HANDLER_CONFIG_ERROR =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_HANDLER_CONFIG_ERROR",
			  1,
			  2,
			  0
			  );
	
	/* 
	 * Message for used undefined handler
	 * (Sample String: RSP: Unknown handler %1% used in responder.xml file.)
	 * argument - responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final MessageDefinition RSP_HANDLER_UNDEFINED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_HANDLER_UNDEFINED",
			  1,
			  1,
			  0
			  );
	
	
	/* 
	 * Message for getting answers handler
	 * (Sample String: RSP: Handler %1%, getting answers for agent activity.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final MessageDefinition RSP_CRM_GET_ANSWERS =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_ANSWERS",
			  5,
			  1,
			  0
			  );
	
	
	/* 
	 * Message for get answers time
	 * (Sample String: Handler %1% completed getting answers for agent activity in %2% ms.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * long - processing time in ms
	 */
	public static final MessageDefinition RSP_CRM_GET_ANSWERS_TIME =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_ANSWERS_TIME",
			  3,
			  2,
			  0
			  );
	
	
	/* Message for SR number
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * String - SR number
	 */
	public static final MessageDefinition RSP_SR_NUMBER =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_SR_NUMBER",
			  3,
			  2,
			  0
			  );
	
	/* Message for empty SR number
	 * (Sample String: Handler - %1%, SR Number is empty.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final MessageDefinition RSP_EMPTY_SR_NUMBER =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_EMPTY_SR_NUMBER",
			  1,
			  1,
			  0
			  );
	
	/* 
	 * Message to display XML of linked answers. 
	 * (Sample String: Handler - %1% Linked answers XML: %2%.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * String - Linked answers XML
	 */
	public static final MessageDefinition RSP_LINKED_ANSWERS_XML =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_LINKED_ANSWERS_XML",
			  5,
			  2,
			  0
			  );
	
	/* 
	 * Message to get linked answers.
	 * (Sample String: Handler - %1%, getting linked answers by URL for SR Number: %2%.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * String - SR Number
	 */
	public static final MessageDefinition RSP_CRM_GET_LINKED_ANSWERS =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_LINKED_ANSWERS",
			  5,
			  2,
			  0
			  );
	
	/* 
	 * Message to indicate the start of an attempt get linked answers
	 * (Sample String: Handler - %1%, attempting to get linked answers.), 
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final MessageDefinition RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT",
			  5,
			  1,
			  0
			  );
	
	/* 
	 * Message for getting linked answers succeeded.
	 * (Sample String: Handler - %1%, getting linked answers has succeeded.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final MessageDefinition RSP_CRM_GET_LINKED_ANSWERS_SUCCEEDED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_LINKED_ANSWERS_SUCCEEDED",
			  5,
			  1,
			  0
			  );
	
	/* 
	 * Message for getting linked answers failed.
	 * (Sample String: Handler - %1% has failed getting linked answers, exception - .)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * Throwable - error object
	 */
	public static final MessageDefinition RSP_CRM_GET_LINKED_ANSWERS_FAILED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_LINKED_ANSWERS_FAILED",
              5,
			  2,
			  0
			  );
	
	/* 
	 * Message for end of attempt to getting linked answers. 
	 * (Sample String: Handler - %1%, attempt to get linked answers completed.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final MessageDefinition RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT_COMPLETED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT_COMPLETED",
			  5,
			  1,
			  0
			  );
	
	/* 
	 * Message for service request linked answer.
	 * (Sample String: Handler - %1% Linked Answer: Key - %2%, SR Number: %3%, URL: %4%)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * Key - attribute 'key' defined in linked answer XML
	 * SR Number - attribute 'srNumber' defined in linked answer XML
	 * URL - Linked answer URL
	 */
	public static final MessageDefinition RSP_CRM_LINKED_ANSWER =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_LINKED_ANSWER",
			  3,
			  4,
			  0
			  );
	
	/* 
	 * Message appearing when there is failure to parse linked answers.
	 * (Sample String: Handler - %1% failure to parse linked answers: %2%)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * String - invalid linked answers XML
	 */
	public static final MessageDefinition RSP_CRM_FAILED_PARSING_LINKED_ANSWERS =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_FAILED_PARSING_LINKED_ANSWERS",
			  3,
			  2,
			  0
			  );
	
	/* 
	 * Message appearing when there is retry in getting linked answers.
	 * (Sample String: Handler - %1% is retrying[%2% out of %3%], getting linked answers.)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * long - retry number
	 * long - retry time to get linked answers
	 */
	public static final MessageDefinition RSP_CRM_GET_LINKED_ANSWERS_RETRYING =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_LINKED_ANSWERS_RETRYING",
			  3,
			  3,
			  0
			  );
	
	/* 
	 * Message for getting linked answers completed.
	 * (Sample String: Handler - %1% getting linked answers completed in %2% ms.)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * long - time taken to get linked answers
	 */
	public static final MessageDefinition RSP_CRM_GET_LINKED_ANSWERS_COMPLETED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_LINKED_ANSWERS_COMPLETED",
			  3,
			  2,
			  0
			  );
	
	/* 
	 * Message appearing inside GatewayPool during initialization. 
	 * handler name
	 * httpUrl
	 * user
	 * clientName
	 */
	public static final MessageDefinition RSP_CRM_GET_GATEWAY_START =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_GATEWAY_START",
			  5,
			  4,
			  0
			  );
	
	/* 
	 * Message when gateway is successfully acquired inside GatewayPool.
	 * (Sample String: RSP: GatewayPool: getGateway acquired %1% result: %2%) 
	 * using identifier in responder
	 * IcmGateway
	 */
	public static final MessageDefinition RSP_CRM_GET_GATEWAY_SUCCEEDED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_GATEWAY_SUCCEEDED",
			  3,
			  2,
			  0
			  );
	
	/* 
	 * Message when can't get a gateway object inside GatewayPool.
	 * (Sample String: RSP: Handler %1% could not get the web services client gateway: %2%.) 
	 * identifier in responder
	 * error object thrown
	 */
	public static final MessageDefinition RSP_CRM_GET_GATEWAY_FAILED =
		MessageDefinition.create
			( CCA_RESPONSE_MODULE,
			  "RSP_CRM_GET_GATEWAY_FAILED",
			  1,
			  2,
			  0
			  );
	
	



	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_INITIALIZING definition.
	* 
	* as follows:
	* 
	* Message for rsp initializing.
	* (Sample String: RSP: Initializing handler %1%.)
	* String - Name of handler.
	*
	*@param handlerName String		Name of handler.
	 */
	public static final void logRspInitializing(String handlerName) {
		// Each one-argument overload resolves the log from the calling thread's execution context,
		// so it must run on a thread that has one; code holding a LogWriter already should call
		// the two-argument form.
		LogWriter log = Execution.context().log();
		logRspInitializing(log, handlerName);
	}

	/**
	 * Post a log message to the given log, if the thresholds of that log 
	 * warrant it, under the RSP_INITIALIZING definition.
	 *
	 * as follows:
	 * 
	 * Message for rsp initializing.
	 * (Sample String: RSP: Initializing handler %1%.)
	 * String - Name of handler.
	 *
	 *@param log 				Log to post to
	 *@param handlerName String	Name of handler.
	 */
	public static final void logRspInitializing(LogWriter log, String handlerName) {
		// The shouldWrite check comes first so that the argument array is only built when the
		// message will be posted; forceWrite skips that check, so calling it directly would post
		// regardless of the log's thresholds.
		if( log.shouldWrite( RSP_INITIALIZING ) ){
			log.forceWrite(
					RSP_INITIALIZING,
					new Object[] {
								handlerName
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_HANDLER_START definition.
	* 
	* as follows:
	* 
	* Message for response handler start event.
	* (Sample String: RSP: Handler start: Handler=%1%, RuleContext=%2%.)
	* String - Name of handler.
	* Object - RuleContext to be passed into handler's buildResponseNode method.
	*
	* @param handlerName String		Name of the Handler
	* @param rc Object	RuleContext to be passed into handler's buildResponseNode method.
	*/
	public static final void logRspHandlerStart(String handlerName, Object rc) {
		LogWriter log = Execution.context().log();
		logRspHandlerStart(log, handlerName, rc);
	}

	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_HANDLER_START definition.
	 * 
	 * as follows:
	 * 
	 * Message for response handler start event.
	 * (Sample String: RSP: Handler start: Handler=%1%, RuleContext=%2%.)
	 * String - Name of handler.
	 * Object - RuleContext to be passed into handler's buildResponseNode method.
	 *
	 * @param log Log to be posted to
	 * @param handlerName String		Name of the Handler
	 * @param rc Object	RuleContext to be passed into handler's buildResponseNode method.
	 */
	public static final void logRspHandlerStart(LogWriter log, String handlerName, Object rc) {
		// The RuleContext is passed as a plain Object and rendered only when the threshold allows,
		// so the cost of formatting it is paid only at debug level 5.
		if( log.shouldWrite( RSP_HANDLER_START ) ){
			log.forceWrite(
					RSP_HANDLER_START,
					new Object[] {
								handlerName,
								rc
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_HANDLER_COMPLETED definition.
	* 
	* as follows:
	* 
	* Message for handler completion.
	* (Sample String: RSP: Handler %1% completed in %2% ms.)
	* String - Name of handler.
	* long - processing time in ms.
	* 
	* @param handlerName String		Name of the handler
	* @param timeMs long		processing time in ms
	*/
	public static final void logRspHandlerCompleted(String handlerName, long timeMs) {
		LogWriter log = Execution.context().log();
		logRspHandlerCompleted(log, handlerName, timeMs);
	}

	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_HANDLER_COMPLETED definition.
	 * 
	 * as follows:
	 * 
	 * Message for handler completion.
	 * (Sample String: RSP: Handler %1% completed in %2% ms.)
	 * String - Name of handler.
	 * long - processing time in ms.
	 * 
	 * @param log Log to be posted to
	 * @param handlerName String		Name of the handler
	 * @param timeMs long		processing time in ms
	 */
	public static final void logRspHandlerCompleted(LogWriter log, String handlerName, long timeMs) {
		if( log.shouldWrite( RSP_HANDLER_COMPLETED ) ){
			// The elapsed time is boxed into a Long because the format arguments travel as an
			// Object array; the array length must stay equal to the argument count of 2 declared
			// for this definition.
			log.forceWrite(
					RSP_HANDLER_COMPLETED,
					new Object[] {
								handlerName,
								new Long(timeMs)
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_HANDLER_FAILED definition.
	* 
	* as follows:
	* 
	* Message for handler processing failure.
	* (Sample String: RSP: Handler %1% failed: %2%)
	* String - handler name
	* Throwable - error object
	*
	* @param handlerName String	handler name
	* @param ex Throwable	error object
	*/
	public static final void logRspHandlerFailed(String handlerName, Throwable ex) {
		LogWriter log = Execution.context().log();
		logRspHandlerFailed(log, handlerName, ex);
	}
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_HANDLER_FAILED definition.
	 * 
	 * as follows:
	 *  
	 * Message for handler processing failure.
	 * (Sample String: RSP: Handler %1% failed: %2%)
	 * String - handler name
	 * Throwable - error object
	 *
	 * @param log Log to be posted to
	 * @param handlerName String	handler name
	 * @param ex Throwable	error object
	 */
	public static final void logRspHandlerFailed(LogWriter log, String handlerName, Throwable ex) {
		if( log.shouldWrite( RSP_HANDLER_FAILED ) ){
			// The Throwable itself goes in the argument array as %2%, so how it is rendered is
			// left to the log writer.
			log.forceWrite(
					RSP_HANDLER_FAILED,
					new Object[] {
								handlerName,
								ex
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_BUILD_RESPONSE_NODE_START definition.
	* 
	* as follows:
	* 
	* Message for build response node handler execution start.
	* (Sample String: RSP: Handler %1% executing buildResponseNode method.)
	* String - name of handler (its identifier in responder.xml).
	*
	* @param handlerName String	name of handler (its identifier in responder.xml).
	*/
	public static final void logRspBuildResponseNodeStart(String handlerName) {
		LogWriter log = Execution.context().log();
		logRspBuildResponseNodeStart(log, handlerName);
	}

	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_BUILD_RESPONSE_NODE_START definition.
	 * 
	 * as follows:
	 * 
	 * Message for build response node handler execution start.
	 * (Sample String: RSP: Handler %1% executing buildResponseNode method.)
	 * String - name of handler (its identifier in responder.xml).
	 *
	 * @param log Log to be posted to
	 * @param handlerName String	name of handler (its identifier in responder.xml).
	 */
	public static final void logRspBuildResponseNodeStart(LogWriter log, String handlerName) {
		if( log.shouldWrite( RSP_BUILD_RESPONSE_NODE_START ) ){
			log.forceWrite(
					RSP_BUILD_RESPONSE_NODE_START,
					new Object[] {
								handlerName
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_BUILD_RESPONSE_NODE_FAILED definition.
	* 
	* as follows:
	* 
	* Message indicating that buildResponseNode() method of responseHandler threw an exception.
	* (Sample String: RSP: Handler %1% failed on buildResponseNode() method.)
	* use name of responseHandler
	*
	* @param handlerName String		use name of responseHandler
	*/
	public static final void logRspBuildResponseNodeFailed(String handlerName) {
		LogWriter log = Execution.context().log();
		logRspBuildResponseNodeFailed(log, handlerName);
	}
	
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_BUILD_RESPONSE_NODE_FAILED definition.
	 * 
	 * as follows:
	 * 
	 * Message indicating that buildResponseNode() method of responseHandler threw an exception.
	 * (Sample String: RSP: Handler %1% failed on buildResponseNode() method.)
	 * use name of responseHandler
	 *
	 * @param log Log to be posted to
	 * @param handlerName String		use name of responseHandler
	 */
	public static final void logRspBuildResponseNodeFailed(LogWriter log, String handlerName) {
		if( log.shouldWrite( RSP_BUILD_RESPONSE_NODE_FAILED ) ){
			log.forceWrite(
					RSP_BUILD_RESPONSE_NODE_FAILED,
					new Object[] {
								handlerName
								}
					);
		}
	}
	
	
	/**
	 * Post a log message to the calling thread's default log, if the thresholds of the given log 
	 * warrant it, under the RSP_HANDLER_CONFIG_ERROR definition.
	 * 
	 * as follows:
	 * 
	 * Message for handler configuration error.
	 * (Sample String: RSP: Handler %1% defined in responder.xml has a configuration error: %2%. Note that missing "handlerClass" and/or "handlerName" could cause this error.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * Throwable - error
	 *
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param ex Throwable			error
	 */
	public static final void logRspHandlerConfigError(String handlerName, Throwable ex) {
		LogWriter log = Execution.context().log();
		logRspHandlerConfigError(log, handlerName, ex);
	}
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_HANDLER_CONFIG_ERROR definition.
	 * 
	 * as follows:
	 * 
	 * Message for handler configuration error.
	 * (Sample String: RSP: Handler %1% defined in responder.xml has a configuration error: %2%. Note that missing "handlerClass" and/or "handlerName" could cause this error.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * Throwable - error
	 *
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param ex Throwable			error
	 */
	public static final void logRspHandlerConfigError(LogWriter log, String handlerName, Throwable ex) {
		if( log.shouldWrite( RSP_HANDLER_CONFIG_ERROR ) ){
			// The configuration error is carried as a Throwable so the writer can include its
			// details.
			log.forceWrite(
					RSP_HANDLER_CONFIG_ERROR,
					new Object[] {
								handlerName,
								ex
								}
					);
		}
	}
	
	
	/**
	 * Post a log message to the calling thread's default log, if the thresholds of the given log 
	 * warrant it, under the RSP_HANDLER_UNDEFINED definition.
	 * 
	 * as follows:
	 * 
	 * Message for used undefined handler
	 * (Sample String: RSP: Unknown handler %1% used in responder.xml file.)
	 * argument - responseHandler name (i.e. its identifier in responder.xml).
	 *
	 * @param handlerName String		argument - responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final void logRspHandlerUndefined(String handlerName) {
		LogWriter log = Execution.context().log();
		logRspHandlerUndefined(log, handlerName);
	}

	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_HANDLER_UNDEFINED definition.
	 * 
	 * as follows:
	 * 
	 * Message for used undefined handler
	 * (Sample String: RSP: Unknown handler %1% used in responder.xml file.)
	 * argument - responseHandler name (i.e. its identifier in responder.xml).
	 *
	 * @param log Log to be posted to
	 * @param handlerName String		argument - responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final void logRspHandlerUndefined(LogWriter log, String handlerName) {
		if( log.shouldWrite( RSP_HANDLER_UNDEFINED ) ){
			log.forceWrite(
					RSP_HANDLER_UNDEFINED,
					new Object[] {
								handlerName
								}
					);
		}
	}
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_ANSWERS definition.
	* 
	* as follows:
	* 
	* Message for getting answers handler
	* (Sample String: RSP: Handler %1%, getting answers for agent activity.)
	* String - responseHandler name (i.e. its identifier in responder.xml).
	*
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	*/
	public static final void logRspCrmGetAnswers(String handlerName) {
		LogWriter log = Execution.context().log();
		logRspCrmGetAnswers(log, handlerName);
	}
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_ANSWERS definition.
	 * 
	 * as follows:
	 * 
	 * Message for getting answers handler
	 * (Sample String: RSP: Handler %1%, getting answers for agent activity.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 *
     * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final void logRspCrmGetAnswers(LogWriter log, String handlerName) {
		if( log.shouldWrite( RSP_CRM_GET_ANSWERS ) ){
			log.forceWrite(
					RSP_CRM_GET_ANSWERS,
					new Object[] {
								handlerName
								}
					);
		}
	}

	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_ANSWERS_TIME definition.
	* 
	* as follows:
	* 
	* Message for get answers time
	* (Sample String: Handler %1% completed getting answers for agent activity in %2% ms.)
	* String - responseHandler name (i.e. its identifier in responder.xml).
	* long - processing time in ms
	*
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	* @param timeMs long			processing time in ms
	*/
	public static final void logRspCrmGetAnswersTime(String handlerName, long timeMs) {
		LogWriter log = Execution.context().log();
		logRspCrmGetAnswersTime(log, handlerName, timeMs);
	}
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_ANSWERS_TIME definition.
	 * 
	 * as follows:
	 * 
	 * Message for get answers time
	 * (Sample String: Handler %1% completed getting answers for agent activity in %2% ms.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * long - processing time in ms
	 *
     * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param timeMs long			processing time in ms
	 */
	public static final void logRspCrmGetAnswersTime(LogWriter log, String handlerName, long timeMs) {
		if( log.shouldWrite( RSP_CRM_GET_ANSWERS_TIME ) ){
			// The time is boxed to a Long to match the second argument of this definition.
			log.forceWrite(
					RSP_CRM_GET_ANSWERS_TIME,
					new Object[] {
								handlerName,
								new Long(timeMs)
								}
					);
		}
	}

	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_SR_NUMBER definition.
	* 
	* as follows:
	* 
	* Message for SR number
	* String - responseHandler name (i.e. its identifier in responder.xml).
	* String - SR number
	*
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	* @param srNumber String			SR number
	*/
	public static final void logRspSrNumber(String handlerName, String srNumber) {
		LogWriter log = Execution.context().log();
		logRspSrNumber(log, handlerName, srNumber);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_SR_NUMBER definition.
	 * 
	 * as follows:
	 * 
	 * Message for SR number
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * String - SR number
	 *
     * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param srNumber String			SR number
	 */
	public static final void logRspSrNumber(LogWriter log, String handlerName, String srNumber) {
		if( log.shouldWrite( RSP_SR_NUMBER ) ){
			// The SR number is passed as given; an empty value has its own message, posted through
			// logRspEmptySrNumber.
			log.forceWrite(
					RSP_SR_NUMBER,
					new Object[] {
								handlerName,
								srNumber
								}
					);
		}
	}
	
	
	/**
	 * Post a log message to the calling thread's default log, if the thresholds of the given log 
	 * warrant it, under the RSP_EMPTY_SR_NUMBER definition.
	 * 
	 * as follows:
	 * 
	 * Message for empty SR number
	 * (Sample String: Handler - %1%, SR Number is empty.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 *
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final void logRspEmptySrNumber(String handlerName) {
		LogWriter log = Execution.context().log();
		logRspEmptySrNumber(log, handlerName);
	}

	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_EMPTY_SR_NUMBER definition.
	 * 
	 * as follows:
	 * 
	 * Message for empty SR number
	 * (Sample String: Handler - %1%, SR Number is empty.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 *
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final void logRspEmptySrNumber(LogWriter log, String handlerName) {
		if( log.shouldWrite( RSP_EMPTY_SR_NUMBER ) ){
			log.forceWrite(
					RSP_EMPTY_SR_NUMBER,
					new Object[] {
								handlerName
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_LINKED_ANSWERS_XML definition.
	* 
	* as follows:
	* 
	* Message to display XML of linked answers. 
	* (Sample String: Handler - %1% Linked answers XML: %2%.)
	* String - responseHandler name (i.e. its identifier in responder.xml).
	* String - Linked answers XML
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	* @param sr String			Linked answers XML
	*/
	public static final void logRspLinkedAnswersXml(String handlerName, String sr) {
		LogWriter log = Execution.context().log();
		logRspLinkedAnswersXml(log, handlerName, sr);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_LINKED_ANSWERS_XML definition.
	 * 
	 * as follows:
	 * 
	 * Message to display XML of linked answers. 
	 * (Sample String: Handler - %1% Linked answers XML: %2%.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * String - Linked answers XML
	 * 
     * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param sr String			Linked answers XML
	 */
	public static final void logRspLinkedAnswersXml(LogWriter log, String handlerName, String sr) {
		if( log.shouldWrite( RSP_LINKED_ANSWERS_XML ) ){
			// The whole linked answers XML string is carried as one argument and is only turned
			// into log text at debug level 5.
			log.forceWrite(
					RSP_LINKED_ANSWERS_XML,
					new Object[] {
								handlerName,
								sr
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_LINKED_ANSWERS definition.
	* 
	* as follows:
	* 
	* Message to get linked answers.
	* (Sample String: Handler - %1%, getting linked answers by URL for SR Number: %2%.)
	* String - responseHandler name (i.e. its identifier in responder.xml).
	* String - SR Number
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	* @param sr String				SR Number
	*/
	public static final void logRspCrmGetLinkedAnswers(String handlerName, String sr) {
		LogWriter log = Execution.context().log();
		logRspCrmGetLinkedAnswers(log, handlerName, sr);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_LINKED_ANSWERS definition.
	 * 
	 * as follows:
	 * 
	 * Message to get linked answers.
	 * (Sample String: Handler - %1%, getting linked answers by URL for SR Number: %2%.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * String - SR Number
	 * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param sr String				SR Number
	 */
	public static final void logRspCrmGetLinkedAnswers(LogWriter log, String handlerName, String sr) {
		if( log.shouldWrite( RSP_CRM_GET_LINKED_ANSWERS ) ){
			// Handler name and SR number fill %1% and %2% in that order.
			log.forceWrite(
					RSP_CRM_GET_LINKED_ANSWERS,
					new Object[] {
								handlerName,
								sr
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT definition.
	* 
	* as follows:
	* 
	* Message to indicate the start of an attempt get linked answers
	* (Sample String: Handler - %1%, attempting to get linked answers.), 
	* String - responseHandler name (i.e. its identifier in responder.xml).
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	*/
	public static final void logRspCrmGetLinkedAnswersAttempt(String handlerName) {
		LogWriter log = Execution.context().log();
		logRspCrmGetLinkedAnswersAttempt(log, handlerName);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT definition.
	 * 
	 * as follows:
	 * 
	 * Message to indicate the start of an attempt get linked answers
	 * (Sample String: Handler - %1%, attempting to get linked answers.), 
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final void logRspCrmGetLinkedAnswersAttempt(LogWriter log, String handlerName) {
		if( log.shouldWrite( RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT ) ){
			// Logged at level 5 only; together with the completion message it brackets one attempt
			// to get linked answers.
			log.forceWrite(
					RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT,
					new Object[] {
								handlerName
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_SUCCEEDED definition.
	* 
	* as follows:
	* 
	* Message for getting linked answers succeeded.
	* (Sample String: Handler - %1%, getting linked answers has succeeded.)
	* String - responseHandler name (i.e. its identifier in responder.xml).
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	*/
	public static final void logRspCrmGetLinkedAnswersSucceeded(String handlerName) {
		LogWriter log = Execution.context().log();
		logRspCrmGetLinkedAnswersSucceeded(log, handlerName);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_SUCCEEDED definition.
	 * 
	 * as follows:
	 * 
	 * Message for getting linked answers succeeded.
	 * (Sample String: Handler - %1%, getting linked answers has succeeded.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final void logRspCrmGetLinkedAnswersSucceeded(LogWriter log, String handlerName) {
		if( log.shouldWrite( RSP_CRM_GET_LINKED_ANSWERS_SUCCEEDED ) ){
			log.forceWrite(
					RSP_CRM_GET_LINKED_ANSWERS_SUCCEEDED,
					new Object[] {
								handlerName
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_FAILED definition.
	* 
	* as follows:
	* 
	* Message for getting linked answers failed.
	* (Sample String: Handler - %1% has failed getting linked answers, exception - .)
	* String - responseHandler name (i.e. its identifier in responder.xml).
	* Throwable - error object
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	* @param e Throwable			error object
	*/
	public static final void logRspCrmGetLinkedAnswersFailed(String handlerName, Throwable e) {
		LogWriter log = Execution.context().log();
		logRspCrmGetLinkedAnswersFailed(log, handlerName, e);
	}
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_FAILED definition.
	 * 
	 * as follows:
	 * 
	 * Message for getting linked answers failed.
	 * (Sample String: Handler - %1% has failed getting linked answers, exception - .)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * Throwable - error object
	 * 
     * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param e Throwable			error object
	 */
	public static final void logRspCrmGetLinkedAnswersFailed(LogWriter log, String handlerName, Throwable e) {
		// This definition is declared at debug level 5, unlike the other failure messages here at
		// level 1, so it posts only under a more verbose threshold than they do.
		if( log.shouldWrite( RSP_CRM_GET_LINKED_ANSWERS_FAILED ) ){
			log.forceWrite(
					RSP_CRM_GET_LINKED_ANSWERS_FAILED,
					new Object[] {
								handlerName,
								e
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT_COMPLETED definition.
	* 
	* as follows:
	* 
	* Message for end of attempt to getting linked answers. 
	* (Sample String: Handler - %1%, attempt to get linked answers completed.)
	* String - responseHandler name (i.e. its identifier in responder.xml).
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	*/
	public static final void logRspCrmGetLinkedAnswersAttemptCompleted(String handlerName) {
		LogWriter log = Execution.context().log();
		logRspCrmGetLinkedAnswersAttemptCompleted(log, handlerName);
	}
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT_COMPLETED definition.
	 * 
	 * as follows:
	 * 
	 * Message for end of attempt to getting linked answers. 
	 * (Sample String: Handler - %1%, attempt to get linked answers completed.)
	 * String - responseHandler name (i.e. its identifier in responder.xml).
	 * 
     * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 */
	public static final void logRspCrmGetLinkedAnswersAttemptCompleted(LogWriter log, String handlerName) {
		if( log.shouldWrite( RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT_COMPLETED ) ){
			// Closes the bracket opened by the attempt message for the same handler name.
			log.forceWrite(
					RSP_CRM_GET_LINKED_ANSWERS_ATTEMPT_COMPLETED,
					new Object[] {
								handlerName
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_LINKED_ANSWER definition.
	* 
	* as follows:
	* 
	* Message for service request linked answer.
	* (Sample String: Handler - %1% Linked Answer: Key - %2%, SR Number: %3%, URL: %4%)
	* responseHandler name (i.e. its identifier in responder.xml).
	* Key - attribute 'key' defined in linked answer XML
	* SR Number - attribute 'srNumber' defined in linked answer XML
	* URL - Linked answer URL
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	* @param key String			attribute 'key' defined in linked answer XML
	* @param srKey String			attribute 'srNumber' defined in linked answer XML
	* @param url String			linked answer URL
	*/
	public static final void logRspCrmLinkedAnswer
	(
		String handlerName,				// responseHandler name (i.e. its identifier in responder.xml)
		String key,                     // attribute 'key' defined in linked answer XML
		String srKey,                   // attribute 'srNumber' defined in linked answer XML
		String url                      // linked answer URL
	)
	{
		LogWriter log = Execution.context().log();
		logRspCrmLinkedAnswer(log, handlerName, key, srKey, url);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_LINKED_ANSWER definition.
	 * 
	 * as follows:
	 * 
	 * Message for service request linked answer.
	 * (Sample String: Handler - %1% Linked Answer: Key - %2%, SR Number: %3%, URL: %4%)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * Key - attribute 'key' defined in linked answer XML
	 * SR Number - attribute 'srNumber' defined in linked answer XML
	 * URL - Linked answer URL
	 * 
     * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param key String			attribute 'key' defined in linked answer XML
	 * @param srKey String			attribute 'srNumber' defined in linked answer XML
	 * @param url String			linked answer URL
	 */
	public static final void logRspCrmLinkedAnswer
	(
		LogWriter log,
		String handlerName,				// responseHandler name (i.e. its identifier in responder.xml)
		String key,                     // attribute 'key' defined in linked answer XML
		String srKey,                   // attribute 'srNumber' defined in linked answer XML
		String url                      // linked answer URL
	)
	{
		if( log.shouldWrite( RSP_CRM_LINKED_ANSWER ) ){
			// The four values fill %1% to %4% in this order, matching the argument count of 4 in
			// the definition; srKey carries the 'srNumber' attribute and lands in the "SR Number"
			// slot.
			log.forceWrite(
					RSP_CRM_LINKED_ANSWER,
					new Object[] {
								handlerName,
								key,
								srKey,
								url
								}
					);
		}
	}
	
	
	/**
	 * Post a log message to the calling thread's default log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_FAILED_PARSING_LINKED_ANSWERS definition.
	 * 
	 * as follows:
	 * 
	 * Message appearing when there is failure to parse linked answers.
	 * (Sample String: Handler - %1% failure to parse linked answers: %2%)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * String - invalid linked answers XML
	 * 
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param linkAnswersXml String	invalid linked answers XML
	 */
	public static final void logRspCrmFailedParsingLinkedAnswers
	(
		String handlerName,				// responseHandler name (i.e. its identifier in responder.xml)
		String linkAnswersXml           // invalid linked answers XML
	)
	{
		LogWriter log = Execution.context().log();
		logRspCrmFailedParsingLinkedAnswers(log, handlerName, linkAnswersXml);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_FAILED_PARSING_LINKED_ANSWERS definition.
	 * 
	 * as follows:
	 * 
	 * Message appearing when there is failure to parse linked answers.
	 * (Sample String: Handler - %1% failure to parse linked answers: %2%)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * String - invalid linked answers XML
	 * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param linkAnswersXml String	invalid linked answers XML
	 */
	public static final void logRspCrmFailedParsingLinkedAnswers
	(
		LogWriter log,
		String handlerName,				// responseHandler name (i.e. its identifier in responder.xml)
		String linkAnswersXml           // invalid linked answers XML
	)
	{
		if( log.shouldWrite( RSP_CRM_FAILED_PARSING_LINKED_ANSWERS ) ){
			// The XML that failed to parse is passed whole as %2%, so the logged line grows with
			// the size of that document.
			log.forceWrite(
					RSP_CRM_FAILED_PARSING_LINKED_ANSWERS,
					new Object[] {
								handlerName,
								linkAnswersXml
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_RETRYING definition.
	* 
	* as follows:
	* 
	* Message appearing when there is retry in getting linked answers.
	* (Sample String: Handler - %1% is retrying[%2% out of %3%], getting linked answers.)
	* responseHandler name (i.e. its identifier in responder.xml).
	* long - retry number
	* long - retry time to get linked answers
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	* @param retryNum long			long - retry number
	* @param retryTime long		retry time to get linked answers
	*/
	public static final void logRspCrmGetLinkedAnswersRetrying
	(
		String handlerName,				// responseHandler name (i.e. its identifier in responder.xml)
		long retryNum,
		long retryTime
	)
	{
		LogWriter log = Execution.context().log();
		logRspCrmGetLinkedAnswersRetrying(log, handlerName, retryNum, retryTime);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_RETRYING definition.
	 * 
	 * as follows:
	 * 
	 * Message appearing when there is retry in getting linked answers.
	 * (Sample String: Handler - %1% is retrying[%2% out of %3%], getting linked answers.)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * long - retry number
	 * long - retry time to get linked answers
	 * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param retryNum long			long - retry number
	 * @param retryTime long		retry time to get linked answers
	 */
	public static final void logRspCrmGetLinkedAnswersRetrying
	(
		LogWriter log,
		String handlerName,				// responseHandler name (i.e. its identifier in responder.xml)
		long retryNum,
		long retryTime
	)
	{
		if( log.shouldWrite( RSP_CRM_GET_LINKED_ANSWERS_RETRYING ) ){
			// Both counters are boxed in the order of the sample string, so %2% is the retry
			// number and %3% the retry time; swapping them swaps the figures in "retrying[%2% out
			// of %3%]", for example retry 2 of 5 would read as 5 of 2.
			log.forceWrite(
					RSP_CRM_GET_LINKED_ANSWERS_RETRYING,
					new Object[] {
								handlerName,
								new Long(retryNum),
								new Long (retryTime)
								}
					);
		}
	}
	
	
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_COMPLETED definition.
	* 
	* as follows:
	* 
	* Message for getting linked answers completed.
	* (Sample String: Handler - %1% getting linked answers completed in %2% ms.)
	* responseHandler name (i.e. its identifier in responder.xml).
	* long - time taken to get linked answers
	* 
	* @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	* @param timeMs long		long - time taken to get linked answers
	*/
	public static final void logRspCrmGetLinkedAnswersCompleted
	(
		String handlerName,
		long timeMs
	)
	{
		LogWriter log = Execution.context().log();
		logRspCrmGetLinkedAnswersCompleted(log, handlerName, timeMs);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_LINKED_ANSWERS_COMPLETED definition.
	 * 
	 * as follows:
	 * 
	 * Message for getting linked answers completed.
	 * (Sample String: Handler - %1% getting linked answers completed in %2% ms.)
	 * responseHandler name (i.e. its identifier in responder.xml).
	 * long - time taken to get linked answers
	 * 
	 * @param log Log to be posted to
	 * @param handlerName String			responseHandler name (i.e. its identifier in responder.xml).
	 * @param timeMs long		long - time taken to get linked answers
	 */
	public static final void logRspCrmGetLinkedAnswersCompleted
	(
		LogWriter log,
		String handlerName,				// responseHandler name (i.e. its identifier in responder.xml)
		long timeMs
	)
	{
		if( log.shouldWrite( RSP_CRM_GET_LINKED_ANSWERS_COMPLETED ) ){
			// The time is boxed to a Long so it can sit in the Object array next to the handler
			// name.
			log.forceWrite(
					RSP_CRM_GET_LINKED_ANSWERS_COMPLETED,
					new Object[] {
								handlerName,
								new Long (timeMs)
								}
					);
		}
	}

	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_GATEWAY_START definition.
	* 
	* as follows:
	* 
	* Message appearing inside GatewayPool during initialization. 
	* handler name
	* httpUrl
	* user
	* clientName
	*
	* @param handlerName String
	* @param url String	httpUrl
	* @param userName String
	* @param clientName String
	*/
	public static final void logRspCrmGetGatewayStart(String handlerName, String url, String userName, String clientName) {
		LogWriter log = Execution.context().log();
		logRspCrmGetGatewayStart(log, handlerName, url, userName, clientName);
	}
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_GATEWAY_START definition.
	 * 
	 * as follows:
	 * 
	 * Message appearing inside GatewayPool during initialization. 
	 * handler name
	 * httpUrl
	 * user
	 * clientName
	 * 
     *
	 * @param log Log to be posted to
	 * @param handlerName String		
	 * @param url String	httpUrl
	 * @param userName String
	 * @param clientName String
	 */
	public static final void logRspCrmGetGatewayStart(LogWriter log, String handlerName, String url, String userName, String clientName) {
		if( log.shouldWrite( RSP_CRM_GET_GATEWAY_START ) ){
			// The four values match the argument count of 4 declared for this definition, in the
			// order handler name, URL, user name, client name.
			log.forceWrite(
					RSP_CRM_GET_GATEWAY_START,
					new Object[] {
								handlerName,
								url,
								userName,
								clientName
								}
					);
		}
	}
    
    
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_GATEWAY_SUCCEEDED definition.
	* 
	* as follows:
	* 
	* Message when gateway is successfully acquired inside GatewayPool.
	* (Sample String: RSP: GatewayPool: getGateway acquired %1% result: %2%) 
	* using identifier in responder
	* IcmGateway
	*
	* @param handlerName String
	* @param gw Object
	*/
	public static final void logRspCrmGetGatewaySucceeded(String handlerName, Object gw) {
		LogWriter log = Execution.context().log();
		logRspCrmGetGatewaySucceeded(log, handlerName, gw);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_GATEWAY_SUCCEEDED definition.
	 * 
	 * as follows:
	 *  
	 * Message when gateway is successfully acquired inside GatewayPool.
	 * (Sample String: RSP: GatewayPool: getGateway acquired %1% result: %2%) 
	 * using identifier in responder
	 * IcmGateway
	 *
	 * @param log Log to be posted to
	 * @param handlerName String
	 * @param gw Object
	 */
	public static final void logRspCrmGetGatewaySucceeded(LogWriter log, String handlerName, Object gw) {
		if( log.shouldWrite( RSP_CRM_GET_GATEWAY_SUCCEEDED ) ){
			// The gateway object is passed unconverted as %2% and is only rendered when the
			// message is written.
			log.forceWrite(
					RSP_CRM_GET_GATEWAY_SUCCEEDED,
					new Object[] {
								handlerName,
								gw
								}
					);
		}
	}
	
    
	/**
	* Post a log message to the calling thread's default log, if the thresholds of the given log 
	* warrant it, under the RSP_CRM_GET_GATEWAY_FAILED definition.
	* 
	* as follows:
	* 
	* Message when can't get a gateway object inside GatewayPool.
	* (Sample String: RSP: Handler %1% could not get the web services client gateway: %2%.) 
	* identifier in responder
	* error object thrown
	*
	* @param handlerName String
	* @param ex Throwable
	*/
	public static final void logRspCrmGetGatewayFailed(String handlerName, Throwable ex) {
		LogWriter log = Execution.context().log();
		logRspCrmGetGatewayFailed(log, handlerName, ex);
	}
	
	
	/**
	 * Post a log message to the given log, if the thresholds of the given log 
	 * warrant it, under the RSP_CRM_GET_GATEWAY_FAILED definition.
	 * 
	 * as follows:
	 *  
	 * Message when can't get a gateway object inside GatewayPool.
	 * (Sample String: RSP: Handler %1% could not get the web services client gateway: %2%.) 
	 * identifier in responder
	 * error object thrown
     *
	 * @param log Log to be posted to
	 * @param handlerName String
	 * @param ex Throwable
	 */
	public static final void logRspCrmGetGatewayFailed(LogWriter log, String handlerName, Throwable ex) {
		if( log.shouldWrite( RSP_CRM_GET_GATEWAY_FAILED ) ){
			// The error object fills %2% after the handler name, matching the two arguments
			// declared for this definition.
			log.forceWrite(
					RSP_CRM_GET_GATEWAY_FAILED,
					new Object[] {
								handlerName,
								ex
								}
					);
		}
	}
	
	
	
	// X-Events
	public static void endEvent(EventInstance eventInstance) {
		// Uses the calling thread's event manager, so the event must end on a thread whose context
		// owns that manager; ending it from a different thread reaches a different manager.
		endEvent(Execution.context().eventManager(), eventInstance);
	}

	/**
	 * Ending goes through the given manager only, so a caller holding another thread's or a saved
	 * EventManager can close an event without touching the calling thread's execution context.
	 */
	public static void endEvent(EventManager eventManager, EventInstance eventInstance) {
		eventManager.end(eventInstance);
	}

	
}
