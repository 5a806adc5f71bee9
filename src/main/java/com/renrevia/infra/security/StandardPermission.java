/*
 * A named permission that uses BasicPermission's hierarchical matching, where a name such as a.b.*
 * implies a.b.c. It exposes that name as its key.
 */
package com.renrevia.infra.security;

import java.security.BasicPermission;
import java.security.Permission;
import java.security.Permissions;

public class StandardPermission
    extends BasicPermission
        implements RenreviaPermission
{
    static {
        new String(
            "$Id: StandardPermission.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    private static final long serialVersionUID = 8100L;
    protected String key;

    public StandardPermission(String name)
    {
        super(name);
        key = name;
    }

    /**
     * Debug helper that builds a StandardPermission for name, then prints and returns whether perm
     * implies it. BasicPermission.implies returns false when perm is of another class.
     */
    protected static boolean testImplies(Permission perm, String name)
    {
        StandardPermission ap = new StandardPermission(name);
        boolean rc = perm.implies(ap);
        System.out.println(
            perm.toString()
                + ".implies( "
                + ap.toString()
                + " ) = "
                + rc);
        return rc;
    }
    
    public String getKey()
    {
        return key;
    }
    /**
     * Runs the same check against a Permissions collection, which matches by permission class.
     */
    protected static boolean testImplies(Permissions perms, String name)
    {
        StandardPermission ap = new StandardPermission(name);
        boolean rc = perms.implies(ap);
        System.out.println(
            perms.toString()
                + ".implies( "
                + ap.toString()
                + " ) = "
                + rc);
        return rc;
    }
    
}
