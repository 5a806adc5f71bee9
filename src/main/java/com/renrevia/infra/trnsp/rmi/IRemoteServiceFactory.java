package com.renrevia.infra.trnsp.rmi;

import com.renrevia.infra.Application;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.trnsp.ServiceFactory;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.HashMap;

/**
 * An interface for an application-specific RMI-based service factory
 */
public interface IRemoteServiceFactory extends Remote, ServiceFactory {

    /**
     * @param delegationEventId the id of the delegation event
     * @param remoteApp the remote application
     */
    public HashMap getServiceMap(String delegationEventId, Application remoteApp) throws RemoteException;

    /**
     * Invoke a method on a service
     *
     * @param delegationEventId the id of the delegation event
     * @param locatingAppName the name of the locating application
     * @param locatingAppRevision the revision of the locating application
     * @param remoteAppName the name of the remote application
     * @param remoteAppRevision the revision of the remote application
     * @param serviceName the service
     * @param mid the method id; negative ids select hashCode, toString or equals
     * @param session the Session which is being used
     * @param parameters the parameters
     * @return an array of two Objects, the session and the result of the call
     */
    public Object[] invoke(String delegationEventId, String locatingAppName, int locatingAppRevision, String remoteAppName, int remoteAppRevision, String serviceName, Integer mid, Session session, Object[] parameters) throws RemoteException;

    /**
     * Ping (aka pre-heat) the remote connection
     */
    void ping() throws RemoteException;
}
