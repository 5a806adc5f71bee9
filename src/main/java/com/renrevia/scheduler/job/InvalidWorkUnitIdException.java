/*
 * Raised for a rejected work unit id; the message is the task name followed by the id in brackets,
 * e.g. "load: [7]".
 */
package com.renrevia.scheduler.job;

import com.renrevia.infra.RenreviaException;

public class InvalidWorkUnitIdException extends RenreviaException
{
	private static final long serialVersionUID = 8100;

	public InvalidWorkUnitIdException(String taskName, String invalidWorkUnitId)
	{
		super(taskName + ": [" + invalidWorkUnitId + "]");
	}
}
