/*
 * Signals a collection whose index is unusable by raising an IndexException with the message key
 * INDEX_BOGUS_INDEX and the collection name as its only argument, with an optional cause.
 */
package com.renrevia.retrieve.index;

/**
 * Thrown when the index of a collection is bogus.
 */
public class BogusIndexException extends IndexException
{
	private static final long 	serialVersionUID = 8100L;

	static {
		String cvsid = "$Id: BogusIndexException.java 42649 2012-06-18 16:26:55Z builder@corp.example $";
	}
	
	public BogusIndexException(String collection)
	{
		super("INDEX_BOGUS_INDEX",new Object[] { collection });
	}

	public BogusIndexException(String collection, Throwable t)
	{
		super("INDEX_BOGUS_INDEX",new Object[] { collection }, t);
	}
}
