/*
 * Builds an XML node named HttpPassThrough whose text is the passed value, with Charset,
 * ContentType and optionally Language attributes describing it.
 */
package com.renrevia.request;

import com.renrevia.util.xml.Node;

/**
 * A node to define an HTTPPassThrough.  It holds the text to pass through
 * along with its content type, language and charset attributes.
 */
public class HttpPassThrough extends Node
        implements INameConstants {
    static {
        new String("$Id: HttpPassThrough.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    /** Serializable.  :)  */
    private static final long serialVersionUID = 8100L;
    
    public HttpPassThrough( ) {
        super( "HttpPassThrough" );
    }
    
    public HttpPassThrough( String value ) {
        this( );
        setText( value );
    }
    
    /**
     * The charset is stored as given and, when non-empty, is folded into ContentType: "text/html"
     * with "UTF-8" gives "text/html; charset=UTF-8". A null or empty charset leaves the content
     * type unchanged.
     */
    public HttpPassThrough( String value, String contentType, String charset ) {
        this( value );
        putAttribute( "Charset", charset );
        
        if ( ( charset != null ) &&  ( charset.length( ) > 0 ) ) {
            putAttribute( "ContentType", contentType + "; charset=" + charset );
        }
        else {
            putAttribute( "ContentType", contentType );
        }
    }
    
    /**
     * Works the same way as the three-argument constructor, and also adds a Language attribute.
     */
    public HttpPassThrough( String value, String contentType, String lang, String charset ) {
        this( value );
        putAttribute( "Language", lang );
        putAttribute( "Charset", charset );
        
        if ( ( charset != null ) &&  ( charset.length( ) > 0 ) ) {
            putAttribute( "ContentType", contentType + "; charset=" + charset );
        }
        else {
            putAttribute( "ContentType", contentType );
        }
    }
}
