/*
 * Sentence-level exception with package-private constructors, so only code in com.renrevia.nlp can
 * create it; each passes its resource id, arguments and cause to SentenceException.
 */
package com.renrevia.nlp;

public class LanguageAnalysisException extends SentenceException 
{
	private static final long serialVersionUID = 8100L;

	LanguageAnalysisException (String resourceId, Object[] args, Throwable fail)
	{
		super(resourceId, args, fail);
	}
	LanguageAnalysisException (String resourceId, Object[] args)
	{
		super(resourceId, args);
	}
	LanguageAnalysisException (String resourceId, Throwable fail)
	{
		super(resourceId, fail);
	}
	LanguageAnalysisException (String resourceId)
	{
		super(resourceId);
	}
	LanguageAnalysisException (Throwable fail)
	{
		super(fail);
	}
}
