package com.renrevia.bwb.inbox;

import com.renrevia.util.IQEnum;

public class TaskType extends IQEnum
{
	static
	{	
		String RCS_ID = "$Id: TaskType.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $";
	}
	
	private static final long serialVersionUID = 8100L;
	
	/**
	 * The type safe TaskTypes
	 */
	public static final TaskType BROKEN_LINK =		add(1, "Broken Link");
	
	/**
	 * A convenient array for enumeration of all valid TaskTypes
	 */
	private static TaskType [] TYPES = { BROKEN_LINK };
	
	/**
	 * Creates an instance of TaskType associated with the given id
	 * and name.
	 * 
	 * NOTE: The ids must match the positions in the array TYPES,
	 * 	since decode(int) indexes that array directly.
	 */
	public static TaskType add(int id, String name)
	{
		TaskType status = (TaskType)add(TaskType.class, name);
		status._id = id;
		return status;
	}
	
	/**
	 * Returns the singleton TaskType with the given id.
	 * NOTE: This method is very fast because of the direct
	 * mapping of ids to values in the TYPES array.
	 */
	public static TaskType decode(int id)
	{
		// since the ids map directly to the values array, we can do this cheaply.
		return TYPES[id - 1];
	}
	
	/**
	 * Returns the singleton TaskType with the given name.
	 */
	public static TaskType decode(String name)
	{
		return (TaskType)decode(TaskType.class, name);
	}
	
	/**
	 * The private id used to associate this TaskType to a specific type
	 */
	private int _id;
	
	/**
	 * Returns the id.
	 */
	public int getID()
	{
		return _id;
	}
}
