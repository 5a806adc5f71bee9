/*
 * Defines an index exception keyed by string error ids, whose constructors pass an id, a cause,
 * both, or an id with an argument array straight to IndexException.
 */
package com.renrevia.retrieve.index;

public class EntryException extends IndexException
{
    // ----------------------------------------------
    // ----- Constants
    // -----

    /**
     * String identifying the version id of this source file.
     */
    static
    {
        new String( "$Id: EntryException.java 42649 2012-06-18 16:26:55Z developer@company.example $" );
    }

    // ----- Serialization methods
    // -----

    /**
     * Identify specified serial version
     */
    private static final long serialVersionUID = 8100L;

    /**
     * Error ids.
     */
    public static final String RANGE_ENTRY_WRITE_FAILED = "RANGE_ENTRY_WRITE_FAILED";
    /**
     * Each error id's value equals its own field name, so the constant and the id it carries read
     * the same.
     */
    public static final String TOKEN_ENTRY_WRITE_FAILED = "TOKEN_ENTRY_WRITE_FAILED";
    public static final String WRONG_ENTRY_TYPE = "WRONG_ENTRY_TYPE";

    // -- Construction ---------------------------------------

    public EntryException( String id )
    {
        super( id );
    }

    public EntryException( String id, Throwable t )
    {
        super( id, t );
    }

    public EntryException( Throwable t )
    {
        super( t );
    }

    /**
     * The args array goes to IndexException as the same reference; it is not copied here.
     */
    public EntryException( String id, Object[] args )
    {
        super( id, args );
    }
}
