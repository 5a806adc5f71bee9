package com.renrevia.infra.trnsp;

import com.renrevia.config.ConfigClassMismatchException;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

/**
 * An implementation of a config controller for transports.
 */
public class TransportController implements Controller
{

static { new String("$Id: TransportController.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); }

/**
 * Handle a config value assertion for a transport.  Used to verify config values of the transport type.
 *
 * @param value The value to check.
 * @return Object. The given value, if it is a Transport.
 * @throws ConfigControllerException if the transport can't be verified.
 */
public Object get( Object value )
	throws ConfigControllerException
{
	try
	{
		// Null and wrong-typed values are both rejected.
		if(value == null)
		{
			throw(new IncompleteConfigurationException("NO_DATA"));
		}

		if(( value instanceof Transport ) == false)
		{
			throw(new ConfigClassMismatchException(Transport.class, value.getClass()));
		}

		return( value );
	} catch ( Exception ex ) {
		// Every failure, including the two checks above, is wrapped under one message id, so
		// callers must check the cause to tell them apart.
		throw(new ConfigControllerException("TRANSPORT_CONFIG_ERROR", ex));
	}
}

} // TransportController
