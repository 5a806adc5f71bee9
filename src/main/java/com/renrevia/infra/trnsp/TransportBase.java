package com.renrevia.infra.trnsp;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Application;
import com.renrevia.infra.BootstrapApplication;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.RenreviaRuntimeException;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * Abstract base class for transports. This class manages the context-specific
 * service definitions and service resolution.
 * Use this class to avoid granular manipulation of transport-related objects.
 */
public abstract class TransportBase implements Transport
{
/**
 * The name of the transport
 */
protected String name;

/**
 * keys are context uuids, values are HashMaps keyed on service name, values are
 * service references
 */
protected HashMap context2ServicesMap = new HashMap(); 

/**
 * keys are context uuids, values are HashMaps keyed on service name, values are
 * ContextService descriptors
 */
protected HashMap context2ServicesDefinitionMap = new HashMap(); 

/**
 * unique identifier for this transport
 */
protected UUID uuid;

static { new String("$Id: TransportBase.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }

/**
 * protected constructor to avoid direct instantiation
 */
protected TransportBase() {}


/**
 * Get the name associated with this transport.
 */
public String getName() 
{
	return name;
}

/**
 * retrieves the map of services exported by the given application in the transport 
 */
protected HashMap getContextServiceMap( Context context )
{
	// The map is keyed on the context's UUID, not the context object, so a null result means no
	// map has been set for that UUID yet.
	return( (HashMap)context2ServicesMap.get(context.getUUID()) );
}

/**
 * assigns the service map for an application
 */
protected Object setContextServiceMap( Context context, HashMap services )
{
	// With no separate definitions given, the definition map starts as a shallow copy of the
	// service map. Later caching of instances into the service map then leaves the definitions
	// unchanged.
	HashMap defMap = new HashMap();
	defMap.putAll(services);
	return( setContextServiceMap(context, defMap, services) );
}

/**
 * assigns the service map for an application
 */
protected Object setContextServiceMap( Context context, HashMap serviceDefinitions, HashMap services )
{
	// Both maps are replaced for the same UUID together. The return value is the previous service
	// map, or null if there was none.
	HashMap rc = (HashMap)context2ServicesMap.put(context.getUUID(), services);
	context2ServicesDefinitionMap.put(context.getUUID(), serviceDefinitions);
	return(rc);
}

/**
 * removes the service map for an application
 */
protected Object removeContextServiceMap( Context context )
{
	// Removes both maps for the context, so no stale definitions survive.
	HashMap rc = (HashMap)context2ServicesMap.remove(context.getUUID());
	context2ServicesDefinitionMap.remove(context.getUUID());
	return(rc);
}

/**
 * retrieves the map of services exported by the given application in the transport 
 */
protected HashMap getContextServiceDefinitionMap( Context context )
{
	return( (HashMap)context2ServicesDefinitionMap.get(context.getUUID()) );
}


/**
 * Puts the service descriptor back into the application's service map, replacing
 * any cached instance so the service is resolved again on the next lookup.
 */
public void invalidateService( Application app, ContextService cs )
	throws TransportException
{
	HashMap svcMap = getContextServiceMap(app);
	Object value = null;

	// A context with no service map is ignored silently.
	if(svcMap != null)
	{
		value = svcMap.get(cs.name);
		// A cached instance is replaced by its descriptor so the next locate resolves it again. An
		// entry that is already a descriptor is left as it is.
		if((value == null)||( !(value instanceof ContextService) ))
		{
			svcMap.put(cs.name, cs);
		}
	}
}



/**
 * Helper routine for locating services declared with <i>dynamic</i> context.
 * This routine is responsible for instantiating the given service using
 * reflection on demand based on the name of the service and the context of
 * the caller.  Once instantiated the newly created object is cached to prevent
 * needless re-creation on subsequent calls for the same service.
 */
protected synchronized Object locateInternal( Application app, String name, ExecutionMode mode )
	throws TransportException
{
	// The whole lookup runs under this transport's monitor, so two callers can't both instantiate
	// and cache the same service at once.
	HashMap svcMap = getContextServiceMap(app);
	Object value = null;

	if(svcMap != null)
	{
		value = svcMap.get(name);
		// Only descriptors need resolving. A cached instance, or null for an unknown name, is
		// returned unchanged.
		if((value != null)&&(value instanceof ContextService))
		{
			try
			{
				ContextService service = (ContextService)value;
				// Managed services are resolved through their ServiceManager on every call and are
				// never cached here, so the manager decides the lifetime.
				if(service.managerClass != null)
				{
					ServiceManager serviceManager = service.assureServiceManager(app);
					value = serviceManager.getInstance(service, app, mode);
					if((value != null)&&( !service.impl.isInstance(value) ))
					{
						throw(new TransportClassMismatchException(value.getClass(), service.impl));
					}
				}
				else if(service.key != null)
				{
					// Config-backed and directly constructed services only support the default
					// execution mode.
					if( !mode.equals(ExecutionMode.DEFAULT) )
					{
						throw(new TransportException(
							"NON_DEFAULT_EXECUTION_MODE", new Object[]{name}
						));
					}

					value = app.config().get(service.key);
					if(value != null)
					{
						// The value is cached before the type check, so a mismatched value stays
						// cached and later calls return it without checking again.
						svcMap.put(name, value);
						if((value != null)&&( !service.impl.isInstance(value) ))
						{
							throw(new TransportClassMismatchException(value.getClass(), service.impl));
						}
					}
				}
				else
				{
					if( !mode.equals(ExecutionMode.DEFAULT) )
					{
						throw(new TransportException(
							"NON_DEFAULT_EXECUTION_MODE", new Object[]{name, service}
						));
					}

					// XXX: is this path possible?
					value = service.impl.newInstance();
					// The new instance is cached, so later calls get the same object.
					if(value != null)
					{
						svcMap.put(name, value);
					}
				}

				// Any branch that produced no value fails here rather than returning null for a
				// declared service.
				if(value == null)
				{
					throw(new TransportInstantiationException(name, service));
				}
			} catch(InstantiationException ie) {
				throw(new TransportServiceCreationException(name, ie));
			} catch(IllegalAccessException iae) {
				throw(new TransportServiceCreationException(name, iae));
			} catch(ConfigException ce) {
				throw(new TransportServiceCreationException(name, ce));
			}
		}
	}
	else
	{
		// A missing map is only logged, and the call then returns null.
		System.err.println("WARNING: No services configured for " + this.getName());
		new RenreviaRuntimeException("DEBUG_STACK_TRACE").printStackTrace();		
	}

	return(value);
}

/**
 * Helper to find the key of a service. The rule is: if the
 * given key starts with '.' then it is relative to the given prefix. If it 
 * is not relative, it is taken as is.
 */
public static Key getKey( String configPrefix, String keyName )
{
	if(keyName != null)
	{
		// Example: prefix "app.svc" with key ".impl" gives "app.svc.impl". Key "other.impl" is
		// used as is, and so is ".impl" when the prefix is null.
		if((configPrefix != null)&&(keyName.startsWith(".")))
		{
			return(new Key(configPrefix + keyName));
		}
		else
		{
			return(new Key(keyName));
		}
	}

	// A null key name gives a null Key.
	return(null);
}

/**
 * Retrieve the set of services named in the service group defined by the given
 * keys. The configPrefix will be examined for a key called "serviceGroup"
 * which should contain either a single value or a list of values from which
 * service definitions may be read.
 */
protected Set getServices( Application app, String configPrefix )
	throws TransportException
{
	// The result is a set, so a service named by several groups appears once.
	HashSet rc = new HashSet();

	// Unlike getKey, the prefix is always joined here, so a null prefix gives "null.serviceGroup".
	Key k = new Key(configPrefix + ".serviceGroup");
	try
	{
		Object value = app.config().get(k);

		// The config value is either a list of ServiceGroups or a single ServiceGroup. Null list
		// entries are logged and skipped.
		if(value instanceof List)
		{
			List l = (List)value;
			if((l != null)&&(l.size() > 0))
			{
				Iterator it = l.iterator();
				while(it.hasNext())
				{
					ServiceGroup sg = (ServiceGroup)it.next();
					if(sg != null)
					{
						rc.addAll(sg.getServices());
					}
					else
					{
						System.err.println("serviceGroup is null!!!");
					}
				}
			}
		}
		else
		{
			// A missing single value leaves sg null, and no services are added for it.
			ServiceGroup sg = (ServiceGroup)value;
			if(sg != null)
			{
				rc.addAll(sg.getServices());
			}
		}
	} catch(com.renrevia.config.ConfigException ex) {
		throw(new TransportException(ex));
	}

	return(rc);
}

/**
 * assigns the uuid to this transport, only if none is assigned yet
 */
public void setUUID( UUID uuid ) { if(this.uuid == null) { this.uuid = uuid; } }


/**
 * returns the uuid of this transport
 */
public UUID getUUID() { return(uuid); }


/**
 * Build the ContextServiceMap of the transport's services. This is a map of the
 * ServiceName to the associated ContextService object
 */
protected HashMap buildContextServiceMap( Application app, String configPrefix )
	throws TransportException
{
	HashMap sm = null;
	Set services = null;
	String serviceConfigPrefix = null;

	// Bootstrap applications read their services directly under configPrefix. Other applications
	// read the prefix from the key ".serviceConfiguration".
	if(app instanceof BootstrapApplication)
	{
		BootstrapApplication bootApp = (BootstrapApplication)app;
	
		try
		{
			services = BootstrapServiceGroup.getServices(bootApp, configPrefix);
			serviceConfigPrefix = configPrefix;
		} catch(com.renrevia.config.ConfigException ex) {
			throw(new TransportException(ex));
		}
	}
	else
	{
		services = getServices(app, configPrefix);

		try
		{
			Key k = getKey(configPrefix, ".serviceConfiguration");
			serviceConfigPrefix = app.config().getString(k);
		} catch(com.renrevia.config.ConfigException ex) {
			throw(new TransportException(ex));
		}
	}

	sm = new HashMap();
	Iterator it = services.iterator();
	while(it.hasNext())
	{
		Service svc = (Service)it.next();
		// Each service key is resolved against the service config prefix, so relative keys ending
		// up under it. A later service with the same name replaces an earlier one.
		sm.put(svc.name, new ContextService(this, svc, serviceConfigPrefix, getKey(serviceConfigPrefix, svc.key)));
	}

	return(sm);
}


/**
 * Abstract method to handle the transport's handling of information required to communicate with other transports.  This
 * should include the creation of the server objects, start up listeners, etc.
 * 
 * @throws TransportException
 */
public abstract void deployTransport()
	throws TransportException;



/**
 * Abstract method to handle the transport's locating of remote services. The remote services include services from a remote
 * server.  It may also be used to lazy load service clients.
 * 
 * @param app
 *            the context of the remote server
 * @param name
 *            the service to locate
 * @param mode
 *            the transport execution roadmap
 * @throws TransportException
 *             if any, will wrap a more specific TransportException accordingly.	 
 */
public abstract Object locate( Application app, String name, ExecutionMode mode )
	throws TransportException;

/**
 * Abstract method to handle the transport's loading services declared in the via the application's configuration. The kind of
 * services declared depends on the transport being used, this may include services with a local context or remote services.
 * 
 * The services declared by this mode require that the application using them be running in the same context as the service.
 *
 * @param app the application in context from which the services are deployed.
 * @param configPrefix the configuration prefix of the services.
 * @return HashMap List of services that have been deployed by the transport.
 * @throws TransportException if any, and if so will wrap a more specific TransportException accordingly.
 */
public abstract HashMap deployApplication( Application app, String configPrefix )
	throws TransportException;


/**
 * Abstract method to handle the registration of the application with this transport.
 *
 * @param app the application to register
 * @throws TransportException if any, and if so will wrap a more specific TransportException accordingly.
 */
public abstract void registerApplication( Application app )
	throws TransportException;


/**
 * Abstract method to handle the application's unloading of services with this transport.
 *
 * @param app the application from which the services are undeployed.
 * @throws TransportException if any, and if so will wrap a more specific TransportException accordingly.
 */
public abstract void undeployApplication( Application app )
	throws TransportException;


/**
 * Abstract method to handle the importing of services from a remote application.
 *
 * @param app the local application to import services into.
 * @return HashMap List of services that have been imported accordingly.
 * @throws TransportException if any, and if so will wrap a more specific TransportException accordingly.
 */
public abstract HashMap importApplication( Application app )
	throws TransportException;


/**
 * Logs the transport name, its uuid and the ids of the contexts which have services
 * managed by the current transport.
 */
public void printContextServiceConfigurationMap() 
{ 
	// Throws a NullPointerException if no UUID has been assigned yet.
	Execution.context().log().event(
		3, "REGISTERED_TRANSPORT_APPLICATION", new Object[]{getName(), getUUID().toString(), context2ServicesDefinitionMap.keySet()}
	);
}


/**
 * Return a string representation of this object's state.
 * @return String a string representation of this object's state
 */
public String toString() 
{ 
	// The identity string from Object is kept, so two transports with the same name can still be
	// told apart.
	return( super.toString() + "(" + name + ")" ); 
}

} // TransportBase
