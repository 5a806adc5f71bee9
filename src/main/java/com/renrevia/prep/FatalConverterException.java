/*
 * ConverterException subtype marking a conversion failure as fatal; it is built only from an
 * EventInstance and a cause, both passed straight to the parent constructor.
 */
package com.renrevia.prep;

import com.renrevia.event.EventInstance;

/**
 * Class to denote fatal Conversion issues.
 *
 */
public class FatalConverterException extends ConverterException
{
    private static final long serialVersionUID = 8100L;
    static { String id = new String(
        "$Id: FatalConverterException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $" ); }

    public FatalConverterException( EventInstance eventInstance, Throwable cause ) {
        super( eventInstance, cause );
    }
}
