package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * Only example of a situation where a insert/update/delete/create statement would attempt to
 * violate a unique key constraint on a table. This will occur mostly during inserts into a table
 * that has a unique constraint defined.
 */
public class UniqueKeyViolationException extends DBException implements ILogConstants {
    /**
     * Fixed serial version, so serialized instances stay compatible when the class is recompiled.
     */
    private static final long serialVersionUID = 8100L;

    static {
        String id = new String("$Id: UniqueKeyViolationException.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $");
    }

    /**
     * Creates a unique_key_violation exception
     * 
     * @param ex the underlying SQL exception
     */
    public UniqueKeyViolationException(SQLException ex) {
        // The original SQLException is kept for its SQLState and native code.
        super(ex);
    }
}
