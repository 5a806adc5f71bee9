/*
 * Client-side transport that reaches a remote service-factory bean through JNDI, using the
 * configured naming context and bean name. getServiceFactory looks up the home and creates a
 * factory bean bound to the given transport's name. importTransportApplication then asks that
 * factory for an application's service map. Deployment is only checked, by looking up the bean
 * name; deploying and undeploying do nothing.
 */
package com.renrevia.infra.trnsp.ejb;

import com.renrevia.infra.Application;
import com.renrevia.infra.trnsp.RemoteTransportBase;
import com.renrevia.infra.trnsp.ServiceFactory;
import com.renrevia.infra.trnsp.Transport;
import com.renrevia.infra.trnsp.TransportConnectException;
import com.renrevia.infra.trnsp.TransportException;

import java.rmi.RemoteException;
import java.util.HashMap;

import javax.ejb.CreateException;
import javax.naming.NamingException;

public class EJBTransport extends RemoteTransportBase implements
		Transport 
{

	static {
		new String(
				"$Id: EJBTransport.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	/**
	 * @param name
	 * @param conf
	 */
	protected EJBTransport( String name, EJBConfiguration conf )
			throws TransportException 
	{
		// The base-class name is prefixed, so a transport configured as "main" is named
		// "EJBTransport: main".
		super("EJBTransport: " + name, conf);
	}

	/**
	 * @see com.renrevia.infra.trnsp.Transport#deployTransport()
	 */
	@Override
	public void deployTransport() throws TransportException 
	{
		/* nothing */
	}

	/**
	 * @see com.renrevia.infra.trnsp.RemoteTransportBase#createServiceFactory(com.renrevia.infra.trnsp.RemoteTransportBase)
	 */
	@Override
	protected ServiceFactory createServiceFactory(RemoteTransportBase t)
			throws TransportException 
	{
		return null;
	}

	/**
	 * @see com.renrevia.infra.trnsp.RemoteTransportBase#getServiceFactory(com.renrevia.infra.trnsp.RemoteTransportBase)
	 */
	@Override
	protected ServiceFactory getServiceFactory(RemoteTransportBase t)
			throws TransportException 
	{
		IEJBServiceFactory serviceFactory = null;
		EJBConfiguration conf = (EJBConfiguration) getConfiguration();
		try {
			IEJBServiceFactoryHome serviceFactoryHome = (IEJBServiceFactoryHome) conf
					.getInitialNamingContext().lookup(conf.getBeanName());
			// The remote bean is created with t's name, which its ejbCreate uses to look up the
			// matching transport on the server.
			serviceFactory = serviceFactoryHome.create(t.getName());
		} catch ( NamingException ne ) {
			// Naming, creation, cast and remote failures all become a TransportConnectException
			// that names this transport. A cast failure means the bound object is not an
			// IEJBServiceFactoryHome.
			throw new TransportConnectException(getName(), ne);
		} catch ( CreateException ce ) {
			throw new TransportConnectException(getName(), ce);
		} catch ( ClassCastException cce ) {
			throw new TransportConnectException(getName(), cce);
		} catch ( RemoteException re ) {
			throw new TransportConnectException(getName(), re);
		}
		return serviceFactory;
	}

	/**
	 * @see com.renrevia.infra.trnsp.RemoteTransportBase#importTransportApplication(com.renrevia.infra.Application)
	 */
	@Override
	protected HashMap importTransportApplication(Application app)
			throws Throwable {
		IEJBServiceFactory sf = (IEJBServiceFactory) getServiceFactory();
		return getFactoryServiceMap(sf, app);
	}

	/**
	 * @see com.renrevia.infra.trnsp.RemoteTransportBase#undeployTransportApplication(com.renrevia.infra.Application)
	 */
	@Override
	protected void undeployTransportApplication(Application app)
			throws TransportException 
	{
		/* nothing */
	}

	/**
	 * @see com.renrevia.infra.trnsp.RemoteTransportBase#assureTransportDeployment()
	 */
	@Override
	protected void assureTransportDeployment() throws TransportException 
	{
		// Assuring deployment is the same lookup check, since this transport deploys nothing
		// itself.
		checkTransportDeployment();
	}

	/**
	 * @see com.renrevia.infra.trnsp.RemoteTransportBase#checkTransportDeployment()
	 */
	@Override
	protected void checkTransportDeployment() throws TransportException 
	{
		EJBConfiguration conf = (EJBConfiguration) getConfiguration();
		try {
			// The looked-up object is discarded; success only shows that the bean name is bound in
			// the naming context.
			conf.getInitialNamingContext().lookup(conf.getBeanName());
		} catch ( NamingException ne ) {
			throw new TransportConnectException(getName(), ne);
		} catch ( ClassCastException cce ) {
			throw new TransportConnectException(getName(), cce);
		}
	}
}
