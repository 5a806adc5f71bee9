package com.renrevia.util.i18n;

import com.renrevia.infra.RenreviaException;

/**
 * Exception raised by the i18n utilities.
 */
public class I18NException extends RenreviaException
{
    static
    {
        String ident =
        new String("$Id: I18NException.java 42649 2012-06-18 16:26:55Z author.one@mail.example $");
    }

    /**
      * Constructor for exceptions derived from RenreviaException.
      * @param m The message-id of the exception message.
      */
    public I18NException(String m)
    {
        super(m);
    }

    /**
      * Constructor for exceptions caught and re-thrown as a RenreviaException.
      * @param t The caught exception.
      */
    public I18NException(Throwable t)
    {
        super(t);
    }

    /**
     * Kept fixed so serialized instances stay compatible.
     */
    private static final long serialVersionUID = 8100L; 
}
