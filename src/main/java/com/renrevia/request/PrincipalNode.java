/*
 * Stores a java.security.Principal as a binary-encoded XML node named principal, so that a
 * principal can travel inside a node tree and be rebuilt from the node's text. build chooses which
 * value to encode. getPrincipal decodes it on its first call and caches the result in the
 * principal field.
 */
package com.renrevia.request;

import com.renrevia.infra.RenreviaSecurityException;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.BinaryNode;
import com.renrevia.util.xml.NodeDecodingException;
import com.renrevia.util.xml.NodeEncodingException;

import java.io.Serializable;
import java.security.Principal;

class PrincipalNode extends BinaryNode implements INameConstants {
    private static final long serialVersionUID = 8100L;
    protected Principal principal;

    PrincipalNode() {
        super("principal");
    }

    public static PrincipalNode build(Principal principal) throws NodeEncodingException {
        try {

            // A principal that is not Serializable is replaced by a SimplePrincipal holding only
            // its name, so any other state of that principal does not reach the node.
            if (principal instanceof Serializable)
                return new PrincipalNode((Serializable) principal);
            else
                return new PrincipalNode(new SimplePrincipal(principal.getName()));
        } catch (RenreviaSecurityException ex) {
            // A security failure while encoding is rethrown as an encoding failure that names the
            // Principal type.
            throw new NodeEncodingException(java.security.Principal.class.getName(), ex);
        }
    }

    private PrincipalNode(Serializable principal) throws NodeEncodingException {
        super("principal", principal);
    }

    public Principal getPrincipal() throws NodeDecodingException, RenreviaSecurityException {
        // Decoding runs only while the field is null, so later calls return the cached principal
        // even if the node's text is changed afterwards.
        if (this.principal == null)
            this.principal = (Principal) get();
        return this.principal;
    }

    @Override
    public String toString() {
        return super.toString();
    }

    public static void main(String[] args) throws Exception {
        Principal p = new SimplePrincipal("1123");
        PrincipalNode pn = PrincipalNode.build(p);
        System.out.println(pn.getPrincipal());
        System.out.println("pn.toString( ) = [" + pn.toString() + "]");
        System.out.println("pn.getText( ) = " + pn.getText());

        // pn2 starts empty and receives only pn's text, which shows that a principal can be
        // decoded from the text alone.
        PrincipalNode pn2 = new PrincipalNode();
        pn2.setText(pn.getText());
        System.out.println("pn2.toString( ) = [" + pn2.toString() + "]");
        System.out.println("pn2.getText( ) = " + pn2.getText());
        System.out.println(pn2.getPrincipal());
    }
}
