/*
 * Exception raised by crawlers, built from a message key, optional arguments, a cause or an event
 * instance.
 */
package com.renrevia.content;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

public class CrawlerException extends RenreviaException implements IContentLogConstants
{
	private static final long serialVersionUID = 8100L;
	
    static { new String("$Id: CrawlerException.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $"); }

    public CrawlerException( EventInstance eventInstance, Throwable cause )
    {
        super( eventInstance, cause );
    }

    public CrawlerException( String msg, Throwable cause )
    {
        super( msg, cause );
    }

    public CrawlerException( String msg )
    {
        super( msg );
    }

    /**
     * Without a message, as here and in the no-argument constructor, the fixed key
     * CRAWLER_EXCEPTION is used.
     */
    public CrawlerException( Throwable cause )
    {
        super( "CRAWLER_EXCEPTION", cause );
    }

    public CrawlerException()
    {
        super( "CRAWLER_EXCEPTION" );
    }

    public CrawlerException( String msg, Object[] args )
    {
        super( msg, args );
    }

    public CrawlerException( String msg, Object [] args, Throwable cause )
    {
        super(msg, args, cause );
    }
}
