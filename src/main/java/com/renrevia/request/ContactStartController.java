/*
 * Configuration controller that turns a map into a contact start handler. It reads the handler
 * class, domain group and properties, with the class defaulting to AnswerContactStart. It then
 * calls the class's (String, Properties) constructor reflectively. A null value or a missing or
 * empty domain group is rejected. Every failure, including a class without that constructor, is
 * wrapped in a ConfigControllerException carrying the original value.
 */
package com.renrevia.request;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.lang.reflect.Constructor;
import java.util.Map;
import java.util.Properties;

public class ContactStartController implements Controller, ILogConstants, IConfigConstants

{



	static

	{

		new String ( "$Id: ContactStartController.java 42649 2012-06-18 16:26:55Z author1@corp.example $" ) ;

	}



	public Object get (Object value) throws ConfigControllerException

	{

		Handler rc = null ;

		try

		{

			if ( value == null )

				throw new IncompleteConfigurationException("NULL_VALUE") ;



			Map config = (Map) value ;



			Class handlerClass = null ;

			String domainGroup = null ;

			Properties props = null ;



			handlerClass = (Class) config.get ("class") ;

			domainGroup = (String) config.get ("domainGroup") ;

			// Properties may be absent and are then passed to the constructor as null.
			props = (Properties) config.get ("properties") ;



			if ( handlerClass == null )

				handlerClass = Class.forName ("com.renrevia.request.AnswerContactStart") ;



			if ( domainGroup == null || domainGroup.length() == 0 )

				throw new IncompleteConfigurationException("NO_DOMAIN_GROUP") ;



			// getConstructor finds only public constructors, so a configured class needs a public
			// (String, Properties) one.
			Constructor cstr = handlerClass.getConstructor (new Class [] {String.class, Properties.class}) ;

			rc = (Handler) cstr.newInstance( new Object[] { domainGroup, props }) ;

		}

		catch ( Exception ex )

		{

			throw new ConfigControllerException (value, ex) ;

		}



		return rc ;

	}



}
