package com.renrevia.util.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.Statement;

/**
 * InvocationHandler implementation to support tracing of connections
 *
 *
 */
class TraceConnectionHandler implements InvocationHandler, IDBTrace {
    /**
     * The <code>Connection</code> to wrap with this handler
     */
    protected Connection conn;


    /**
     * The sessionId of the user
     */
    protected String sessionId;

    /**
     * The connection's id
     */
    protected String id;
    /**
     * The flags for debugging
     */
    protected long traceFlags;

    /**
     * Create an TraceConnectionHandler
     * @param conn The Connection being wrapped
     * @param id The id to use in tracing messages
     * @param traceFlags flags for debugging
     * @param sessionId the session id of the user
     */
    public TraceConnectionHandler(Connection conn, String id, long traceFlags, String sessionId) {
        this.conn = conn;
        this.sessionId = sessionId;
        this.id = id;
        this.traceFlags = traceFlags;
    }

    /**
     * invoke an object
     * @param proxy the $Proxy1 object
     * @param method the method to invoke
     * @param args the args being passed
     * @return proxy dynamic object
     */
    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws Throwable {
        Object rc = null;

        // IDBTrace calls such as log and getId are answered by this handler and are never
        // forwarded to the connection.
        if (method.getDeclaringClass().equals(IDBTrace.class)) {
            rc = method.invoke(this, args);
        } else {
            // With the flag set, prepareStatement also logs its first argument, the SQL text.
            if (((traceFlags & TraceConnection.PREPARE_STATEMENT_ARGUMENTS) != 0) && method.getName().equals("prepareStatement")) {
                log("Method: " + method + " query: " + args[0]);
            } else {
                log("Method: " + method);
            }

            try {
                rc = method.invoke(conn, args);
            }
            catch (InvocationTargetException ex) {
                Throwable cause = ex.getCause();

                // rethrow the underlying exception if the invoked method declares it
                if (cause != null) {
                    Class[] declaredExceptions = method.getExceptionTypes();

                    if (declaredExceptions != null) {
                        Class causeType = cause.getClass();

                        for (int i = 0; i < declaredExceptions.length; i++) {
                            Class declaredType = declaredExceptions[i];

                            // Unwrapping the cause only when the method declares it keeps callers
                            // from receiving an unexpected checked exception; anything else stays
                            // wrapped in InvocationTargetException.
                            if (declaredType.isAssignableFrom(causeType)) {
                                throw cause;
                            }
                        }
                    }
                }

                throw ex;
            }
            catch (Exception ex) {
                throw ex;
            }
        }

        // Every Statement returned, including Prepared and Callable ones, is wrapped so that its
        // calls are traced under an id derived from this connection.
        if ((rc != null) && (rc instanceof Statement)) {
            rc = TraceStatement.wrap((Statement) rc, this, traceFlags);
        }

        return rc;
    }

    /**
     * Get the <code>TraceConnection</code> id
     * @return the the <code>TraceConnection</code> id
     */
    @Override
    public String getId() {
        return id;
    }

    /**
     * Write a message to the appropriate OutputStream or Writer
     * @param msg The message to write
     */
    @Override
    public void log(String msg) {
        // The flush makes each trace line appear right away, even when it interleaves with other
        // output.
        System.out.println("db: " + id + " " + msg);
        System.out.flush();
    }
}
