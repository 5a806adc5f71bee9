/*
 * Builds a named EJBTransport from a configuration map, first turning the map into an
 * EJBConfiguration through EJBConfigurationController.
 */
package com.renrevia.infra.trnsp.ejb;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

public class EJBTransportController extends AggregateIdAwareController
		implements ILogConstants, IConfigConstants {
	static {
		new String(
				"$Id: EJBTransportController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	@Override
	public Object get(String name, Object value)
			throws ConfigControllerException 
	{
		EJBTransport rc = null;
		try 
		{
			// Errors from the configuration controller are wrapped again here, so the cause chain
			// holds two BAD_EJB_CONFIGURATION exceptions.
			EJBConfiguration conf = (EJBConfiguration) new EJBConfigurationController().get(value);
			if ( conf == null )
				throw new IncompleteConfigurationException("NO_CONFIGURATION");
			rc = new EJBTransport(name, conf);
		} catch (Exception ex) 
		{
			throw new ConfigControllerException(BAD_EJB_CONFIGURATION, ex);
		}
		return rc;
	}
}
