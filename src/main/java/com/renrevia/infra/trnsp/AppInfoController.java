package com.renrevia.infra.trnsp;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 * 
 * <code>You do not use this class directly</code>
 * 
 * <p>
 * This controls a single application info object. It builds an
 * <code>AppInfo</code> from the configured value map, using the
 * entry's name and its <code>description</code> entry.
 * </p>
 */
public class AppInfoController extends AggregateIdAwareController {

	static 
	{
		new String( "$Id: AppInfoController.java 42649 2012-06-18 16:26:55Z build.owner@vcs.example $" );
	}

	/**
	 * The value must be a Map or null; null, or a non-string description, surfaces as a
	 * ConfigControllerException.
	 */
	public Object get( String name, Object value )
		throws ConfigControllerException
	{
		AppInfo rc = null;

		try {
			if (value == null)
				throw new IncompleteConfigurationException
				( "NO_DATA" );

			Map values = (Map)value;
			String desc = (String)values.get( "description" );
			rc = new AppInfo( name, desc );
		}
		catch (Exception ex) {
			throw new ConfigControllerException
			( "TRANSPORT_CONFIG_ERROR", ex );
		}

		return rc;
	}
}
