/*
 * Server side of the RMI transport: an exported remote object, tied to one RMITransport, that
 * gives clients proxy maps for an application's services and then runs their calls. getServiceMap
 * builds a map of dynamic proxies whose handlers hold this object's stub, so a method called on
 * the client comes back through invoke; the map is built once per application and cached in the
 * transport. invoke resolves the application, service and method id, runs the call inside that
 * application's execution context and the caller's session, and returns the session together with
 * the result. Both methods switch the thread's execution context on entry and restore it in
 * finally.
 */
package com.renrevia.infra.trnsp.rmi;

import com.renrevia.event.EventInstance;
import com.renrevia.event.EventLogEvents;
import com.renrevia.infra.Application;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.Instance;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.session.SessionAccess;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.RemoteTransportBase;
import com.renrevia.infra.trnsp.TransportException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.server.RemoteObject;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 *
 *  A service factory for an application used by the RMI transport
 *
 */
public class RMIServiceFactory extends UnicastRemoteObject implements IRemoteServiceFactory {

    /**
     * Serialization version
     */
    private static final long serialVersionUID = 8100L;
    /**
     * Transport implementation
     */
    protected transient RMITransport transport = null;

    /**
     * Constructor
     *
     * @param transport the transport implementation
     */
    public RMIServiceFactory(RMITransport transport) throws RemoteException {
        // UnicastRemoteObject's constructor exports this object on an anonymous port, so it can
        // receive calls as soon as construction ends; a failed export is the RemoteException.
        super();
        // The field is transient, so the transport is left out of any serialized form of this
        // object.
        this.transport = transport;
    }

    /**
     * @param delegationEventId the id of the delegation event
     * @param remoteApp the remote application
     */
    public HashMap getServiceMap(String delegationEventId, Application remoteApp) throws RemoteException {

        HashMap proxyServiceMap = null;
        ArchExecution currentContext = null;
        Execution context = null;
        EventInstance receivedEvent = null;

        try {

            Instance instance = Instance.getInstance();

            // Save previous context
            currentContext = ArchExecution.context();

            String appName = remoteApp.getName();
            int revision = remoteApp.getRevision();

            // Only the name and revision of the received Application are used. The Application
            // actually served is the one the local Instance returns for them.
            Application app = instance.getTransportApplication(appName, revision);

            // When the thread already runs for this application, its context is synchronized and
            // reused, and currentContext is set to null so finally does not restore it. Otherwise
            // a fresh context is installed and the saved one is put back in finally.
            if (!currentContext.getApplication().equals(app)) {
                ArchExecution.setContext(app.createExecutionContext());
            } else {
                ArchExecution.setContext(currentContext.synchronizeApplication());
                currentContext = null;
            }

            context = ArchExecution.context();
            // The LOCATE_REMOTE event records the client host, the delegation id, the application
            // name and the transport name. It is ended in finally.
            receivedEvent = context.eventManager().receive(EventLogEvents.LOCATE_REMOTE.createInstance(app.getRawName(), app.getInstance().getJvmId().toString(), context.eventManager().getCurrentEvent(), new Object[]{getClientHost(), "RMI server", delegationEventId, appName, transport.getName()}));


            // A cached proxy map is returned as is; the build below runs only when the transport
            // holds no map for this application.
            proxyServiceMap = transport.getContextProxyServiceMap(app);

            if (proxyServiceMap == null) {

                /*
                  Get proxy instance from the server side, combine it so the
                  client does not directly know the server-side instance of
                  Remote.
                 */

                Remote remoteStub = RemoteObject.toStub(this);

                transport.printContextServiceConfigurationMap();

                HashMap registeredServices = transport.getContextServiceDefinitionMap(app);
                RMIConfiguration conf = (RMIConfiguration)transport.getConfiguration();

                proxyServiceMap = new HashMap();

                Iterator it = registeredServices.entrySet().iterator();
                while (it.hasNext()) {

                    Map.Entry e = (Map.Entry) it.next();
                    String name = (String) e.getKey();
                    ContextService svc = (ContextService) e.getValue();
                    Class impl = svc.impl;

                    // Class.getMethods returns methods in no particular order, so sorting by name
                    // gives a repeatable array, which is passed both to the proxy handler and to
                    // addServiceMethods.
                    Method[] methods = RMITransport.sortMethodsByName(impl.getMethods());

                    // Only interfaces can be proxied
                    if (impl.isInterface()) {

                        // Each proxy implements only the service interface. Services whose impl is
                        // not an interface are skipped, so they are absent from the returned map.
                        proxyServiceMap.put(name, Proxy.newProxyInstance(impl.getClassLoader(),
                                new Class[]{impl},
                                new ServiceImplementation(transport.getName(),
                                        remoteStub,
                                        conf,
                                        app,                 // the remote app
                                        name,                // the (remote) service name
                                        methods,             // the service's methods
                                        svc.rsm,             // the remote service method map
                                        svc.useContextApp))); // use app context on server

                        // Loading into single cache for invocation of methods
                        transport.addServiceMethods(app, name, methods);
                    }
                }

                // Once stored, the map lets later calls for this application skip the build above.
                transport.setContextProxyServiceMap(app, proxyServiceMap);
            }

        } catch (ThreadDeath td) {
            // ThreadDeath is rethrown unwrapped so that a stopped thread still ends. Every other
            // failure prints a stack trace and reaches the client as a RemoteException with the
            // cause attached.
            throw td;
        } catch (Throwable t) {

            t.printStackTrace();

            throw new RemoteException("RMI Exception", t);
        } finally {
            // The event is ended before the previous context is restored, because it was received
            // on the switched context's event manager.
            if (receivedEvent != null) {
                ArchExecution.context().eventManager().end(receivedEvent);
            }

            // We are changing back to the previous execution context
            if (currentContext != null) {
                ArchExecution.setContext(currentContext);
            }
        }


        // The map is empty when the application registers no interface services.
        return proxyServiceMap;
    }

    /**
     * Invoke a method on a service
     *
     * @param delegationEventId   the id of the delegation event
     * @param locatingAppName     the name of the locating application
     * @param locatingAppRevision the revision of the locating application
     * @param remoteAppName       the name of the remote application
     * @param remoteAppRevision   the revision of the remote application
     * @param serviceName         the service
     * @param mid                 the method id; negative ids select hashCode, toString or equals
     * @param session             the Session which is being used
     * @param parameters          the parameters
     */
    public Object[] invoke(String delegationEventId, String locatingAppName, int locatingAppRevision, String remoteAppName, int remoteAppRevision, String serviceName, Integer mid, Session session, Object[] parameters) throws RemoteException {
        ArchExecution currentContext = null;
        ArchExecution context = null;
        Object[] rc = null;
        Method m = null;
        int id = -1;
        EventInstance receivedEvent = null;

        try {
            Instance instance = Instance.getInstance();

            // Save previous context
            currentContext = ArchExecution.context();

            // Two applications are resolved here. remoteApp decides the execution context, while
            // locatingApp is the one whose service and method tables are searched.
            Application remoteApp = instance.getTransportApplication(remoteAppName, remoteAppRevision);

            Application locatingApp = instance.getTransportApplication(locatingAppName, locatingAppRevision);

            if (!currentContext.getApplication().equals(remoteApp)) {

                ArchExecution.setContext(remoteApp.createExecutionContext());

            } else {

                ArchExecution.setContext(currentContext.synchronizeApplication());
                currentContext = null;
            }

            context = ArchExecution.context();

            // The entry is logged with the delegation id before any lookup, so a call that fails
            // later can still be traced by that id.
            context.log().event(4, "TRANSACTION_ENTERED_JVM", delegationEventId);

            context.log().rundown();


            // The session received from the client is bound to the thread for the service call and
            // removed in finally. The same object comes back as the first element of the result,
            // so changes the service makes to it return to the caller.
            SessionAccess.set(session);

            Object inst = transport.locateInternal(locatingApp, serviceName, ExecutionMode.DEFAULT);

            // A non-negative id selects from the method table registered for locatingApp and
            // serviceName. A negative id leaves m null and selects one of the Object methods
            // below.
            id = mid.intValue();

            if (id >= 0) {
                m = transport.getMethod(locatingApp, serviceName, id, this);
            }

            // getMethodPrototype receives m, which is still null for negative ids, along with the
            // id.
            receivedEvent = context.eventManager().receive(EventLogEvents.INVOKE_REMOTE.createInstance(remoteApp.getRawName(), remoteApp.getInstance().getJvmId().toString(), context.eventManager().getCurrentEvent(), new Object[]{getClientHost(), "RMI server", delegationEventId, serviceName, transport.getName(), remoteAppName, RemoteTransportBase.getMethodPrototype(m, id)}));

            // A negative id other than the three known ones matches no branch, so rc stays null
            // and the call returns null. For equals, only parameters[0] is compared; toString
            // appends "@" and the instance name, for example "Svc@node1".
            if (id >= 0) {
                rc = new Object[]{session, m.invoke(inst, parameters)};
            } else if (id == HASHCODE_ID) {
                rc = new Object[]{session, new Integer(inst.hashCode())};
            } else if (id == TOSTRING_ID) {
                rc = new Object[]{session, inst.toString() + "@" + instance.getName()};
            } else if (id == EQUALS_ID) {
                rc = new Object[]{session, Boolean.valueOf(inst.equals(parameters[0]))};
            }

        } catch (TransportException te) {
            // Each failure is logged with the Method, or with serviceName:id (for example
            // "Orders:7") when none was resolved. Logging goes to the still-switched context,
            // because finally runs only after the catch.
            Execution.context().log().event(0, "RMI_REQUEST_FAILED", new Object[]{(m != null?m.toString():serviceName + ":" + id), te});
            throw new RemoteException("INVOKE", te);
        } catch (InvocationTargetException ite) {
            // InvocationTargetException wraps whatever the service method threw, and the client
            // receives it as the cause inside the RemoteException.
            Execution.context().log().event(0, "RMI_REQUEST_FAILED", new Object[]{(m != null?m.toString():serviceName + ":" + id), ite});
            throw new RemoteException("INVOKE", ite);
        } catch (IllegalAccessException iae) {
            Execution.context().log().event(0, "RMI_REQUEST_FAILED", new Object[]{(m != null?m.toString():serviceName + ":" + id), iae});
            throw new RemoteException("INVOKE", iae);
        } catch (IllegalArgumentException iae) {
            Execution.context().log().event(0, "RMI_REQUEST_FAILED", new Object[]{(m != null?m.toString():serviceName + ":" + id), iae});
            throw new RemoteException("INVOKE", iae);
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            Execution.context().log().event(0, "RMI_REQUEST_FAILED", new Object[]{(m != null?m.toString():serviceName + ":" + id), t});
            throw new RemoteException("RMI Exception", t);
        } finally {
            // Cleanup runs in this order on both success and failure: end the event, unbind the
            // session, run down the log, then restore the previous context. This order ensures the
            // event and the log rundown still act on the switched context.
            if (receivedEvent != null) {
                ArchExecution.context().eventManager().end(receivedEvent);
            }

            SessionAccess.remove();

            Execution.context().log().rundown();

            // We are changing back to the previous execution context
            if (currentContext != null) {

                ArchExecution.setContext(currentContext);
            }
        }

        // rc holds {session, result}. For a void method, Method.invoke returns null, so the second
        // element is null.
        return rc;
    }

    /**
     * Ping (aka pre-heat) the remote connection
     */
    public void ping() throws RemoteException {

    }

}
