/*
 * Raised when a task id does not match the one expected, or when a requested id alone is rejected.
 */
package com.renrevia.scheduler.job;

import com.renrevia.infra.RenreviaException;

public class InvalidTaskIdException extends RenreviaException
{
	private static final long serialVersionUID = 8100;

	/**
	 * The message is the task name, then both ids in brackets with two spaces between them, e.g.
	 * "load: [12]  [15]".
	 */
	public InvalidTaskIdException(String taskName, String currentTaskId, String requestedTaskId)
	{
		super(taskName + ": [" + currentTaskId + "]  [" + requestedTaskId + "]");
	}

    public InvalidTaskIdException(String requestedTaskId)
    {
        super(requestedTaskId);
    }
}
