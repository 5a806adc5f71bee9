package com.renrevia.request;

/**
 * A handler that does nothing and returns the request context unchanged.
 */
public class NOOPHandler implements NamedHandler, com.renrevia.log.ILogConstants {
    static {
        new String("$Id: NOOPHandler.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    /**
     * Returns the same context instance without touching it, so it can stand anywhere in a handler
     * chain.
     */
    @Override
    public RequestContext handle( RequestContext rc ) throws HandlerException {
        return( rc );
    }
    
    @Override
    public String getHandlerName( ) {
        // The name this handler is registered and looked up by; it must stay unique among
        // handlers.
        return( "NOOP" );
    }
}
