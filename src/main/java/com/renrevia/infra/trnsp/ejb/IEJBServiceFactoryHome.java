package com.renrevia.infra.trnsp.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;

/**
 * Home interface looked up under the configured bean name.
 */
public interface IEJBServiceFactoryHome extends EJBHome {

	/**
     * @param transportName
     * @return IEJBServiceFactory
     * @throws CreateException
     * @throws RemoteException
     */
    public IEJBServiceFactory create(String transportName) throws CreateException, RemoteException;

}
