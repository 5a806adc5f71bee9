/*
 * Revision exception thrown when a bundle file cannot be opened; it carries the application,
 * service and boxed revision number together with the underlying cause.
 */
package com.renrevia.revision;

public class RevisionBundleDoesNotExistException extends RevisionException
{
	static { 
    new String("$Id: RevisionBundleDoesNotExistException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $"); 
  }
	
	private static final long serialVersionUID = 8100L;

	public RevisionBundleDoesNotExistException(String appName, String serviceName, int revision, Throwable cause) {
			super("REVISION_BUNDLE_DOES_NOT_EXIST", 
				  new Object[] { appName, serviceName, new Integer(revision) },
				  cause);
	 }
}
