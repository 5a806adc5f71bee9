package com.renrevia.retrieve.index.impl;

import java.sql.Statement;

/**
 * Small JDBC helpers shared by the index and content tools.
 */
public class Helper
{
	/**
	 * Closes a statement (and with it its open result set), ignoring a null statement and any
	 * error while closing.
	 */
	public static void cleanup(Statement statement)
	{
		// A null statement is allowed, so callers can call this from a finally block before the
		// statement was ever created.
		if (statement == null)
			return;
		// Any exception is swallowed, so a failed close can never hide the error that led to the
		// cleanup.
		try
		{
			statement.close();
		}
		catch (Exception e)
		{
			// closing is best effort
		}
	}
}
