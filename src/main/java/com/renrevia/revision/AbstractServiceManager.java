package com.renrevia.revision;

import com.renrevia.infra.Application;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.IUser;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.infra.trnsp.TransportServiceNotAvailableException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractServiceManager 
	implements ServiceManager, com.renrevia.log.ILogConstants
	{
	private static final String revision =
		new String("$Id: AbstractServiceManager.java 42649 2012-06-18 16:26:55Z builder@corp.example $") ;
	
	//assume that subclasses override this array
	protected static ExecutionOperation[] modifiableOperations;

	protected HashMap app2ReadOnlyMap = new HashMap();
	protected HashMap app2ModifiableMap = new HashMap();
	protected HashMap userMap = new HashMap();
	protected ContextService service = null;

	protected AbstractServiceManager() {
		}

	public void setService( ContextService service )
		{
		this.service = service;
		}

	/**
	 * Retrieve an instance of the service to be used based upon the
	 * revisioned application and the execution mode.
	 * Instances are cached per application and mode, or per user
	 * when the mode uses the user directory.
	 * 
	 * @param service information about the service
	 * @param app information identifying the application
	 * @param mode execution mode for the execution (determines behavior)
	 * @return service instance to be used during the execution.
	 *
	 */
	public synchronized Object getInstance( 
		ContextService service, 
		Application app,
		ExecutionMode mode ) 
		throws TransportException
		{
		Object rc = null;
		// Level 4 events trace every lookup, including the ones answered from the caches.
		app.log().event( 4, "SERVICE_MANAGER_GET_INSTANCE", service.name, mode.getName() );
		
		// The first service passed in is kept for later log and exception messages, such as those
		// raised by shutdownInstance and reload.
		if ( this.service == null ) {
			this.service = service;
			}
		//synchronization mode bypasses the cached instances
		if ( mode.equals( ExecutionMode.SYNCHRONIZATION ) ) {
			app.log().event( 4, "SERVICE_MANAGER_SYNCHRONIZATION_SERVICE", service.name, mode.getName() );
			// Synchronization instances are never cached, so each call builds a fresh one through
			// the subclass.
			return newSynchInstance( service, app );
			}
		if ( useUserDirectory( mode ) )
			{
			//instances are cached per login id
			IUser user = Execution.context().getUser();
			// With no user in the context the key is null, which HashMap accepts, so all anonymous
			// calls share one cached instance.
			String loginId = user != null ? user.getLoginId() : null;
			// containsKey is tested rather than get because a key mapped to null marks an instance
			// that is known to be unavailable and must raise an error, not be rebuilt.
			if ( this.userMap.containsKey( loginId ) ) {
				rc = this.userMap.get( loginId );
				if ( rc == null ) {
					throw new TransportException( "SERVICE_MANAGER_USER_UNAVAILABLE", new Object[]{ service.name, user } );
				}
			} else {
				try {
					Execution.context().log().event( 4, "SERVICE_MANAGER_BUILDING_USER_INSTANCE", 
						new Object[]{ app.toString(), app.getUUID(), mode.getName(), service.name, user } );
					rc = newInstance( service, app, mode, loginId );
					Execution.context().log().event( 4, "SERVICE_MANAGER_NEW_USER_INSTANCE", 
						new Object[]{ app.toString(), app.getUUID(), mode.getName(), service.name, user, rc } );
					}
				catch (Exception ex )
					{
					Execution.context().log().event( 0, "SERVICE_MANAGER_INSTANTIATION_USER_ERROR", 
						new Object[]{ app.getRawName(), mode.getName(), user }, ex );
					if ( ex instanceof TransportException ) {
						throw (TransportException) ex;
						}
					else {
						// Any other failure is wrapped so that callers only ever see
						// TransportException.
						throw new TransportException( ex );
						}
					}
				// The instance is cached only after it was built without error, so a failed build
				// is retried on the next call.
				this.userMap.put( loginId, rc );
				}
			}
		else
			{
			//get the proper map for the mode
			HashMap map = getModeMap( mode );
			// The map is keyed by the application UUID, so two Application objects with the same
			// UUID share one instance.
			if ( map.containsKey( app.getUUID() ) ) {
				rc = map.get( app.getUUID() );
				if ( rc == null ) {
					throw new TransportException( "SERVICE_MANAGER_APPLICATION_UNAVAILABLE", new Object[]{ service.name, app.toString() } );
					}
				}
			else
				{
				try {
					Execution.context().log().event( 4, "SERVICE_MANAGER_BUILDING_INSTANCE", 
						new Object[]{ app.toString(), app.getUUID(), mode.getName(), service.name } );
					try {
						rc = newInstance( service, app, mode );
						Execution.context().log().event( 4, "SERVICE_MANAGER_NEW_INSTANCE", 
							new Object[]{ app.toString(), app.getUUID(), mode.getName(), service.name, rc } );
						}
					catch ( TransportServiceNotAvailableException ex ) {
						// A missing service is cached as a proxy whose interface methods throw,
						// which keeps callers from retrying the build on every lookup.
						rc = unavailableServiceInstance( service, app, mode );
						Execution.context().log().event( 2, "SERVICE_MANAGER_SERVICE_NOT_AVAILABLE", 
							new Object[]{ app.toString(), app.getUUID(), mode.getName(), service.name, ex } );
						}
					} 
				catch (Exception ex )
					{
					Execution.context().log().event( 0, "SERVICE_MANAGER_INSTANTIATION_ERROR", app.getRawName(), mode.getName(), ex );
					if ( ex instanceof TransportException ) {
						throw (TransportException) ex;
						}
					else {
						throw new TransportException( ex );
						}
					}
				
				map.put( app.getUUID(), rc );

				}
			}
		
		return rc;
		}

	/**
	 * Shutdown a revisioned application instance and free
	 * resources associated with it.
	 * 
	 * @param obj service instance to shut down, may be null
	 * @param app information identifying the application
	 */
	public synchronized void shutdownInstance( Object obj, final Application app ) 
		throws TransportException
		{
		// The read-only instance is handled first; a null value already stored for the UUID means
		// it was shut down before and raises an error.
		Object origService = null;
		
		if ( app2ReadOnlyMap.containsKey( app.getUUID() ) ) {
			//find an instance in the map and shut it down
			origService = app2ReadOnlyMap.get( app.getUUID() );
			if ( origService == null ) {
				throw new TransportException( "SERVICE_MANAGER_APPLICATION_SHUTDOWN_ALREADY", new Object[]{ service.name, app.toString() } );
				}
			app2ReadOnlyMap.remove( app.getUUID() );
			if ( origService instanceof ServiceLifecycle ) {
				Execution.context().log().event( 4, "SERVICE_MANAGER_SHUTDOWN_INSTANCE", new Object[]{ app.toString(), app.getUUID(), origService } );
				try {
					// When the caller's object differs from the cached one both are shut down;
					// when they are the same object, shutdown runs only once.
					if ( obj != null ) {
						((ServiceLifecycle)obj).shutdown( app );
						if ( origService != obj ) {
							((ServiceLifecycle)origService).shutdown( app );
							}
						}
					else {
						((ServiceLifecycle)origService).shutdown( app );
						}
					}
				catch (Exception ex)
					{
					throw new TransportException( "SERVICE_MANAGER_APPLICATION_SHUTDOWN_FAILED", new Object[]{ service.name, app.toString(), obj }, ex ); 
					}
				}
			// Cleared so the later check does not report the handled instance as unknown.
			obj = null;
			}
		
		// The modifiable instance is removed even when the read-only branch already ran, so both
		// maps are cleared for the application.
		Object o = app2ModifiableMap.remove( app.getUUID() );
		if ( o != null )
			{
			if ( o instanceof ServiceLifecycle ) {
				Execution.context().log().event( 4, "SERVICE_MANAGER_SHUTDOWN_INSTANCE", new Object[]{ app.toString(), app.getUUID(), o } );
				try {
					if ( obj != null ) {
						((ServiceLifecycle)obj).shutdown( app );
						if ( o != obj ) {
							((ServiceLifecycle)o).shutdown( app );
							}
						}
					else {
						((ServiceLifecycle)o).shutdown( app );
						}
					}
				catch (Exception ex)
					{
					throw new TransportException( "SERVICE_MANAGER_APPLICATION_SHUTDOWN_FAILED", new Object[]{ service.name, app.toString(), obj }, ex ); 
					}
				obj = null;
				}
			}

		//an instance that was not handled above is not tracked by this manager
		if ( obj != null )
			{
			// An instance this manager does not track is only reported, not shut down.
			System.err.println( "UNKNOWN SERVICE INSTANCE in shutdownInstance " + service.name + " " + app.toString() + " " + obj );
			}
		
		}
	
	/**
	 * Reload a modifiable instance.
	 * The previous instances of the application's service are shutdown and a
	 * new instance is created.
	 * 
	 * @param app information identifying the application
	 * @param mode execution mode for the service access
	 * @return modifiable instance to use
	 */
	public synchronized Object reload( 
		final Application app,
		final ExecutionMode mode ) 
			throws TransportException
		{
		Object rc = null;
		// Reload is allowed only in modifiable modes; any other mode raises
		// SERVICE_MANAGER_RELOAD_BAD_MODE.
		if ( isModifiable( mode ) ) {
			try {
				//first drop the current instance
				Object o = app2ModifiableMap.remove( app.getUUID() );
				Execution.context().log().event( 4, "SERVICE_MANAGER_SHUTDOWN_INSTANCE", new Object[]{ app.toString(), app.getUUID(), o } );
				try {
					if ( o != null && o instanceof ServiceLifecycle ) {
						((ServiceLifecycle)o).shutdown( app );
						}
					}
				catch (Exception ex)
					{
					throw new TransportException( "SERVICE_MANAGER_APPLICATION_SHUTDOWN_FAILED", new Object[]{ service.name, app.toString(), o }, ex ); 
					}

				o = app2ReadOnlyMap.remove( app.getUUID() );
				try {
					if ( o != null && o instanceof ServiceLifecycle ) {
						((ServiceLifecycle)o).shutdown( app );
						}
					}
				catch (Exception ex)
					{
					throw new TransportException( "SERVICE_MANAGER_APPLICATION_SHUTDOWN_FAILED", new Object[]{ service.name, app.toString(), o }, ex ); 
					}

				Execution.context().log().event( 4, "SERVICE_MANAGER_BUILDING_INSTANCE", 
					new Object[]{ app.toString(), app.getUUID(), mode.getName(), service.name } );
				try {
					rc = newInstance( service, app, mode );
					Execution.context().log().event( 4, "SERVICE_MANAGER_NEW_INSTANCE", 
						new Object[]{ app.toString(), app.getUUID(), mode.getName(), service.name, rc } );
					}
				catch ( TransportServiceNotAvailableException ex ) {
					rc = unavailableServiceInstance( service, app, mode );
					Execution.context().log().event( 2, "SERVICE_MANAGER_SERVICE_NOT_AVAILABLE", 
						new Object[]{ app.toString(), app.getUUID(), mode.getName(), service.name, ex } );
					}
				} 
			catch (Exception ex )
				{
				Execution.context().log().event( 0, "SERVICE_MANAGER_INSTANTIATION_ERROR", app.getRawName(), mode.getName(), ex );
				if ( ex instanceof TransportException ) {
					throw (TransportException) ex;
					}
				else {
					throw new TransportException( ex );
					}
				}
			
			// Only the modifiable map gets the new instance; the read-only map is left empty until
			// getInstance fills it again.
			this.app2ModifiableMap.put( app.getUUID(), rc );
			}
		else {
			throw new TransportException( "SERVICE_MANAGER_RELOAD_BAD_MODE", new Object[]{ service.name, app.toString(), mode.getName() } );
			}
		return rc;
		}

	
	/**
	 * Create a new instance of the service used in synchronization mode
	 * to access a revisioned application data.
	 * 
	 * @param service information about the service
	 * @param app information identifying the application
	 * @return new service component associated with the application
	 */
	protected abstract Object newSynchInstance( 
		ContextService service, 
		Application app ) 
		throws TransportException;
	
	/**
	 * Create a new instance of the service to
	 * be used to access a revisioned application data for a specific
	 * user.
	 * By default managers are not user aware and this method fails.
	 * 
	 * @param service information about the service
	 * @param app information identifying the application
	 * @param mode execution mode for the service access
	 * @param loginId login id of the user the instance is created for
	 * @return new service component associated with the application
	 */
	protected Object newInstance( 
		ContextService service, 
		Application app,
		ExecutionMode mode,
		String loginId )
		throws TransportException
		{
		// User-aware subclasses must override this; otherwise any mode that uses the user
		// directory fails here.
		throw new TransportException( "ServiceManager is not user aware." );
		}

	/**
	 * Create a new instance of the service to
	 * be used to access a revisioned application data
	 * for the given execution mode.
	 * 
	 * @param service information about the service
	 * @param app information identifying the application
	 * @param mode execution mode for the service access
	 * @return new service component associated with the application
	 */
	protected abstract Object newInstance( 
		ContextService service, 
		Application app,
		ExecutionMode mode )
		throws TransportException;

	
	/**
	 * True if service instance based upon this mode can be modified.
	 * By default, if all modifiable operations are allowed, then the instance
	 * is considered a modifiable service instance.
	 * Subclasses may override to force other behavior.
	 * If not overwritten, then you must define the <code>modifiableOperations</code>
	 * static field.
	 * 
	 * @param mode
	 * @return true/false if modifiable mode
	 */
	protected boolean isModifiable( ExecutionMode mode )
		{
		// A mode is modifiable only if it allows every listed operation; an empty array makes
		// every mode modifiable.
		boolean rc = true;
		if ( modifiableOperations != null ) {
			for( int i = 0; i < modifiableOperations.length; i++ ) {
				if ( !mode.isOperationAllowed( modifiableOperations[i] ) ) {
					rc = false;
					break;
					}
				}
			}
		else {
			// Without the array no mode counts as modifiable, so every instance is cached in the
			// read-only map.
			rc = false; //unknown, can't be modifiable
			}
		return rc;
		}

	protected HashMap getModeMap( ExecutionMode mode )
		{
		HashMap rc;
		if ( isModifiable( mode ) )
			{
			rc = app2ModifiableMap;
			}
		else
			{
			rc = app2ReadOnlyMap;
			}
		return rc;
		}

	protected boolean useUserDirectory( ExecutionMode mode )
		{
		return false;
		}
	
	protected Object unavailableServiceInstance( 
		ContextService service, 
		Application app,
		ExecutionMode mode )
		throws TransportException
		{
		return createUnavailableServiceProxy( service );
		}
	
	protected Object createUnavailableServiceProxy( ContextService service )
		throws TransportException 
		{
		Object rc = null;
		Class iClass = service.impl;
		final String serviceName = service.name;
		// java.lang.reflect.Proxy can only implement interfaces, so a concrete implementation
		// class is rejected.
		if ( iClass.isInterface() ) {
			rc = Proxy.newProxyInstance( getClass().getClassLoader(),
				new Class[]{iClass}, 
				new InvocationHandler()
					{
					public Object invoke( Object proxy, Method method, Object[] args )
							throws Throwable {
						//handle the methods on the Object object
						//equals(), hashCode(), toString()
						String methodName = method.getName();
						Class declClass = method.getDeclaringClass(); 
						if ( declClass.equals( Object.class ) ) {
							if ( methodName.equals( "equals" ) ) {
								// Identity semantics keep the proxy usable as a map key or set
								// element without triggering the unavailable error.
								return new Boolean( proxy == args[0] ); 
								}
							else if ( methodName.equals( "hashCode" ) ) {
								return new Integer( System.identityHashCode( proxy ) );
								}
							else if ( methodName.equals( "toString" ) ) {
								return "ServiceUnavailable-" + serviceName + "-" + proxy.getClass().getName() + "@" + System.identityHashCode( proxy );
								}
							else {
								//this should never happen except if Java adds new methods on Object
								return null;
								}
							}
						else {
							// Every interface method fails on call and names the service and the
							// method.
							throw new RenreviaRuntimeException( "SERVICE_NOT_AVAILABLE", new Object[]{ serviceName, method.toString() } );
							}
						}
					}
				); 
			}
		else {
			throw new TransportException( "NOT_AN_INTERFACE", new Object[]{iClass.getName() } );
			}
			
		return rc;
		}

	/**
	 * Dump the information of loaded revisioned applications and
	 * service instances.
	 * For debugging and information purposes.
	 *
	 */
	public void dump()
		{
		dumpMap( "app2ReadOnlyMap", app2ReadOnlyMap );
		dumpMap( "app2ModifiableMap", app2ModifiableMap );
		}

	public static void dumpMap( final String mapName, final Map map )
		{
		System.out.println( "Map: " + mapName );
		List keys = new ArrayList( map.keySet() );
		// Only the first key's class is checked; the Application comparator assumes every key in
		// the map has that class.
		if ( keys.size() > 0 && keys.get( 0 ).getClass().equals( Application.class ) )
			{
			Collections.sort( keys, new Comparator() {
				public int compare( Object obj1, Object obj2 )
					{
					Application app1 = (Application) obj1;
					Application app2 = (Application) obj2;
					int rc = app1.getRawName().compareTo( app2.getRawName() );
					if ( rc == 0 )
						{
						// Subtraction order: revision 3 against 5 gives -2, so lower revisions
						// sort first.
						rc = app1.getRevision() - app2.getRevision();
						if ( rc == 0 )
							{
							// Long.compare avoids the overflow a subtraction of two long times
							// could cause.
							rc = Long.compare( app1.getDeployedTime(), app2.getDeployedTime() ); 
							}
						}
					return rc;
					}
				} );
			}
		else if ( keys.size() > 0 &&  keys.get( 0 ) instanceof Comparable )
			{
			Collections.sort( keys );
			}
			
		for( int i = 0; i < keys.size(); i++ )
			{
			Object tmp = keys.get( i );
			System.out.println( tmp.toString() + " -> " + map.get( tmp ) );
			}
		}
	}
