package com.renrevia.log;

/**
 * Predefined constants for use with the attribute field of a MessageDefinition.
 * 
 */
public interface MessageConstants
{

    /**
     * Levels 0 to 6 run from most to least severe; the controller accepts one-based levels 1 to 6,
     * which are MSG_ERROR to MSG_TRACE.
     */
    public final static int MSG_FATAL = 0;

    public final static int MSG_ERROR = 1;

    public final static int MSG_WARNING = 2;

    public final static int MSG_INFO = 3;

    public final static int MSG_VERBOSE = 4;

    public final static int MSG_DEBUG = 5;
    
    public final static int MSG_TRACE = 6;

    /**
     * Option flags are single bits, so several can be combined with OR; they overlap the level
     * numbers in value and must be kept apart from them.
     */
    public final static int MSG_OPTION_1 = 1;

    /**
     * Output the timestamp.
     */
    public final static int MSG_TIMESTAMP = MSG_OPTION_1;

    public final static int MSG_OPTION_2 = 1 << 1;

    /**
     * Output to the ETL logger.
     */
    public final static int MSG_ETL = MSG_OPTION_2;

    public final static int MSG_OPTION_3 = 1 << 2;

    /**
     * Output to the test driver logger.
     */
    public final static int MSG_TESTDRIVE = MSG_OPTION_3;

    public final static int MSG_OPTION_4 = 1 << 3;

    /**
     * Record the message as an event.
     */
    public final static int MSG_EVENT = MSG_OPTION_4;

    public final static int MSG_OPTION_5 = 1 << 4;

    /**
     * Record the message as a stack trace.
     */
    public final static int MSG_STACKTRACE = MSG_OPTION_5;

    public final static int MSG_OPTION_6 = 1 << 5;

    /**
     * Record the message as a status message.
     */
    public final static int MSG_STATUS = MSG_OPTION_6;

    /**
     * MSG_OPTION_7 and MSG_OPTION_8 have no named meaning here.
     */
    public final static int MSG_OPTION_7 = 1 << 6;

    public final static int MSG_OPTION_8 = 1 << 7;
}
