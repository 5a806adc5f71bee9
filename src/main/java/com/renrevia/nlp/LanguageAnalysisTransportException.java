/*
 * Subtypes LanguageAnalysisException without adding state or behaviour, and each of its five
 * constructors hands its message id, argument array and cause straight to the matching superclass
 * constructor.
 */
package com.renrevia.nlp;

/**
 * Language analysis exception with the same constructors as its super class.
 */
public class LanguageAnalysisTransportException extends LanguageAnalysisException
{
  private static final long serialVersionUID = 8100L;

  public LanguageAnalysisTransportException(String id, Object[] o, Throwable e)
  {
    super(id, o, e);
  }

  public LanguageAnalysisTransportException(String id, Object[] o)
  {
    super(id, o);
  }

  public LanguageAnalysisTransportException(String id, Throwable e)
  {
    super(id, e);
  }

  public LanguageAnalysisTransportException(String id)
  {
    super(id);
  }

  public LanguageAnalysisTransportException(Throwable e)
  {
    super(e);
  }

}
