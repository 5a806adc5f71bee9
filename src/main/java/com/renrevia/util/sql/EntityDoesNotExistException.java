package com.renrevia.util.sql;

import java.sql.SQLException;

/**
 * An implementation of <i>Database entity does not exist</i>.
 * This exception should be "recoverable" (in other words, a user can correct).
 */
public class EntityDoesNotExistException
	extends DBException
	implements ILogConstants
{
	static
	{
		new String("$Id: EntityDoesNotExistException.java 42649 2012-06-18 16:26:55Z builder@vendor.example $"); //$NON-NLS-1$
	}

	private static final long serialVersionUID = 8100L;

	/**
	 * Constructor.
	 * @param ex The <code>SQLException</code> that caused this to get thrown.
	 * @see {@link DBException#DBException(SQLException)}
	 */
	public EntityDoesNotExistException(SQLException ex)
	{
		super(ex);

		// The disposition marks this failure as one the user can correct; the exists-already
		// exception leaves its disposition at the inherited value.
		setDisposition(1);
	}
}
