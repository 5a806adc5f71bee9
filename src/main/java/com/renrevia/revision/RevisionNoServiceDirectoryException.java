/*
 * Revision exception carrying the fixed message id NO_REVISIONED_SERVICE_DIRECTORIES, with the
 * given service name as its only argument.
 */
package com.renrevia.revision;

public class RevisionNoServiceDirectoryException extends RevisionException
{

	static { 
    new String("$Id: RevisionNoServiceDirectoryException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); 
  }
	
	private static final long serialVersionUID = 8100L;

	public RevisionNoServiceDirectoryException(String service)
	{
		super("NO_REVISIONED_SERVICE_DIRECTORIES", new Object[] { service });
	}
}
