/*
 * Turns a configuration Map into a ServiceGroup by reading its "service" list, requiring both the
 * map and that list to be present. Any failure, including a value of the wrong type, is rethrown
 * as a ConfigControllerException naming the group.
 */
package com.renrevia.infra.trnsp;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;

/**
 * Used to locate service group configurations by <code>Config</code>.
 *
 */
public class ServiceGroupController	
	extends AggregateIdAwareController {

	static { new String("$Id: ServiceGroupController.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }

	/**
	 * Builds a <code>ServiceGroup</code> from the given configuration values.
	 */	
	public Object get(String name, Object o) throws ConfigControllerException {
		
		try {
			Map values = (Map)o;
		
			if (o==null)
				throw new IncompleteConfigurationException("NO_DATA");
		
			// The list's elements are not checked, so an empty list is accepted.
			List l = (List)values.get("service");
		
			if (l==null)
				throw new IncompleteConfigurationException("NO_SERVICES");
				
			return new ServiceGroup(name, l);
			
		} catch (Exception ex) {
			throw new ConfigControllerException(
				"SERVICE_CONFIG_ERROR",
				new Object[] {name},
				ex);
		}
	}
}
