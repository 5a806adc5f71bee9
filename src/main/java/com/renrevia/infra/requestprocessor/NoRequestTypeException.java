package com.renrevia.infra.requestprocessor;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

/**
 * Wrapper for exceptions thrown when no ManagedRequestType is provided
 */
public class NoRequestTypeException extends RenreviaException
{
	static
	{
		new String("$Id: NoRequestTypeException.java 42649 2012-06-18 16:26:55Z svc.user@build.example $");		
	}
	/**
	 * Fixed so serialized instances stay compatible as long as the fields do not change.
	 */
	private static final long serialVersionUID = 8100L;
	
	/**
	 * Constructor 
	 * @param ei EventInstance for log
	 * @param cause Original Throwable
	 */	
	public NoRequestTypeException(EventInstance ei, Throwable cause)
	{
		// The event instance carries the log details, and the cause keeps the original stack
		// trace.
		super(ei, cause);
	}
}
