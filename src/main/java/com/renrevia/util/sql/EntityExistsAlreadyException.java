package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * An implementation of <i>Database entity exists already</i>.
 * This exception should be "recoverable" (in other words, a user can correct).
 */
public class EntityExistsAlreadyException
	extends DBException
	implements ILogConstants
{
	static
	{
		new String("$Id: EntityExistsAlreadyException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); //$NON-NLS-1$
	}

	private static final long serialVersionUID = 8100L;

	/**
	 * Constructor.
	 * @param ex The <code>SQLException</code> that caused this to get thrown.
	 * @see {@link DBException#DBException(SQLException)}
	 */
	public EntityExistsAlreadyException(SQLException ex)
	{
		// No disposition is set here, unlike EntityDoesNotExistException.
		super(ex);
	}
}
