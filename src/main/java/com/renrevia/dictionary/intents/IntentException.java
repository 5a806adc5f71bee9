/*
 * Exception type for the intents package that adds no state of its own; each constructor hands its
 * message key, cause, or key with arguments straight to UserDataException.
 */
package com.renrevia.dictionary.intents;

import com.renrevia.userdata.UserDataException;

/**
 * General category exception class for the intents package.
 */
public class IntentException extends UserDataException {

    private static final String __ident = "$Revision: 1.2 $";

    public IntentException(String ident) {
        super(ident);
    }

    public IntentException(Throwable cause) {
        super(cause);
    }

    public IntentException(String ident, Throwable cause) {
        super(ident, cause);
    }

    public IntentException(String ident, Object[] args) {
        super(ident, args);
    }

}
