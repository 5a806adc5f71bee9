/*
 * Revision exception signalling that an application is in use; it passes the given message key
 * with the application name as its only argument.
 */
package com.renrevia.revision;

public class RevisionApplicationInUseException extends RevisionException
{
    private static final long serialVersionUID = 8100L;

    static
    {
        String rcsString = new String("$Id: RevisionApplicationInUseException.java 42649 2012-06-18 16:26:55Z committer@vcs.example $");
    }

    public RevisionApplicationInUseException(String msg, String application)
    {
        super(msg, new Object[]
            { application });
    }
}
