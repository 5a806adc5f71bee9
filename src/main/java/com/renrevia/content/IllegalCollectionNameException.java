package com.renrevia.content;

/**
 * Raised when a collection name cannot be used (e.g. a reserved device name such as "CON").
 */
public class IllegalCollectionNameException extends ContentStoreException
{
	private static final long serialVersionUID = 8100L;

	public IllegalCollectionNameException(String id, String name)
	{ super(id, new Object[] { name }); }

	public IllegalCollectionNameException(String id, Object[] args)
	{ super(id, args); }
}
