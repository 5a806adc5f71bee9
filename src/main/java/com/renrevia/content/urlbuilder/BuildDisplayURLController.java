package com.renrevia.content.urlbuilder;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.Execution;

import java.util.Map;
import java.util.Properties;

/**
 * Class: BuildDisplayURLController. <br>
 * <br>
 * Implementation of the URLBuilder.<br>
 * Responsible for retrieving the URL builder. <br>
 * <br>
 */

public class BuildDisplayURLController implements Controller, ILogConstants 
{
	private static final String URL_BUILDER_KEY = "url-builder";
	private static final String URL_BUILDER_PROPERTIES_KEY = "properties";
	
	static { new String("$Id: BuildDisplayURLController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $"); }
	
	/**
	 * Returns a copy of the configured builder, so setConfig never changes the shared instance.
	 */
	public Object get(Object value) throws ConfigControllerException 
	{
		IURLBuilder urlBuilder = null;
		
		try 
		{
			if (value == null) {
				throw new IncompleteConfigurationException("NULL_VALUE");
			}

			// Throws ClassCastException, wrapped below, if the value is not a Map.
			Map config = (Map) value;
			
			// Get the configured URL Builder
			urlBuilder = (IURLBuilder)config.get(URL_BUILDER_KEY);
			
			// Make a copy of the configured implementation
			urlBuilder = (IURLBuilder)urlBuilder.clone();
			
			// Get the URL builder's configuration properties
			Properties urlBuilderConfiguration = (Properties)config.get(URL_BUILDER_PROPERTIES_KEY);
			
			// Without properties the copy keeps whatever config it held before and only a log
			// event is written.
			if(urlBuilderConfiguration == null){
				Execution.context().log().event(
    			 LOG_EVENT, 
    			 "No configuration properties for URL Builder."
    			 );
			}else{
				// Set the URL Builder's configuration properties
				urlBuilder.setConfig(urlBuilderConfiguration);
			}
			
            // Return the configured copy of the URL Builder
			return urlBuilder;
            
        } 
        catch (Exception ex) 
        {
        	// A missing builder fails on clone with NullPointerException and is reported here.
        	throw new ConfigControllerException(value, ex);
        }
	}

}
