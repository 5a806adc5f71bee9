/*
 * Crawler-specific subclass of CrawlerException; its three constructors pass a message id,
 * parameters and a cause up to the parent.
 */
package com.renrevia.content.siebel;

import com.renrevia.content.CrawlerException;

/**
 * General exception for exceptions returned from the Siebel crawler.
 *  
 */
public class SiebelException extends CrawlerException
{
    static {
        new String("$Id: SiebelException.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
    }

    private static final long serialVersionUID = 8100L;
    protected SiebelException(String id, Object parms[], Throwable cause)
    {
        super(id, parms, cause);
    }

    protected SiebelException(Throwable cause)
    {
        // When only a cause is given, it is reported under the fixed id SIEBEL_CRAWLER_EXCEPTION.
        super("SIEBEL_CRAWLER_EXCEPTION", cause); //$NON-NLS-1$
    }
    
    protected SiebelException(String msg, Object[] parms) {
    	super(msg, parms);
    }
}
