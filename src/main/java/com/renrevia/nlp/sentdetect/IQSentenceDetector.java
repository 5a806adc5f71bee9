/*
 * Contract shared by the sentence detectors: split a text into an array of sentence strings.
 */
package com.renrevia.nlp.sentdetect;

public interface IQSentenceDetector
{
   public String[] detectSentences(String text) throws SentenceDetectorException;
}
