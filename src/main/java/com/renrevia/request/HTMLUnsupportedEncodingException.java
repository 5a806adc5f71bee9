package com.renrevia.request;

import com.renrevia.infra.RenreviaException;

/**
 * An HTML character encoding is unsupported.
 */
public class HTMLUnsupportedEncodingException extends RenreviaException {
    static {
        new String("$Id: HTMLUnsupportedEncodingException.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    /** Serializable.  :)  */
    private static final long serialVersionUID = 8100L;
    /**
     * The name of the character encoding.
     */
    String encoding;
    
    /**
     * Creates an <code>HTMLUnsupportedEncodingException</code> with the
     * specified encoding.
     *
     * @param encoding The name of the character encoding.
     */
    public HTMLUnsupportedEncodingException( String encoding ) {
        // The encoding name is the single argument substituted into the
        // HTML_UNSUPPORTED_ENCODING_EXCEPTION message.
        super( "HTML_UNSUPPORTED_ENCODING_EXCEPTION", new Object[] { encoding } );
        this.encoding = encoding;
    }
    
    /**
     * Gets the encoding in the error.
     *
     * @return The name of the character encoding in the error.
     */
    public String getEncoding( ) {
        return( encoding );
    }
}
