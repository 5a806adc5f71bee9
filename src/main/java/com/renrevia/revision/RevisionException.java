/*
 * Root exception of the revision classes. Each constructor forwards its arguments to
 * RenreviaException, and the other exceptions here build on it with fixed or caller-chosen message
 * ids.
 */
package com.renrevia.revision;

import com.renrevia.event.EventInstance;
import com.renrevia.infra.RenreviaException;

/**
 * Message ids and their arguments are passed through to RenreviaException unchanged.
 */
public class RevisionException extends RenreviaException
{
	static { 
    new String("$Id: RevisionException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); 
  }
	
	private static final long serialVersionUID = 8100L;

	public RevisionException(EventInstance eventInstance, Throwable cause)
	{
		super(eventInstance, cause);
	}

	public RevisionException(Throwable cause)
	{
		super(cause);
	}

	public RevisionException(String id)
	{
		super(id);
	}

	public RevisionException(String id, Object[] args)
	{
		super(id, args);
	}

	public RevisionException(String id, Throwable cause)
	{
		super(id, cause);
	}

	public RevisionException(String id, Object[] args, Throwable cause)
	{
		super(id, args, cause);
	}

	/**
	 * The disposition value is passed through untouched; its meaning is defined by
	 * RenreviaException.
	 */
	public RevisionException(String id, Object[] args, int disposition)
	{
		super(id, args, disposition);
	}
	
	
}
