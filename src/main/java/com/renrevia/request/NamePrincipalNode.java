package com.renrevia.request;

import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.NodeDecodingException;

import java.security.Principal;

/**
 * The name principal node is a PrincipalNode that holds a principal
 * identified by name.
 */

public class NamePrincipalNode extends PrincipalNode
        implements INameConstants {
    static {
        new String("$Id: NamePrincipalNode.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    /** Serializable.  :)  */
    private static final long serialVersionUID = 8100L;
    
    /**
     * Leaves principal null, so the first getPrincipal or getText builds it from the node's raw
     * text.
     */
    NamePrincipalNode( ) {
    }
    
    NamePrincipalNode( String name ) throws RenreviaSecurityException {
        principal = new SimplePrincipal( name );
        set( principal );
    }
    
    /**
     * Retrieve the Principal.  If principal is null, then we're encoded and need to be decoded,
     * we decode, then we can return the principal.
     *
     * @return The Principal.
     * @throws NodeDecodingException When we cannot decode properly.
     */
    @Override
    public Principal getPrincipal( ) throws NodeDecodingException, RenreviaSecurityException {
        // If we haven't been decoded yet, then decode that puppy!
        if( principal == null ) {
            principal = new SimplePrincipal( super.getText( ) );
        }
        
        set( principal );
        return( principal );
    }
    
    /**
     * Returns the same text as getText().
     */
    @Override
    public String getNodeText( ) {
        return getText();
    }

    
    /**
     * Overrides getText to return the encoded principal, so the raw text is read only through
     * super.getText. Checked failures are rethrown as RenreviaRuntimeException.
     */
    @Override
    public String getText( ) {
        // If we haven't been decoded yet, then decode that puppy!
        if( principal == null ) {
            try {
                principal = new SimplePrincipal( super.getText( ) );
            }
            catch( Exception ex ) {
                throw( new RenreviaRuntimeException( ex ) );
            }
            
            set( principal );
        }
        
        try {
            return( encode( principal ) );
        }
        catch( Exception ex ) {
            throw( new RenreviaRuntimeException( ex ) );
        }
    }
    
    /**
     * Ignores its argument and always returns the encoded text of this node.
     */
    protected String buildValue( Object o ) {
        return( getText( ) );
    }
    
    public static void main( String[] args ) throws Exception {
        // Create an unadulterated NamePrincipalNode node.
        NamePrincipalNode pn = new NamePrincipalNode( "naming" );
        // Print the principal.
        System.out.println( pn.getPrincipal( ) );
        // Print out the Node as it must be persisted.
        System.out.println( "pn.toString( ) = [" + pn.toString( ) + "]" );
        System.out.println( "pn.getText( ) = " + pn.getText( ) );
    }
    
}
