/*
 * A ContentStoreException subtype whose constructors forward to the parent. Only the forms with
 * arguments or a cause exist, so an id alone or an event instance cannot be passed.
 */
package com.renrevia.content;

public class ContentStoreInconsistencyException extends ContentStoreException
{
	static 
	{
		new String("$Id: ContentStoreInconsistencyException.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	private static final long serialVersionUID = 8100L;

	public ContentStoreInconsistencyException(String id, Object[] args, Throwable cause) 
	{ super(id, args, cause); }
	
	public ContentStoreInconsistencyException(String id, Object[] args) 
	{ super(id, args); }

	public ContentStoreInconsistencyException(Throwable cause) 
	{ super(cause); }

	public ContentStoreInconsistencyException(String id, Throwable cause) 
	{ super(id, cause); }
}
