/*
 * Checked exception for conversion failures, thrown by Converter.returns and by each NOOPConverter
 * method; every constructor hands its arguments unchanged to PreprocessingException, where id is
 * an event code such as PREP_UNHANDLED_DOCUMENT_TYPE and args carry the values for that event.
 */
package com.renrevia.prep;

import com.renrevia.event.EventInstance;

/**
 * Class to denote Conversion issues.
 *
 */
public class ConverterException extends PreprocessingException
{
    private static final long serialVersionUID = 8100L;
    static { String id = new String(
        "$Id: ConverterException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $" ); }

    public ConverterException( Throwable t ) {
        super( t );
    }

    public ConverterException( String id ) {
        super( id );
    }

    public ConverterException( String id, Object[] args ) {
        super( id, args );
    }

    public ConverterException( String id, Throwable t ) {
        super( id, t );
    }

    public ConverterException( String id, Object[] args, Throwable t ) {
        super( id, args, t );
    }

	public ConverterException(EventInstance eventInstance, Throwable t) {
		super(eventInstance, t);
	}       
}
