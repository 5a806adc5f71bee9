package com.renrevia.infra.trnsp;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Application;
import com.renrevia.infra.Context;
import com.renrevia.infra.Instance;

/**
 * This class is a representation of a <b>service</b> that runs within a 
 * <code>Transport</code> object.  Its service manager is created lazily
 * through the application's <code>Instance</code>.
 */
public class ContextService
{
	static {
		new String 
			( "$Id: ContextService.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	public String name;
	public Transport transport;
	public String serviceKeyPrefix;
	public Key key;
	public Class impl;
	public Class managerClass;
	/**
	 * Null until assureServiceManager first succeeds; guarded by this object's lock.
	 */
	protected ServiceManager manager;
	public Context context;
	public int rsm;
	public int shutdownOrder;
	public boolean useContextApp;

	/**
	 * Used by subclasses that set the fields themselves.
	 */
	protected ContextService( ) { }

	/**
	 * Instantiates a new object given the values provided by the <code>Service</code> object.
	 * @param transport the transport this service is in
	 * @param service the service object where properties of this class are taken from
	 * @param serviceKeyPrefix the prefix of the service key
	 * @param fullKey the full configuration key of the service
	 */
	public ContextService( Transport transport, Service service,
							String serviceKeyPrefix, Key fullKey )
	{
		this.transport = transport;
		name = service.name;
		this.serviceKeyPrefix = serviceKeyPrefix;
		key = fullKey;
		impl = service.impl;
		managerClass = service.managerClass;
		rsm = service.rsm;
		shutdownOrder = service.shutdownOrder;
		useContextApp = service.shouldUseContextApp( );
	}

	/**
	 * Needs non-null transport and impl, otherwise getName throws a NullPointerException.
	 */
	public String toString( )
	{
		return
			"ContextService( "
				+ "transport=" + transport.getName( )
				+ ",name=" + name
				+ ",key=" + key
				+ ",impl=" + impl.getName( )
				+ ",rsm=" + rsm
				+ ",sdo=" + shutdownOrder
				+ ",manager=" + managerClass
				+ ",uca=" + useContextApp
				+ ")";
	}

	/**
	 * Returns the service manager, obtaining it from the application's
	 * instance on first use.
	 * @param app the application instance that is being operated on
	 * @return a service manager of the configured manager class
	 * @exception TransportInstantiationException if no manager could be obtained
	 */
	public synchronized ServiceManager assureServiceManager( Application app )
		throws ConfigException,
				TransportException
	{
		// Synchronized so concurrent callers share one manager; a failed lookup leaves it null so
		// a later call tries again.
		if (manager == null) {
			Instance i = app.instance( );
			manager = i.getServiceManager( managerClass, this );
			if (manager == null)
				throw new TransportInstantiationException( name, this );
		}

		return manager;
	}

	/**
	 * Returns null until assureServiceManager has succeeded.
	 */
	public synchronized ServiceManager getServiceManager( ) {
		return manager;
	}
}
