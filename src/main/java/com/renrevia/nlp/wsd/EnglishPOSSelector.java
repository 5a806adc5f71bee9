/*
 * Chooses which POS tag a token range may take, from label annotations of the form pos_ followed
 * by the tag, returning one tag or null when no single tag fits.
 */
package com.renrevia.nlp.wsd;

import com.renrevia.match.Range;
import com.renrevia.nlp.Annotation;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

import java.util.List;

public class EnglishPOSSelector
  implements POSSelector
{
  private static final int LABEL_ID = 6;

  public Object getAllowedPOSTags(Sentence sentence, Range range)
    throws AnnotatorException
  {
    int start = range.start();
    int end = range.end();
    Object rc = null;

    // A one-token range uses its own tag; otherwise an untagged end gives null, a noun end gives
    // noun, a verb start gives verb, and in any other case the start tag is kept only if every
    // tagged token strictly between agrees, so adj, adv, adj gives null.
    if (end - start == 1) {
      rc = getPOS(sentence, start);
    }
    else if (getPOS(sentence, end) == null)
    {
      rc = null;
    }
    else if (getPOS(sentence, end).equals("noun"))
    {
      rc = "noun";
    }
    else if ("verb".equals(getPOS(sentence, start)))
    {
      rc = "verb";
    }
    else
    {
      String pos = getPOS(sentence, start);
      rc = pos;
      for (int i = start + 1; i < end; i++)
      {
        if ((getPOS(sentence, i) != null) && (!getPOS(sentence, i).equals(pos))) {
          rc = null;
          break;
        }
      }
    }
    return rc;
  }

  /**
   * Returns the tag of the first pos_ label at token i, or null when the token has none.
   */
  private String getPOS(Sentence sentence, int i)
    throws AnnotatorException
  {
    try
    {
      List l = sentence.get(LABEL_ID, i);
      if (l != null)
      {
        for (int c = 0; c < l.size(); c++)
        {
          String label = (String)((Annotation)l.get(c)).value;

          if (label.startsWith("pos_")) {
            return label.substring("pos_".length());
          }
        }
        return null;
      }
      return null;
    }
    catch (SentenceException e) {
      throw new AnnotatorException(getClass().getName(), e);
    }
  }
}
