/*
 * Revision exception whose only constructor passes a caller-chosen message id and argument array
 * to RevisionException.
 */
package com.renrevia.revision;

public class RevisionLifecycleException extends  RevisionException
{
	static { 
    new String("$Id: RevisionLifecycleException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); 
  }

	private static final long serialVersionUID = 8100L;

	public RevisionLifecycleException(String msg, Object[] args)
	{
		super(msg, args);
	}
	
	
}
