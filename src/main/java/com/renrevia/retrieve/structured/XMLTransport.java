/*
 * Declares one operation that maps a request string to a returned string.
 */
package com.renrevia.retrieve.structured;

public interface XMLTransport
	{

	public String execute( final String request ) ;

	}
