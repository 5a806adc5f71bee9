/*
 * Revision exception for inconsistent revision data; the no-argument form uses the fixed id
 * REVISION_INCONSISTENCY, the other takes a caller-given id and arguments.
 */
package com.renrevia.revision;

public class RevisionInconsistencyException extends RevisionException
{

	static { 
    new String("$Id: RevisionInconsistencyException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); 
  }

	private static final long serialVersionUID = 8100L;

	public RevisionInconsistencyException()
	{
		super("REVISION_INCONSISTENCY");
	}

	public RevisionInconsistencyException(String msg, Object[] args)
	{
		super(msg, args);
	}
	
	
}
