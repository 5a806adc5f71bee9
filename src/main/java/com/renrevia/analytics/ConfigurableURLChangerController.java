/*
 * Builds a ConfigurableURLChanger from a configuration map. Both truncate-params and
 * truncate-anchor are required Booleans. The filter-names list is read only when truncate-params
 * is false, and null or empty names in it are skipped. A null map yields null. Any failure inside
 * the try block, including a wrong value type or a missing setting, ends up wrapped in a new
 * AnalyticsConfigControllerException.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.List;
import java.util.Map;

public class ConfigurableURLChangerController implements Controller, IAnalyticsConstants
{
	private static final String ANALYTICS_CONFIG_VERSION = "$Id: ConfigurableURLChangerController.java 42649 2012-06-18 16:26:55Z developer@company.example $";
	
	@Override
	public Object get( Object value ) throws ConfigControllerException
	{
		Map							config = (Map)value;		
		if( config == null )
			return null;
		
		ConfigurableURLChanger		urlChanger = new ConfigurableURLChanger();
		try 
		{
			Boolean			tempBool;
			boolean			truncateParams;
			boolean			truncateAnchor;
			List			tempList;
			String			temp;
			
			tempBool = (Boolean)config.get( "truncate-params" );
			if( tempBool == null )
				throw new AnalyticsConfigControllerException( "ANALYTICS_MISSING_CONFIGURATION" );
			truncateParams = tempBool.booleanValue();
			urlChanger.setTruncateQueryString( truncateParams );
			
			tempBool = (Boolean)config.get( "truncate-anchor" );
			if( tempBool == null )
				throw new AnalyticsConfigControllerException( "ANALYTICS_MISSING_CONFIGURATION" );
			truncateAnchor = tempBool.booleanValue();
			urlChanger.setTruncateAnchor( truncateAnchor );
			
			tempList = (List)config.get( "filter-names" );
			// Filters are pointless when the whole query string is dropped, so they are not added
			// in that case.
			if( tempList != null && !truncateParams )
			{
				for( int i = 0; i < tempList.size(); i++ )
				{
					temp = (String)tempList.get( i );
					
					if( temp != null && temp.length() > 0 )
						urlChanger.addFilter( temp );
				}
			}
		}
		catch( Exception ex )
		{
			throw new AnalyticsConfigControllerException( ex );
		}
		
		return urlChanger;
	}
}
