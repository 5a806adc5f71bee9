package com.renrevia.util.sql;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Statement;

/**
 * InvocationHandler implementation to support tracing of statements
 */
class TraceStatementHandler implements InvocationHandler, IDBTrace {
    /**
     * The <code>Statement</code> to wrap with this handler
     */
    protected Statement statement;

    /**
     * The cursor's id
     */
    protected String id;

    /**
     * the flags for tracing
     */
    protected long traceFlags;

    /**
     * Create an TraceStatementHandler
     * @param statement The statement being wrapped
     * @param id The id to use in tracing messages.
     * @param traceFlags the flags for tracing
     */
    public TraceStatementHandler(Statement statement, String id, long traceFlags) {
        this.statement = statement;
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

        // IDBTrace calls are answered by this handler, so getId and log never reach the statement.
        if (method.getDeclaringClass().equals(IDBTrace.class)) {
            rc = method.invoke(this, args);
        } else {
            log("Method: " + method);

            try {
                // Any ResultSet returned here is passed back unwrapped, so it is not traced.
                rc = method.invoke(statement, args);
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

                            // The cause is rethrown only when the called method declares it, e.g.
                            // an SQLException from executeQuery; otherwise the
                            // InvocationTargetException itself is thrown.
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

        return rc;
    }

    /**
     * Get the <code>TraceStatement</code> id
     * @return the <code>TraceStatement</code> id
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
        // Unlike the connection handler, this log does not flush after writing.
        System.out.println("db: " + id + " " + msg);
    }
}
