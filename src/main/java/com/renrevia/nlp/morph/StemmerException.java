package com.renrevia.nlp.morph;

import com.renrevia.infra.RenreviaException;

/***
 * This exception represents any exceptional condition reported by a stemmer.
 */
public class StemmerException 
extends RenreviaException {

	private static final long	serialVersionUID	= 8100L;

	/***
	 * Create a stemmer exception.
	 * @param id the exception's unique identifier.
	 * @param cause the exception's cause.
	 */
	public StemmerException(final String id
			               ,final Throwable cause) {
		super(id
			 ,cause);
	}

	/***
	 * Create a stemmer exception.
	 * @param id the exception's unique identifier.
	 * @param mesgArgs arguments to be inserted in a message template.
	 * @param cause the exception's cause.
	 */
	public StemmerException(final String id
                           ,final Object[] mesgArgs
                           ,final Throwable cause) {
		super(id
			 ,mesgArgs
			 ,cause);
	}
	/**
	 * Create a stemmer exception whose message is built from the template for id filled with
	 * mesgArgs; no cause is attached.
	 */
	public StemmerException(final String id
            			   ,final Object[] mesgArgs
			 ) {
		super(id
			 ,mesgArgs);
	}
	
	/**
	 * Create a stemmer exception that only wraps cause, with no identifier or message arguments.
	 */
	public StemmerException(final Throwable cause) {
		super(cause);
	}
}
