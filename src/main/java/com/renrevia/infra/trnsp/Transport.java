package com.renrevia.infra.trnsp;

import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;

import java.util.HashMap;
import java.util.UUID;

/**
 * Implements protocol between server and service stub.
 *
 */
public interface Transport {
	
	/**
	 Perform lifecycle startup actions 
	 */
	public void deployTransport()
		throws TransportException;
		
///////////////////////////	
// Application methods	
///////////////////////////

	// This method will be called for a specific application.
	public Object locate(Application app, String name, ExecutionMode mode)
		throws TransportException;

	/**
	 Deploys the transport for a single application. Returns a map of the service deployments.
	 */
	public HashMap deployApplication(Application app, String configPrefix)
		throws TransportException;
			
	/**
	 Registers the services of an application with this transport.
	 */		
	public void registerApplication(Application app)
		throws TransportException;

	/**
	 Undeploy a single application 
	 */
	public void undeployApplication(Application app)
		throws TransportException;
		
	/**
	 Imports the services exported for the given application.
	 */
	public HashMap importApplication(Application app)
		throws TransportException;

	/**	
	 Invalidates the given service of an application.
	*/
	public void invalidateService(Application app, ContextService cs)
		throws TransportException;


/////////////////////////////////
// implementation methods
/////////////////////////////////

	public String getName();

	/**
	 * The id appears in deployment log events alongside the transport name.
	 */
	public void setUUID(UUID id);

	public UUID getUUID();
}
