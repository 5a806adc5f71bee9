package com.renrevia.util.sql;

import com.renrevia.infra.RenreviaException;
import com.renrevia.infra.RenreviaRuntimeException;

import java.lang.reflect.Proxy;
import java.sql.Connection;

/**
 * Class to provide tracing information for a jdbc connection if enabled
 *
 *
 */
public class TraceConnection {
    static {
        String id = new String("$Id: TraceConnection.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $");
    }

    /**
     * Indicates arguments to PreparedStatements should be output when the statements are traced
     */
    public static final long PREPARE_STATEMENT_ARGUMENTS = 1;

    /**
     * <code>TraceConnection</code> unique id generator
     */
    protected static int idGenerator = 0;

    /**
     * Dynamically create a proxy implementing the interfaces of the conn argument and
     * IDBTrace
     * @param conn The connection to wrap
     * @param name The name of the connection
     * @param traceFlags The flags specifying what tracing should be performed
     * @param sessionId The orcl session id
     * @return A connection to be used instead or the conn argument
     */
    public static Connection wrap(Connection conn, String name, long traceFlags, String sessionId) {
        Connection rc = null;
        int id;

        // Locking on the class keeps concurrent wraps from getting the same id; the int will wrap
        // to negative after 2^31 connections.
        synchronized (TraceConnection.class) {
            id = idGenerator++;
        }

        TraceConnectionHandler handler = new TraceConnectionHandler(conn, (name + "-" + id), traceFlags, sessionId);

        // The proxy implements only Connection and IDBTrace, so any vendor-specific interfaces of
        // conn cannot be reached through it.
        rc = (Connection) Proxy.newProxyInstance(TraceConnection.class.getClassLoader(),
                                                new Class[] {Connection.class, IDBTrace.class},
                                                handler);

        // The exception is only formatted into the log line and never thrown.
        RenreviaRuntimeException ire = new RenreviaRuntimeException("JDBC_TRACE_GET_CONNECTION", new Object[]{name});
        ((IDBTrace) rc).log("sessionId: " + sessionId + " getConnection: " + RenreviaException.printLogString(ire));
        return rc;
    }
}
