/*
 * Marks every token of a sentence true under the sentence's UNKNOWN annotation type. The type id
 * is looked up once under synchronization, and the id from the first sentence serves all later
 * ones.
 */
package com.renrevia.nlp.wsd;

import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;

public class SetUnknown
  implements Annotator, ISentenceConstants, WordSenseDisambiguator
{
  private int unknownId = -1;

  static { new String("$Id: SetUnknown.java 42649 2012-06-18 16:26:55Z maintainer@vcs.example $"); }

  public void annotate(Sentence sentence)
    throws AnnotatorException
  {
    try
    {
      setIds(sentence);
      for (int i = 0; i < sentence.size(); i++)
        sentence.add(this.unknownId, i, Boolean.valueOf(true));
    }
    catch (SentenceException se) {
      throw new AnnotatorException("NLP_ANNOTATOR_ANNOTATION_ERROR", new Object[] { "WordSenseDisambiguator" }, se);
    }
  }

  public String name()
  {
    return "WordSenseDisambiguator";
  }

  private synchronized void setIds(Sentence sentence)
    throws AnnotatorException
  {
    // -1 means no lookup has succeeded yet; a sentence lacking UNKNOWN leaves it at -1, fails, and
    // the next call looks again.
    if (this.unknownId != -1)
      return;
    this.unknownId = sentence.type("UNKNOWN");
    if (this.unknownId == -1)
    {
      Object[] args = { "WordSenseDisambiguator", "UNKNOWN" };
      throw new AnnotatorException("NLP_MISSING_ANNOTATION_TYPES", args); } 
  }

}
