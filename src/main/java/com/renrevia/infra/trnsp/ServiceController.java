/*
 * Turns one configuration entry, given as a Map, into a Service. It reads configKey, interface,
 * manager, residentSessionMode and shutdownOrder, checks that the required values are present, and
 * passes them to createService, which a subclass can override to return a Service subtype. Any
 * failure, including a value of the wrong type, is rethrown as a ConfigControllerException that
 * names the service.
 */
package com.renrevia.infra.trnsp;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 * Used to locate service configurations by <code>Config</code>.
 *
 */
public class ServiceController		
	extends AggregateIdAwareController {

	static { new String("$Id: ServiceController.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }
	
   	/**
	 * Builds a <code>Service</code> from the given configuration values.
    */
	public Object get(String name, Object o) throws ConfigControllerException {
		
		try {

		Map m = (Map)o;
		if (m==null)
			throw new IncompleteConfigurationException("NO_DATA");
			
		String keyName = (String) m.get("configKey");
		Class impl = (Class) m.get("interface");
		Class managerClass = (Class) m.get("manager");
		
		
		// A manager class needs an interface, but an interface without a manager is allowed.
		if (managerClass !=null && impl==null)
			throw new IncompleteConfigurationException("NO_INTERFACE");
		
		// A key that is null or blank after trimming is accepted only when a manager is given, so
		// a blank key reaches createService as "" and a missing one as null.
		if (keyName==null || (keyName=keyName.trim()).length()==0)
			if (managerClass==null)
				throw new IncompleteConfigurationException("NO_CONFIG_KEY");
		
		int rsm = 0;
		Integer tmp = (Integer) m.get("residentSessionMode");
		if (tmp !=null) rsm = tmp.intValue();
		
		// Absent values default to resident session mode 0 and shutdown order 100.
		int sdo = 100;
		tmp = (Integer) m.get("shutdownOrder");
		if (tmp !=null) sdo = tmp.intValue();

		return createService(
			impl, keyName, name, 
			managerClass,
			rsm, sdo);
		

		} catch (Exception ex) {
			throw new ConfigControllerException(
				"SERVICE_CONFIG_ERROR",
				new Object[]{name},
				ex);
		}
	}
	
	protected Service createService(
		Class impl,
		String keyName, 
		String name,
		Class managerClass,
		int rsm, int sdo ) {
		
		return new Service(
			impl, keyName, name, 
			managerClass, rsm, sdo);
	}

}
