package com.renrevia.nlp.morph;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.util.MultiWordExclusionList;
import com.renrevia.util.i18n.Language;

import java.util.Arrays;
import java.util.Map;

/**
  * A stemmer implementation that ignores
  * stemmer calls and returns the original string.
  */
public class IdentityStemmer implements Stemmer, Annotator, ISentenceConstants, ILogConstants {

  ////////////////////////////////////
  // Fields

  /** Operational data */
  private int stemId = -1;

  ////////////////////////////////////
  // Constructors

  public IdentityStemmer(Map config) { }

  ////////////////////////////////////
  // Stemmer Implementation

  public final String[] stem(String[] tokens,
                             String sentence,
                             Language language)
                      throws StemmerException  {
    // The input array is returned as is, so callers share it with the caller that passed it.
    return tokens;
  }

  public final String stem(String token,
                           MultiWordExclusionList list)
                    throws StemmerException {
    return token;
  }

  public final String stem(String token)
                    throws StemmerException {
    // Delegates with a null list; the identity result ignores the list anyway.
    return stem(token,null);
  }

  ////////////////////////////////////
  // Annotator implementation

  /** Perform stemming using the provided sentence object.
    * @param sentence the sentence object to analyze for stemming.
    * @throws AnnotatorException if some error occurs during parsing.
    */
  public void annotate(Sentence sentence)
    throws AnnotatorException {
    setIds(sentence);
    Log log = Execution.context().log();
    // Operation data
    String stem  = null;

    try {
      // Stems are built once per token and also collected for the debug log below.
      log.event(4,"Identity stemmer starts: ");
      // Do stemming.
      int size = sentence.size();
      String[] stems = new String[size];
      for (int i = 0; i < size; i++) {
        String token = sentence.token(i);
        stem = stem(token);
        // Stems are stored under the STEM type id resolved by setIds.
        sentence.add(stemId, i, stem);
        stems[i] = stem;
      }
      // The result list is only built for logging at severity 4.
      if (log.severity() == 4) {
        log.event(4,"Identity stemmer results: " + Arrays.toString(stems));
      }
    }
    catch (SentenceException se) {
      throw new AnnotatorException("STEM_ANNOTATOR_FAILED",se);
    }
    catch (StemmerException se) {
      throw new AnnotatorException("STEM_ANNOTATOR_FAILED",se);
    }
  }

  // TODO: Move this into abstract implementation
  private synchronized void setIds(Sentence sentence)
                            throws AnnotatorException {
    // Previously set ?
    if (stemId != -1) { return; }
    // Set stemId
    stemId = sentence.type("STEM");
    // A sentence configuration without a STEM type cannot be annotated.
    if (stemId == -1) {
      throw new AnnotatorException("STEM_ANNOTATOR_MISSING_TYPES",new Object[] {"STEM"});
    }
  }

  // TODO: Move this into an abstract implementation.
  public String name() { return NAME; }
}
