/*
 * A ContentStoreException subtype built from an event instance and a cause, both passed straight
 * to the parent.
 */
package com.renrevia.content;

import com.renrevia.event.EventInstance;

public class ConcurrentUpdateException extends ContentStoreException
{
	public ConcurrentUpdateException(EventInstance eventInstance, Throwable cause)
	{
		super(eventInstance, cause);
	}

	static 
	{
		new String("$Id: ConcurrentUpdateException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	private static final long serialVersionUID = 8100L;
}
