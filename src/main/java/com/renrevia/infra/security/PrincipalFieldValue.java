/*
 * Wraps a java.security.Principal as a login FieldValue under the fixed field name __principal__.
 * The value is read from the principal's name on each call rather than stored as a string.
 */
package com.renrevia.infra.security;

import com.renrevia.request.INameConstants;
import com.renrevia.util.security.SimplePrincipal;
import com.renrevia.util.xml.Node;

import java.security.Principal;

/**
 * <p>Infra Component: Main Communications Framework</p>
 *
 * <p>This class allows the inclusion of Principal derived classes as a valid FieldValue.
 * The value of the field is the name of the Principal.</p>
 */
public class PrincipalFieldValue extends FieldValue implements Cloneable, INameConstants {
    static {
        new String(
            "$Id: PrincipalFieldValue.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    protected Principal principal = null;

    public PrincipalFieldValue(Principal principal) {
        super("__principal__");
        this.principal = principal;
    }

    public String toString() {
        StringBuffer sb = new StringBuffer(superToString());
        sb.append("(").append(name);
        if (value != null)
            sb.append(":").append(getValue());

        sb.append(")");
        return sb.toString();

    }

    /**
     * Writes the same field element, with a nested value child, that LoginValuesNode reads back.
     * For example, a principal named abcdef gives name __principal__ and value abcdef.
     */
    public com.renrevia.util.xml.Node toNode() {
        Node rc = new Node("field");
        rc.putAttribute("name", name);
        if (getValue() != null) {
            Node valueNode = new Node("value");
            valueNode.setText(getValue());
            rc.addChild(valueNode);
        }
        return rc;
    }

    /**
     * Computed from the principal on every call, so a principal must have been supplied.
     */
    public String getValue()
    {
        return principal.getName();
    }

    public Principal getPrincipal() {
        return principal;
    }

    /**
     * Prints the name, value and principal of a sample instance.
     */
    public static void main(String[] args) throws Exception {
        // *** TEST FIELD
        PrincipalFieldValue pfv = new PrincipalFieldValue(new SimplePrincipal("abcdef"));
        System.out.println(pfv.getName());
        System.out.println(pfv.getValue());
        System.out.println(pfv.getPrincipal());
    }
}
