package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * This Exception represents a referential constraint violation (integrity constraint)
 * Exception.
 */
public class ReferentialConstraintException extends DBException implements ILogConstants {
    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: ReferentialConstraintException.java 42649 2012-06-18 16:26:55Z builder@corp.example $"); 
    }
    /**
     * Wraps an existing SQLException
     *
     * @param ex The exception to be wrapped
     */
    public ReferentialConstraintException(SQLException ex) {
        super(ex);
    }
}
