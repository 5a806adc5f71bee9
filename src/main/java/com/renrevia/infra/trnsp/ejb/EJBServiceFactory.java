/*
 * Server-side session bean that exposes a named EJB transport's services to remote clients. A
 * client first calls getServiceMap, which builds a map of dynamic proxies whose handlers carry
 * this bean's handle; the map is built once per application and then cached on the transport.
 * Calls on those proxies come back through invoke with a method id. Both entry points switch the
 * thread's execution context to the target application and restore the previous one in finally.
 * The transport field is filled by ejbCreate or ejbActivate, so one of them must run before either
 * entry point is used.
 */
package com.renrevia.infra.trnsp.ejb;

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
import com.renrevia.infra.trnsp.rmi.IRemoteServiceFactory;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.RemoteException;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.CreateException;
import javax.ejb.EJBException;
import javax.ejb.Handle;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class EJBServiceFactory extends UnicastRemoteObject implements
		IRemoteServiceFactory, SessionBean, IConfigConstants, ILogConstants 
{

	private static final long serialVersionUID = 8100L;
	/**
	 * Transient and set in ejbCreate and again in ejbActivate, so every method that uses it needs
	 * ejbCreate to have run on this instance.
	 */
	protected transient EJBTransport transport = null;
	/**
	 * Name of the transport looked up in ejbCreate, kept so ejbActivate can look it up again.
	 */
	private String transportLookupName = null;
	/**
	 * Handle of this bean's own EJB object. It is taken in setSessionContext and given to every
	 * proxy that getServiceMap builds, so clients can reach this bean again.
	 */
	private Handle handle = null;

	public EJBServiceFactory() throws RemoteException 
	{
		super();
	}

	/**
	 * This method is called by the container during the activation process.
	 */
	@Override
	public void ejbActivate() 
	{
		// The transport is transient, so it is looked up again by the name saved in ejbCreate. A
		// lookup failure reaches the container as an EJBException.
		try {
			transport = (EJBTransport) Instance.getInstance().getTransport(EJBTransport.class,
					transportLookupName);
		} catch ( TransportException ex ) {
			throw new EJBException(ex);
		}
	}

	/**
	 * This method is called by the container during passivation.
	 */
	@Override
	public void ejbPassivate() 
	{
	}

	/**
	 * This method is called by the container during bean destruction.
	 */
	@Override
	public void ejbRemove() 
	{
	}

	/**
	 * Create method. Looks up the named EJB transport.
	 */
	public void ejbCreate(String transportName) throws CreateException 
	{
		// The name is saved before the lookup so that ejbActivate can repeat it. If the lookup
		// fails, the TransportException becomes the cause of a CreateException.
		transportLookupName = transportName;
		try {
			transport = (EJBTransport) Instance.getInstance().getTransport(EJBTransport.class,
					transportName);
		} catch ( TransportException ex ) {
			CreateException ce = new CreateException();
			ce.initCause(ex);
			throw ce;
		}
	}

	/**
	 * Method <code>setSessionContext</code> 
	 * 
	 * @see SessionBean#setSessionContext(SessionContext)
	 */
	@Override
	public void setSessionContext(SessionContext ctx) 
	{
		try 
		{
			// The handle is taken once here rather than per call, because each proxy built in
			// getServiceMap embeds it.
			this.handle = ctx.getEJBObject().getHandle();
		} catch ( RemoteException ex ) 
		{
			throw new RuntimeException( "Unable to obtain Handle to bean", ex );
		}
	}

	/**
	 * @see com.renrevia.infra.trnsp.rmi.IRemoteServiceFactory#getServiceMap(java.lang.String,
	 *      com.renrevia.infra.Application)
	 */
	public HashMap getServiceMap(String instanceId, Application remoteApp)
			throws RemoteException 
	{
		HashMap proxyServiceMap = null;
		HashMap registeredServices = null;
		ArchExecution context = null;
		try {
			Instance instance = Instance.getInstance();
			context = ArchExecution.context();
			String appName = remoteApp.getName();
			int revision = remoteApp.getRevision();
			Application app = instance.getTransportApplication(appName,
					revision);
			// If the thread already runs in the target application, its context is synchronized in
			// place and context is nulled so that finally does not switch back. Otherwise a fresh
			// context is installed and the old one is restored in finally.
			if ( !context.getApplication().equals(app) )
				ArchExecution.setContext(app.createExecutionContext());
			else {
				ArchExecution.setContext(context.synchronizeApplication());
				context = null;
			}
			// Proxies are cached per application on the transport, so only the first call for an
			// application builds them; later calls return the same map.
			proxyServiceMap = transport.getContextProxyServiceMap(app);
			if ( proxyServiceMap == null )
			{
				registeredServices = transport.getContextServiceDefinitionMap(app);
				EJBConfiguration config = (EJBConfiguration) transport.getConfiguration();
				String transportName = transport.getName();
				proxyServiceMap = new HashMap();
				for ( Iterator it = registeredServices.entrySet().iterator(); it
						.hasNext(); ) 
				{
					Map.Entry e = (Map.Entry) it.next();
					String name = (String) e.getKey();
					ContextService svc = (ContextService) e.getValue();
					Class impl = svc.impl;
					// Methods are sorted by name. The proxy keys each method signature to its
					// index in this array, and the same array is registered with the transport, so
					// an index works as the method id on both sides.
					Method[] methods = EJBTransport.sortMethodsByName(impl.getMethods());
					int rsm = svc.rsm;
					// java.lang.reflect.Proxy can only implement interfaces. A non-interface
					// service is left out of the map and none of its methods are registered.
					if ( !impl.isInterface() )
					{
						continue;
					}
					proxyServiceMap.put(name, Proxy.newProxyInstance(impl
							.getClassLoader(), new Class[] { impl },
							new ServiceImplementation(handle, config, transportName, app,
									name, methods, rsm, svc.useContextApp)));
					transport.addServiceMethods(app, name, methods);
				}
				transport.setContextProxyServiceMap(app, proxyServiceMap);
			}
		} 
		catch ( Throwable t )
		{
			// Any failure, including a null remoteApp, reaches the client as a RemoteException
			// with the original as cause.
			throw new RemoteException( "EJB Exception", t );
		}
		finally 
		{
			if ( context != null )
				ArchExecution.setContext(context);
		}
		return proxyServiceMap;
	}

	/**
	 * @see com.renrevia.infra.trnsp.ejb.IEJBServiceFactory#ping()
	 */
	public void ping() throws RemoteException 
	{
	}

	/**
	 * @see com.renrevia.infra.trnsp.ejb.IEJBServiceFactory#invoke(java.lang.String, java.lang.String,
	 *      int, java.lang.String, int, java.lang.String, java.lang.Integer,
	 *      com.renrevia.infra.session.Session, java.lang.Object[])
	 */
	public Object[] invoke(String delegationEventId, String locatingAppName, int locatingRevision, 
			String appName, int revision, String serviceName, Integer methodId, Session session, Object[] params)
			throws RemoteException 
	{
		Object[] rc = null;
		ArchExecution currentContext = null;
		Execution context = null;
		Method m = null;
		int id = -1;
		EventInstance receivedEvent = null;
		try 
		{
			Instance instance = Instance.getInstance();
			currentContext = ArchExecution.context();
				Application app = instance.getTransportApplication(appName,
						revision);
			Application locatingApp = instance.getTransportApplication(locatingAppName,
					locatingRevision);
			if ( !currentContext.getApplication().equals(app) )
				ArchExecution.setContext(app.createExecutionContext());
			else {
				ArchExecution.setContext(currentContext.synchronizeApplication());
				currentContext = null;
			}
			context = ArchExecution.context();
			// Logs entry into this JVM together with the caller's delegation event id, then
			// flushes the log.
			context.log().event( 4, "TRANSACTION_ENTERED_JVM", delegationEventId );
			context.log().rundown();
			// The caller's session is installed for the thread before the service is located and
			// called, and it is removed again in finally.
			SessionAccess.set(session);
			Object inst = transport.locateInternal(locatingApp, serviceName,
					ExecutionMode.DEFAULT);
			// methodId is unboxed here. A non-negative id selects a method by index, and negative
			// ids are compared with HASHCODE_ID, TOSTRING_ID and EQUALS_ID.
			id = methodId;
			if ( id >= 0 )
				m = transport.getMethod(locatingApp, serviceName, id, this);
			// The received event records the client host, the delegating event id and the method
			// prototype. It is ended in finally whether or not the call succeeds.
			receivedEvent = context.eventManager().receive(
					EventLogEvents.INVOKE_REMOTE.createInstance(
					app.getRawName(), 
					app.getInstance().getJvmId().toString(),
					context.eventManager().getCurrentEvent(),
					new Object[]
					{
						getClientHost(),
						"EJB server",
						delegationEventId,
						serviceName,
						transport.getName(),
						appName,
						RemoteTransportBase.getMethodPrototype(m, id)
					}));			
			// Each handled id yields a pair of session and value, so the client can take back
			// changes the service made to the session. For example, equals compares against
			// params[0] only and returns the boolean boxed.
			if ( id >= 0 )
				rc = new Object[] { session, m.invoke(inst, params) };
			else if ( id == HASHCODE_ID ) // hashCode
				rc = new Object[] { session, new Integer(inst.hashCode()) };
			else if ( id == TOSTRING_ID ) // toString
				rc = new Object[] { session, inst.toString() + "@"
						+ instance.getName() };
			else if ( id == EQUALS_ID ) // equals
				rc = new Object[] { session, inst.equals(params[0]) };
		}
		catch (TransportException te)
		{
			// Each failure is logged as fatal with the method, or with service:id when no method
			// was resolved (for example "Orders:-2"), before it is wrapped in a RemoteException.
			Execution.context().log().event( LOG_FATAL, EJB_REQUEST_FAILED,
				new Object[] { m != null ? m.toString() : serviceName + ":" + id, te });
			throw new RemoteException( "INVOKE", te );
		}
		catch (InvocationTargetException ite)
		{
			Execution.context().log().event( LOG_FATAL, EJB_REQUEST_FAILED,
				new Object[] { m != null ? m.toString() : serviceName + ":" + id, ite });
			throw new RemoteException( "INVOKE", ite );
		}
		catch (IllegalAccessException iae)
		{
			Execution.context().log().event( LOG_FATAL, EJB_REQUEST_FAILED,
				new Object[] { m != null ? m.toString() : serviceName + ":" + id, iae });
			throw new RemoteException( "INVOKE", iae );
		}
		catch (IllegalArgumentException iae)
		{
			Execution.context().log().event( LOG_FATAL, EJB_REQUEST_FAILED,
				new Object[] { m != null ? m.toString() : serviceName + ":" + id, iae });
			throw new RemoteException( "INVOKE", iae );
		}
		catch ( Throwable t )
		{
			Execution.context().log().event( LOG_FATAL, EJB_REQUEST_FAILED,
				new Object[] { m != null ? m.toString() : serviceName + ":" + id, t });
			throw new RemoteException( "EJB Exception", t );
		}
		finally 
		{
			// Cleanup undoes setup in reverse order: end the received event, flush the log, drop
			// the session, and then restore the previous context if it was replaced.
			Execution.context().eventManager().end(receivedEvent);
			Execution.context().log().rundown();
			SessionAccess.remove();
			if ( currentContext != null )
				ArchExecution.setContext(currentContext);
		}
		return rc;
	}

}
