/*
 * Turns a SQLException into a typed DBException chosen by its driver error code. addException
 * fills a table of Integer codes from configuration, and setConnectionResetSQLState stores a range
 * of SQL states. When handle receives an exception, it first throws the class mapped to its error
 * code, then a ConnectionResetError when its SQL state falls in the range, and otherwise a plain
 * DBException wrapping it. The reset range is therefore matched on the SQL state, not on the
 * numeric code.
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
 * SimpleExceptionHandler maps native error codes to exception classes in a TreeMap.
 * It will throw the configured RenreVia DBExceptions if a known 
 * native code 
 * is found, otherwise it will throw the original SQLException wrapped inside
 * a generic DBException.
 *
 * The configuration XML snippet is of the form:
 *
 * <pre>
 * &lt;nativeCodes type="com.renrevia.util.sql.SimpleExceptionHandler"&gt;
 *      &lt;nativeCode exception="com.renrevia.util.sql.LockedRecordException"&gt;
 *          &lt;nativeCode&gt;444&lt;/nativeCode&gt;
 *          &lt;nativeCode&gt;555&lt;/nativeCode&gt;
 *      &lt;/nativeCode&gt;
 *      &lt;nativeCode exception="com.renrevia.util.sql.LockedRecordException"&gt;
 *          &lt;nativeCode&gt;666&lt;/nativeCode&gt;
 *          &lt;nativeCode&gt;777&lt;/nativeCode&gt;
 *      &lt;/nativeCode&gt;
 *      &lt;connectionReset start="10000" end="19999"/&gt;
 * &lt;/nativeCodes&gt;
 * </pre>
 */
public class SimpleExceptionHandler implements ExceptionHandler, IConfigConstants, ILogConstants {

    /**
     * Maps an Integer error code to the DBException subclass to create for it; handle looks it up
     * using an Integer built from the exception's error code.
     */
    protected TreeMap nativeCodes = new TreeMap();

    /**
     * String bounds that include their end points and are compared against the SQL state; while
     * either one is null, the reset branch in handle never fires.
     */
    protected String connectionResetStartSQLState = null;

    protected String connectionResetEndSQLState = null;
    
    static {
        new String("$Id: SimpleExceptionHandler.java 42649 2012-06-18 16:26:55Z builder@corp.example $"); 
    }

    /**
     * see com.renrevia.util.sql.ExceptionHandler#addException
     */
    @Override
    public void addException(Class exceptionClass, Map values) throws DBException {
        List nc = null;

        try {
            // Entries in the "nativeCode" list must already be Integers; a String such as "444"
            // fails the cast and is reported as BAD_EXCEPTION_CONFIGURATION.
            nc = (List) values.get("nativeCode");
            if (nc != null && nc.size() > 0) {
                Iterator it = nc.iterator();
                while (it.hasNext()) {
                    Integer i = (Integer) it.next();
                    // A code that is already mapped ends in a DBException. The catch below rewraps
                    // it, and by then the new class has already replaced the earlier mapping.
                    if (nativeCodes.put(i, exceptionClass) != null) {
                        throw new DBException("NATIVE_CODE_IN_USE", new Object[] { exceptionClass.getName(), i });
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
            // Both bounds are required, so a partial range is rejected instead of being stored.
            if (startSQLState == null || endSQLState == null) {
                throw new DBException("SQL_STATE_NULL", new Object[] { values });
            }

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
        int nativeCode = ex.getErrorCode();
        // The Integer key matches by value, so any exception whose error code equals a configured
        // code finds its class.
        Class exceptionClass = (Class) nativeCodes.get(new Integer(nativeCode));
        if (exceptionClass != null) {
            // This call always throws, so the code below runs only for error codes with no
            // mapping.
            throwDBException(exceptionClass, ex);
        }

        String sqlState = ex.getSQLState();
        // The check uses String.compareTo, so it is lexicographic. For example, with start "10000"
        // and end "19999", the state "123" counts as in range, because "10000" <= "123" and
        // "19999" >= "123".
        if (sqlState != null
            && connectionResetStartSQLState != null
            && connectionResetStartSQLState.compareTo(sqlState) <= 0
            && connectionResetEndSQLState != null
            && connectionResetEndSQLState.compareTo(sqlState) >= 0) {
            Execution.context().log().event(LOG_FATAL, "CONNECTION_RESET", ex.toString());
            throw new ConnectionResetError(ex);
        }
        // This is reached only when no mapped class and no reset range apply; the SQLException is
        // wrapped as it is.
        throw new DBException(ex);
    }

    /**
      * Throws the proper type of exception
      */
    protected static final void throwDBException(Class exClass, SQLException ex) throws DBException {
        try {
            // Find the proper constructor, instantiate and throw the exception
            Constructor c = exClass.getConstructor(new Class[] { SQLException.class });
            // The class must expose a public (SQLException) constructor and extend DBException. A
            // failed lookup, a failed cast or an exception from the constructor ends in the
            // generic DBException below.
            DBException dbex = (DBException) c.newInstance(new Object[] { ex });
            throw dbex;
        } catch (InvocationTargetException ex2) {
            ex.initCause(ex2);
            // The reflective failure is attached as the cause of the original SQLException, so the
            // wrapped exception still carries the original error code and SQL state.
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
