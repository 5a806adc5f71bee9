/*
 * Defines the log message definitions for the CCA request module, with two static helpers per
 * definition that each write one message. Each definition is built once, when the class
 * initializes, by MessageDefinition.create from the module string, its own name as a string and
 * three numbers. Every helper pair works the same way: the overload without a LogWriter fetches
 * one from Execution.context().log() and passes it on, and the overload that takes a LogWriter
 * asks shouldWrite about its definition. Only when that returns true does it pack its arguments
 * into an Object array for forceWrite. The class holds no fields besides final constants, and its
 * last two methods end an EventInstance through either the context's EventManager or a given one.
 */
package com.renrevia.request.cca;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

/**
 * Message definitions and logging helpers for the CCA request handlers.
 */
public class CCARequestLogEvents implements MessageConstants, EventConstants
{
    private static final String __ident = "$Revision: 6225 $";

    /**
     * Module string passed as the first argument of every MessageDefinition.create call below; it
     * is the same text as this class's package name, so all definitions here share one module.
     */
    private static final String CCA_REQUEST_MODULE = "com.renrevia.request.cca";

    //DEFINITIONS

    public static final MessageDefinition REQUEST_HANDLER_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "REQUEST_HANDLER_START",
                                  5,
                                  2 ,
                                  0  );

    /**
     * Across all definitions here the third create argument is 1, 3 or 5 and the fifth is always
     * 0. The fourth equals the number of values that the matching helper puts in its Object array.
     * Here the helper passes only handlerName, so the fourth is 1; REQUEST_HANDLER_START above
     * passes handlerName and requestType and has 2.
     */
    public static final MessageDefinition REQUEST_INITIALIZING =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "REQUEST_INITIALIZING",
                                  5,
                                  1 ,
                                  0  );

    /**
     * Its helper passes five values in the order handlerName, url, userName, clientName, urn, and
     * the fourth create argument is 5, the same as that count.
     */
    public static final MessageDefinition CRM_GET_GATEWAY_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_GET_GATEWAY_START",
                                  5,
                                  5 ,
                                  0  );

    /**
     * Its helper passes handlerName and the gateway object gw. Because gw is typed Object,
     * whatever reference the caller supplies goes into the array unconverted.
     */
    public static final MessageDefinition CRM_GET_GATEWAY_SUCCEEDED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_GET_GATEWAY_SUCCEEDED",
                                  3,
                                  2 ,
                                  0  );

    /**
     * Paired with logCrmGetGatewayFailed, which puts the Throwable itself at index 1 of the array
     * rather than a message taken from it.
     */
    public static final MessageDefinition CRM_GET_GATEWAY_FAILED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_GET_GATEWAY_FAILED",
                                  1,
                                  2 ,
                                  0  );

    /**
     * Its helper takes a key string and an Object value in place of a requestType, giving the
     * order handlerName, key, value.
     */
    public static final MessageDefinition KEY_VALUE =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "KEY_VALUE",
                                  5,
                                  3 ,
                                  0  );

    /**
     * Built with the same three numbers as REQUEST_HANDLER_START (5, 2, 0), and both helpers pass
     * the same two values; only the name string differs, so shouldWrite is asked about each
     * definition on its own.
     */
    public static final MessageDefinition REQUEST_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "REQUEST_START",
                                  5,
                                  2 ,
                                  0  );

    /**
     * Its helper passes handlerName, requestType and linkedDateMask, three values.
     */
    public static final MessageDefinition DATE_CHANGED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "DATE_CHANGED",
                                  3,
                                  3 ,
                                  0  );

    /**
     * Its helper passes handlerName, requestType, dateMask and then the Throwable, four values in
     * all.
     */
    public static final MessageDefinition INCORRECT_DATE_FORMAT =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "INCORRECT_DATE_FORMAT",
                                  1,
                                  4 ,
                                  0  );

    /**
     * Differs from INCORRECT_DATE_FORMAT in carrying both linkedDateMask and defaultDateMask ahead
     * of the Throwable, five values in all, so its fourth create argument is 5 rather than 4.
     */
    public static final MessageDefinition INCORRECT_DATE_FORMAT_USE_DEFAULT =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "INCORRECT_DATE_FORMAT_USE_DEFAULT",
                                  1,
                                  5 ,
                                  0  );

    /**
     * SR_NUMBER, CONTACT_ID, CONTACT_EMAIL and the three EMAIL_ definitions below all use the
     * numbers 3, 3, 0, and their helpers share one shape: handlerName, requestType, then one
     * String.
     */
    public static final MessageDefinition SR_NUMBER =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "SR_NUMBER",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition CONTACT_ID =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CONTACT_ID",
                                  3,
                                  3 ,
                                  0  );

    /**
     * The EMPTY_ definitions (this one, EMPTY_CONTACT_EMAIL, EMPTY_SR_NUMBER and EMPTY_DOC_URL)
     * all use 1, 2, 0. Their helpers pass only handlerName and requestType, never the empty value
     * itself.
     */
    public static final MessageDefinition EMPTY_CONTACT_ID =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "EMPTY_CONTACT_ID",
                                  1,
                                  2 ,
                                  0  );

    public static final MessageDefinition CONTACT_EMAIL =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CONTACT_EMAIL",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition EMPTY_CONTACT_EMAIL =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "EMPTY_CONTACT_EMAIL",
                                  1,
                                  2 ,
                                  0  );

    public static final MessageDefinition EMAIL_STATUS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "EMAIL_STATUS",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition EMAIL_SUBJECT =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "EMAIL_SUBJECT",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition EMAIL_BODY =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "EMAIL_BODY",
                                  3,
                                  3 ,
                                  0  );

    /**
     * The CRM_ADD_ACTIVITY_ entries form the same set as the CRM_UNLINK_ANSWERS_ and
     * CRM_LINK_ANSWERS_ groups: START, SUCCEEDED, TIME, FAILED_WITH_STATUS, FAILED_WITH_ERROR,
     * RETRYING and FAILED_NO_STATUS, with the same three numbers for each matching entry. Only the
     * link group adds a plain FAILED.
     */
    public static final MessageDefinition CRM_ADD_ACTIVITY_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ADD_ACTIVITY_START",
                                  5,
                                  2 ,
                                  0  );

    public static final MessageDefinition CRM_ADD_ACTIVITY_SUCCEEDED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ADD_ACTIVITY_SUCCEEDED",
                                  3,
                                  2 ,
                                  0  );

    /**
     * Its helper boxes the primitive timeMs into a Long, since the argument array holds only
     * Objects.
     */
    public static final MessageDefinition CRM_ADD_ACTIVITY_TIME =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ADD_ACTIVITY_TIME",
                                  3,
                                  3 ,
                                  0  );

    /**
     * Its helper passes a linkStatus string at index 2; FAILED_NO_STATUS below covers the call
     * with no status value at all.
     */
    public static final MessageDefinition CRM_ADD_ACTIVITY_FAILED_WITH_STATUS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ADD_ACTIVITY_FAILED_WITH_STATUS",
                                  1,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_ADD_ACTIVITY_FAILED_WITH_ERROR =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ADD_ACTIVITY_FAILED_WITH_ERROR",
                                  1,
                                  3 ,
                                  0  );

    /**
     * Retrying helpers pass four values: handlerName, requestType, then retryNum and retryTime,
     * both longs boxed as Long.
     */
    public static final MessageDefinition CRM_ADD_ACTIVITY_RETRYING =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ADD_ACTIVITY_RETRYING",
                                  3,
                                  4 ,
                                  0  );

    public static final MessageDefinition CRM_ADD_ACTIVITY_FAILED_NO_STATUS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ADD_ACTIVITY_FAILED_NO_STATUS",
                                  1,
                                  2 ,
                                  0  );

    public static final MessageDefinition EMPTY_SR_NUMBER =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "EMPTY_SR_NUMBER",
                                  1,
                                  2 ,
                                  0  );

    /**
     * The IM_ case-link definitions come as a remove set and an add set with matching shapes. Each
     * has a START with two values, a completion entry with a timeMs, a plural entry with an imIDs
     * string, a singular entry with documentId and srNumber, and SUCCEEDED and FAILED entries with
     * a documentId.
     */
    public static final MessageDefinition IM_REMOVE_CASE_LINKS_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_REMOVE_CASE_LINKS_START",
                                  5,
                                  2 ,
                                  0  );

    public static final MessageDefinition IM_REMOVE_CASE_LINKS_COMPLETE =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_REMOVE_CASE_LINKS_COMPLETE",
                                  5,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_REMOVE_CASE_LINKS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_REMOVE_CASE_LINKS",
                                  5,
                                  3 ,
                                  0  );

    /**
     * Singular link entries carry four values in this order: handlerName, requestType, documentId,
     * srNumber.
     */
    public static final MessageDefinition IM_REMOVE_CASE_LINK =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_REMOVE_CASE_LINK",
                                  5,
                                  4 ,
                                  0  );

    /**
     * IM_INPUT_XML and IM_RESULT both use 3, 3, 0, and each helper passes handlerName, requestType
     * and one String, inputXml or result.
     */
    public static final MessageDefinition IM_INPUT_XML =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_INPUT_XML",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_RESULT =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_RESULT",
                                  3,
                                  3 ,
                                  0  );

    /**
     * Separate from IM_REMOVE_CASE_LINKS_COMPLETE above: both helpers pass a timeMs, but the two
     * definitions have different names and a different third number, 3 here and 5 there.
     */
    public static final MessageDefinition IM_REMOVE_CASE_LINK_COMPLETED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_REMOVE_CASE_LINK_COMPLETED",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_CASE_LINK_NOT_PRESENT =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_CASE_LINK_NOT_PRESENT",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_REMOVE_CASE_LINK_SUCCEEDED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_REMOVE_CASE_LINK_SUCCEEDED",
                                  3,
                                  3 ,
                                  0  );

    /**
     * Like IM_ADD_CASE_LINK_FAILED, this failure entry uses 3 as its third create argument, where
     * most failure definitions here use 1.
     */
    public static final MessageDefinition IM_REMOVE_CASE_LINK_FAILED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_REMOVE_CASE_LINK_FAILED",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_ADD_CASE_LINKS_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ADD_CASE_LINKS_START",
                                  5,
                                  2 ,
                                  0  );

    public static final MessageDefinition IM_ADD_CASE_LINKS_COMPLETED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ADD_CASE_LINKS_COMPLETED",
                                  5,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_ADD_CASE_LINKS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ADD_CASE_LINKS",
                                  5,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_ADD_CASE_LINK =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ADD_CASE_LINK",
                                  5,
                                  4 ,
                                  0  );

    public static final MessageDefinition IM_ADD_CASE_LINK_SUCCEEDED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ADD_CASE_LINK_SUCCEEDED",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_ADD_CASE_LINK_FAILED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ADD_CASE_LINK_FAILED",
                                  3,
                                  3 ,
                                  0  );

    /**
     * Its helper passes one imIDs string, the same shape as IM_REMOVE_CASE_LINKS and
     * IM_ADD_CASE_LINKS.
     */
    public static final MessageDefinition IM_ROLLBACK_CASE_LINKS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ROLLBACK_CASE_LINKS",
                                  5,
                                  3 ,
                                  0  );

    /**
     * Separate from CRM_UNLINK_ANSWERS_FAILED_WITH_ERROR further down, although both helpers pass
     * handlerName, requestType and a Throwable with the same numbers 1, 3, 0.
     */
    public static final MessageDefinition UNLINK_ANSWERS_FAILED_WITH_ERROR =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "UNLINK_ANSWERS_FAILED_WITH_ERROR",
                                  1,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_UNLINK_ANSWERS_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_UNLINK_ANSWERS_START",
                                  5,
                                  2 ,
                                  0  );

    /**
     * Its helper logOutput passes handlerName, requestType and an output String.
     */
    public static final MessageDefinition OUTPUT =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "OUTPUT",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_UNLINK_ANSWERS_SUCCEEDED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_UNLINK_ANSWERS_SUCCEEDED",
                                  3,
                                  2 ,
                                  0  );

    public static final MessageDefinition CRM_UNLINK_ANSWERS_TIME =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_UNLINK_ANSWERS_TIME",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_UNLINK_ANSWERS_FAILED_WITH_STATUS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_UNLINK_ANSWERS_FAILED_WITH_STATUS",
                                  1,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_UNLINK_ANSWERS_FAILED_WITH_ERROR =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_UNLINK_ANSWERS_FAILED_WITH_ERROR",
                                  1,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_UNLINK_ANSWERS_RETRYING =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_UNLINK_ANSWERS_RETRYING",
                                  3,
                                  4 ,
                                  0  );

    public static final MessageDefinition CRM_UNLINK_ANSWERS_FAILED_NO_STATUS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_UNLINK_ANSWERS_FAILED_NO_STATUS",
                                  1,
                                  2 ,
                                  0  );

    /**
     * Carries only handlerName and requestType; no exception object reaches this message.
     */
    public static final MessageDefinition THREAD_INTERRUPTED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "THREAD_INTERRUPTED",
                                  1,
                                  2 ,
                                  0  );

    /**
     * Its helper passes the crmodUrl string as its third value.
     */
    public static final MessageDefinition CRM_COMMUNICATION_ERROR =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_COMMUNICATION_ERROR",
                                  1,
                                  3 ,
                                  0  );

    /**
     * This rollback group has only START, SUCCEEDED and FAILED_WITH_ERROR, using the same numbers
     * as the matching CRM_ADD_ACTIVITY_ entries.
     */
    public static final MessageDefinition CRM_ROLLBACK_UNLINK_ANSWERS_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ROLLBACK_UNLINK_ANSWERS_START",
                                  5,
                                  2 ,
                                  0  );

    public static final MessageDefinition CRM_ROLLBACK_UNLINK_ANSWERS_SUCCEEDED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ROLLBACK_UNLINK_ANSWERS_SUCCEEDED",
                                  3,
                                  2 ,
                                  0  );

    public static final MessageDefinition CRM_ROLLBACK_UNLINK_ANSWERS_FAILED_WITH_ERROR =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_ROLLBACK_UNLINK_ANSWERS_FAILED_WITH_ERROR",
                                  1,
                                  3 ,
                                  0  );

    /**
     * Every IM_ROLLBACK_ANSWERS_ helper passes a state string after requestType. COMPLETED adds
     * timeMs and FAILED_WITH_ERROR adds a Throwable, which raises each of those to four values.
     */
    public static final MessageDefinition IM_ROLLBACK_ANSWERS_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ROLLBACK_ANSWERS_START",
                                  5,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_ROLLBACK_ANSWERS_SUCCEEDED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ROLLBACK_ANSWERS_SUCCEEDED",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_ROLLBACK_ANSWERS_COMPLETED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ROLLBACK_ANSWERS_COMPLETED",
                                  3,
                                  4 ,
                                  0  );

    public static final MessageDefinition IM_ROLLBACK_ANSWERS_FAILED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ROLLBACK_ANSWERS_FAILED",
                                  1,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_ROLLBACK_ANSWERS_FAILED_WITH_ERROR =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_ROLLBACK_ANSWERS_FAILED_WITH_ERROR",
                                  1,
                                  4 ,
                                  0  );

    /**
     * ANSWER_LIST and ANSWER take an Object rather than a String as their third value, and the
     * reference is stored in the array exactly as passed.
     */
    public static final MessageDefinition ANSWER_LIST =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "ANSWER_LIST",
                                  3,
                                  3 ,
                                  0  );

    /**
     * IM_LINK_DOC group: the plain entry and FAILED pass two values, FAILED_WITH_ERROR adds the
     * Throwable, and ALREADY_LINKED and SKIPPED add a documentId.
     */
    public static final MessageDefinition IM_LINK_DOC =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_LINK_DOC",
                                  5,
                                  2 ,
                                  0  );

    public static final MessageDefinition IM_LINK_DOC_FAILED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_LINK_DOC_FAILED",
                                  1,
                                  2 ,
                                  0  );

    public static final MessageDefinition IM_LINK_DOC_FAILED_WITH_ERROR =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_LINK_DOC_FAILED_WITH_ERROR",
                                  1,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_LINK_DOC_ALREADY_LINKED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_LINK_DOC_ALREADY_LINKED",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition IM_LINK_DOC_SKIPPED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "IM_LINK_DOC_SKIPPED",
                                  3,
                                  3 ,
                                  0  );

    /**
     * Its helper passes handlerName, requestType and the Throwable.
     */
    public static final MessageDefinition FAILED_TO_INITALIZE_LINKED_ANSWERS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "FAILED_TO_INITALIZE_LINKED_ANSWERS",
                                  1,
                                  3 ,
                                  0  );

    /**
     * The only definition whose helper takes a boolean, which is boxed to Boolean before it goes
     * into the array.
     */
    public static final MessageDefinition LINKED_ANSWER_CLICK_THRU =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "LINKED_ANSWER_CLICK_THRU",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition DOC_URL =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "DOC_URL",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition EMPTY_DOC_URL =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "EMPTY_DOC_URL",
                                  1,
                                  2 ,
                                  0  );

    public static final MessageDefinition KEY =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "KEY",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition ANSWER =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "ANSWER",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition SIEBEL_INPUT_XML =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "SIEBEL_INPUT_XML",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition CONTEXT_URL =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CONTEXT_URL",
                                  3,
                                  3 ,
                                  0  );

    /**
     * Its helper passes extResponseContext as an Object, like ANSWER and ANSWER_LIST.
     */
    public static final MessageDefinition EXTERNAL_RESPONSE_CONTEXT =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "EXTERNAL_RESPONSE_CONTEXT",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition CONTEXT_PROCESSING_KEY =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CONTEXT_PROCESSING_KEY",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_LINK_ANSWERS_START =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_LINK_ANSWERS_START",
                                  5,
                                  2 ,
                                  0  );

    public static final MessageDefinition CRM_LINK_ANSWERS_SUCCEEDED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_LINK_ANSWERS_SUCCEEDED",
                                  3,
                                  2 ,
                                  0  );

    public static final MessageDefinition CRM_LINK_ANSWERS_TIME =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_LINK_ANSWERS_TIME",
                                  3,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_LINK_ANSWERS_FAILED_WITH_STATUS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_LINK_ANSWERS_FAILED_WITH_STATUS",
                                  1,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_LINK_ANSWERS_FAILED_WITH_ERROR =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_LINK_ANSWERS_FAILED_WITH_ERROR",
                                  1,
                                  3 ,
                                  0  );

    /**
     * CRM_LINK_ANSWERS_FAILED and CRM_LINK_ANSWERS_FAILED_WITH_STATUS have the same numbers and
     * the same helper shape (a linkStatus string), so which one a message is recorded under
     * depends only on which helper the caller invokes.
     */
    public static final MessageDefinition CRM_LINK_ANSWERS_FAILED =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_LINK_ANSWERS_FAILED",
                                  1,
                                  3 ,
                                  0  );

    public static final MessageDefinition CRM_LINK_ANSWERS_RETRYING =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_LINK_ANSWERS_RETRYING",
                                  3,
                                  4 ,
                                  0  );

    public static final MessageDefinition CRM_LINK_ANSWERS_FAILED_NO_STATUS =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "CRM_LINK_ANSWERS_FAILED_NO_STATUS",
                                  1,
                                  2 ,
                                  0  );

    /**
     * Its helper passes timeMs boxed to Long at index 2.
     */
    public static final MessageDefinition TIME_REQUEST =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "TIME_REQUEST",
                                  3,
                                  3 ,
                                  0  );

    /**
     * Its helper passes handlerName and the requestType string as received.
     */
    public static final MessageDefinition UNKNOWN_REQUEST_TYPE =
        MessageDefinition.create( CCA_REQUEST_MODULE,
                                  "UNKNOWN_REQUEST_TYPE",
                                  1,
                                  2 ,
                                  0  );

    //LOGGING CALLBACK FUNCTIONS
    //============================================================
    //Accessed, by default, through the renrevia context.
    //============================================================

    public static final void logRequestHandlerStart
        ( String handlerName,
          String requestType ) {
        // The context is looked up on every call, so the writer used is whichever one
        // Execution.context() returns at that moment. Every helper below that takes no LogWriter
        // follows this same look-up-then-delegate pattern.
        LogWriter __log = Execution.context()
                                   .log();
        // Forwards the arguments in unchanged order, so either overload produces the same array.
        logRequestHandlerStart( __log, handlerName, requestType );
    }

    /**
     * Takes the writer explicitly, which lets a caller that already holds a LogWriter skip the
     * context lookup. A null __log fails with NullPointerException at the shouldWrite call.
     */
    public static final void logRequestHandlerStart
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // shouldWrite is checked first so that, when it returns false, no Object array is
        // allocated and forceWrite is never reached for this definition.
        if ( __log.shouldWrite( REQUEST_HANDLER_START ) ) {
            // The array order is the order the values reach forceWrite: index 0 is handlerName and
            // index 1 is requestType.
            __log.forceWrite( REQUEST_HANDLER_START,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logRequestInitializing
        ( String handlerName ) {
        // Same look-up-then-delegate step as logRequestHandlerStart; nothing is cached between
        // calls.
        LogWriter __log = Execution.context()
                                   .log();
        logRequestInitializing( __log, handlerName );
    }

    public static final void logRequestInitializing
        ( LogWriter __log,
          String handlerName  ) {
        // Builds a one-element array; with handlerName "H" the writer receives new Object[] { "H"
        // }.
        if ( __log.shouldWrite( REQUEST_INITIALIZING ) ) {
            __log.forceWrite( REQUEST_INITIALIZING,
                              new Object[] { handlerName } );

        }
    }

    public static final void logCrmGetGatewayStart
        ( String handlerName,
          String url,
          String userName,
          String clientName,
          String urn ) {
        LogWriter __log = Execution.context()
                                   .log();
        // All five gateway parameters are forwarded in declaration order.
        logCrmGetGatewayStart( __log, handlerName, url, userName, clientName, urn );
    }

    public static final void logCrmGetGatewayStart
        ( LogWriter __log,
          String handlerName,
          String url,
          String userName,
          String clientName,
          String urn  ) {
        // For handlerName "H", url "U", userName "N", clientName "C" and urn "R" the array is {
        // "H", "U", "N", "C", "R" }. Swapping two String arguments at a call site still compiles
        // but moves those values into each other's slots.
        if ( __log.shouldWrite( CRM_GET_GATEWAY_START ) ) {
            __log.forceWrite( CRM_GET_GATEWAY_START,
                              new Object[] { handlerName, url, userName, clientName, urn } );

        }
    }

    public static final void logCrmGetGatewaySucceeded
        ( String handlerName,
          Object gw ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmGetGatewaySucceeded( __log, handlerName, gw );
    }

    public static final void logCrmGetGatewaySucceeded
        ( LogWriter __log,
          String handlerName,
          Object gw  ) {
        // gw is stored in the array as the same reference, with no string conversion in this
        // method.
        if ( __log.shouldWrite( CRM_GET_GATEWAY_SUCCEEDED ) ) {
            __log.forceWrite( CRM_GET_GATEWAY_SUCCEEDED,
                              new Object[] { handlerName, gw } );

        }
    }

    public static final void logCrmGetGatewayFailed
        ( String handlerName,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmGetGatewayFailed( __log, handlerName, ex );
    }

    public static final void logCrmGetGatewayFailed
        ( LogWriter __log,
          String handlerName,
          Throwable ex  ) {
        // The Throwable sits at index 1 of the array; this method extracts no message or stack
        // trace from it.
        if ( __log.shouldWrite( CRM_GET_GATEWAY_FAILED ) ) {
            __log.forceWrite( CRM_GET_GATEWAY_FAILED,
                              new Object[] { handlerName, ex } );

        }
    }

    public static final void logKeyValue
        ( String handlerName,
          String key,
          Object value ) {
        LogWriter __log = Execution.context()
                                   .log();
        logKeyValue( __log, handlerName, key, value );
    }

    public static final void logKeyValue
        ( LogWriter __log,
          String handlerName,
          String key,
          Object value  ) {
        // value may be any Object, including a boxed number, and is stored as given at index 2.
        if ( __log.shouldWrite( KEY_VALUE ) ) {
            __log.forceWrite( KEY_VALUE,
                              new Object[] { handlerName, key, value } );

        }
    }

    public static final void logRequestStart
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logRequestStart( __log, handlerName, requestType );
    }

    public static final void logRequestStart
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Writes the same two values as logRequestHandlerStart, but the check and the write use
        // REQUEST_START, so shouldWrite decides for this definition separately.
        if ( __log.shouldWrite( REQUEST_START ) ) {
            __log.forceWrite( REQUEST_START,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logDateChanged
        ( String handlerName,
          String requestType,
          String linkedDateMask ) {
        LogWriter __log = Execution.context()
                                   .log();
        logDateChanged( __log, handlerName, requestType, linkedDateMask );
    }

    public static final void logDateChanged
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String linkedDateMask  ) {
        // linkedDateMask lands at index 2, after handlerName and requestType.
        if ( __log.shouldWrite( DATE_CHANGED ) ) {
            __log.forceWrite( DATE_CHANGED,
                              new Object[] { handlerName, requestType, linkedDateMask } );

        }
    }

    public static final void logIncorrectDateFormat
        ( String handlerName,
          String requestType,
          String dateMask,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logIncorrectDateFormat( __log, handlerName, requestType, dateMask, ex );
    }

    public static final void logIncorrectDateFormat
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String dateMask,
          Throwable ex  ) {
        // Four values: handlerName, requestType, dateMask, then the Throwable at index 3.
        if ( __log.shouldWrite( INCORRECT_DATE_FORMAT ) ) {
            __log.forceWrite( INCORRECT_DATE_FORMAT,
                              new Object[] { handlerName, requestType, dateMask, ex } );

        }
    }

    public static final void logIncorrectDateFormatUseDefault
        ( String handlerName,
          String requestType,
          String linkedDateMask,
          String defaultDateMask,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logIncorrectDateFormatUseDefault( __log, handlerName, requestType, linkedDateMask, defaultDateMask, ex );
    }

    public static final void logIncorrectDateFormatUseDefault
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String linkedDateMask,
          String defaultDateMask,
          Throwable ex  ) {
        // Five values, with linkedDateMask before defaultDateMask. Passing the two masks reversed
        // at a call site would swap them in the message with no compile error, since both are
        // Strings.
        if ( __log.shouldWrite( INCORRECT_DATE_FORMAT_USE_DEFAULT ) ) {
            __log.forceWrite( INCORRECT_DATE_FORMAT_USE_DEFAULT,
                              new Object[] { handlerName, requestType, linkedDateMask, defaultDateMask, ex } );

        }
    }

    public static final void logSrNumber
        ( String handlerName,
          String requestType,
          String srNumber ) {
        LogWriter __log = Execution.context()
                                   .log();
        logSrNumber( __log, handlerName, requestType, srNumber );
    }

    public static final void logSrNumber
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String srNumber  ) {
        // srNumber is written as given, even when empty; logEmptySrNumber is a separate helper
        // with its own definition.
        if ( __log.shouldWrite( SR_NUMBER ) ) {
            __log.forceWrite( SR_NUMBER,
                              new Object[] { handlerName, requestType, srNumber } );

        }
    }

    public static final void logContactId
        ( String handlerName,
          String requestType,
          String contactId ) {
        LogWriter __log = Execution.context()
                                   .log();
        logContactId( __log, handlerName, requestType, contactId );
    }

    public static final void logContactId
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String contactId  ) {
        // contactId goes to index 2; this helper does not test it for null or emptiness.
        if ( __log.shouldWrite( CONTACT_ID ) ) {
            __log.forceWrite( CONTACT_ID,
                              new Object[] { handlerName, requestType, contactId } );

        }
    }

    public static final void logEmptyContactId
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logEmptyContactId( __log, handlerName, requestType );
    }

    public static final void logEmptyContactId
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Tests nothing about a contact id. It writes two values whenever shouldWrite allows and
        // leaves the emptiness test to the caller.
        if ( __log.shouldWrite( EMPTY_CONTACT_ID ) ) {
            __log.forceWrite( EMPTY_CONTACT_ID,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logContactEmail
        ( String handlerName,
          String requestType,
          String contactEmail ) {
        LogWriter __log = Execution.context()
                                   .log();
        logContactEmail( __log, handlerName, requestType, contactEmail );
    }

    public static final void logContactEmail
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String contactEmail  ) {
        // contactEmail is placed at index 2 unchanged.
        if ( __log.shouldWrite( CONTACT_EMAIL ) ) {
            __log.forceWrite( CONTACT_EMAIL,
                              new Object[] { handlerName, requestType, contactEmail } );

        }
    }

    public static final void logEmptyContactEmail
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logEmptyContactEmail( __log, handlerName, requestType );
    }

    public static final void logEmptyContactEmail
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Like logEmptyContactId, this writes only handlerName and requestType under its own
        // EMPTY_ definition.
        if ( __log.shouldWrite( EMPTY_CONTACT_EMAIL ) ) {
            __log.forceWrite( EMPTY_CONTACT_EMAIL,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logEmailStatus
        ( String handlerName,
          String requestType,
          String emailStatus ) {
        LogWriter __log = Execution.context()
                                   .log();
        logEmailStatus( __log, handlerName, requestType, emailStatus );
    }

    public static final void logEmailStatus
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String emailStatus  ) {
        // emailStatus goes to index 2 as a String.
        if ( __log.shouldWrite( EMAIL_STATUS ) ) {
            __log.forceWrite( EMAIL_STATUS,
                              new Object[] { handlerName, requestType, emailStatus } );

        }
    }

    public static final void logEmailSubject
        ( String handlerName,
          String requestType,
          String emailSubject ) {
        LogWriter __log = Execution.context()
                                   .log();
        logEmailSubject( __log, handlerName, requestType, emailSubject );
    }

    public static final void logEmailSubject
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String emailSubject  ) {
        // emailSubject goes to index 2 as a String, with no trimming here.
        if ( __log.shouldWrite( EMAIL_SUBJECT ) ) {
            __log.forceWrite( EMAIL_SUBJECT,
                              new Object[] { handlerName, requestType, emailSubject } );

        }
    }

    public static final void logEmailBody
        ( String handlerName,
          String requestType,
          String emailBody ) {
        LogWriter __log = Execution.context()
                                   .log();
        logEmailBody( __log, handlerName, requestType, emailBody );
    }

    public static final void logEmailBody
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String emailBody  ) {
        // emailBody is passed whole; this method neither truncates nor escapes it, whatever its
        // length.
        if ( __log.shouldWrite( EMAIL_BODY ) ) {
            __log.forceWrite( EMAIL_BODY,
                              new Object[] { handlerName, requestType, emailBody } );

        }
    }

    public static final void logCrmAddActivityStart
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmAddActivityStart( __log, handlerName, requestType );
    }

    public static final void logCrmAddActivityStart
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Start of the add-activity sequence: two values, checked against CRM_ADD_ACTIVITY_START.
        if ( __log.shouldWrite( CRM_ADD_ACTIVITY_START ) ) {
            __log.forceWrite( CRM_ADD_ACTIVITY_START,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logCrmAddActivitySucceeded
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmAddActivitySucceeded( __log, handlerName, requestType );
    }

    public static final void logCrmAddActivitySucceeded
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Same two values as the start helper, but written under CRM_ADD_ACTIVITY_SUCCEEDED.
        if ( __log.shouldWrite( CRM_ADD_ACTIVITY_SUCCEEDED ) ) {
            __log.forceWrite( CRM_ADD_ACTIVITY_SUCCEEDED,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logCrmAddActivityTime
        ( String handlerName,
          String requestType,
          long timeMs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmAddActivityTime( __log, handlerName, requestType, timeMs );
    }

    public static final void logCrmAddActivityTime
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long timeMs  ) {
        // Boxing happens inside the guard, so a Long is allocated only when shouldWrite returns
        // true. For timeMs 250 the array is { handlerName, requestType, Long 250 }.
        if ( __log.shouldWrite( CRM_ADD_ACTIVITY_TIME ) ) {
            __log.forceWrite( CRM_ADD_ACTIVITY_TIME,
                              new Object[] { handlerName, requestType, new Long( timeMs ) } );

        }
    }

    public static final void logCrmAddActivityFailedWithStatus
        ( String handlerName,
          String requestType,
          String linkStatus ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmAddActivityFailedWithStatus( __log, handlerName, requestType, linkStatus );
    }

    public static final void logCrmAddActivityFailedWithStatus
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String linkStatus  ) {
        // linkStatus goes to index 2 as a String.
        if ( __log.shouldWrite( CRM_ADD_ACTIVITY_FAILED_WITH_STATUS ) ) {
            __log.forceWrite( CRM_ADD_ACTIVITY_FAILED_WITH_STATUS,
                              new Object[] { handlerName, requestType, linkStatus } );

        }
    }

    public static final void logCrmAddActivityFailedWithError
        ( String handlerName,
          String requestType,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmAddActivityFailedWithError( __log, handlerName, requestType, ex );
    }

    public static final void logCrmAddActivityFailedWithError
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Throwable ex  ) {
        // The Throwable goes to index 2 of a three-element array.
        if ( __log.shouldWrite( CRM_ADD_ACTIVITY_FAILED_WITH_ERROR ) ) {
            __log.forceWrite( CRM_ADD_ACTIVITY_FAILED_WITH_ERROR,
                              new Object[] { handlerName, requestType, ex } );

        }
    }

    public static final void logCrmAddActivityRetrying
        ( String handlerName,
          String requestType,
          long retryNum,
          long retryTime ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmAddActivityRetrying( __log, handlerName, requestType, retryNum, retryTime );
    }

    public static final void logCrmAddActivityRetrying
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long retryNum,
          long retryTime  ) {
        // For retryNum 2 and retryTime 500 the array is { handlerName, requestType, Long 2, Long
        // 500 }, with each long boxed separately inside the guard.
        if ( __log.shouldWrite( CRM_ADD_ACTIVITY_RETRYING ) ) {
            __log.forceWrite( CRM_ADD_ACTIVITY_RETRYING,
                              new Object[] { handlerName, requestType, new Long( retryNum ), new Long( retryTime ) } );

        }
    }

    public static final void logCrmAddActivityFailedNoStatus
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmAddActivityFailedNoStatus( __log, handlerName, requestType );
    }

    public static final void logCrmAddActivityFailedNoStatus
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Only handlerName and requestType are written; there is no status slot in this array.
        if ( __log.shouldWrite( CRM_ADD_ACTIVITY_FAILED_NO_STATUS ) ) {
            __log.forceWrite( CRM_ADD_ACTIVITY_FAILED_NO_STATUS,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logEmptySrNumber
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logEmptySrNumber( __log, handlerName, requestType );
    }

    public static final void logEmptySrNumber
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Writes two values; the caller decides the service request number was empty before
        // calling.
        if ( __log.shouldWrite( EMPTY_SR_NUMBER ) ) {
            __log.forceWrite( EMPTY_SR_NUMBER,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logImRemoveCaseLinksStart
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRemoveCaseLinksStart( __log, handlerName, requestType );
    }

    public static final void logImRemoveCaseLinksStart
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Opens the remove-case-links sequence with two values.
        if ( __log.shouldWrite( IM_REMOVE_CASE_LINKS_START ) ) {
            __log.forceWrite( IM_REMOVE_CASE_LINKS_START,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logImRemoveCaseLinksComplete
        ( String handlerName,
          String requestType,
          long timeMs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRemoveCaseLinksComplete( __log, handlerName, requestType, timeMs );
    }

    public static final void logImRemoveCaseLinksComplete
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long timeMs  ) {
        // timeMs is boxed to Long at index 2, only when shouldWrite allows.
        if ( __log.shouldWrite( IM_REMOVE_CASE_LINKS_COMPLETE ) ) {
            __log.forceWrite( IM_REMOVE_CASE_LINKS_COMPLETE,
                              new Object[] { handlerName, requestType, new Long( timeMs ) } );

        }
    }

    public static final void logImRemoveCaseLinks
        ( String handlerName,
          String requestType,
          String imIDs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRemoveCaseLinks( __log, handlerName, requestType, imIDs );
    }

    public static final void logImRemoveCaseLinks
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String imIDs  ) {
        // imIDs is one String, and this method neither splits nor formats it.
        if ( __log.shouldWrite( IM_REMOVE_CASE_LINKS ) ) {
            __log.forceWrite( IM_REMOVE_CASE_LINKS,
                              new Object[] { handlerName, requestType, imIDs } );

        }
    }

    public static final void logImRemoveCaseLink
        ( String handlerName,
          String requestType,
          String documentId,
          String srNumber ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRemoveCaseLink( __log, handlerName, requestType, documentId, srNumber );
    }

    public static final void logImRemoveCaseLink
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId,
          String srNumber  ) {
        // For documentId "D" and srNumber "S" the array is { handlerName, requestType, "D", "S" };
        // documentId comes first.
        if ( __log.shouldWrite( IM_REMOVE_CASE_LINK ) ) {
            __log.forceWrite( IM_REMOVE_CASE_LINK,
                              new Object[] { handlerName, requestType, documentId, srNumber } );

        }
    }

    public static final void logImInputXml
        ( String handlerName,
          String requestType,
          String inputXml ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImInputXml( __log, handlerName, requestType, inputXml );
    }

    public static final void logImInputXml
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String inputXml  ) {
        // inputXml is written whole as the third value.
        if ( __log.shouldWrite( IM_INPUT_XML ) ) {
            __log.forceWrite( IM_INPUT_XML,
                              new Object[] { handlerName, requestType, inputXml } );

        }
    }

    public static final void logImResult
        ( String handlerName,
          String requestType,
          String result ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImResult( __log, handlerName, requestType, result );
    }

    public static final void logImResult
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String result  ) {
        // result is written whole as the third value.
        if ( __log.shouldWrite( IM_RESULT ) ) {
            __log.forceWrite( IM_RESULT,
                              new Object[] { handlerName, requestType, result } );

        }
    }

    public static final void logImRemoveCaseLinkCompleted
        ( String handlerName,
          String requestType,
          long timeMs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRemoveCaseLinkCompleted( __log, handlerName, requestType, timeMs );
    }

    public static final void logImRemoveCaseLinkCompleted
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long timeMs  ) {
        // Same boxing of timeMs as logImRemoveCaseLinksComplete, but checked and written against
        // IM_REMOVE_CASE_LINK_COMPLETED.
        if ( __log.shouldWrite( IM_REMOVE_CASE_LINK_COMPLETED ) ) {
            __log.forceWrite( IM_REMOVE_CASE_LINK_COMPLETED,
                              new Object[] { handlerName, requestType, new Long( timeMs ) } );

        }
    }

    public static final void logImCaseLinkNotPresent
        ( String handlerName,
          String requestType,
          String documentId ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImCaseLinkNotPresent( __log, handlerName, requestType, documentId );
    }

    public static final void logImCaseLinkNotPresent
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId  ) {
        // documentId goes to index 2; this definition exists only in the remove set.
        if ( __log.shouldWrite( IM_CASE_LINK_NOT_PRESENT ) ) {
            __log.forceWrite( IM_CASE_LINK_NOT_PRESENT,
                              new Object[] { handlerName, requestType, documentId } );

        }
    }

    public static final void logImRemoveCaseLinkSucceeded
        ( String handlerName,
          String requestType,
          String documentId ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRemoveCaseLinkSucceeded( __log, handlerName, requestType, documentId );
    }

    public static final void logImRemoveCaseLinkSucceeded
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId  ) {
        // Writes the documentId under IM_REMOVE_CASE_LINK_SUCCEEDED.
        if ( __log.shouldWrite( IM_REMOVE_CASE_LINK_SUCCEEDED ) ) {
            __log.forceWrite( IM_REMOVE_CASE_LINK_SUCCEEDED,
                              new Object[] { handlerName, requestType, documentId } );

        }
    }

    public static final void logImRemoveCaseLinkFailed
        ( String handlerName,
          String requestType,
          String documentId ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRemoveCaseLinkFailed( __log, handlerName, requestType, documentId );
    }

    public static final void logImRemoveCaseLinkFailed
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId  ) {
        // Writes the documentId under IM_REMOVE_CASE_LINK_FAILED; no Throwable is passed here.
        if ( __log.shouldWrite( IM_REMOVE_CASE_LINK_FAILED ) ) {
            __log.forceWrite( IM_REMOVE_CASE_LINK_FAILED,
                              new Object[] { handlerName, requestType, documentId } );

        }
    }

    public static final void logImAddCaseLinksStart
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImAddCaseLinksStart( __log, handlerName, requestType );
    }

    public static final void logImAddCaseLinksStart
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Opens the add-case-links sequence with two values, mirroring logImRemoveCaseLinksStart.
        if ( __log.shouldWrite( IM_ADD_CASE_LINKS_START ) ) {
            __log.forceWrite( IM_ADD_CASE_LINKS_START,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logImAddCaseLinksCompleted
        ( String handlerName,
          String requestType,
          long timeMs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImAddCaseLinksCompleted( __log, handlerName, requestType, timeMs );
    }

    public static final void logImAddCaseLinksCompleted
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long timeMs  ) {
        // timeMs is boxed to Long at index 2.
        if ( __log.shouldWrite( IM_ADD_CASE_LINKS_COMPLETED ) ) {
            __log.forceWrite( IM_ADD_CASE_LINKS_COMPLETED,
                              new Object[] { handlerName, requestType, new Long( timeMs ) } );

        }
    }

    public static final void logImAddCaseLinks
        ( String handlerName,
          String requestType,
          String imIDs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImAddCaseLinks( __log, handlerName, requestType, imIDs );
    }

    public static final void logImAddCaseLinks
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String imIDs  ) {
        // imIDs is passed as a single String at index 2.
        if ( __log.shouldWrite( IM_ADD_CASE_LINKS ) ) {
            __log.forceWrite( IM_ADD_CASE_LINKS,
                              new Object[] { handlerName, requestType, imIDs } );

        }
    }

    public static final void logImAddCaseLink
        ( String handlerName,
          String requestType,
          String documentId,
          String srNumber ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImAddCaseLink( __log, handlerName, requestType, documentId, srNumber );
    }

    public static final void logImAddCaseLink
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId,
          String srNumber  ) {
        // Same order as the remove form: documentId at index 2, srNumber at index 3.
        if ( __log.shouldWrite( IM_ADD_CASE_LINK ) ) {
            __log.forceWrite( IM_ADD_CASE_LINK,
                              new Object[] { handlerName, requestType, documentId, srNumber } );

        }
    }

    public static final void logImAddCaseLinkSucceeded
        ( String handlerName,
          String requestType,
          String documentId ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImAddCaseLinkSucceeded( __log, handlerName, requestType, documentId );
    }

    public static final void logImAddCaseLinkSucceeded
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId  ) {
        // documentId goes to index 2 under IM_ADD_CASE_LINK_SUCCEEDED.
        if ( __log.shouldWrite( IM_ADD_CASE_LINK_SUCCEEDED ) ) {
            __log.forceWrite( IM_ADD_CASE_LINK_SUCCEEDED,
                              new Object[] { handlerName, requestType, documentId } );

        }
    }

    public static final void logImAddCaseLinkFailed
        ( String handlerName,
          String requestType,
          String documentId ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImAddCaseLinkFailed( __log, handlerName, requestType, documentId );
    }

    public static final void logImAddCaseLinkFailed
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId  ) {
        // documentId goes to index 2 under IM_ADD_CASE_LINK_FAILED, with no error object.
        if ( __log.shouldWrite( IM_ADD_CASE_LINK_FAILED ) ) {
            __log.forceWrite( IM_ADD_CASE_LINK_FAILED,
                              new Object[] { handlerName, requestType, documentId } );

        }
    }

    public static final void logImRollbackCaseLinks
        ( String handlerName,
          String requestType,
          String imIDs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRollbackCaseLinks( __log, handlerName, requestType, imIDs );
    }

    public static final void logImRollbackCaseLinks
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String imIDs  ) {
        // imIDs is passed as one String at index 2, the same shape as the add and remove plural
        // helpers.
        if ( __log.shouldWrite( IM_ROLLBACK_CASE_LINKS ) ) {
            __log.forceWrite( IM_ROLLBACK_CASE_LINKS,
                              new Object[] { handlerName, requestType, imIDs } );

        }
    }

    public static final void logUnlinkAnswersFailedWithError
        ( String handlerName,
          String requestType,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logUnlinkAnswersFailedWithError( __log, handlerName, requestType, ex );
    }

    public static final void logUnlinkAnswersFailedWithError
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Throwable ex  ) {
        // The Throwable is at index 2 under UNLINK_ANSWERS_FAILED_WITH_ERROR, a different
        // definition from the one logCrmUnlinkAnswersFailedWithError uses.
        if ( __log.shouldWrite( UNLINK_ANSWERS_FAILED_WITH_ERROR ) ) {
            __log.forceWrite( UNLINK_ANSWERS_FAILED_WITH_ERROR,
                              new Object[] { handlerName, requestType, ex } );

        }
    }

    public static final void logCrmUnlinkAnswersStart
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmUnlinkAnswersStart( __log, handlerName, requestType );
    }

    public static final void logCrmUnlinkAnswersStart
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Opens the unlink sequence with two values.
        if ( __log.shouldWrite( CRM_UNLINK_ANSWERS_START ) ) {
            __log.forceWrite( CRM_UNLINK_ANSWERS_START,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logOutput
        ( String handlerName,
          String requestType,
          String output ) {
        LogWriter __log = Execution.context()
                                   .log();
        logOutput( __log, handlerName, requestType, output );
    }

    public static final void logOutput
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String output  ) {
        // output goes to index 2 as a String.
        if ( __log.shouldWrite( OUTPUT ) ) {
            __log.forceWrite( OUTPUT,
                              new Object[] { handlerName, requestType, output } );

        }
    }

    public static final void logCrmUnlinkAnswersSucceeded
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmUnlinkAnswersSucceeded( __log, handlerName, requestType );
    }

    public static final void logCrmUnlinkAnswersSucceeded
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values under CRM_UNLINK_ANSWERS_SUCCEEDED.
        if ( __log.shouldWrite( CRM_UNLINK_ANSWERS_SUCCEEDED ) ) {
            __log.forceWrite( CRM_UNLINK_ANSWERS_SUCCEEDED,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logCrmUnlinkAnswersTime
        ( String handlerName,
          String requestType,
          long timeMs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmUnlinkAnswersTime( __log, handlerName, requestType, timeMs );
    }

    public static final void logCrmUnlinkAnswersTime
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long timeMs  ) {
        // timeMs is boxed to Long at index 2.
        if ( __log.shouldWrite( CRM_UNLINK_ANSWERS_TIME ) ) {
            __log.forceWrite( CRM_UNLINK_ANSWERS_TIME,
                              new Object[] { handlerName, requestType, new Long( timeMs ) } );

        }
    }

    public static final void logCrmUnlinkAnswersFailedWithStatus
        ( String handlerName,
          String requestType,
          String linkStatus ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmUnlinkAnswersFailedWithStatus( __log, handlerName, requestType, linkStatus );
    }

    public static final void logCrmUnlinkAnswersFailedWithStatus
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String linkStatus  ) {
        // linkStatus goes to index 2 as a String.
        if ( __log.shouldWrite( CRM_UNLINK_ANSWERS_FAILED_WITH_STATUS ) ) {
            __log.forceWrite( CRM_UNLINK_ANSWERS_FAILED_WITH_STATUS,
                              new Object[] { handlerName, requestType, linkStatus } );

        }
    }

    public static final void logCrmUnlinkAnswersFailedWithError
        ( String handlerName,
          String requestType,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmUnlinkAnswersFailedWithError( __log, handlerName, requestType, ex );
    }

    public static final void logCrmUnlinkAnswersFailedWithError
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Throwable ex  ) {
        // Three values, with the Throwable last.
        if ( __log.shouldWrite( CRM_UNLINK_ANSWERS_FAILED_WITH_ERROR ) ) {
            __log.forceWrite( CRM_UNLINK_ANSWERS_FAILED_WITH_ERROR,
                              new Object[] { handlerName, requestType, ex } );

        }
    }

    public static final void logCrmUnlinkAnswersRetrying
        ( String handlerName,
          String requestType,
          long retryNum,
          long retryTime ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmUnlinkAnswersRetrying( __log, handlerName, requestType, retryNum, retryTime );
    }

    public static final void logCrmUnlinkAnswersRetrying
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long retryNum,
          long retryTime  ) {
        // Four values, with retryNum and retryTime each boxed to Long after the two strings.
        if ( __log.shouldWrite( CRM_UNLINK_ANSWERS_RETRYING ) ) {
            __log.forceWrite( CRM_UNLINK_ANSWERS_RETRYING,
                              new Object[] { handlerName, requestType, new Long( retryNum ), new Long( retryTime ) } );

        }
    }

    public static final void logCrmUnlinkAnswersFailedNoStatus
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmUnlinkAnswersFailedNoStatus( __log, handlerName, requestType );
    }

    public static final void logCrmUnlinkAnswersFailedNoStatus
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values only; there is no status slot.
        if ( __log.shouldWrite( CRM_UNLINK_ANSWERS_FAILED_NO_STATUS ) ) {
            __log.forceWrite( CRM_UNLINK_ANSWERS_FAILED_NO_STATUS,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logThreadInterrupted
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logThreadInterrupted( __log, handlerName, requestType );
    }

    public static final void logThreadInterrupted
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values; nothing about the interruption itself is passed in.
        if ( __log.shouldWrite( THREAD_INTERRUPTED ) ) {
            __log.forceWrite( THREAD_INTERRUPTED,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logCrmCommunicationError
        ( String handlerName,
          String requestType,
          String crmodUrl ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmCommunicationError( __log, handlerName, requestType, crmodUrl );
    }

    public static final void logCrmCommunicationError
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String crmodUrl  ) {
        // crmodUrl goes to index 2 as given.
        if ( __log.shouldWrite( CRM_COMMUNICATION_ERROR ) ) {
            __log.forceWrite( CRM_COMMUNICATION_ERROR,
                              new Object[] { handlerName, requestType, crmodUrl } );

        }
    }

    public static final void logCrmRollbackUnlinkAnswersStart
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmRollbackUnlinkAnswersStart( __log, handlerName, requestType );
    }

    public static final void logCrmRollbackUnlinkAnswersStart
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Opens the rollback-of-unlink sequence with two values.
        if ( __log.shouldWrite( CRM_ROLLBACK_UNLINK_ANSWERS_START ) ) {
            __log.forceWrite( CRM_ROLLBACK_UNLINK_ANSWERS_START,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logCrmRollbackUnlinkAnswersSucceeded
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmRollbackUnlinkAnswersSucceeded( __log, handlerName, requestType );
    }

    public static final void logCrmRollbackUnlinkAnswersSucceeded
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values under CRM_ROLLBACK_UNLINK_ANSWERS_SUCCEEDED.
        if ( __log.shouldWrite( CRM_ROLLBACK_UNLINK_ANSWERS_SUCCEEDED ) ) {
            __log.forceWrite( CRM_ROLLBACK_UNLINK_ANSWERS_SUCCEEDED,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logCrmRollbackUnlinkAnswersFailedWithError
        ( String handlerName,
          String requestType,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmRollbackUnlinkAnswersFailedWithError( __log, handlerName, requestType, ex );
    }

    public static final void logCrmRollbackUnlinkAnswersFailedWithError
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Throwable ex  ) {
        // The Throwable goes to index 2.
        if ( __log.shouldWrite( CRM_ROLLBACK_UNLINK_ANSWERS_FAILED_WITH_ERROR ) ) {
            __log.forceWrite( CRM_ROLLBACK_UNLINK_ANSWERS_FAILED_WITH_ERROR,
                              new Object[] { handlerName, requestType, ex } );

        }
    }

    public static final void logImRollbackAnswersStart
        ( String handlerName,
          String requestType,
          String state ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRollbackAnswersStart( __log, handlerName, requestType, state );
    }

    public static final void logImRollbackAnswersStart
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String state  ) {
        // state goes to index 2; every IM_ROLLBACK_ANSWERS_ helper keeps it in that slot.
        if ( __log.shouldWrite( IM_ROLLBACK_ANSWERS_START ) ) {
            __log.forceWrite( IM_ROLLBACK_ANSWERS_START,
                              new Object[] { handlerName, requestType, state } );

        }
    }

    public static final void logImRollbackAnswersSucceeded
        ( String handlerName,
          String requestType,
          String state ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRollbackAnswersSucceeded( __log, handlerName, requestType, state );
    }

    public static final void logImRollbackAnswersSucceeded
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String state  ) {
        // Same three values as the start helper, written under IM_ROLLBACK_ANSWERS_SUCCEEDED.
        if ( __log.shouldWrite( IM_ROLLBACK_ANSWERS_SUCCEEDED ) ) {
            __log.forceWrite( IM_ROLLBACK_ANSWERS_SUCCEEDED,
                              new Object[] { handlerName, requestType, state } );

        }
    }

    public static final void logImRollbackAnswersCompleted
        ( String handlerName,
          String requestType,
          String state,
          long timeMs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRollbackAnswersCompleted( __log, handlerName, requestType, state, timeMs );
    }

    public static final void logImRollbackAnswersCompleted
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String state,
          long timeMs  ) {
        // For state "X" and timeMs 40 the array is { handlerName, requestType, "X", Long 40 }:
        // state comes before the time.
        if ( __log.shouldWrite( IM_ROLLBACK_ANSWERS_COMPLETED ) ) {
            __log.forceWrite( IM_ROLLBACK_ANSWERS_COMPLETED,
                              new Object[] { handlerName, requestType, state, new Long( timeMs ) } );

        }
    }

    public static final void logImRollbackAnswersFailed
        ( String handlerName,
          String requestType,
          String state ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRollbackAnswersFailed( __log, handlerName, requestType, state );
    }

    public static final void logImRollbackAnswersFailed
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String state  ) {
        // Three values with state at index 2, and no error object.
        if ( __log.shouldWrite( IM_ROLLBACK_ANSWERS_FAILED ) ) {
            __log.forceWrite( IM_ROLLBACK_ANSWERS_FAILED,
                              new Object[] { handlerName, requestType, state } );

        }
    }

    public static final void logImRollbackAnswersFailedWithError
        ( String handlerName,
          String requestType,
          String state,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImRollbackAnswersFailedWithError( __log, handlerName, requestType, state, ex );
    }

    public static final void logImRollbackAnswersFailedWithError
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String state,
          Throwable ex  ) {
        // Four values: state at index 2, then the Throwable at index 3.
        if ( __log.shouldWrite( IM_ROLLBACK_ANSWERS_FAILED_WITH_ERROR ) ) {
            __log.forceWrite( IM_ROLLBACK_ANSWERS_FAILED_WITH_ERROR,
                              new Object[] { handlerName, requestType, state, ex } );

        }
    }

    public static final void logAnswerList
        ( String handlerName,
          String requestType,
          Object answerList ) {
        LogWriter __log = Execution.context()
                                   .log();
        logAnswerList( __log, handlerName, requestType, answerList );
    }

    public static final void logAnswerList
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Object answerList  ) {
        // answerList is stored as the same Object reference at index 2.
        if ( __log.shouldWrite( ANSWER_LIST ) ) {
            __log.forceWrite( ANSWER_LIST,
                              new Object[] { handlerName, requestType, answerList } );

        }
    }

    public static final void logImLinkDoc
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImLinkDoc( __log, handlerName, requestType );
    }

    public static final void logImLinkDoc
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values under IM_LINK_DOC.
        if ( __log.shouldWrite( IM_LINK_DOC ) ) {
            __log.forceWrite( IM_LINK_DOC,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logImLinkDocFailed
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImLinkDocFailed( __log, handlerName, requestType );
    }

    public static final void logImLinkDocFailed
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values under IM_LINK_DOC_FAILED; the variant with an exception is
        // logImLinkDocFailedWithError.
        if ( __log.shouldWrite( IM_LINK_DOC_FAILED ) ) {
            __log.forceWrite( IM_LINK_DOC_FAILED,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logImLinkDocFailedWithError
        ( String handlerName,
          String requestType,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImLinkDocFailedWithError( __log, handlerName, requestType, ex );
    }

    public static final void logImLinkDocFailedWithError
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Throwable ex  ) {
        // The Throwable goes to index 2.
        if ( __log.shouldWrite( IM_LINK_DOC_FAILED_WITH_ERROR ) ) {
            __log.forceWrite( IM_LINK_DOC_FAILED_WITH_ERROR,
                              new Object[] { handlerName, requestType, ex } );

        }
    }

    public static final void logImLinkDocAlreadyLinked
        ( String handlerName,
          String requestType,
          String documentId ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImLinkDocAlreadyLinked( __log, handlerName, requestType, documentId );
    }

    public static final void logImLinkDocAlreadyLinked
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId  ) {
        // documentId goes to index 2 under IM_LINK_DOC_ALREADY_LINKED.
        if ( __log.shouldWrite( IM_LINK_DOC_ALREADY_LINKED ) ) {
            __log.forceWrite( IM_LINK_DOC_ALREADY_LINKED,
                              new Object[] { handlerName, requestType, documentId } );

        }
    }

    public static final void logImLinkDocSkipped
        ( String handlerName,
          String requestType,
          String documentId ) {
        LogWriter __log = Execution.context()
                                   .log();
        logImLinkDocSkipped( __log, handlerName, requestType, documentId );
    }

    public static final void logImLinkDocSkipped
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String documentId  ) {
        // documentId goes to index 2 under IM_LINK_DOC_SKIPPED.
        if ( __log.shouldWrite( IM_LINK_DOC_SKIPPED ) ) {
            __log.forceWrite( IM_LINK_DOC_SKIPPED,
                              new Object[] { handlerName, requestType, documentId } );

        }
    }

    public static final void logFailedToInitalizeLinkedAnswers
        ( String handlerName,
          String requestType,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logFailedToInitalizeLinkedAnswers( __log, handlerName, requestType, ex );
    }

    public static final void logFailedToInitalizeLinkedAnswers
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Throwable ex  ) {
        // The Throwable goes to index 2.
        if ( __log.shouldWrite( FAILED_TO_INITALIZE_LINKED_ANSWERS ) ) {
            __log.forceWrite( FAILED_TO_INITALIZE_LINKED_ANSWERS,
                              new Object[] { handlerName, requestType, ex } );

        }
    }

    public static final void logLinkedAnswerClickThru
        ( String handlerName,
          String requestType,
          boolean linkedAnswerClickThru ) {
        LogWriter __log = Execution.context()
                                   .log();
        logLinkedAnswerClickThru( __log, handlerName, requestType, linkedAnswerClickThru );
    }

    public static final void logLinkedAnswerClickThru
        ( LogWriter __log,
          String handlerName,
          String requestType,
          boolean linkedAnswerClickThru  ) {
        // The boolean is boxed to a Boolean inside the guard; for true the array is { handlerName,
        // requestType, Boolean true }.
        if ( __log.shouldWrite( LINKED_ANSWER_CLICK_THRU ) ) {
            __log.forceWrite( LINKED_ANSWER_CLICK_THRU,
                              new Object[] { handlerName, requestType, new Boolean( linkedAnswerClickThru ) } );

        }
    }

    public static final void logDocUrl
        ( String handlerName,
          String requestType,
          String docURL ) {
        LogWriter __log = Execution.context()
                                   .log();
        logDocUrl( __log, handlerName, requestType, docURL );
    }

    public static final void logDocUrl
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String docURL  ) {
        // docURL goes to index 2 as given.
        if ( __log.shouldWrite( DOC_URL ) ) {
            __log.forceWrite( DOC_URL,
                              new Object[] { handlerName, requestType, docURL } );

        }
    }

    public static final void logEmptyDocUrl
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logEmptyDocUrl( __log, handlerName, requestType );
    }

    public static final void logEmptyDocUrl
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values only; the empty URL itself is not written.
        if ( __log.shouldWrite( EMPTY_DOC_URL ) ) {
            __log.forceWrite( EMPTY_DOC_URL,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logKey
        ( String handlerName,
          String requestType,
          String key ) {
        LogWriter __log = Execution.context()
                                   .log();
        logKey( __log, handlerName, requestType, key );
    }

    public static final void logKey
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String key  ) {
        // key goes to index 2 as a String.
        if ( __log.shouldWrite( KEY ) ) {
            __log.forceWrite( KEY,
                              new Object[] { handlerName, requestType, key } );

        }
    }

    public static final void logAnswer
        ( String handlerName,
          String requestType,
          Object answer ) {
        LogWriter __log = Execution.context()
                                   .log();
        logAnswer( __log, handlerName, requestType, answer );
    }

    public static final void logAnswer
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Object answer  ) {
        // answer is stored as the same Object reference at index 2.
        if ( __log.shouldWrite( ANSWER ) ) {
            __log.forceWrite( ANSWER,
                              new Object[] { handlerName, requestType, answer } );

        }
    }

    public static final void logSiebelInputXml
        ( String handlerName,
          String requestType,
          String inputXML ) {
        LogWriter __log = Execution.context()
                                   .log();
        logSiebelInputXml( __log, handlerName, requestType, inputXML );
    }

    public static final void logSiebelInputXml
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String inputXML  ) {
        // inputXML is written whole as the third value.
        if ( __log.shouldWrite( SIEBEL_INPUT_XML ) ) {
            __log.forceWrite( SIEBEL_INPUT_XML,
                              new Object[] { handlerName, requestType, inputXML } );

        }
    }

    public static final void logContextUrl
        ( String handlerName,
          String requestType,
          String contextUrl ) {
        LogWriter __log = Execution.context()
                                   .log();
        logContextUrl( __log, handlerName, requestType, contextUrl );
    }

    public static final void logContextUrl
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String contextUrl  ) {
        // contextUrl goes to index 2 as given.
        if ( __log.shouldWrite( CONTEXT_URL ) ) {
            __log.forceWrite( CONTEXT_URL,
                              new Object[] { handlerName, requestType, contextUrl } );

        }
    }

    public static final void logExternalResponseContext
        ( String handlerName,
          String requestType,
          Object extResponseContext ) {
        LogWriter __log = Execution.context()
                                   .log();
        logExternalResponseContext( __log, handlerName, requestType, extResponseContext );
    }

    public static final void logExternalResponseContext
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Object extResponseContext  ) {
        // extResponseContext is stored as the same Object reference at index 2.
        if ( __log.shouldWrite( EXTERNAL_RESPONSE_CONTEXT ) ) {
            __log.forceWrite( EXTERNAL_RESPONSE_CONTEXT,
                              new Object[] { handlerName, requestType, extResponseContext } );

        }
    }

    public static final void logContextProcessingKey
        ( String handlerName,
          String requestType,
          String processingKey ) {
        LogWriter __log = Execution.context()
                                   .log();
        logContextProcessingKey( __log, handlerName, requestType, processingKey );
    }

    public static final void logContextProcessingKey
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String processingKey  ) {
        // processingKey goes to index 2 as a String.
        if ( __log.shouldWrite( CONTEXT_PROCESSING_KEY ) ) {
            __log.forceWrite( CONTEXT_PROCESSING_KEY,
                              new Object[] { handlerName, requestType, processingKey } );

        }
    }

    public static final void logCrmLinkAnswersStart
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmLinkAnswersStart( __log, handlerName, requestType );
    }

    public static final void logCrmLinkAnswersStart
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Opens the link-answers sequence with two values.
        if ( __log.shouldWrite( CRM_LINK_ANSWERS_START ) ) {
            __log.forceWrite( CRM_LINK_ANSWERS_START,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logCrmLinkAnswersSucceeded
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmLinkAnswersSucceeded( __log, handlerName, requestType );
    }

    public static final void logCrmLinkAnswersSucceeded
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values under CRM_LINK_ANSWERS_SUCCEEDED.
        if ( __log.shouldWrite( CRM_LINK_ANSWERS_SUCCEEDED ) ) {
            __log.forceWrite( CRM_LINK_ANSWERS_SUCCEEDED,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logCrmLinkAnswersTime
        ( String handlerName,
          String requestType,
          long timeMs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmLinkAnswersTime( __log, handlerName, requestType, timeMs );
    }

    public static final void logCrmLinkAnswersTime
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long timeMs  ) {
        // timeMs is boxed to Long at index 2.
        if ( __log.shouldWrite( CRM_LINK_ANSWERS_TIME ) ) {
            __log.forceWrite( CRM_LINK_ANSWERS_TIME,
                              new Object[] { handlerName, requestType, new Long( timeMs ) } );

        }
    }

    public static final void logCrmLinkAnswersFailedWithStatus
        ( String handlerName,
          String requestType,
          String linkStatus ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmLinkAnswersFailedWithStatus( __log, handlerName, requestType, linkStatus );
    }

    public static final void logCrmLinkAnswersFailedWithStatus
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String linkStatus  ) {
        // Same three-value shape as logCrmLinkAnswersFailed, but written under
        // CRM_LINK_ANSWERS_FAILED_WITH_STATUS.
        if ( __log.shouldWrite( CRM_LINK_ANSWERS_FAILED_WITH_STATUS ) ) {
            __log.forceWrite( CRM_LINK_ANSWERS_FAILED_WITH_STATUS,
                              new Object[] { handlerName, requestType, linkStatus } );

        }
    }

    public static final void logCrmLinkAnswersFailedWithError
        ( String handlerName,
          String requestType,
          Throwable ex ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmLinkAnswersFailedWithError( __log, handlerName, requestType, ex );
    }

    public static final void logCrmLinkAnswersFailedWithError
        ( LogWriter __log,
          String handlerName,
          String requestType,
          Throwable ex  ) {
        // The Throwable goes to index 2.
        if ( __log.shouldWrite( CRM_LINK_ANSWERS_FAILED_WITH_ERROR ) ) {
            __log.forceWrite( CRM_LINK_ANSWERS_FAILED_WITH_ERROR,
                              new Object[] { handlerName, requestType, ex } );

        }
    }

    public static final void logCrmLinkAnswersFailed
        ( String handlerName,
          String requestType,
          String linkStatus ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmLinkAnswersFailed( __log, handlerName, requestType, linkStatus );
    }

    public static final void logCrmLinkAnswersFailed
        ( LogWriter __log,
          String handlerName,
          String requestType,
          String linkStatus  ) {
        // Same three-value shape as logCrmLinkAnswersFailedWithStatus, but checked and written
        // against CRM_LINK_ANSWERS_FAILED.
        if ( __log.shouldWrite( CRM_LINK_ANSWERS_FAILED ) ) {
            __log.forceWrite( CRM_LINK_ANSWERS_FAILED,
                              new Object[] { handlerName, requestType, linkStatus } );

        }
    }

    public static final void logCrmLinkAnswersRetrying
        ( String handlerName,
          String requestType,
          long retryNum,
          long retryTime ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmLinkAnswersRetrying( __log, handlerName, requestType, retryNum, retryTime );
    }

    public static final void logCrmLinkAnswersRetrying
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long retryNum,
          long retryTime  ) {
        // Four values, with retryNum and retryTime boxed to Long at indexes 2 and 3.
        if ( __log.shouldWrite( CRM_LINK_ANSWERS_RETRYING ) ) {
            __log.forceWrite( CRM_LINK_ANSWERS_RETRYING,
                              new Object[] { handlerName, requestType, new Long( retryNum ), new Long( retryTime ) } );

        }
    }

    public static final void logCrmLinkAnswersFailedNoStatus
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logCrmLinkAnswersFailedNoStatus( __log, handlerName, requestType );
    }

    public static final void logCrmLinkAnswersFailedNoStatus
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values only; there is no status slot.
        if ( __log.shouldWrite( CRM_LINK_ANSWERS_FAILED_NO_STATUS ) ) {
            __log.forceWrite( CRM_LINK_ANSWERS_FAILED_NO_STATUS,
                              new Object[] { handlerName, requestType } );

        }
    }

    public static final void logTimeRequest
        ( String handlerName,
          String requestType,
          long timeMs ) {
        LogWriter __log = Execution.context()
                                   .log();
        logTimeRequest( __log, handlerName, requestType, timeMs );
    }

    public static final void logTimeRequest
        ( LogWriter __log,
          String handlerName,
          String requestType,
          long timeMs  ) {
        // timeMs is boxed to Long at index 2.
        if ( __log.shouldWrite( TIME_REQUEST ) ) {
            __log.forceWrite( TIME_REQUEST,
                              new Object[] { handlerName, requestType, new Long( timeMs ) } );

        }
    }

    public static final void logUnknownRequestType
        ( String handlerName,
          String requestType ) {
        LogWriter __log = Execution.context()
                                   .log();
        logUnknownRequestType( __log, handlerName, requestType );
    }

    public static final void logUnknownRequestType
        ( LogWriter __log,
          String handlerName,
          String requestType  ) {
        // Two values; the requestType string is written exactly as the caller passed it.
        if ( __log.shouldWrite( UNKNOWN_REQUEST_TYPE ) ) {
            __log.forceWrite( UNKNOWN_REQUEST_TYPE,
                              new Object[] { handlerName, requestType } );

        }
    }

    // EVENT CALLBACK FUNCTIONS
    //============================================================

    /**
     * End the event specified, using the event manager of the
     * current execution context.
     */

    public static void endEvent( EventInstance eventInstance ) {
        // Looks up the event manager from the current execution context on each call and passes
        // the instance to the two-argument overload, so the event ends on whichever manager the
        // context returns at that moment.
        endEvent( Execution.context().eventManager(), eventInstance );
    }

    /**
     * End the event specified, using the given event manager.
     */

    public static void endEvent( EventManager __eventManager,
                                 EventInstance eventInstance ) {
        // Unlike the log helpers there is no guard here: end is always called. A null
        // __eventManager raises NullPointerException at this line, and what end does with the
        // instance is up to EventManager.
        __eventManager.end( eventInstance );
    }

}
