/*
 * Holds the string keys that the query service uses for log events and configuration errors, on
 * top of the general keys inherited from ILogConstants.
 */
package com.renrevia.query;

import com.renrevia.log.ILogConstants;

/**
 * Interface that defines the constant keys for IQ Query logging.
 *
 */
public interface QueryServiceLogConstants extends ILogConstants {

    public static final String QRY_SVC_ERROR = "QRY_SVC_ERROR";

    public static final String QRY_SVC_WARN = "QRY_SVC_ERROR";

    public static final String QRY_SVC_DEBUG = "QRY_SVC_DEBUG";

    public static final String QRY_SVC_INFO = "QRY_SVC_INFO";

    /**
     * Used by QueryServiceController.get when it is given a null config.
     */
    public static final String QRY_SVC_NOT_DEFINED = "QRY_SVC_NOT_DEFINED";

    public static final String QRY_SVC_DISCARD_UNBOUND_SRCHCOMP = "QRY_SVC_DISCARD_UNBOUND_SRCHCOMP";


}
