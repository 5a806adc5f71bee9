/*
 * Signals that a transport failure stopped a content store operation, wrapping the
 * TransportException under a fixed message key.
 */
package com.renrevia.content;

import com.renrevia.infra.trnsp.TransportException;

public class ContentStoreTransportException extends ContentStoreException
{
	private static final long serialVersionUID = 8100L;
    static { new String("$Id: ContentStoreTransportException.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

    public ContentStoreTransportException(TransportException cause)
	{
		super("CONTENTSTORE_TRANSPORT_FAILED", cause);
	}
}
