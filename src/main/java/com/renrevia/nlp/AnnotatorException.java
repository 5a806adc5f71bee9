/*
 * Exception an Annotator throws from annotate; each constructor passes its resource id, message
 * arguments and cause unchanged to the matching SentenceException constructor.
 */
package com.renrevia.nlp;

/**
 * Generic exception for Annotator failure.
 */
public class AnnotatorException extends SentenceException 
{
	private static final long serialVersionUID = 8100L;
	public AnnotatorException (String resourceId)
	{
		super(resourceId);
	}
	public AnnotatorException (String resourceId, Object[] args)
	{
		super(resourceId, args);
	}
	public AnnotatorException (String resourceId, Throwable t)
	{
		super(resourceId, t);
	}
	public AnnotatorException (Throwable t)
	{
		super(t);
	}
	public AnnotatorException (String resourceId, Object[] args, Throwable fail)
	{
		super(resourceId, args, fail);
	}
}
