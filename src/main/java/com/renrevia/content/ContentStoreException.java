/*
 * Covers errors from the content store, with constructors taking an event instance, a message id
 * with or without arguments, or a cause, each passed unchanged to RenreviaException.
 */
package com.renrevia.content;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

/**
 * Represents an exception originating from the content store or its classes.
 */
public class ContentStoreException extends RenreviaException
{
	static 
	{
		new String("$Id: ContentStoreException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}
	
	private static final long serialVersionUID = 8100L;

	public ContentStoreException(EventInstance eventInstance, Throwable cause)
	{
		super(eventInstance, cause);
	}

	/**
	 * ComparatorItem.add uses this form, with the id BAD_COMPARATOR_NULL and the name and operator
	 * as arguments.
	 */
	public ContentStoreException(String id, Object[] args, Throwable cause) 
	{ super(id, args, cause); }

	public ContentStoreException(String id, Object[] args) 
	{ super(id, args); }

	public ContentStoreException(String id) 
	{ super(id); }

	public ContentStoreException(Throwable cause) 
	{ super(cause); }
	
	public ContentStoreException(String id, Throwable cause) 
	{ super(id, cause); }
}
