/*
 * Abstract StandardPermission with only a protected constructor, so instances come only from
 * subclasses, each keyed by its name.
 */
package com.renrevia.infra.security;

public abstract class SecurityPermission
        extends StandardPermission
{
    static {
        new String(
            "$Id: SecurityPermission.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }

    protected SecurityPermission(String name)
    {
        super(name);

    }

}
