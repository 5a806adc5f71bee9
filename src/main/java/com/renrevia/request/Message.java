package com.renrevia.request;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.util.xml.Node;

import java.util.Iterator;

/**
 * A Message is a node that contains information--Parameters--that are "passed" on to handlers.  A Message
 * is how we communicate between client and server.
 */

abstract class Message extends Node
        implements INameConstants, ILogConstants {
    static {
        new String("$Id: Message.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    Message( ) {
        super( "message" );
    }
    
    /**
     * Retrieve the values node.  This node contains all the parameters.
     *
     * @return The values node.
     */
    public Node values( ) {
        // Null until the first put creates the params node.
        return( child( "params" ) );
    }
    
    /**
     * Place a value in the values node.  If the value is already there, it is
     * replaced.  If the values node does not exist, then it is created.
     *
     * @param name The name of the value.
     * @param value The value.
     */
    public void put( String name, String value ) {
        // If we don't have values, let's create it.
        if( values( ) == null ) {
            addChild( new Node( "params" ) );
        }
        
        for( Iterator it = values( ).getChildren( ).iterator( ); it.hasNext( ); ) {
            Node node = (Node)it.next( );
            
            if( node.getAttribute( "name" ).equals( name ) ) {
                node.setText( value );
                return;
            }
        }
        
        Node node = new Node( "param" );
        node.putAttribute( "name", name );
        node.setText( value );
        values( ).addChild( node );
    }
    
    /**
     * Get the named value.  We'll look for a param node that has an attribute named
     * "name" that has the value name.  When we find that attribute, we'll return the
     * text in the node.
     *
     * @param name The name of the attribute.
     * @return The value associated with that attribute.  It could still be null.
     */
    public String get( String name ) {
        if( values( ) != null ) {
            for( Iterator it = values( ).getChildren( ).iterator( ); it.hasNext( ); ) {
                Node node = (Node)it.next( );
                
                if( node.getAttribute( "name" ).equals( name ) ) {
                    return( node.getText( ) );
                }
            }
        }
        
        return( null );
    }
    
    /**
     * Get the transaction ID associated with this message.
     *
     * @return The transaction ID associated with this message.
     */
    protected int getTransactionId( ) {
        int rc = 0;
        // Get the TransactionId.
        String tmp = get( "TransactionId" );
        
        if( ( tmp == null ) || ( tmp.length( ) <= 0 ) ) {
            throw( new RenreviaRuntimeException( NO_TRANSACTION_ID ) );
        }
        
        // Parse it into an integer.
        try {
            rc = Integer.parseInt( tmp );
        }
        catch( NumberFormatException ex ) {
            throw( new RenreviaRuntimeException( BAD_TRANSACTION_ID, ex ) );
        }
        
        return( rc );
    }
}
