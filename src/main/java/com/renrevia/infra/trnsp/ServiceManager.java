package com.renrevia.infra.trnsp;

import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;

/**
 * <code>Service</code> instance manager. A manager is selected based on the
 * nature of the service and controls how service instances are created,
 * handed out and shut down.
 */
public interface ServiceManager {
	
	/**
	 * Gives the manager the service it manages.
	 */
	public void setService(ContextService service);
	
	/**
	 * Returns a managed instance of the given service.
	 */
	public Object getInstance(ContextService service, Application app, ExecutionMode mode) 
		throws TransportException;
	
	/**
	 * Shuts down a managed service instance.
 	 */
	public void shutdownInstance(Object instance, Application app)
		throws TransportException; 

	/**
	 * Reloads the managed service instance.
	 */	
	public Object reload(Application app, ExecutionMode mode)
		throws TransportException;
	
	/**
	 * Writes the manager's state for diagnostics.
	 */
	public void dump()
		throws TransportException;	
}
