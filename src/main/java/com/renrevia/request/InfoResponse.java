package com.renrevia.request;

/**
 * An Inforesponse is a info message response to a Request message.
 */

public class InfoResponse extends ErrorResponse
        implements INameConstants {
    static {
        new String("$Id: InfoResponse.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    /** Serializable.  :)  */
    private static final long serialVersionUID = 8100L;
    
    /**
     * The parent takes the message first and the code second, the reverse of this constructor's
     * order; the type attribute marks it as info.
     */
    public InfoResponse( String msgCode, String msg ) {
        super( msg, msgCode );
        putAttribute( "type", "info" );
    }
}
