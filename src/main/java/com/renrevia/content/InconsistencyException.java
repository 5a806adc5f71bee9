package com.renrevia.content;

/**
 * Raised when a document or a list of documents disagrees with itself (e.g. a document without an
 * id asked for its unique id, or parallel arrays of different lengths).
 */
public class InconsistencyException extends ContentStoreException
{
	private static final long serialVersionUID = 8100L;

	/**
	 * The shorter constructors leave out the cause, and the shortest also leaves out the message
	 * arguments.
	 */
	public InconsistencyException(String id, Object[] args, Throwable cause)
	{ super(id, args, cause); }

	public InconsistencyException(String id, Object[] args)
	{ super(id, args); }

	public InconsistencyException(String id)
	{ super(id); }
}
