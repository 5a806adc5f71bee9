package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * This Exception represents a NULL value not allowed.
 * Exception.
 */
public class NullNotAllowedException extends DBException implements ILogConstants {
    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: NullNotAllowedException.java 42649 2012-06-18 16:26:55Z builder@corp.example $"); 
    }
    /**
     * Wraps an existing SQLException
     *
     * @param ex The exception to be wrapped
     */
    public NullNotAllowedException(SQLException ex) {
        super(ex);
    }
}
