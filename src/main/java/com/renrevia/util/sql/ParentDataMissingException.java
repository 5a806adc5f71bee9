package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * This Exception represents no parent data exists when want to
 * create some records.
 * Exception.
 */
public class ParentDataMissingException extends ReferentialConstraintException implements ILogConstants {
    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: ParentDataMissingException.java 42649 2012-06-18 16:26:55Z builder@corp.example $"); 
    }
    /**
     * Wraps an existing SQLException
     *
     * @param ex The exception to be wrapped
     */
    public ParentDataMissingException(SQLException ex) {
        super(ex);
    }
}
