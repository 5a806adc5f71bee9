/*
 * Creates navigation store instances for the service framework. Each instance is a
 * NavigationStoreImpl built from a user name and the "userDataStore" sub-map of this service's
 * config. The non-user and synch variants pass a null user, and the synch variant also passes a
 * null mode.
 */
package com.renrevia.navigate.impl;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.revision.AbstractUserAwareServiceManager;

import java.util.Map;

public class NavigationStoreController extends AbstractUserAwareServiceManager
{
	/**
	 * Key of the nested user data map inside this service's config map.
	 */
	private final static String USER_DATA_CONFIG ="userDataStore"; 
	static
	{
		new String("$Id: NavigationStoreController.java 42649 2012-06-18 16:26:55Z developer@vendor.example $");
	}
	/* (non-Javadoc)
	 * @see com.renrevia.revision.AbstractUserAwareServiceManager#newInstance(com.renrevia.infra.trnsp.ContextService, com.renrevia.infra.Application, com.renrevia.infra.ExecutionMode, java.lang.String)
	 */
	protected Object newInstance(ContextService service, Application app, ExecutionMode mode, String user) throws TransportException
	{
		try
		{
			Map config = (Map)app.config().get(service.key);
			// If the key is absent, userDataConfig is null and is passed on as is.
			Map userDataConfig = (Map)config.get(USER_DATA_CONFIG);
			
			return new NavigationStoreImpl(user,userDataConfig);	
		}
		catch (ConfigException e)
		{
			// Config lookup failures reach callers only as TransportException.
			throw new TransportException(e);
		}
	}

	/* (non-Javadoc)
	 * @see com.renrevia.revision.AbstractUserAwareServiceManager#newInstance(com.renrevia.infra.trnsp.ContextService, com.renrevia.infra.Application, com.renrevia.infra.ExecutionMode)
	 */
	protected Object newInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException
	{
		// Without a user, the store is built with a null user name.
		return this.newInstance(service, app, mode, null);
	}

	/* (non-Javadoc)
	 * @see com.renrevia.revision.AbstractUserAwareServiceManager#newSynchInstance(com.renrevia.infra.trnsp.ContextService, com.renrevia.infra.Application)
	 */
	protected Object newSynchInstance(ContextService service, Application app) throws TransportException
	{
		// The synch store is the plain non-user store, built with a null mode.
		return this.newInstance(service, app, null);
	}

}
