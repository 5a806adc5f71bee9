/*
 * Turns a SQLException into a typed DBException chosen by its SQL state. addException and
 * setConnectionResetSQLState fill the lookup table and the reset range from configuration values,
 * and handle reads them later. For each exception, handle first throws the class mapped to its
 * exact state, then a ConnectionResetError when the state falls in the configured range, and
 * otherwise a plain DBException wrapping it. Because handle always ends by throwing, it never
 * returns normally.
 */
package com.renrevia.util.sql;

import com.renrevia.infra.Execution;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * SQLStateExceptionHandler maps SQL states to exception classes in a TreeMap.
 * It will throw the configured RenreVia DBExceptions if a known 
 * SQL state 
 * is found, otherwise it will throw the original SQLException wrapped inside
 * a generic DBException.
 *
 * The configuration XML snippet is of the form:
 *
 * <pre>
 * &lt;sqlStates type="com.renrevia.util.sql.SQLStateExceptionHandler"&gt;
 *      &lt;sqlState exception="com.renrevia.util.sql.LockedRecordException"&gt;
 *          &lt;sqlState&gt;42201&lt;/sqlState&gt;
 *          &lt;sqlState&gt;441DA&lt;/sqlState&gt;
 *      &lt;/sqlState&gt;
 *      &lt;connectionReset start="10000" end="19999"/&gt;
 * &lt;/sqlStates&gt;
 * </pre>
 */
public class SQLStateExceptionHandler implements ExceptionHandler, IConfigConstants, ILogConstants {

    /**
     * Maps a SQL state string to the DBException subclass to create for it; keys use the natural
     * String ordering of the TreeMap.
     */
    protected TreeMap sqlStates = new TreeMap();

    /**
     * Lower bound of the reset range, compared as a string and including the bound itself; it
     * stays null until setConnectionResetSQLState runs, and the range check is skipped while it is
     * null.
     */
    protected String connectionResetStartSQLState = null;

    protected String connectionResetEndSQLState = null;
    static {
        new String("$Id: SQLStateExceptionHandler.java 42649 2012-06-18 16:26:55Z builder@corp.example $"); 
    }
    /**
     * see com.renrevia.util.sql.ExceptionHandler#addException
     */
    @Override
    public void addException(Class exceptionClass, Map values) throws DBException {
        List nc = null;

        try {
            // Expects the "sqlState" entry to be a List of Strings; any other element type fails
            // the cast below and is reported as BAD_EXCEPTION_CONFIGURATION.
            nc = (List) values.get("sqlState");
            if (nc != null && nc.size() > 0) {

                Iterator it = nc.iterator();
                while (it.hasNext()) {
                    String sqlState = (String) it.next();
                    // The put has already stored the new class when an earlier mapping is found,
                    // and the DBException raised here is caught by the surrounding catch and
                    // rewrapped.
                    if (sqlStates.put(sqlState, exceptionClass) != null) {
                        throw new DBException("SQL_STATE_IN_USE", new Object[] { exceptionClass.getName(),
                                sqlState });
                    }
                }
            }
        } catch (Exception ex) {
            throw new DBException("BAD_EXCEPTION_CONFIGURATION", new Object[] { exceptionClass.getName() }, ex);
        }
    }

    /**
     * see com.renrevia.util.sql.ExceptionHandler#setConnectionResetSQLState
     */
    @Override
    public void setConnectionResetSQLState(Map values) throws DBException {
        try {
            String startSQLState = (String) values.get("start");
            String endSQLState = (String) values.get("end");
            // Both bounds are required, because handle compares against both of them.
            if (startSQLState == null || endSQLState == null) {
                throw new DBException("SQL_STATE_NULL", new Object[] { values });
            }

            // Trimming lets configuration text such as " 08000 " still match states compared
            // character by character in handle.
            connectionResetStartSQLState = startSQLState.trim();
            connectionResetEndSQLState = endSQLState.trim();
        } catch (Exception ex) {
            throw new DBException("BAD_CONNECTION_RESET_CONFIGURATION", new Object[] { values }, ex);
        }
    }

    /**
     * see com.renrevia.util.sql.ExceptionHandler#handle
     */
    @Override
    public void handle(SQLException ex) throws DBException {
        String sqlState = ex.getSQLState();
        // The null check is needed because a TreeMap using natural ordering throws
        // NullPointerException when asked to look up a null key.
        Class exceptionClass = sqlState == null ? null : (Class) sqlStates.get(sqlState);
        if (exceptionClass != null) {
            // This call always throws, so the range check below only runs for states that have no
            // mapping.
            throwDBException(exceptionClass, ex);
        }

        // The comparison is lexicographic, not numeric. For example, with start "08000" and end
        // "08999", the state "08S01" is outside the range, because '9' sorts before 'S'.
        if (sqlState != null
            && connectionResetStartSQLState != null
            && connectionResetStartSQLState.compareTo(sqlState) <= 0
            && connectionResetEndSQLState != null
            && connectionResetEndSQLState.compareTo(sqlState) >= 0) {
        	Execution.context().log().event(LOG_FATAL, "CONNECTION_RESET", ex.toString());
            throw new ConnectionResetError(ex);
        }
        throw new DBException(ex);
    }

    /**
      * Throws the proper type of exception
      */
    protected static final void throwDBException(Class exClass, SQLException ex) throws DBException {
        // The configured class must have a public constructor taking one SQLException and must be
        // a DBException. Any reflective failure falls back to a plain DBException, with the
        // failure recorded as the cause of the original exception.
        try {
            // Find the proper constructor, instantiate and throw the exception
            Constructor c = exClass.getConstructor(new Class[] { SQLException.class });
            DBException dbex = (DBException) c.newInstance(new Object[] { ex });
            throw dbex;
        } catch (InvocationTargetException ex2) {
            ex.initCause(ex2);
            throw new DBException(ex);
        } catch (NoSuchMethodException ex2) {
            ex.initCause(ex2);
            throw new DBException(ex);
        } catch (ClassCastException ex2) {
            ex.initCause(ex2);
            throw new DBException(ex);
        } catch (IllegalAccessException ex2) {
            ex.initCause(ex2);
            throw new DBException(ex);
        } catch (InstantiationException ex2) {
            ex.initCause(ex2);
            throw new DBException(ex);
        }
    }

}
