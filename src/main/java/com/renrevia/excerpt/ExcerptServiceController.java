/*
 * Builds the excerpt service from its configuration map. Each purpose under the algorithms key may
 * hold an "algorithm" list, and every algorithm in those lists receives the whole service config.
 * The purpose map is then handed to ExcerptServiceImpl for lookups.
 */
package com.renrevia.excerpt;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Creates the ExcerptService
 */
public class ExcerptServiceController implements Controller, IExcerptConstants
{
	static
	{
		String whatString = new String( "$Id: ExcerptServiceController.java 42649 2012-06-18 16:26:55Z builder@vendor.example $" );
	}
	public Object get( Object configGraph ) throws ConfigControllerException
	{
		ExcerptAlgorithm ea;
		// A missing config is reported as an undefined excerpt service.
		if ( configGraph == null )
			 throw new ConfigControllerException( "EXCERPT_SERVICE_NOT_DEFINED" );

		Map excerptServiceConfig = (Map)configGraph;
		Map algorithms = (Map)excerptServiceConfig.get( ALGORITHMS_KEY );
		Iterator i = algorithms.values().iterator();
		while ( i.hasNext() )
		{
			Map purpose = (Map) i.next();
			List algorithmList = (List)purpose.get( "algorithm" );
			if ( algorithmList == null )
				continue;
			for ( int j=0; j<algorithmList.size(); j++ )
			{
				ea = (ExcerptAlgorithm)algorithmList.get( j );
				// Configuring here, before the service exists, gives every listed algorithm its
				// settings before any getResult call.
				ea.setConfig( excerptServiceConfig );
			}
		}
		return new ExcerptServiceImpl( algorithms, excerptServiceConfig );
	}
	
}
