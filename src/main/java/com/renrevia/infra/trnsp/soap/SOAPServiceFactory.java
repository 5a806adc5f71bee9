/*
 * Server-side factory for the SOAP transport. getServiceMap builds, once per application, a map
 * from service name to a dynamic proxy handled by ServiceImplementation and caches it on the
 * transport. While building it, getServiceMap registers each service's methods, sorted by name,
 * with the transport. invoke runs one call: it installs the caller's session, locates the service
 * instance and resolves a non-negative method id through the transport's getMethod. Negative ids
 * stand for hashCode, toString and equals.
 */
package com.renrevia.infra.trnsp.soap;

import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceFactory;
import com.renrevia.infra.trnsp.TransportException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * provides abstraction defining rmi-friendly service factory mechanism for
 * producing remotely accessible service objects
 */
class SOAPServiceFactory implements IRemoteServiceFactory, IConfigConstants, ServiceFactory {

   static {
      new String("$Id: SOAPServiceFactory.java 42649 2012-06-18 16:26:55Z svn.user@vcs.example $");
   }

   private SOAPTransport transport = null;

   SOAPServiceFactory(SOAPTransport transport) {
      this.transport = transport;
   }

   /**
    * synchronized, so concurrent first requests for an application through this factory build and
    * store only one map.
    */
   public synchronized HashMap getServiceMap(String sendingInstance, Application app) throws RemoteException {
      HashMap proxyServiceMap = this.transport.getContextProxyServiceMap(app);

      if (proxyServiceMap == null) {
         HashMap registeredServices = this.transport.getContextServiceDefinitionMap(app);
         SOAPConfiguration conf = (SOAPConfiguration) this.transport.getConfiguration();
         proxyServiceMap = new HashMap();
         Iterator it = registeredServices.entrySet().iterator();

         while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            String name = (String) e.getKey();
            ContextService svc = (ContextService) e.getValue();
            Class impl = svc.impl;
            // Class.getMethods returns methods in no particular order, so sorting by name gives an
            // order that an index can rely on.
            Method[] methods = SOAPTransport.sortMethodsByName(impl.getMethods());
            int rsm = svc.rsm;

            // Proxy.newProxyInstance accepts only interfaces, so a class implementation is skipped
            // and gets no map entry and no registered methods.
            if (!impl.isInterface()) continue;

            proxyServiceMap.put(name,
                  Proxy.newProxyInstance(impl.getClassLoader(),
                  new Class[] { impl },
                  new ServiceImplementation(this.transport, app, conf, name, methods, rsm, svc.useContextApp)));

            this.transport.addServiceMethods(app, name, methods);
         }

         // From now on the cached map is returned without rebuilding, even if the registered
         // services change later.
         this.transport.setContextProxyServiceMap(app, proxyServiceMap);
      }

      return proxyServiceMap;
   }

   /**
    * For a non-negative id, the method passed in is replaced by the one the transport resolves.
    * The result is an array holding the session and the return value, or null when a negative id
    * matches none of the three constants.
    */
   public Object invoke(Application locatingApp, Application app, int id, Method m, String name, Session session, Object[] params) throws RemoteException {
      Object rc = null;

      try {
         // The caller's session is installed before the lookup, so locating the service and
         // running the method both see it.
         SessionAccess.set(session);

         Object inst = this.transport.locateInternal(locatingApp, name, ExecutionMode.DEFAULT);

         if (id >= 0) {
            // resolve the service method by its index
            m = this.transport.getMethod(locatingApp, name, id, this);

            rc = new Object[] { session,
                  m.invoke(inst, params)
            };
         } else if (id == HASHCODE_ID) {
            // The remote caller receives the real instance's hash code, not the proxy's.
            rc = new Object[] { session, new Integer(inst.hashCode()) };
         } else if (id == TOSTRING_ID) {
            // The local instance name is appended after '@' to the service's own toString.
            rc = new Object[] { session, inst.toString() + "@" + Instance.getInstance().getName() };
         } else if (id == EQUALS_ID) {
            // Only params[0] is compared, and the boolean result is autoboxed into the reply.
            rc = new Object[] { session, inst.equals(params[0]) };
         }
      } catch (TransportException te) {
         // The log shows the method when it is known, and otherwise name and id, for example
         // "orders:3".
         Execution.context().log().event(0, "SOAP_REQUEST_FAILED", new Object[] { m != null ? m.toString() : name + ":" + id, te });
         throw new RemoteException("INVOKE", te);
      } catch (InvocationTargetException ite) {
         Execution.context().log().event(0, "SOAP_REQUEST_FAILED", new Object[] { m != null ? m.toString() : name + ":" + id, ite });
         throw new RemoteException("INVOKE", ite);
      } catch (IllegalAccessException iae) {
         Execution.context().log().event(0, "SOAP_REQUEST_FAILED", new Object[] { m != null ? m.toString() : name + ":" + id, iae });
         throw new RemoteException("INVOKE", iae);
      } catch (IllegalArgumentException iae) {
         Execution.context().log().event(0, "SOAP_REQUEST_FAILED", new Object[] { m != null ? m.toString() : name + ":" + id, iae });
         throw new RemoteException("INVOKE", iae);
      } catch (ThreadDeath td) {
         // ThreadDeath is rethrown unchanged instead of being turned into a RemoteException.
         throw td;
      } catch (Throwable t) {
         // Any other Throwable, Errors included, is logged at level 0 and rethrown as a
         // RemoteException.
         Execution.context().log().event(0, "SOAP_REQUEST_FAILED", new Object[] { m != null ? m.toString() : name + ":" + id, t });
         throw new RemoteException("Unknown error", t);
      }

      return rc;
   }

   /**
    * Does nothing: a call that returns normally shows the factory is reachable.
    */
   public void ping() throws RemoteException {
      return;
   }
}
