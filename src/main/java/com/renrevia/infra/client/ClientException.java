package com.renrevia.infra.client;

import com.renrevia.infra.RenreviaException;

/**
 * A client could not send a request or get its response.
 */
public class ClientException extends RenreviaException
{
	private static final long serialVersionUID = 8100L;

	/**
	 * For subclasses that give their message later.
	 */
	protected ClientException()
	{
		// Exceptions built this way carry the generic key CLIENT_EXCEPTION.
		super("CLIENT_EXCEPTION");
	}

	public ClientException(String id)
	{
		super(id);
	}

	/**
	 * The argument is the only argument of the message.
	 */
	public ClientException(String id, String arg)
	{
		super(id, new Object[] { arg });
	}

	public ClientException(String id, Throwable cause)
	{
		super(id, cause);
	}
}
