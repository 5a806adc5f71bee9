package com.renrevia.content.db;

import com.renrevia.content.CrawlerException;

/**
 * This exception is thrown when a DBCrawler cannot complete
 * its operation.    
 */
public class DBCrawlerException extends CrawlerException
{

    private static final long serialVersionUID = 8100L;

    static
    {
        new String( "$Id: DBCrawlerException.java 42649 2012-06-18 16:26:55Z dev.beta@corp.example $" );
    }

    /**
     * Create a new crawler exception with the specified message.
     *
     * @param msg the message associated with the exception.
     */
    public DBCrawlerException( String msg )
    {
        super( msg );
    }

    /**
     * Create a new crawler exception with the specified message
     * and cause.
     *
     * @param msg the message associated with the exception.
     * @param cause the cause associateed with the exception
     */
    public DBCrawlerException( String msg, Throwable cause )
    {
        super( msg, cause );
    }

    /**
     * Create an exception with the specified ID, arguments and
     * cause.
     *
     * @param id the ID of the exception
     * @param args any arguments that are associated with the exception
     * @param cause the cause of the exception
     */
    protected DBCrawlerException( String id, Object[] args, Throwable cause )
    {
        super( id, args, cause );
    }

    /**
     * Create a new exception referencing the underlying cause.
     *
     * @param cause the cause for this exception
     */
    protected DBCrawlerException( Throwable cause )
    {
        super( cause );
    }

}
