package com.renrevia.search;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

/**
 * Failure of a search service call; built by SearchServiceLogEvents from a recorded event.
 */
public class SearchServiceException extends RenreviaException
{
	/**
	 * The fixed id keeps serialized instances readable as long as the fields stay unchanged.
	 */
	private static final long serialVersionUID = 1L;

	public SearchServiceException(EventInstance eventInstance, Throwable cause)
	{
		super(eventInstance, cause);
	}

	public SearchServiceException(String id, Object[] args, Throwable cause)
	{
		super(id, args, cause);
	}
}
