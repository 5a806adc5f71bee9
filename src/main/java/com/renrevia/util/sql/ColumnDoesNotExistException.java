/*
 * Wraps an SQLException that reports a missing column as a DBException, passing it to the parent
 * as the cause and setting disposition 1 on construction.
 */
package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * Thrown when a referenced column does not exist.
 *
 */
public class ColumnDoesNotExistException extends DBException
    implements ILogConstants
{
    static {
        new String("$Id: ColumnDoesNotExistException.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
    }

    private static final long serialVersionUID = 8100L;

    public ColumnDoesNotExistException(SQLException cause)
    {
        super(cause);
        setDisposition (1);
    }

}
