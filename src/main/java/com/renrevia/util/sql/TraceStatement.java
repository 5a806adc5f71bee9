package com.renrevia.util.sql;

import java.lang.reflect.Proxy;
import java.sql.CallableStatement;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

/**
 * Class to provide tracing information for a jdbc statement/cursor if enabled
 *
 *
 */
public class TraceStatement {
    static {
        String id = new String("$Id: TraceStatement.java 42649 2012-06-18 16:26:55Z dev.user@vcs.example $");
    }

    /**
     * <code>TraceStatement</code> unique id generator
     */
    protected static int idGenerator = 0;

    /**
     * Dynamically create a proxy implementing the statement interfaces and
     * IDBTrace
     * @param statement The statement to wrap
     * @param connectionHandler the connectionHandler which generated the statement
     * @param traceFlags what items should be traced
     * @return A statement to be used instead of the statement argument
     */
    public static Statement wrap(Statement statement, TraceConnectionHandler connectionHandler, long traceFlags)
            throws SQLException {
              Statement                   rc = null;
              int                         id;

              // Statement ids come from one counter shared by all connections, so the id
              // "conn-3-17" means statement 17 overall, not the 17th statement on connection 3.
              synchronized (TraceStatement.class) {
                id = idGenerator++;
              }

              TraceStatementHandler handler = new TraceStatementHandler(statement,
                                                              connectionHandler.getId() + "-" + id,
                                                              traceFlags);

              // Create the array of classes to be used by ProxyGenerator as the Interfaces implemented
              // by the dynamically generated class
              ArrayList interfaces = new ArrayList();

            // interfaces is still empty at this point, so the first branch never runs and the
            // proxy is built only from the JDBC type checks below.
            Class[] classes = statement.getClass().getInterfaces();
            if (interfaces != null && interfaces.size() > 0) {
                for (int i = 0; i < classes.length; i++) {
                    interfaces.add(classes[i]);
                }
            }
            else {
                // the specific interfaces which handle statements are
                // PreparedStatement or CallableStatement but not both.
                // the CallableStatement extends the PreparedStatement interface
                // the inteface Statement is listed in both interfaces
                // there is no need to add both interface

                if (statement instanceof CallableStatement) {
                    interfaces.add(CallableStatement.class);
                }
                else if (statement instanceof PreparedStatement) {
                    interfaces.add(PreparedStatement.class);
                }
                else {
                    interfaces.add(Statement.class); // add the general Statement interface
                }
            }
            interfaces.add(IDBTrace.class); // calls to IDBTrace methods are handled by the handler itself

            classes = (Class[]) interfaces.toArray(new Class[0]);

            // Vendor-specific statement interfaces are not exposed by the proxy, so casts to them
            // will fail.
            rc = (Statement) Proxy.newProxyInstance(TraceStatement.class.getClassLoader(),
                                              classes,
                                              handler);

              connectionHandler.log("statement: "+ ((IDBTrace)rc).getId());
              return rc;
            }

}
