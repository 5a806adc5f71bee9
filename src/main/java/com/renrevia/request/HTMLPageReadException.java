package com.renrevia.request;

import com.renrevia.infra.RenreviaException;

import java.net.URL;

/**
 * An HTMLPageReadException is an exception that is thrown when an HTML page
 * cannot be read from a URL.  It keeps the original URL.
 */
public class HTMLPageReadException extends RenreviaException {
    
    static {
        new String("$Id: HTMLPageReadException.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    /** Serializable.  :)  */
    private static final long serialVersionUID = 8100L;
    /**
     * Kept alongside the message arguments so callers can recover the URL directly.
     */
    URL originalURL;
    
    /**
     * Create an HTMLPageReadException object.
     *
     * @param originalURL The original URL.
     */
    public HTMLPageReadException( URL originalURL ) {
        // The URL is passed as the single message argument for the HTML_PAGE_READ_EXCEPTION text.
        super( "HTML_PAGE_READ_EXCEPTION", new Object[] { originalURL } );
        this.originalURL = originalURL;
    }
    
    /**
     * Get the supplied link.
     *
     * @return The supplied link.
     */
    public URL getURL( ) {
        return( originalURL );
    }
}
