/*
 * Turns one configuration value, a map of connection settings and handler objects, into a
 * CCASolutionHandlerConfig. The URL and both handlers must be present, and the user must be
 * non-blank and is trimmed before use. The password and properties may be null. Any failure,
 * including a value that is not a Map or an entry of the wrong type, is rethrown as a
 * ConfigControllerException that carries the original value.
 */
package com.renrevia.request.cca;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;
import java.util.Properties;

public class CCASolutionHandlerController extends AggregateIdAwareController
	implements	Controller,
				ILogConstants,
				IConfigConstants
{
	static
	{
		new String("$Id: CCASolutionHandlerController.java 3154 2007-07-26 00:36:16Z devtwo $");
	}
	
	public Object get(String name, Object value) throws ConfigControllerException
	{
		CCASolutionHandlerConfig rc = null;
		try
		{
			if (value==null)
				throw new IncompleteConfigurationException("NULL_VALUE");
			
			Map definedHandlerConfig = (Map)value;
			String connectURL	= (String)definedHandlerConfig.get(CONNECTION_URL);
			String user 		= (String)definedHandlerConfig.get(USER);
			String password		= (String)definedHandlerConfig.get(PASSWORD);
			CCASolutionHandler ccaRequestHandler = (CCASolutionHandler)definedHandlerConfig.get(REQUEST_HANDLER);
			CCASolutionHandler ccaResponseHandler = (CCASolutionHandler)definedHandlerConfig.get(RESPONSE_HANDLER);
			Properties properties = (Properties)definedHandlerConfig.get(CONNECTION_PROPERTIES);
			// Checks run in order and only the first missing item is reported; the password is
			// never checked.
			if(connectURL	== null)
					throw	new IncompleteConfigurationException(NO_CONNECTION_URL);
			else if (user == null || (user = user.trim()).length() == 0)
					throw	new IncompleteConfigurationException(NO_USER);

			else if(ccaRequestHandler == null)
					throw	new IncompleteConfigurationException(NO_CCA_REQUEST_HANDLER);
			else if(ccaResponseHandler == null)
					throw	new IncompleteConfigurationException(NO_CCA_RESPONSE_HANDLER);
			
			rc = new CCASolutionHandlerConfig(connectURL, user, password, ccaRequestHandler,ccaResponseHandler, properties);				
			return rc;
		}
		catch(Exception ex)
		{
			throw new ConfigControllerException(value, ex);
		}
	}

}
