/*
 * Tags each token of a Sentence with part-of-speech strings from the OLT analysis library.
 * annotate first resolves the POS and LABEL type ids and fixes the OLT language from the first
 * sentence it sees. It then reuses the OLT results cached on the sentence, or builds and caches
 * them. Each raw tag is written under POS and LABEL, and any normalized label from the parent map
 * is added under LABEL. Library failures are printed and rethrown as AnnotatorException. main runs
 * a standalone check over fixed Turkish tokens.
 */
package com.renrevia.nlp.pos;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigException;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.nlp.AnnotatorException;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.tokenize.TokenizerException;
import com.renrevia.nlp.util.OLTEnvironmentException;
import com.renrevia.nlp.util.OLTEnvironmentManager;
import com.renrevia.nlp.util.OLTResultBuilder;
import com.renrevia.nlp.util.OLTResults;
import com.renrevia.util.i18n.Language;
import com.oracle.OLT.OLTAnalyzer;
import com.oracle.OLT.OLTException;
import com.oracle.OLT.OLTLanguage;
import com.oracle.OLT.OLTResult;
import com.oracle.OLT.OLTStem;
import com.oracle.OLT.OLTStemIterator;
import com.oracle.OLT.OLTTokenIterator;

import java.util.Arrays;
import java.util.Map;

public class OLTPOSAnnotator extends GenericPOSAnnotator implements ILogConstants {

  static {
    new String ("$Id: OLTPOSAnnotator.java 2012.07.02 alex.doe@corp.example $");
  }

  public static final String NAME = "POSAnnotator";
  
  /**
   * Filled in by the first annotate call from that sentence's language, then kept for every later
   * sentence, whatever its language.
   */
  protected Language language = null;
  private OLTLanguage oltLanguage = null;
  
  /**
   * -1 means unresolved; setIds fills both ids from the first sentence it sees.
   */
  private int posId = -1;
  private int labelId = -1;

  public OLTPOSAnnotator (Map config) throws ConfigException, POSAnnotatorException, OLTException, OLTEnvironmentException  {
    
    
    super(config);

  }
  
  public void annotate(Sentence sentence) throws AnnotatorException {
    setIds(sentence);
    int size = sentence.size();    

    String[] poses = new String[size]; 
    
    Log log = Execution.context().log();
    
    try {
      
      log.event(4, "OLT POS Annotation starts: ");
      
      if (oltLanguage == null) {
	      language  = sentence.language();
	      oltLanguage = OLTEnvironmentManager.getOLTLanguage(language);
      }
     
      OLTResults res = null;
      // Results already stored on the sentence are reused; otherwise they are built from the
      // sentence text and stored on it, so a later call on the same sentence skips the analysis.
      res = sentence.getOLTResults();
      
      if (res == null) {
        OLTResultBuilder rb = new OLTResultBuilder(oltLanguage);
        res = rb.processSentence(sentence.sentence());
        sentence.setOLTResults(res);
      }
      
      // Tag i is written at token position i, so the builder's tags are taken to line up with the
      // sentence tokens; a null array leaves the sentence unchanged.
      poses = res.getPOSes();
     
      if (poses == null) 
        return;
  	  for (int i = 0; i < poses.length; i++) {
  	    sentence.add(posId, i, poses[i]);
        // LABEL always gets the raw tag. When the tag has a configured mapping it also gets the
        // normalized label, so a token may carry two LABEL values.
        sentence.add(labelId, i, poses[i]);
        String normalized = getNormalized(poses[i]);
        if (normalized != null) {
          sentence.add(labelId, i, normalized);
        }
      }
    
    // The tag list is only logged when the log severity is exactly 4.
    if (log.severity() == 4) log.event(4, " OLT POS ANnotator results: " + Arrays.toString(poses));
      
    } catch (TokenizerException te) {
      te.printStackTrace();
      throw new AnnotatorException("OLT_POS_ANNOTATOR_FAILED", new Object[] { te.getMessage() });
    } catch ( OLTEnvironmentException oee) {
      oee.printStackTrace();
      throw new AnnotatorException("OLT_POS_ANNOTATOR_FAILED", new Object[] { oee.getMessage() });
    } catch ( OLTException oe) {
      oe.printStackTrace();
      throw new AnnotatorException("OLT_POS_ANNOTATOR_FAILED", new Object[] { oe.getMessage() });
    } catch (SentenceException se) {
      se.printStackTrace();
      throw new AnnotatorException("OLT_POS_ANNOTATOR_FAILED", new Object[] { se.getMessage() });
    }
    
   

    
  }
  public String name() {
    return NAME;
  }
  
  /**
   * Resolves both type ids on the first call and returns at once afterwards; throws, naming both
   * types, when either lookup gives -1.
   */
  private synchronized void setIds(Sentence sentence) throws AnnotatorException {
    
    if (posId != -1) return;
    posId = sentence.type("POS");
    labelId = sentence.type("LABEL");
    
    if (posId == -1 || labelId == -1) 
      throw new AnnotatorException("OLT_POS_ANNOTATOR_MISSING_TYPES", new Object[] { "POS", "LABEL"});
  }
  
  
  /**
   * Standalone check that analyses five fixed Turkish tokens one at a time and prints the part of
   * speech of the first stem found for each.
   */
  public static void main(String[] args) {
    
  
    try {
      OLTLanguage oltLanguage = OLTEnvironmentManager.getOLTLanguageByOLTName("turkish");
      OLTAnalyzer oltAnalyzer = OLTEnvironmentManager.getOLTAnalyzer(oltLanguage);
      String[] tokens = new String [] {"belirli", "komutlara", "Isleyen", "depolayan", "makinedir"};
      int size = tokens.length;
      String[] poses = new String[size];

      OLTTokenIterator tokIter = null;

      if (oltAnalyzer == null)
        throw new OLTException(OLTResult.ERR_FATAL);
      OLTStemIterator stemIter = null;
      OLTStem oltStem = null;
      
      for (int i = 0; i < size; i++) {
        
        oltAnalyzer.openString(tokens[i]);
        oltAnalyzer.process();
        tokIter = oltAnalyzer.createTokenIterator();
  
        if (!tokIter.done()) {
          stemIter = tokIter.createStemIterator(true, false);
          if (!stemIter.done()) {
            oltStem = stemIter.get();
            poses[i] = oltStem.getPartOfSpeechString();
            System.out.println("token = "+tokens[i]+" => POS = "+poses[i]);
          }
          // Iterators are destroyed after each token, and the analyzer once all tokens are done.
          stemIter.destroy();
        }
        
        tokIter.destroy();
      }
        
      oltAnalyzer.destroy();
      
    } catch (Exception ex) {
      ex.printStackTrace();
    } 
    
    
  }
}
