/*
 * Base for inbox tasks, holding the fields shared by every task: id, status, creation time and
 * last-modified time. Subclasses supply the type, detail table, detail field names and detail
 * values that Inbox uses to build its SQL. A new task starts with an unset id, ACTIVE status and a
 * creation time of now. When a task is loaded, Inbox calls init to replace these with stored
 * values, and save checks getID to choose between insert and update.
 */
package com.renrevia.bwb.inbox;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Abstract base class for all Inbox items.  Subclasses
 * should only be responsible for populating implementing
 * the appropriate processing and field handling mechanisms.
 */
public abstract class Task
{
	static
	{	
		String RCS_ID = "$Id: Task.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $";
	}
	
	/**
	 * Marks a task that has never been saved, which Inbox.save inserts.
	 */
	public static final int UNSET_ID = -1;
	
	/**
	 * These names are both column names in the common table and the keys init reads from its map.
	 */
	public static final String FIELD_ID = "task_id";
	public static final String FIELD_TYPE = "task_type_id";
	public static final String FIELD_STATUS = "status_type_id";
	public static final String FIELD_CREATION = "creation";
	public static final String FIELD_LAST_MOD = "last_mod";
	
	private int _id = UNSET_ID;
	private TaskStatus _status = TaskStatus.ACTIVE;
	private Timestamp _creation = null;
	private Timestamp _lastModified = null;

	public Task()
	{
		super();
		
		_status = TaskStatus.ACTIVE;
		_creation = new Timestamp((new Date()).getTime());
	}
	
	/**
	 * The map must hold a TaskStatus and Timestamps under these keys, or the casts throw
	 * ClassCastException. A missing id becomes -1.
	 */
	public void init(Map map)
	{
		_id = getInt(map.get(FIELD_ID));
		_status = (TaskStatus)map.get(FIELD_STATUS);
		_creation = (Timestamp)map.get(FIELD_CREATION);
		_lastModified = (Timestamp)map.get(FIELD_LAST_MOD);
	}
	
	/**
	 * An Integer 5 and the String "5" both give 5; null or any other type gives -1. A non-numeric
	 * string throws NumberFormatException.
	 */
	private int getInt(Object o) 
	{
		if (o instanceof Number)
			return ((Number) o).intValue();
		
		else if (o instanceof String)
			return Integer.parseInt((String) o);
		
		return -1;
	}
	
	public abstract TaskType getType();
	public abstract String getDetail();
	protected abstract String getDetailTable();
	protected abstract String [] getDetailFields();
	/**
	 * The key order of this map sets the column and placeholder order in Inbox's insert and update
	 * statements.
	 */
	protected abstract Map getDetailValues();
	
	public int getID()
	{
		return _id;
	}
	
	protected void setID(int id)
	{
		_id = id;
	}
	
	public TaskStatus getStatus()
	{
		return _status;
	}
	
	public void setStatus(TaskStatus status)
	{
		_status = status;
	}
	
	public Timestamp getCreation()
	{
		return _creation;
	}
	
	public Timestamp getLastModified()
	{
		return _lastModified;
	}
	
	/**
	 * Produces output such as "Broken Link[status=Active, creation=..., lastModified=null]{...}".
	 * lastModified is null for a task that has not been loaded.
	 */
	public String toString()
	{
		return getType().getName() + "[status=" + _status.getName() + 
				", creation=" + _creation + 
				", lastModified=" + _lastModified + "]" + new HashMap(getDetailValues());
	}
}
