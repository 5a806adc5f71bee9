package com.renrevia.util.sql;

import com.renrevia.infra.RenreviaException;

import java.sql.SQLException;

/**
 * Base class for database exceptions.
 *
 */
public class DBException extends RenreviaException
    implements ILogConstants
{
    static {
        new String("$Id: DBException.java 42649 2012-06-18 16:26:55Z build.user@corp.example $");
    }

    private static final long serialVersionUID = 8100L;

    /**
     * Constructs a new {@link DBException} from the given SQLException.
     *
     * @param cause The cause of this exception.
    */
    public DBException(SQLException cause) {
        // The message arguments are the error code, the SQL state and the message, in that order,
        // and the SQLException is kept as the cause.
        super("DB_EXCEPTION", new Object[] {
                new Integer(cause.getErrorCode()), cause.getSQLState(),
                cause.getMessage() }, cause);
    }

    public DBException(DatasourceException cause) {
        super("DB_EXCEPTION", null, cause);
    }

    /**
     * Constructs a new {@link DBException} without a cause.
    */
    public DBException() {
        super("DB_EXCEPTION_PLAIN");
    }

    public DBException(String pResource, Object pKeys[]) {
        super(pResource, pKeys);
    }

    public DBException(String pResource, Object pKeys[], Throwable cause) {
        super(pResource, pKeys, cause);
    }
}
