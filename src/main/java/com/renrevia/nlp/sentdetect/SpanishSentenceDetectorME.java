/*
 * Sets up a maximum-entropy sentence detector for Spanish. Both constructors give the parent a
 * model loaded from a fixed resource name, an OpenNLP context generator built from the scanner's
 * candidate characters, and a scanner that reports where those candidates occur. The two
 * punctuation methods supply the sentence-final marks and the quote and bracket marks that may
 * follow them.
 */
package com.renrevia.nlp.sentdetect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import opennlp.tools.sentdetect.DefaultSDContextGenerator;

public class SpanishSentenceDetectorME
extends IQSentenceDetectorME
{
  private static final String modelFile = "Spanish.bin.gz";
  
  public static class SpanishEndOfSentenceScanner
  extends IQEndOfSentenceScanner
  {
    /**
     * These eight characters feed the context generator, and the switch in getPositions tests the
     * same eight. Change both together so that features and candidate positions stay in step.
     */
    public static char[] eosChars = { '«', '»', '.', '?', '!', '"', '\'', ')' };
    
    public SpanishEndOfSentenceScanner() {
        super();
    }
    
    @Override
	public List getPositions(char[] cbuf) {
      List l = new ArrayList();
      for (int i = 0; i < cbuf.length; i++) {
        switch (cbuf[i]) {
        case '«':
        case '»':
        case '.':
        case '?':
        case '!':
        case ')':
        case '\'':
        case '\"':
          l.add(INT_POOL.get(i));
        }
      }
      return l;
    }
  }
  
  /**
   * Initialize the detector for Spanish.
   */
  public SpanishSentenceDetectorME() {
    super(getModel(modelFile), new DefaultSDContextGenerator(SpanishEndOfSentenceScanner.eosChars),new SpanishEndOfSentenceScanner());
  }
  
  /**
   * Initialize the detector for Spanish with the given values.
   */
  public SpanishSentenceDetectorME(Map values)
  {
    super(getModel(modelFile), new DefaultSDContextGenerator(SpanishEndOfSentenceScanner.eosChars), new SpanishEndOfSentenceScanner(), values);
  }
  
  /**
   * Only the closing marks that may follow a sentence end. The end marks themselves come from the
   * method below.
   */
  protected String getPostEndOfSentencePunctuation() {
    return ")'\"«»";
  }
  
  protected String getEndOfSentencePunctuation() {
    return "!?.";
  }
}
