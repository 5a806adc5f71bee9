package com.renrevia.infra.trnsp.ejb;

import com.renrevia.infra.Application;
import com.renrevia.infra.session.Session;
import com.renrevia.infra.trnsp.ServiceFactory;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.EJBObject;

/**
 * Remote interface of EJBServiceFactory as clients see it.
 */
public interface IEJBServiceFactory extends EJBObject, ServiceFactory {

	/**
	 * @throws RemoteException
	 */
	public void ping() throws RemoteException;

	/**
	 * Invoke a service method
	 * 
	 * @param receivedDelegationEventId The id of the delegating event
	 * @param locatingAppName The name of the application used to locate the service
	 * @param locatingRevision The revision of the locating application
	 * @param appName The name of the application
	 * @param revision The application's revision
	 * @param serviceName The service name
	 * @param methodId The method id id < 0 then special methods are expected
	 * @param session The session data to use
	 * @param params The actual parameters
	 * @return An array of size 2, where
	 *         <code>(Object[])service.invoke(appName, int, serviceName, ... )[0]</code> is
	 *         the resulting session data and
	 *         <code>(Object[])service.invoke(appName, int, serviceName, ... )[1]</code> is
	 *         the result of the the remote method call.
	 * @throws RemoteException
	 */
	public Object[] invoke(String receivedDelegationEventId, String locatingAppName, int locatingRevision, 
			String appName, int revision, String serviceName, Integer methodId, Session session, Object[] params)
			throws RemoteException;

	/**
	 * @see com.renrevia.infra.trnsp.rmi.IRemoteServiceFactory#getServiceMap(java.lang.String, com.renrevia.infra.Application)
	 */
	@Override
	public HashMap getServiceMap(String instanceId, Application remoteApp) throws RemoteException;

}
