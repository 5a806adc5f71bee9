/*
 * Configuration controller that builds a CookieWrapper from a map with key and value entries,
 * passing an empty string as the third argument. A null value yields null rather than an error. A
 * missing or empty key or value throws, and every failure is wrapped in a
 * ConfigControllerException carrying the original value.
 */
package com.renrevia.request;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class CookieController implements Controller, ILogConstants, IConfigConstants

{



	static

	{

		new String ( "$Id: CookieController.java 42649 2012-06-18 16:26:55Z author1@corp.example $" ) ;

	}



	public Object get (Object value) throws ConfigControllerException

	{

		CookieWrapper rc = null ;

		try

		{

			if ( value != null )

			{

				Map values = (Map) value ;

				String key = (String) values.get ("key") ;

				String val = (String) values.get ("value") ;

				if ( key == null || val == null || key.length() == 0 || val.length() == 0 )

					throw new ConfigControllerException ("INCOMPLETE_CONFIGURATION") ;



				rc = new CookieWrapper (key, val, "") ;

			}

		}

		catch ( Exception ex )

		{

			throw new ConfigControllerException (value, ex) ;

		}



		return rc ;

	}



}
