package com.renrevia.infra.gateway;

import com.renrevia.infra.RenreviaException;

/**
 * A failure while an agent turns an HTTP request into a request, or a response into a page. The
 * message code (the IQErrors key) is shown to the user on the error page.
 */
public class AgentException extends RenreviaException
{
	private static final long serialVersionUID = 1L;

	public AgentException(String id)
	{
		super(id);
	}

	/**
	 * The argument is the only argument of the message.
	 */
	public AgentException(String id, String arg)
	{
		// The single argument is wrapped in an array, as the message takes an argument list.
		super(id, new Object[] { arg });
	}

	public AgentException(String id, Throwable cause)
	{
		super(id, cause);
	}

	public AgentException(Throwable cause)
	{
		super(cause);
	}

	/**
	 * The message key this exception was created with.
	 */
	public String getMessageCode()
	{
		// The same value as getID, under the name the error page uses.
		return getID();
	}
}
