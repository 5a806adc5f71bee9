/*
 * Exception carrying an event instance and its cause, plus a string-table reset flag that only
 * same-package code can set, because the setter is package-private, and that any caller can read
 * through resetStringTables().
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

/**
 * This exception is raised if the indexer encounters an unresolvable
 * document.
 */
public class IndexerDocumentValidationException extends RenreviaException
{
	private static final long serialVersionUID = 8100;

	protected boolean resetStringTables;

	public IndexerDocumentValidationException(EventInstance instance, Throwable cause)
	{
		super(instance, cause);
	}

	void setResetStringTables(boolean bReset)
	{
		resetStringTables = bReset;
	}

	public boolean resetStringTables()
	{
		return resetStringTables;
	}
}
