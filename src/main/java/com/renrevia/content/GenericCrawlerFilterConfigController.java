/*
 * Wraps the url-checks list from a configuration map in a GenericCrawlerFilterConfig; a missing
 * entry gives a config holding null. A null or non-map value, like any other exception, comes back
 * as ConfigControllerException carrying the value.
 */
package com.renrevia.content;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;

public class GenericCrawlerFilterConfigController implements Controller, ILogConstants
{
    static {
	String tmp = "$Id: GenericCrawlerFilterConfigController.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
    }
    
    public Object get(Object value)
	throws ConfigControllerException
    {
    	GenericCrawlerFilterConfig	config	= null;
	
	try{
	    if(value == null){
		throw new IncompleteConfigurationException("NULL_VALUE");
	    }   
	    
	    Map values	= (Map) value;
	    // Same string as URL_CHECKS in IContentConfigConstants.
	    List rulesList = (List) values.get("url-checks");
	    config = new GenericCrawlerFilterConfig(rulesList);
		    
	    return config;
	} catch(Exception e){
	    throw new ConfigControllerException(value, e);
	}
    }
}
