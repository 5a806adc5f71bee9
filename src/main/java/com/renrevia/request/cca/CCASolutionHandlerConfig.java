/*
 * Holds connection settings, properties and two prototype handlers for CCA solution requests. Each
 * lookup returns a newly created handler that has already been given these settings through init,
 * so no handler instance is shared between callers.
 */
package com.renrevia.request.cca;

import com.renrevia.request.HandlerException;

import java.util.Properties;

public class CCASolutionHandlerConfig 
implements 	com.renrevia.log.ILogConstants,
			IConfigConstants
{
	static
	{
		new String("$Id: CCASolutionHandlerConfig.java 3153 2007-07-26 00:36:01Z devtwo $");
	}
	
	private String url;
	private Properties properties;
	private String user = null;
	private String password = null;
	/**
	 * Only the class of these two objects is used; getHandler makes a new instance with the
	 * no-argument constructor on each call.
	 */
	private CCASolutionHandler requestHandler = null;
	private CCASolutionHandler responseHandler = null;
	
	public CCASolutionHandlerConfig(String url, String user, String password, CCASolutionHandler requestHandler,CCASolutionHandler responseHandler, Properties props)
	{
		this.url = url;
		this.user = user;
		this.password = password;
		this.requestHandler = requestHandler;
		this.responseHandler = responseHandler;
		// Entries are copied into a new Properties object, so a null props gives an empty set and
		// later changes to the caller's object do not reach this config.
		this.properties = new Properties();
		if(props != null)
		{
			this.properties.putAll(props);
		}
	}
	
	/**
	 * type must equal CCA_REQUEST or CCA_RESPONSE; with any other value no handler is created,
	 * init fails, and the exception is rethrown as a HandlerException.
	 */
	public CCASolutionHandler getHandler(String type) throws HandlerException
	{		
		CCASolutionHandler solutionHandler = null;
		try
		{
			if(CCA_REQUEST.equals(type))
			{
				solutionHandler = this.requestHandler.getClass().newInstance();
			}
			else if(CCA_RESPONSE.equals(type))
			{
				solutionHandler = this.responseHandler.getClass().newInstance();
			}
			solutionHandler.init(this.url,this.user,this.password,this.properties);
			return solutionHandler;
		}
		catch(Exception e)
		{
			throw new HandlerException(e);
		}
	}
	
	/**
	 * subType is a key in the properties whose value is a fully qualified class name loaded with
	 * Class.forName; a missing or empty entry also ends in a HandlerException.
	 */
	public CCASolutionHandler getPropertiesHandler(String subType) throws HandlerException
	{		
		CCASolutionHandler solutionHandler = null;
		String propertiesClass = null;
		
		try
		{
			if(this.properties != null && this.properties.size()>0)
			{
				propertiesClass = (String)this.properties.get(subType);
				if(propertiesClass != null && !propertiesClass.equals(""))
				{
					solutionHandler = (CCASolutionHandler)Class.forName(propertiesClass).newInstance();
				}
			}
			solutionHandler.init(this.url,this.user,this.password,this.properties);
			return solutionHandler;
		}
		catch(Exception e)
		{
			throw new HandlerException(e);
		}
	}
	/**
	 * @return url
	 */
	public String getURL()
	{
		return url;
	}
	public String getUser()
	{
		return user;
	}
	public String getPassword()
	{
		return password;			
	}
	
}
