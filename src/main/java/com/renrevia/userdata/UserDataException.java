package com.renrevia.userdata;

import com.renrevia.infra.RenreviaException;

/**
 * User data exception
 */
public class UserDataException
    extends RenreviaException
{
    /**
     * Serial version UID. UserDataException is serializable
     */
    private static final long serialVersionUID = 8100l;

    /**
     * Construct the exception with the parameter as the cause.
     *
     * @param t Cause.
     */
    public UserDataException(final Throwable t)
    {
	super(t);
    }

    /**
     * Construct the exception from the parameter.
     *
     * @param id The exception code.
     */
    public UserDataException(final String id)
    {
	super(id);
    }

    /**
     * Construct the exception with the parameters as the codes.
     *
     * @param id The exception code.
     * @param arg Single argument.
     */
    public UserDataException(final String id,
			     final Object arg)
    {
	// The single argument is wrapped in a one-element array, so a message code with one
	// placeholder receives it.
	super(id,
	      new Object[] { arg });
    }
}
