/*
 * Builds a sentence detector for Thai from a fixed model resource, OpenNLP's Thai context
 * generator and a scanner over the Thai end-of-sentence characters. Both punctuation strings are
 * empty, every candidate break is accepted and token-end alignment is switched off. main prints
 * each sentence detected in a file, with its index.
 */
package com.renrevia.nlp.sentdetect;

import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.util.Map;

import opennlp.tools.sentdetect.DefaultEndOfSentenceScanner;
import opennlp.tools.sentdetect.lang.Factory;
import opennlp.tools.sentdetect.lang.th.SentenceContextGenerator;

public class ThaiSentenceDetectorME
extends IQSentenceDetectorME
{
  private static final String modelFile = "Thai.bin.gz";
  
  public ThaiSentenceDetectorME() {
    this(null);
  }
  
  public ThaiSentenceDetectorME(Map values)
  {
    super(getModel(modelFile), new SentenceContextGenerator(), new DefaultEndOfSentenceScanner(Factory.thEosCharacters), values);
    // This is assigned after the parent constructor has run, so it replaces whatever value that
    // constructor left.
    useTokenEnd = false;
  }
  
  protected String getPostEndOfSentencePunctuation() {
    return "";
  }
  
  protected String getEndOfSentencePunctuation() {
    return "";
  }
  
  protected boolean isAcceptableBreak(String s, int fromIndex, int candidateIndex)
  {
    // Every candidate break is accepted, whatever text surrounds it.
    return true;
  }
  
  public static void main(String[] args) {
    try {
      // args[0] is the input file path. A missing argument or an unreadable file ends in the catch
      // below.
      String data = FileUtils.readFileIntoString(new File(args[0]));
      IQSentenceDetector sd = new ThaiSentenceDetectorME();
      String[] sents = sd.detectSentences(data);
      for (int i = 0; i < sents.length; i++)
        System.out.println(i + ": " + sents[i]);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }
}
