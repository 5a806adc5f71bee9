/*
 * Builds a StartPoint from a configuration map, reading only its "url" entry and fixing the id at
 * -1. Any failure, including a null or non-Map value, is rethrown as a ConfigControllerException
 * that carries the original value.
 */
package com.renrevia.content;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

public class StartPointController implements Controller, ILogConstants
{
	static
	{
		new String("$Id: StartPointController.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
	}

	public Object get(Object value)
		throws ConfigControllerException
	{
		StartPoint field = null;
		try
		{
			if (value == null)
				// A missing configuration value is reported as a configuration error
				throw new IncompleteConfigurationException( "NULL_VALUE" );

			Map values = (Map)value;
			// A missing "url" entry yields a StartPoint with a null URL.
			String url = (String)values.get("url");

			field = new StartPoint(-1, url);
		}
		catch (Exception ex)
		{
			throw new ConfigControllerException( value, ex );
		}

		return field;
	}
}
