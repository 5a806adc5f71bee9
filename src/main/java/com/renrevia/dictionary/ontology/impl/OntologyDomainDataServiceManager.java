/*
 * Builds ontology domain data services for the context-service layer. Each instance gets the
 * userDataStore section of the configuration stored under the service's key, and synchronisation
 * uses the ontology-specific synch service.
 */
package com.renrevia.dictionary.ontology.impl;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Application;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.trnsp.ContextService;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.userdata.UserDataException;
import com.renrevia.userdata.domain.impl.DomainDataServiceManager;

import java.util.Map;

/**
 * Factory for the ontology domain data services.
 */

public class OntologyDomainDataServiceManager extends DomainDataServiceManager
{

	static
	{
		new String("$Id: OntologyDomainDataServiceManager.java 42649 2012-06-18 16:26:55Z jdoe@mail.example $");
	}

	@Override
	protected Object newInstance(ContextService service, Application app, ExecutionMode mode, String user) throws TransportException
	{
		try
		{
			// Configuration errors and user data errors are both rethrown as TransportException,
			// so callers see a single failure type.
			Map config = (Map) app.config().get(service.key);
			Map userDataConfig = (Map) config.get("userDataStore");
			return new OntologyDomainDataServiceImpl(user, userDataConfig);
		} catch (UserDataException e)
		{
			throw new TransportException(e);
		} catch (ConfigException configEx)
		{
			throw new TransportException(configEx);
		}
	}

	@Override
	protected Object newInstance(ContextService service, Application app, ExecutionMode mode) throws TransportException
	{
		// The user-less form builds an instance with a null user.
		return newInstance(service, app, mode, null);
	}

	/**
	 * The bundle filter of the returned service accepts directories only under the ontology
	 * revision path, excluding .svn, conflict, find and cache directories.
	 */
	@Override
	protected Object newSynchInstance(ContextService service, Application app) throws TransportException
	{
		// overrides to provide SynchDomainDataService specific to ontology
		return new SynchOntologyDomainDataServiceImpl();
	}

}
