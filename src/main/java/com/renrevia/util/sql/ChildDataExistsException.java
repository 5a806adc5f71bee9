package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * Thrown when child data still exists for a referential constraint.
 *
 */
public class ChildDataExistsException extends ReferentialConstraintException
    implements ILogConstants
{
    /**
     * This exception is a referential-constraint failure raised when rows that depend on the
     * target still exist.
     */
    static
    {
        new String("$Id: ChildDataExistsException.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
    }

    private static final long serialVersionUID = 8100L;


    /**
     * Constructs a new exception from the given SQLException.
     *
     * @param cause The cause of this exception.
    */
    public ChildDataExistsException (SQLException cause)
    {
        // The SQLException is passed up unchanged as the cause.
        super(cause);
    }

}
