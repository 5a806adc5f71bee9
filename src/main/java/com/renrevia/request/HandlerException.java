/*
 * Exception for failures inside a handler, carrying a message id, optional arguments and cause,
 * and optionally a Response. Only the two constructors that take a Response set it.
 */
package com.renrevia.request;

import com.renrevia.infra.RenreviaException;

/**
 * An exception that has occurred in a message handler.  It may carry a
 * <code>Response</code>.
 */
public class HandlerException extends RenreviaException {
    static {
        new String("$Id: HandlerException.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    /** Serializable.  :)  */
    private static final long serialVersionUID = 8100L;
    /**
     * Null unless a Response-taking constructor supplied it, so callers of getResponse must handle
     * null.
     */
    private Response response;
    
    public HandlerException( String id ) {
        super( id );
    }
    
    public HandlerException( String id, Throwable t ) {
        super( id, t );
    }
    
    public HandlerException( String id, Object[] args ) {
        super( id, args );
    }
    
    public HandlerException( String id, Object[] args, Throwable t ) {
        super( id, args, t );
    }
    
    public HandlerException( String id, Response response ) {
        super( id );
        this.response = response;
    }
    
    /**
     * Delegates to the three-argument constructor first, then records the response.
     */
    public HandlerException( String id, Object[] args, Throwable t, Response response ) {
        this( id, args, t );
        this.response = response;
    }
    
    public HandlerException( Throwable t ) {
        super( t );
    }
    
    public Response getResponse( ) {
        return( response );
    }
}
