package com.renrevia.log;

/**
 * A LogException is thrown anytime a recoverable exception occurs
 * with an Log service.  This could be a result of an instantion
 * exception, a destination not found (i.e. a file), or
 * system failure (i.e. an LDAP or SNMP server down).
 *
 */
public class LogException extends Exception {
	static {
		new String("$Id: LogException.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
	}

	private static final long serialVersionUID = 8100L;

    /**
     * Creates a LogException with a specified message.
     * @param message the message associated with the exception.
     */
    public LogException(String message) {
        super(message);
    }

    /**
     * Creates a LogException with a specified message
     * and internal exception.
     * @param message the message associated with the exception.
     * @param t the internal exception for this exception.
     */
    public LogException(String message, Throwable t) {
        super(message, t);
    }
    
    /**
     * Creates a LogException with the message "LOG_EXCEPTION"
     * and internal exception.
     * @param t the internal exception for this exception.
     */
    public LogException(Throwable t) {
        this("LOG_EXCEPTION",t);
    }

}
