package com.renrevia.infra.trnsp;

import com.renrevia.infra.Application;

import java.util.HashMap;

/**
 * 
 * A transport that gives access to service definitions and proxies
 * of a remote application.
 */
public interface RemoteTransport
	extends Transport
{
	/**
	 * Retrieves a hash map of {@link ContextService} definitions that
	 * are available.
	 * 
	 * @param app the application object using this transport
	 * @return HashMap of service name to {@link ContextService} object
	 */
	public HashMap getContextServiceDefinitionMap( Application app );

	/**
	 * Allocates a proxy map of all the available services in the single
	 * application instance that this remote transport is contacting.  
	 *
	 * @param app the application object using this transport
	 * @return HashMap a map of name to proxy
	 * @exception TransportException if a problem occurs trying to
	 * retrieve the collection of services
	 */
	public HashMap getProxyServiceMap( Application app )
		throws TransportException;
}
