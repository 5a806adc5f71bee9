package com.renrevia.request;

import com.renrevia.infra.RenreviaException;

/**
 * RequestProcessorException is thrown by the RequestProcessor to indicate some
 * type of problem During request processing.
 */
public class RequestProcessorException extends RenreviaException {

    /**
     * Kept fixed so serialized instances stay compatible with this class.
     */
    private static final long serialVersionUID = 8100L;

    static {
        // The string is built and discarded; only its presence in the class matters, not any value
        // at run time.
        new String("$Id: RequestProcessorException.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
    }

    /** 
     * Constructor invoked with an Error Code and parameters for the 
     * Error Message.
     *  
     * @param errorCode Error Code
     * @param params Parameters for the Error Message
     */
    public RequestProcessorException(String errorCode, Object[] params) {
        // The error code and parameters are passed straight to the base class, which owns message
        // formatting.
        super(errorCode, params);
    }

    /** 
     * Constructor invoked with an Error Code, parameters for the 
     * Error Message, and an Execption.
     *  
     * @param errorCode Error Code
     * @param params Parameters for the Error Message
     * @param ex Execption
     */
    public RequestProcessorException(String errorCode, Object[] params, Throwable ex) {
        // Keeps the cause so the original failure stays visible in the exception chain.
        super(errorCode, params, ex);
    }

    /** 
     * Constructor invoked with an Error Code and an Exception.
     *  
     * @param errorCode Error Code
     * @param ex Execption
     */
    public RequestProcessorException(String errorCode, Throwable ex) {
        // No message parameters are given in this form, only the code and the cause.
        super(errorCode, ex);
    }
}
