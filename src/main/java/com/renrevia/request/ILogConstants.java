/*
 * Message ids for this package's log and error messages, each equal to its own name. The interface
 * extends the shared log constants, so an implementing class sees both sets through one name.
 */
package com.renrevia.request;

/**
 * A class to hold the log messages defined by this package.
 */
public interface ILogConstants
        extends com.renrevia.log.ILogConstants {
    // Self-serialization errors.
    String NO_TRANSACTION_ID = "NO_TRANSACTION_ID";
    /**
     * Message.getTransactionId throws NO_TRANSACTION_ID when the TransactionId value is missing or
     * empty, and BAD_TRANSACTION_ID when it does not parse as an int.
     */
    String BAD_TRANSACTION_ID = "BAD_TRANSACTION_ID";
    String BAD_PRIOR_TRANSACTION_ID = "BAD_PRIOR_TRANSACTION_ID";
    String BAD_FACET_PRIOR_TRANSACTION_ID = "BAD_FACET_PRIOR_TRANSACTION_ID";
    String NO_ACTION_CODE = "NO_ACTION_CODE";
    String BAD_ACTION_CODE = "BAD_ACTION_CODE";
    String NO_ANSWER_RELATED_IDS = "NO_ANSWER_RELATED_IDS";
    String NO_ANSWER_ID = "NO_ANSWER_ID";
    String BAD_ANSWER_ID = "BAD_ANSWER_ID";
    String NO_TRACKED_URL = "NO_TRACKED_URL";
    String BAD_TRACKED_URL = "BAD_TRACKED_URL";
    String NO_USER_RATING = "NO_USER_RATING";
    String BAD_USER_RATING = "BAD_USER_RATING";
    
    // Analytics message types and errors.
    String ANALYTICS_TRACK_URL = "ANALYTICS_TRACK_URL";
    String ANALYTICS_TRACK_SIMILAR_RESULTS_URL = "ANALYTICS_TRACK_SIMILAR_RESULTS_URL";
    
    String ANALYTICS_USER_FEEDBACK = "ANALYTICS_USER_FEEDBACK";
    
    String CONTACT_SATISFIED = "CONTACT_SATISFIED";
    String CONTACT_ESCALATION = "CONTACT_ESCALATION";
    String CONTACT_ESCALATION_NO_ANSWERS = "CONTACT_ESCALATION_NO_ANSWERS";
    String NO_ESCALATION_URL = "NO_ESCALATION_URL";
    String NO_DOMAIN_GROUP = "NO_DOMAIN_GROUP";
    
    String LANGUAGE_DECODE_ERROR  = "LANGUAGE_DECODE_ERROR";
    
} // End of interface.
