package com.renrevia.bwb.inbox;

import com.renrevia.util.IQEnum;

/**
 * Type safe enumeration of Inbox task statuses.
 */
public class TaskStatus extends IQEnum
{
	static
	{	
		String RCS_ID = "$Id: TaskStatus.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $";
	}
	
	private static final long serialVersionUID = 8100L;
	
	/**
	 * Ids start at 1 and must follow the order of STATUSES, because decode(int) indexes that array
	 * with id - 1.
	 */
	public static final TaskStatus ACTIVE = 	add(1, "Active");
	public static final TaskStatus FIXED = 	add(2, "Fixed");
	public static final TaskStatus IGNORED =	add(3, "Ignored");
	
	public static TaskStatus [] STATUSES = { ACTIVE, FIXED, IGNORED };
	
	public static TaskStatus add(int id, String name)
	{
		TaskStatus status = (TaskStatus)add(TaskStatus.class, name);
		status._id = id;
		return status;
	}
	
	/**
	 * Ids outside 1 to 3 throw ArrayIndexOutOfBoundsException. For example, id 2 gives
	 * STATUSES[1], which is FIXED.
	 */
	public static TaskStatus decode(int id)
	{
		// since the ids map directly to the values array, we can do this cheaply.
		return STATUSES[id - 1];
	}
	
	public static TaskStatus decode(String name)
	{
		return (TaskStatus)decode(TaskStatus.class, name);
	}
	
	private int _id;
	
	public int getID()
	{
		return _id;
	}
}
