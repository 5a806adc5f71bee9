package com.renrevia.content;

import com.renrevia.event.EventInstance;

/**
 * Raised when an operation on a collection is started while the collection is in a state that
 * does not allow it. Built by ContentLogEvents.recordIllegalCollectionState from the recorded
 * event.
 */
public class IllegalStartingStateException extends ContentStoreException
{
	private static final long serialVersionUID = 8100L;

	/**
	 * Built from a recorded event together with its cause; the other constructor takes a message
	 * id and arguments and no cause.
	 */
	public IllegalStartingStateException(EventInstance eventInstance, Throwable cause)
	{ super(eventInstance, cause); }

	public IllegalStartingStateException(String id, Object[] args)
	{ super(id, args); }
}
