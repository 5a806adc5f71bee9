/*
 * Package-private checked failure for the XML preparation code, built on ConverterException; each
 * constructor only forwards to the matching superclass constructor.
 */
package com.renrevia.prep.xml;

import com.renrevia.prep.ConverterException;

/**
 * @see ConverterException
 */
class ResourceLocationException extends ConverterException
{
        static
        {
                String rcsid = new String("$Id: ResourceLocationException.java 42649 2012-06-18 16:26:55Z builder@build.example $");
        }

	private static final long serialVersionUID = 8100L;

	ResourceLocationException(final Throwable cause)
	{
		super(cause);
	}

	ResourceLocationException(final String id)
	{
		super(id);
	}

	/**
	 * The single argument is wrapped into a one-element array for the message-argument form.
	 */
	ResourceLocationException(final String id, final String arg)
	{
		super(id, new Object[] { arg });
	}

	ResourceLocationException(final String id, final Throwable t)
	{
		super(id, t);
	}

}
