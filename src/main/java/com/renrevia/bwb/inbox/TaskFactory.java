/*
 * Creates an empty Task for a given TaskType. Only BROKEN_LINK is recognized; any other type
 * throws BWBException with NO_SUCH_TASK.
 */
package com.renrevia.bwb.inbox;

import com.renrevia.bwb.BWBException;

public class TaskFactory
{
	static
	{	
		String RCS_ID = "$Id: TaskFactory.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $";
	}
	
	private static final String NO_SUCH_TASK = "NO_SUCH_TASK";
	
	public static Task newTask(TaskType type) throws BWBException
	{
		if (type.equals(TaskType.BROKEN_LINK))
			return new BrokenLinkTask();
			
		else
			throw new BWBException(NO_SUCH_TASK);
	}
}
