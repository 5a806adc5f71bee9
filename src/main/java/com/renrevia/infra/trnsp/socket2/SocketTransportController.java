/*
 * Builds a named SocketTransport on request from the configuration framework: get asks
 * SocketConfigurationController to resolve the passed value into a SocketConfiguration, then hands
 * it, with the requested name, to the SocketTransport constructor. Any failure, including a
 * missing configuration, reaches the caller as a ConfigControllerException carrying the original
 * value.
 */
package com.renrevia.infra.trnsp.socket2;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

public class SocketTransportController extends AggregateIdAwareController
	implements ISocketLogConstants, ISocketConfigConstants
{
    static {
    	@SuppressWarnings("unused")
		String version = new String("$Id: SocketTransportController.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $");
    }
    
    //
    // Constructors
    //
	public SocketTransportController()
    {
    }
	
    // 
    // Overriding.
    //
    @Override
    public Object get(String name, Object value) throws ConfigControllerException
    {
    	SocketTransport rc = null;
    	
		// Delegate the configuration lookup to SocketConfigurationController.
		try {
			SocketConfiguration conf = (SocketConfiguration)(new SocketConfigurationController().get(value));
			// A null configuration becomes an exception here so the transport is never built
			// without one; the catch below rewraps it.
			if(conf == null)
				throw new IncompleteConfigurationException("NO_CONFIGURATION");
			
			rc = new SocketTransport(name, conf);
		} catch(Exception ex) {
			throw new ConfigControllerException(value, ex);
		}
		
		return rc; 
    }
}
