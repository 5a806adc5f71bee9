/*
 * Breaks a parsed sentence into three lists, computed once in the constructor: tokens whose stems
 * are unknown, concept names and required labels. Each list can be rendered as a pipe-joined key
 * for tracking and grouping similar questions. Every getter only reads these lists, so its results
 * reflect the sentence as it was at construction.
 */
package com.renrevia.analytics.util;

import com.renrevia.infra.Execution;
import com.renrevia.nlp.Sentence;
import com.renrevia.util.nlp.DiscoveryUtilities;
import com.renrevia.util.nlp.NormalizedQuestion;

import java.util.ArrayList;
import java.util.List;

/**
 * A class to handle normalizing and maintaining the individual elements of a question
 * that can be used to track and group similar questions together.
 * 
 */
public class NormalizeQuestion {


  private List unknownTokens;
  private List concepts;
  private List labels = new ArrayList();
  
  /**
   * Each rendered string also ends with this separator, so a two-item list gives "a|b|" and an
   * empty list gives an empty string.
   */
  public static final String N_SEPARATOR = "|";
  private static final String dollarId_ = new String("$Id: NormalizeQuestion.java 42649 2012-06-18 16:26:55Z dev@vcs.example $");

  
  public NormalizeQuestion(Sentence s) {
     labels = new ArrayList();
     // Stems are derived first because the unknown-token lookup takes both the stems and the
     // sentence.
     String[] stems = DiscoveryUtilities.getStemStrings(s);
     unknownTokens = DiscoveryUtilities.getUnknowns(stems, s);
     concepts = DiscoveryUtilities.getConceptNames(s);
     labels.addAll(NormalizedQuestion.getRequiredLabels(s)); 
  }
  

  public String getUnknownString() {
	  StringBuffer unknownString = new StringBuffer();
	  
      for (int i = 0; i < unknownTokens.size(); i++) {
    	 unknownString.append(unknownTokens.get(i));
         unknownString.append(N_SEPARATOR);
      }
      
      return unknownString.toString();
  }
  
  
  public String getConceptsString() {
	  StringBuffer conceptString = new StringBuffer();
	   
      for (int i = 0; i < concepts.size(); i++) {
    	 conceptString.append(concepts.get(i));
         conceptString.append(N_SEPARATOR);
      }
      
      return conceptString.toString();
 }
  
  public String getLabelsString() {
	  StringBuffer labelString = new StringBuffer();
	  
	  for (int i = 0; i < labels.size(); i++) {
		  labelString.append(labels.get(i));
		  labelString.append(N_SEPARATOR);
	  }
      
      return labelString.toString();
 }
  
  public List getConcepts() {
	  return concepts;
  }
  
  /**
   * Prints the three keys for a fixed sample sentence built through the execution context's
   * language analysis; any exception is only printed.
   */
  public static void main(String [] args) {
	  
    try {
      Sentence s = Execution.context().languageanalysis().newSentence("can we parse this as normalize question correctly?");
      NormalizeQuestion nq = new NormalizeQuestion(s);
      
      System.out.println(nq.getUnknownString());
      System.out.println(nq.getConceptsString());
      System.out.println(nq.getLabelsString());
      
    } catch (Exception e) {
    	e.printStackTrace();
    }
  }

}
