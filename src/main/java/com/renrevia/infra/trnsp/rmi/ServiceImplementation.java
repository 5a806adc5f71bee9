/*
 * Turns each call on a service proxy into a remote invoke on an RMI service factory stub. The call
 * names the service and the method's index in the service interface. Signatures (method name plus
 * parameter type names) are mapped to indexes at construction. On each call the handler makes sure
 * a session exists and sends it with the call. It then installs the session that comes back, after
 * merging in the data compacted from it beforehand. A ConnectException leads to one fresh registry
 * lookup and one retry, and delegation, timing and argument events are logged.
 */
package com.renrevia.infra.trnsp.rmi;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.session.SessionResidentData;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.Log;

import java.io.Serializable;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.rmi.ConnectException;
import java.rmi.Remote;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;
import java.util.Map;

/**
 * provides <code>InvocationHandler</code> implementation that forwards calls
 * made on a service proxy to a remote rmi service factory.<br><br>
 *
 * this class maintains mappings between the signature of a method requested
 * and the index into the array of methods representing the service interface
 * in such a way that requests can be correctly resolved to remote method
 * calls.<br><br>
 *
 * this class is serializable by implementing <code>Serializable</code>
 */
class ServiceImplementation implements InvocationHandler, Serializable {

   private static final long serialVersionUID = 8100L;

   private String transportName;
   private IRemoteServiceFactory remoteStub;
   /**
    * Keys are signature strings and values are Integer positions in the constructor's methods
    * array. For example, put(String, Object) at position 2 is stored as
    * "put:java.lang.String:java.lang.Object" mapped to 2.
    */
   private Map signatures = new HashMap();
   private String name;
   private String appName;
   private int revision;
   /**
    * Captured from the execution context at construction. It is used on every call unless
    * useContextApp is set, in which case the current application is read at call time instead.
    */
   private String contextAppName;
   private int contextRevision;
   private RMIConfiguration config;
   /**
    * Passed to session.compact on every call.
    */
   private int rsm;
   private boolean useContextApp;


   /**
    * Needs an execution context with an application, because the creating context's application is
    * read here.
    */
   ServiceImplementation(String transportName, Remote remoteStub, RMIConfiguration config, Application app, String name, Method[] methods, int rsm, boolean useContextApp) {

      super();
      this.transportName = transportName;
      this.remoteStub = (IRemoteServiceFactory) remoteStub;
      this.config = config;

      this.appName = app.getName();
      this.revision = app.getRevision();
      this.name = name;
      this.rsm = rsm;
      this.useContextApp = useContextApp;

      Application contextApp = ArchExecution.context().getApplication();
      this.contextAppName = contextApp.getName();
      this.contextRevision = contextApp.getRevision();

      // The id sent with each call is this array position, so it only identifies a method when it
      // is read against the same array order.
      for (int i = 0; i < methods.length; i++) this.signatures.put(signature(methods[i]), new Integer(i));
   }

   /**
    * The return type and declaring class are left out, so same-named methods differ only by their
    * parameter types.
    */
   private String signature(Method m) {
      StringBuffer sb = new StringBuffer();
      sb.append(m.getName());
      Class[] params = m.getParameterTypes();

      for (int i = 0; i < params.length; i++) {
         sb.append(":");
         sb.append(params[i].getName());
      }

      return sb.toString();
   }

   public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
      long t1 = System.currentTimeMillis();
      // Null for any method not in the methods array, such as the Object methods the proxy routes
      // here.
      Integer id = (Integer) this.signatures.get(signature(method));
      Session session = SessionAccess.assure();
      Execution context = Execution.context();
      Log log = context.log();
      Object rc = null;

      if (id == null) {

         // A proxy only forwards hashCode, equals and toString from Object, and they get ids -1,
         // -2 and -3. Any other unmatched method is only printed, and the call continues with a
         // null id.
         if (method.getDeclaringClass().equals(Object.class)) {
            if (method.getName().equals("hashCode")) {
               id = new Integer(-1);
            } else if (method.getName().equals("toString")) {
               id = new Integer(-2);
            } else if (method.getName().equals("equals")) {
               id = new Integer(-3);
            } else {
               System.out.println("not sure what to do with method " + method.getName());
            }

         } else {
            System.out.println("not sure what to do " + method.getDeclaringClass().getName());
         }
      }

      EventInstance delegationEvent = null;
      String delegationEventId = null;

      try {

         // SessionAccess.assure() can return null; a new session is then created and installed
         // before it is sent.
         if (session == null) {
            session = Session.createSession();
            SessionAccess.set(session);
         }

         // Data compacted from the session using rsm is kept locally and merged into the session
         // returned by the remote side.
         SessionResidentData srd = session.compact(this.rsm);

         String cname = this.contextAppName;
         int crevision = this.contextRevision;

         // For example, a handler built under application A and called while application B is
         // current reports B here only when useContextApp is true.
         if (this.useContextApp) {
            Application app = ArchExecution.context().getApplication();
            cname = app.getName();
            crevision = app.getRevision();
         }

         Object[] o = null;

         try {

            // The event is recorded before the remote call, and its external id tags the returned,
            // total and exception log events below.
            delegationEvent = context.eventManager().delegateInvokeRemote("RMI client", this.transportName, this.config.toString(), this.name, this.appName, method.toString());

            delegationEventId = delegationEvent.getExternalId();

            o = this.remoteStub.invoke(context.getUUID().toString(),
                  this.appName,
                  this.revision,
                  cname,
                  crevision,
                  this.name,
                  id,
                  session,
                  args);

         } catch (ConnectException ex) {

            // the remote stub is stale, look it up again and retry once
            Registry registry = LocateRegistry.getRegistry(this.config.host, this.config.port);
            // The refreshed stub replaces the field, so later calls on this handler use it as
            // well. A second ConnectException is not retried and falls to the outer catch.
            this.remoteStub = (IRemoteServiceFactory) registry.lookup(this.config.serverName);

            o = this.remoteStub.invoke(context.getUUID().toString(),
                  this.appName,
                  this.revision,
                  cname,
                  crevision,
                  this.name,
                  id,
                  session,
                  args);
         }

         // The reply is a two-element array: index 0 holds the session as updated remotely and
         // index 1 holds the method's return value.
         session = (Session) o[0];
         session.combine(srd);
         SessionAccess.set(session);
         rc = o[1];

         // Calls made through a proxy that implements Log skip these log events.
         if (!(proxy instanceof com.renrevia.log.Log)) {
            log.event(4, "TRANSACTION_RETURNED_JVM", delegationEventId);
         }

         long t4 = System.currentTimeMillis();

         // The elapsed time t4 - t1 covers the whole call, including the signature lookup, session
         // handling, any retry and the remote round trip.
         if (!(proxy instanceof com.renrevia.log.Log) && log.shouldLog(3)) {

            log.event(3,
                  "RMI_CLIENT_TOTAL",
                  new Object[] {
                     delegationEventId,
                     new Long(t4 - t1),
                     this.name,
                     (method != null ? method.toString() : null),
                     (rc != null ? rc.getClass().getName() + rc.hashCode() : "null")
               });

            // At level 4 each argument is logged by position, with a separate event for null
            // arguments.
            if (log.shouldLog(4) && args != null) {
               for (int i = 0; i < args.length; i++) {

                  if (args[i] != null) {
                     log.event(4, "RMI_CLIENT_ARG", new Integer(i), args[i].toString());
                  } else {
                     log.event(4, "RMI_CLIENT_ARG_NULL", new Integer(i));
                  }
               }
            }
         }

      } catch (ThreadDeath td) {
         // ThreadDeath is rethrown unchanged instead of being wrapped.
         throw td;
      } catch (Throwable t) {
         t.printStackTrace();

         if (!(proxy instanceof com.renrevia.log.Log)) {
            log.event(2, "TRANSACTION_EXCEPTION_JVM", delegationEventId, t);
         }

         // Every other failure, including one thrown by the remote call, is printed, logged at
         // level 2 unless the proxy implements Log, and wrapped in TransportException.
         throw new TransportException(t);
      }

      return rc;
   }
}
