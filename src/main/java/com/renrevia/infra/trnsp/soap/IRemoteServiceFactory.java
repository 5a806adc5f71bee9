/*
 * Remote interface of the SOAP transport's service factory. ping answers a liveness check, invoke
 * runs one service method with a caller's session, and getServiceMap returns service proxies by
 * name. Every method may fail with RemoteException.
 */
package com.renrevia.infra.trnsp.soap;

import com.renrevia.infra.Application;
import com.renrevia.infra.session.Session;

import java.lang.reflect.Method;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * provides definition for rmi interface that dispatches remote calls
 */
public interface IRemoteServiceFactory extends Remote {

   void ping()
         throws RemoteException;

   Object invoke(Application locatingApplicationContext, Application app, int methodID, Method m, String serviceName, Session session, Object[] args)
         throws RemoteException;

   HashMap getServiceMap(String sendingInstance, Application app)
         throws RemoteException;
}
