/*
 * Tags each sentence token with part-of-speech strings from the GrokAnalysis object found in
 * config under "grok". annotate does nothing while that analyser is disabled. Otherwise it
 * resolves the POS and LABEL type ids once, collects the token strings, and writes tag i at token
 * i under POS. With addLabel on, each token's LABEL also gets the raw tag plus any normalized
 * label from the parent's map. A null tag array changes nothing.
 */
package com.renrevia.nlp.pos;

import com.renrevia.config.ConfigException;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.grok.GrokAnalysis;
import com.renrevia.nlp.grok.GrokAnalysisException;

import java.util.Map;

public class POSAnnotator extends GenericPOSAnnotator {

  static {
    new String ("$Id: POSAnnotator.java 42649 2012-06-18 16:26:55Z sam.roe@corp.example $");
  }

  public static final String NAME = "POSAnnotator";
  private static final String gKey = "grok";
  private static final String bKey = "addLabel";

  private GrokAnalysis grok;

  private int posId = -1;
  private int labelId = -1;
  /**
   * Defaults to true; the constructor changes it only when config holds a Boolean under
   * "addLabel".
   */
  private boolean addLabel = true;

  public POSAnnotator(Map config) throws ConfigException {
    super(config);
    grok = (GrokAnalysis) config.get(gKey);
    Boolean b = (Boolean) config.get(bKey);
    if (b != null) addLabel = b.booleanValue();
  }

  public void annotate(Sentence sentence) throws AnnotatorException {
    if (!grok.isEnabled()) return;
    setIds(sentence);
    int size = sentence.size();
    String[] tokens = new String[size];
    for (int i = 0; i < size; i++) {
      tokens[i] = sentence.token(i);
    }
    try {
      String[] pos;
      // Holding the analyser's lock means annotators sharing one GrokAnalysis instance call
      // analyzePOS one at a time.
      synchronized (grok) {
        pos = grok.analyzePOS(tokens);
      }
      if (pos == null) return;
      for (int i = 0; i < pos.length; i++) {
        sentence.add(posId, i, pos[i]);
      	if (addLabel) {
      	  sentence.add(labelId, i, pos[i]);
          String normalized = getNormalized(pos[i]);
          if (normalized != null) {
            sentence.add(labelId, i, normalized);
          }
      	}
      }
    } catch (GrokAnalysisException gae) {
      throw new AnnotatorException("POS_ANNOTATOR_GROK_FAILED",gae);
    } catch(SentenceException se) {
      throw new AnnotatorException("POS_ANNOTATOR_SENTENCE_FAILED",se);
    }
  }

  public String name() {
    return NAME;
  }
  
  private synchronized void setIds(Sentence sentence) throws AnnotatorException {
    if (posId != -1) return;
    posId = sentence.type("POS");
    labelId = sentence.type("LABEL");
    if (posId == -1 || labelId == -1) 
      throw new AnnotatorException("POS_ANNOTATOR_MISSING_TYPES",new Object[] { "POS","LABEL" });
  }
}
