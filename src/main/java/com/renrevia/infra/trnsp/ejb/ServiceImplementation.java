/*
 * Invocation handler behind each client-side service proxy. It turns a call on the service
 * interface into a remote invoke on the service-factory bean, passing a method id and the caller's
 * session. Method ids are positions in the sorted method array given at construction, keyed by a
 * name:paramtypes signature; hashCode, toString and equals map to -1, -2 and -3. The bean is
 * reached lazily through its handle and is recreated from the home if the server no longer has it.
 * The session that comes back, with resident data merged in, replaces the thread's session.
 */
package com.renrevia.infra.trnsp.ejb;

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
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.Handle;
import javax.ejb.NoSuchObjectLocalException;
import javax.naming.InitialContext;

class ServiceImplementation implements InvocationHandler, Serializable,
		ILogConstants {
	private static final long serialVersionUID = 8100L;
	private Handle handle;
	private IEJBServiceFactory serviceFactory;
	private String transportName;
    /**
     * Maps a signature such as "find:java.lang.String:int" to the method's index. The server
     * resolves the same index, so both sides must share the method order.
     */
    private Map signatures = new HashMap();
	private String name;
	private String appName;
	private int revision;
	private String contextAppName;
	private int contextRevision;
	private EJBConfiguration config;
	private int rsm;
	private boolean useContextApp;

	ServiceImplementation(Handle handle, EJBConfiguration config,
			String transportName, Application app, String name, Method[] methods, int rsm, boolean useContextApp)
	{
		this.handle = handle;
		this.config = config;
		this.transportName = transportName;
		this.appName = app.getName();
		this.revision = app.getRevision();
		this.name = name;
		this.rsm = rsm;
		this.useContextApp = useContextApp;
		// Application of the context current at construction. It is sent as the target application
		// unless useContextApp selects the one current at call time.
		Application contextApp = ArchExecution.context().getApplication();
		this.contextAppName = contextApp.getName();
		this.contextRevision = contextApp.getRevision();
		for ( int i = 0; i < methods.length; i++ )
			signatures.put(this.signature(methods[i]), new Integer(i) );
	}

	/**
	 * @return the service factory resolved from the bean handle
	 */
	private synchronized IEJBServiceFactory getEJBServiceFactory() throws TransportException
	{
		// The factory is resolved once and cached. The method is synchronized so that concurrent
		// callers do not resolve the handle twice.
		if ( this.serviceFactory == null ) 
		{
			try 
			{
				this.serviceFactory = (IEJBServiceFactory) this.handle.getEJBObject();
			} 
			catch (RemoteException ex) 
			{
				throw new TransportException( UNRESOLVED_EJB_HANDLE, ex );
			}
			if ( this.serviceFactory == null )
				throw new TransportException(UNRESOLVED_EJB_HANDLE);
		}
		return this.serviceFactory;
	}

	/**
	 * @param m
	 * @return the method name followed by its parameter type names, separated by ':'
	 */
	private String signature(Method m) {
		StringBuffer sb = new StringBuffer();
		sb.append(m.getName());
		Class[] params = m.getParameterTypes();
		// Overloads differ only in their parameter lists, so each parameter type name is appended
		// after a colon.
		for ( int i = 0; i < params.length; i++ ) {
			sb.append(":");
			sb.append(params[i].getName());
		}
		return sb.toString();
	}

	/**
	 * @see java.lang.reflect.InvocationHandler#invoke(java.lang.Object,
	 *      java.lang.reflect.Method, java.lang.Object[])
	 */
	public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {
		Integer id = (Integer) this.signatures.get(this.signature(method));
		Session session = SessionAccess.assure();
		Execution context = Execution.context();
		Log log = context.log();
		Object rc = null;
		// No signature match means the method is not one of the service interface's methods. Only
		// hashCode, toString and equals from Object get an id; any other method leaves id null.
		if ( id == null ) 
		{
			if (method.getDeclaringClass().equals(Object.class))
			{
				if ( method.getName().equals("hashCode"))
					id = new Integer(-1);
				else if ( method.getName().equals("toString"))
					id = new Integer(-2);
				else if ( method.getName().equals("equals"))
					id = new Integer(-3);
				else
					System.out.println("not sure what to do with method " + method.getName() );
			} else 
				System.out.println("not sure what to do " + method.getDeclaringClass().getName());
		}
        EventInstance delegationEvent = null;
        String delegationEventId = null;
		try 
		{
			// A caller without a session gets a fresh one, registered for the thread, so a session
			// is always sent to the server.
			if ( session == null ) 
			{
				session = Session.createSession();
				SessionAccess.set(session);
			}
			// compact yields the resident data for rsm, and combine merges that data into the
			// session the server returns.
			SessionResidentData srd = session.compact( this.rsm );
			String cname = this.contextAppName;
			int crevision = this.contextRevision;
			if ( this.useContextApp )
			{
				Application app = ArchExecution.context().getApplication();
				cname = app.getName();
				crevision = app.getRevision();
			}
			Object[] o = null;
			try 
			{
                // The delegation event describes this call on the client side; its external id is
                // logged when the call returns.
                delegationEvent = context.eventManager().delegateInvokeRemote( 
						"EJB client", this.transportName, this.config.toString(), this.name, appName, method.toString() );
                delegationEventId = delegationEvent.getExternalId();
				o = this.getEJBServiceFactory().invoke( context.getUUID().toString(),
						appName, this.revision, cname, crevision, this.name, id, session, args );
			} catch (NoSuchObjectLocalException ex) 
			{
				// If the cached bean no longer exists, a new one is created from the home found
				// under the configured bean name and the call is retried once. The new bean
				// replaces the handle-resolved factory for later calls.
				InitialContext inc = this.config.getInitialNamingContext(); 
				IEJBServiceFactoryHome home = (IEJBServiceFactoryHome) inc.lookup( this.config.getBeanName() );
				this.serviceFactory = home.create(this.transportName);
				o = this.serviceFactory.invoke( context.getUUID().toString(), 
						appName, this.revision, cname, crevision, this.name, id, session, args );
			}
			// o[0] is the session as the server left it, and o[1] is the method's result.
			session = (Session) o[0];
			session.combine(srd);
			SessionAccess.set(session);
			rc = o[1];
            // Calls through a proxy that itself implements Log write no transaction events.
            if ( !(proxy instanceof Log) )
                log.event( 4, "TRANSACTION_RETURNED_JVM", delegationEvent.getExternalId());
		} catch (Throwable t)
		{
            if ( !(proxy instanceof Log) )
                log.event( LOG_EVENT, "TRANSACTION_EXCEPTION_JVM", delegationEventId, t);
			// Every failure, including lookup and remote errors, is rethrown as a
			// TransportException with the original as cause.
			throw new TransportException(t);
		}
		return rc;
	}

}
