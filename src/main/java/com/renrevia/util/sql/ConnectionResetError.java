package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * Error raised when a database connection has been reset.
 *
 */
public class ConnectionResetError extends Error
{
    static {
        new String("$Id: ConnectionResetError.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
    }

    private static final long serialVersionUID = 8100L;

    /**
     * This is an Error rather than an exception, so ordinary catch blocks for Exception do not
     * catch it.
     */
    public ConnectionResetError (SQLException cause)
    {
        super(cause);
    }

}
