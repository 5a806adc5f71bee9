/*
 * Builds the navigation service for the service framework. newInstance reads this service's map
 * from the application config, lets NavigationServiceController build the NavigationService from
 * it, then fetches the current facet container and calls rundown on it before returning.
 * newSynchInstance returns a SynchNavigationService instead.
 */
package com.renrevia.navigate.impl;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.ServiceManager;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.revision.AbstractServiceManager;

import java.util.Map;

public class NavigationServiceManager extends AbstractServiceManager implements ServiceManager, ILogConstants
{
	static
	{
		// Assigning from a static block means this is a static inherited field, so the value is
		// shared and takes effect when this class is initialized.
		modifiableOperations = new ExecutionOperation[] { ExecutionOperation.MODIFY_REVISION_MANAGER };
	}

	protected Object newInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException
	{
		NavigationService rc = null;
		try
		{
			Map m = (Map) app.config().get(service.key);
			rc = (NavigationService) new NavigationServiceController().get(m);

			// make sure the main facet collection is loaded and active
			try
			{
				rc.getFacetContainer().rundown();
			}
			catch (NavigationException e)
			{
				// A failure here is only printed, and the service is still returned.
				e.printStackTrace();
			}
			return rc;
		}
		catch (ConfigException ex)
		{
			// Config lookup failures reach callers only as TransportException.
			throw new TransportException(ex);
		}
	}

	protected Object newSynchInstance(ContextService service, Application app) throws TransportException
	{
		return new SynchNavigationService();
	}

}
