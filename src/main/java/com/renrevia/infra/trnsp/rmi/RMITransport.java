/*
 * Connects the transport to an RMI registry at the configured host and port and keeps it in the
 * registry field. If no registry answers, it creates one in this JVM on that port.
 * assureTransportDeployment or checkTransportDeployment must run before createServiceFactory or
 * getServiceFactory, because both use that field. Those two methods bind or look up the remote
 * factory under the configured server name. importTransportApplication gets the service factory
 * from the base class and builds the application's service map from it.
 */
package com.renrevia.infra.trnsp.rmi;

import com.renrevia.infra.Application;
import com.renrevia.infra.trnsp.RemoteTransportBase;
import com.renrevia.infra.trnsp.ServiceFactory;
import com.renrevia.infra.trnsp.Transport;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.infra.trnsp.TransportException;

import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.HashMap;

/**
 * provides rmi-based invocation of service objects across jvm boundaries
 */
public class RMITransport extends RemoteTransportBase implements Transport {

   static {
      new String("$Id: RMITransport.java 42649 2012-06-18 16:26:55Z svn.user@vcs.example $");
   }

   /**
    * Null until assureTransportDeployment or checkTransportDeployment stores a registry stub here,
    * so those methods must run before the factory methods below.
    */
   private Registry registry;

   // instantiated by RMITransportController
   protected RMITransport(String name, RMIConfiguration conf) throws TransportException {
      super("RMITransport: " + name, conf);


   }

   /**
    * Builds the server-side factory on this transport and publishes it in the registry under the
    * configured server name. A RemoteException from binding is wrapped in TransportException.
    */
   protected ServiceFactory createServiceFactory(RemoteTransportBase t) throws TransportException {

      IRemoteServiceFactory rc = null;

      try {

         rc = new RMIServiceFactory(this);

         RMIConfiguration cfg = (RMIConfiguration) getConfiguration();
         // rebind replaces any earlier binding under the same name instead of failing with
         // AlreadyBoundException as bind would.
         this.registry.rebind(cfg.serverName, rc);

         return rc;

      } catch (RemoteException ex) {
         throw new TransportException(ex);
      }
   }

   protected ServiceFactory getServiceFactory(RemoteTransportBase t) throws TransportException {

      IRemoteServiceFactory rc = null;

      try {

         RMIConfiguration cfg = (RMIConfiguration) getConfiguration();
         // Returns the remote stub bound under the server name. Both an absent binding
         // (NotBoundException) and registry failures reach the caller as TransportException.
         rc = (IRemoteServiceFactory) this.registry.lookup(cfg.serverName);

         return rc;

      } catch (RemoteException ex) {
         throw new TransportException(ex);
      } catch (NotBoundException ex) {
         throw new TransportException(ex);
      }
   }

   protected HashMap importTransportApplication(Application app)
         throws Throwable {

      IRemoteServiceFactory sf = (IRemoteServiceFactory) getServiceFactory();
      return getFactoryServiceMap(sf, app);
   }


   /**
    * Leaves the registry binding in place; nothing is removed here.
    */
   protected void undeployTransportApplication(Application app) throws TransportException {
      return;
   }

   protected void assureTransportDeployment() throws TransportException {

      RMIConfiguration cfg = (RMIConfiguration) getConfiguration();
      try {

         this.registry = LocateRegistry.getRegistry(cfg.host, cfg.port);
         // getRegistry only builds a stub without contacting anything, so list() is the call that
         // proves a registry is reachable; it throws RemoteException when none answers.
         this.registry.list();

      } catch (java.rmi.RemoteException rex1) {
         try {
            // No registry answered, so one is created in this JVM on the configured port. It is
            // then fetched again by host and port and probed with list(), the same way as the
            // first attempt.
            this.registry = LocateRegistry.createRegistry(cfg.port);
            this.registry = LocateRegistry.getRegistry(cfg.host, cfg.port);
            this.registry.list();
         } catch (java.rmi.RemoteException rex2) {
            // Creating the registry failed as well, for example because the port is already in
            // use, so the connect failure is reported under this transport's name.
            throw new TransportConnectException(getName(), rex2);
         }
      }

      if (this.registry == null) throw new TransportConnectException(getName());
   }

   /**
    * Unlike assureTransportDeployment, this never creates a registry: an unreachable registry
    * fails at once with TransportConnectException.
    */
   protected void checkTransportDeployment() throws TransportException {

      RMIConfiguration cfg = (RMIConfiguration) getConfiguration();
      try {

         this.registry = LocateRegistry.getRegistry(cfg.host, cfg.port);
         this.registry.list();

      } catch (java.rmi.RemoteException rex1) {
         throw new TransportConnectException(getName(), rex1);
      }
   }
}
