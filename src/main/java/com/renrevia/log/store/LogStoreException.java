package com.renrevia.log.store;

import com.renrevia.infra.RenreviaRuntimeException;

/**
 * Unchecked base exception for log store errors; each constructor passes its arguments straight to
 * RenreviaRuntimeException.
 */
public class LogStoreException extends RenreviaRuntimeException
{
	private static final long serialVersionUID = 8100L;

	static {
		new String(
				"$Id: LogStoreException.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");
	}

	public LogStoreException(String message, Throwable reason)
	{
		super(message, reason);
	}

	public LogStoreException(String message, Object[] parameters)
	{
		super(message, parameters);
	}

	public LogStoreException(String message)
	{
		super(message);
	}

	public LogStoreException(Exception e)
	{
		super(e);
	}

}
