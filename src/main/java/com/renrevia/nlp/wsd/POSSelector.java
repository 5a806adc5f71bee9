/*
 * Gives the POS tags a range may take: a Set, one value, or null for no limit.
 */
package com.renrevia.nlp.wsd;

import com.renrevia.match.Range;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.Sentence;

public abstract interface POSSelector
{
  public abstract Object getAllowedPOSTags(Sentence sentence, Range range)
    throws AnnotatorException;
}
