package com.renrevia.infra.trnsp;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;

import java.lang.reflect.Method;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

/**
 * @see Transport
 */
public abstract class RemoteTransportBase extends TransportBase 
	implements RemoteTransport, ILogConstants {
	
	static { new String("$Id: RemoteTransportBase.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }

	protected Configuration conf;
	
	protected ServiceFactory serviceFactory = null;
	
	private boolean isRemoteDeployed = false;
	
	/**
	 Flag indicating whether any internally deployed services have been configured for this transport.
	 inInternalMode and inExternalMode must not both be true.
	 */
	protected boolean inInternalMode = false;
	
	protected boolean inExternalMode = false;
		
	/**
	 Stores proxies for a given application.
	 Key: application UUID
	 Value: map of proxy services
	 */
	private HashMap context2ProxyServiceMap; 
		
	/**
	 Cache of method arrays looked up by getMethod(), keyed by application and service name.
	 */
	protected HashMap serviceKey2Methods = new HashMap();
	
	protected RemoteTransportBase(
		String name,
		Configuration conf)
		throws TransportException {

		super();
		
		this.name = name;
		this.conf = conf;
		this.context2ProxyServiceMap = new HashMap(); 
		this.serviceKey2Methods = new HashMap();
	}
			
	public Configuration getConfiguration() {
		return conf;
	}
	
	public ServiceFactory getServiceFactory() {
		return serviceFactory;
	}
	
	/**
	 @see com.renrevia.infra.trnsp.TransportBase
	 */
	public void deployTransport()
		throws TransportException {
		Execution.context().log().event(LOG_INFORMATION, "DEPLOY_TRANSPORT", getName(), getUUID().toString());
	}	

	/**
	 @see com.renrevia.infra.trnsp.TransportBase
	 */	
	public Object locate(
		Application app,
		String name,
		ExecutionMode mode)
		throws TransportException {
		
		Object rc = null;
		
		// An internal transport resolves services with the requested execution mode; otherwise
		// only the default mode is accepted.
		if (inInternalMode) {
			rc = locateInternal(app, name, mode);
		} else {
			if (mode.equals(ExecutionMode.DEFAULT)) {
				rc = locateExternal(app, name);
			} else { // in an external transport, execution mode must be "default"
				throw new TransportException("NON_DEFAULT_EXECUTION_MODE", new Object[] {name});
			}
		}
		
		return rc;
		
	} //locate

	public Object locateInternal(
		Application app,
		String name,
		ExecutionMode mode)
		throws TransportException {

		return super.locateInternal(app, name, mode);

	} //locateInternal


	/**
	 * Returns null when the application was not imported or the service is not exported by it.
	 */
	protected Object locateExternal(
		Application app,
		String name)
		throws TransportException {

		Object rc = null;

		HashMap serviceMap = getContextServiceMap(app);
		
		rc = (serviceMap == null) ? null : serviceMap.get(name); 
		
		if (rc != null)
		Execution.context().log().event(
			LOG_INFORMATION,
			"FOUND_REMOTE_SERVICE",
			new Object[]{name, rc.getClass().getName(), getName(), app.toString()});	
			
		return rc;

	} //locateExternal
	


	// subclass provides factory because we can't abstract the 
	// service factory constructor.
	protected abstract ServiceFactory createServiceFactory(RemoteTransportBase transport)
			throws TransportException;

	// The following method does NOT return a reference to a ServiceFactory
	// object, but a map of its server side services.
	public HashMap deployApplication(
		Application app,
		String configPrefix)
		throws TransportException {

		// Setting the flag before the check makes a transport that already imported an application
		// fail here instead of serving both modes.
		inInternalMode = true;
		checkForModeError();

		assureRemoteDeployment();

		if (serviceFactory==null)
			serviceFactory = createServiceFactory(this);
			
		HashMap serviceMap = null;

		
		// Services already present keep their existing entries; only names not yet in the map are
		// added from the new configuration.
		if ((serviceMap = getContextServiceMap(app)) != null) {

			Execution.context().log().event(LOG_INFORMATION, "DEPLOY_TRANSPORT_APPLICATION_SEEN", 
				new Object[]{getName(), getUUID().toString(), app.toString(), app.getUUID()});
				
			// Application already deployed: merge in the newly configured services.
			HashMap tmp = buildContextServiceMap(app, configPrefix); // build from config
			// compare
			Set newServiceNames=tmp.keySet();
			Iterator it=newServiceNames.iterator();
			while (it.hasNext()){
				String newServiceName=(String)it.next();
				
				if (serviceMap.containsKey(newServiceName)==false){
					serviceMap.put(newServiceName,tmp.get(newServiceName)); 
				}
			}
			setContextServiceMap(app, serviceMap); // reset cache with new services
			
		} else {
			
			Execution.context().log().event(LOG_INFORMATION, "DEPLOY_TRANSPORT_APPLICATION",
				new Object[]{getName(), getUUID().toString(), app.toString(), app.getUUID()});

			// This is the primary case: first time an application is deploying against this transport.
			serviceMap = buildContextServiceMap(app, configPrefix);
			setContextServiceMap(app, serviceMap);
		}	

		Execution.context().log().event(LOG_INFORMATION, "SERVICES_TRANSPORT_APPLICATION",
			new Object[]{getName(), getUUID().toString(), app.toString(), serviceMap.keySet()});
		
		return serviceMap;

	} //deployApplication


	/**
	 * Takes the service map already held by the application instead of building one from
	 * configuration.
	 */
	public void registerApplication(Application app)
		throws TransportException {
		
		Execution.context().log().event(LOG_INFORMATION, "REGISTER_TRANSPORT_APPLICATION",
			new Object[]{getName(), getUUID().toString(), app.toString(), app.getUUID()});


		inInternalMode = true;
		checkForModeError();
		
		assureRemoteDeployment();
		
		HashMap serviceMap = null;

		serviceMap = app.getContextServiceMap();
		setContextServiceMap(app, serviceMap);
		
		return;
	}
	
	/**
	 * Cached method arrays are dropped before the service and proxy maps, so a concurrent
	 * getMethod cannot reuse an array for an application being removed.
	 */
	public synchronized void undeployApplication(Application app) throws TransportException{	

		Execution.context().log().event(LOG_INFORMATION, "UNDEPLOY_TRANSPORT_APPLICATION",
			new Object[]{getName(), getUUID().toString(), app.toString(), app.getUUID()});

		try {
			undeployTransportApplication(app);
		} catch (TransportException ex) {
			// Ignored: the application may never have been deployed against this transport
			// (e.g., if the transport failed at start-up).
		}

		//synch to make sure that another thread cannot be using the method array
		//for the app that is about to be undeployed.
		synchronized(serviceKey2Methods) {
			// remove all entries of the method array map for this application
			String cmp = app.toString() + '\0';
			// Keys are "app + '\0' + service", so matching on the prefix with the separator keeps
			// an application whose name merely starts with this one.
			Iterator it = serviceKey2Methods.keySet().iterator();
			while (it.hasNext()) {
				String tmp = (String) it.next();
				if (tmp.startsWith(cmp)) {
					it.remove();
				}
			}
		}

		removeContextServiceMap(app);
		removeContextProxyServiceMap(app);
	}	
	
	
	/**
	 Returns the requested member of the cached method list for the given application and
	 service. If the list is not yet cached, the service map is fetched from the factory first,
	 which is expected to populate the cache.
	 */
	public synchronized Method getMethod(Application app, String serviceName, int id, ServiceFactory factory)
			throws TransportException {
		// The factory call is expected to repopulate the cache through addServiceMethods; if it
		// does not, methods stays null and indexing fails.
		String serviceKey = buildAppServiceKey(app, serviceName);
		Method[] methods = null;

		//synch to make sure that another process cannot cause the list to be 
		//deleted from the map while we are returning a member of it.
		synchronized(serviceKey2Methods) {
			methods = (Method[]) serviceKey2Methods.get(serviceKey);
			if (methods==null) {
				System.out.println("RTB.getMethod calls getServiceMap"); 
				getFactoryServiceMap(factory, app);// we don't use the return value here
				methods = (Method[]) serviceKey2Methods.get(serviceKey);
			}
		}

		// Ids are indexes into the array cached for the service; negative internal ids are not
		// valid here.
		return methods[id];
	}	
	
	/**
	 Caches the method list for the given application and service name, replacing any
	 existing entry.
	 */
	public synchronized void addServiceMethods(Application app, String serviceName, Method[] methods) {
		String serviceKey = buildAppServiceKey(app, serviceName);
		
		//synch to make sure that another process does not get a stale or empty list.
		synchronized(serviceKey2Methods) {
			serviceKey2Methods.put(serviceKey, methods);
		}
		
		if (Execution.context().log().shouldLog(4))
			logMethods(4, app, serviceName, methods);
	}	
	
	/**
	 Returns the array of methods that was cached by addServiceMethods or getMethod. May return
	 null if the entry does not exist or the array itself does not yet exist.
	 */
	public synchronized Method[] getMethods(Application app, String serviceName) {
		String serviceKey = buildAppServiceKey(app, serviceName);
		Method[] methods = null; //synch to make sure that another process does not get a stale or empty list
		synchronized(serviceKey2Methods) {
			methods = (Method[]) serviceKey2Methods.get(serviceKey);
		}
		return methods;
	}	
	
	/**
	 * For example application "A" and service "S" give the key "A\0S".
	 */
	private String buildAppServiceKey(Application app, String serviceName) {
		// application and service name, separated by '\0'
		return app.toString() + '\0' + serviceName;
	}

	protected void logMethods(
		int severity,
		Application app,
		String serviceName,
		Method[] methods) {
			
		if (Execution.context().log().shouldLog(severity)) {
		
			if (methods != null) {
				
				Execution.context().log().event(
					severity,
					"TRANSPORT_METHOD_LIST",
					app.toString(),
					serviceName,
					new Integer(methods.length));
					
				for (int i=0; i<methods.length; i++) {
					Execution.context().log().event(
						severity,
						"TRANSPORT_METHOD_LIST_ENTRY",
						new Integer(i),
						methods[i].toString());
				}
			} else { // methods == null
				Execution.context().log().event(
					severity,
					"TRANSPORT_METHOD_LIST_NULL",
					app.toString(),
					serviceName);			
			}
			Execution.context().log().rundown();
		}
	}

	/**
	 @return ServiceFactory service factory stub
	*/
	protected abstract ServiceFactory getServiceFactory(RemoteTransportBase tb)
		throws TransportException;


	protected abstract HashMap importTransportApplication(Application app) throws Throwable;
	
	protected abstract void undeployTransportApplication(Application app) throws TransportException;


	/**
	 * Importing marks the transport as external; an application can only be imported once.
	 */
	public HashMap importApplication(Application app)
		throws TransportException {

		Execution.context().log().event(LOG_INFORMATION, "IMPORT_TRANSPORT_APPLICATION",
			new Object[]{getName(), getUUID().toString(), app.toString(), app.getUUID()});
	
		inExternalMode = true;
		checkForModeError();
		
		HashMap serviceDefinitionMap = null;
		HashMap serviceMap;

		if ((serviceMap = getContextServiceMap(app)) == null) {

			checkRemoteDeployment();

			if (serviceFactory==null)
				serviceFactory = getServiceFactory(this);
	
			try {
				serviceMap = importTransportApplication(app);
				
				// An empty export is treated as an error rather than an application with no
				// services.
				if (serviceMap == null || serviceMap.size() == 0) // no services
					throw new TransportNoServicesExportedException(getName());
					
				serviceDefinitionMap= new HashMap();
					
				Iterator it = serviceMap.keySet().iterator();
	
				while (it.hasNext()) {
					String name = (String) it.next();
	
					// We populate serviceDefinitionMap as a map: name -> remote service
					serviceDefinitionMap.put(name,	new RemoteService(this, name));
				}
			} catch (TransportException te) {
				// Rethrown as is so subclass transport errors are not wrapped twice.
				throw te;
			} catch (Throwable t) {
				throw new TransportException(t);
			}

			//note "serviceDefinitionMap" contains remote services and "serviceMap" the imported map.
			setContextServiceMap(app, serviceDefinitionMap, serviceMap); 

		} else
			throw new TransportDeploymentException("APPLICATION_ALREADY_IMPORTED", app);

		return serviceDefinitionMap;

	} // importApplication

	
	protected abstract void assureTransportDeployment()
		throws TransportException;
		
	/**
	 * The subclass deployment runs at most once per transport because the flag is checked and set
	 * under the same lock.
	 */
	protected synchronized void assureRemoteDeployment()
		throws TransportException {

		if (!isRemoteDeployed) {

			assureTransportDeployment();

			isRemoteDeployed = true;
		}
	}
	
	protected abstract void checkTransportDeployment()
		throws TransportException;
		
	/**
	 * Same once-only rule as assureRemoteDeployment, but for the import side.
	 */
	protected synchronized void checkRemoteDeployment()
		throws TransportException {
			
		if (!isRemoteDeployed) {

			checkTransportDeployment();

			isRemoteDeployed = true;

		}
	}
		
	/**
	 * Both flags are only ever set, never cleared, so once both modes are used every later deploy
	 * or import fails.
	 */
	protected void checkForModeError()
		throws TransportException {
			
		if (inInternalMode && inExternalMode) {
			throw new TransportModeException("TRANSPORT_INT_EXT_ERROR", getName());
		}
	}
		
	public HashMap getContextServiceMap(Application app) {
		return super.getContextServiceMap(app);
	} //getContextServiceMap
	
	public HashMap getContextServiceDefinitionMap(Application app) {
		return super.getContextServiceDefinitionMap(app);
	} //getContextServiceDefinitionMap
	
	/**
	 * @return HashMap cached proxy service map of the given application.
	 */
	public HashMap getContextProxyServiceMap(Application app) {
		return (HashMap)context2ProxyServiceMap.get(app.getUUID());
	} //getContextProxyServiceMap
	
	public void setContextProxyServiceMap(Application app, HashMap proxyServiceMap) {
		context2ProxyServiceMap.put(app.getUUID(), proxyServiceMap);
	} //setContextProxyServiceMap
	
	public void removeContextProxyServiceMap(Application app) {
		context2ProxyServiceMap.remove(app.getUUID());
	} //removeContextProxyServiceMap



	public HashMap getProxyServiceMap(Application app) throws TransportException {
		return getFactoryServiceMap(getServiceFactory(), app);
	}//getProxyServiceMap

	/**
	 * The delegated event's external id travels with the call so the server side can correlate it
	 * with the client application.
	 */
	protected HashMap getFactoryServiceMap(ServiceFactory serviceFactory, Application app) throws TransportException {
			
		// add client Application context to the event that will be sent via the RMI boundary
		EventInstance delegatedEvent = Execution.context().eventManager().delegateLocateRemote(
				"RMI client", serviceFactory.toString(), getName(), app.getName());
		
		try {
			return serviceFactory.getServiceMap(delegatedEvent.getExternalId(), app);
		} catch (RemoteException ex) {
			throw new TransportException(ex);
		}
	}
	
	/**
	 * Sorts in place by full signature, giving a stable order that method ids can index on both
	 * sides.
	 */
	public static Method[] sortMethodsByName(Method[] methods)
	{
		if (methods!=null)
			Arrays.sort(methods, new Comparator() {
					public int compare(Object o1, Object o2) {
						Method m1=(Method)o1;
						Method m2=(Method)o2;
						return m1.toString().compareTo(m2.toString());
					}
				});
		return methods;
	}
	
	/**
	 * Maps the negative ids of ServiceFactory to readable names for logging.
	 */
	public static String decodeInternalMethodId(int methodId)
	{
		String rc;
		
		if (methodId==ServiceFactory.HASHCODE_ID)
			rc="hashCode()";
		else if (methodId==ServiceFactory.TOSTRING_ID)
			rc="toString()";
		else if (methodId==ServiceFactory.EQUALS_ID)
			rc="equals(Object)";
		else if (methodId==ServiceFactory.GET_SERVICE_MAP)
			rc="getServiceMap()";
		else
			rc="UNKNOWN";
		
		return rc;
	}
	
	/**
	 * A null method means the id refers to one of the internal methods.
	 */
	public static String getMethodPrototype(Method m, int methodId)
	{
		String rc=null;
		
		if (m!=null)
			rc=m.toString();
		else
		{
			rc = decodeInternalMethodId(methodId);
		}
		
		return rc;
	}

}
