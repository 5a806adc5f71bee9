/*
 * A stop-word set layered over a shared default that is loaded once from the StopWords.txt
 * resource beside this class, one word per line. Each instance keeps its own include and exclude
 * sets. A word counts as a stop word when it is in the default or the includes and is not in the
 * excludes. Each set is created only when first needed.
 */
package com.renrevia.nlp.cluster;

import gnu.trove.THashSet;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * List of stop words for clustering.
 */
public class StopWords
{
  /**
   * The default is built on the first call and then reused.
   */
  public static StopWords getStopWords()
  {
    if (STOP_WORDS == null)
      STOP_WORDS= new StopWords();
    return STOP_WORDS;
  }

  public StopWords(String[] include, String[] exclude)
  {
    // Makes sure the default is loaded before contains consults it.
    getStopWords();
    if (include != null && include.length > 0)
    {
      assureIncludes();
      for (int i= 0; i < include.length; i++)
        _include.add(include[i]);
    }
    if (exclude != null && exclude.length > 0)
    {
      assureExcludes();
      for (int i= 0; i < exclude.length; i++)
        _exclude.add(exclude[i]);
    }
  }

  public boolean contains(Object word)
  {
    // The default instance checks only its own includes, which stops it from recursing into
    // itself. For example, a word in the default that this instance excludes gives false.
    return ((this != STOP_WORDS && STOP_WORDS.contains(word))
        || (_include != null && _include.contains(word)))
      && (_exclude == null || !_exclude.contains(word));
  }

  public void add(Object word)
  {
    assureIncludes();
    _include.add(word);
  }

  /**
   * Removal records the word as an exclusion rather than deleting it, so it overrides both the
   * default and the includes.
   */
  public void remove(Object word)
  {
    assureExcludes();
    _exclude.add(word);
  }

  private void assureIncludes()
  {
    if (_include == null)
      _include= new THashSet();
  }

  private void assureExcludes()
  {
    if (_exclude == null)
      _exclude= new THashSet();
  }

  /**
   * Any read failure is printed, and the default keeps the lines read so far. A missing resource
   * throws and leaves it empty.
   */
  private StopWords()
  {
    try
    {
      assureIncludes();
      BufferedReader r= new BufferedReader(new InputStreamReader(
        StopWords.class.getResourceAsStream("StopWords.txt")));
      String line= null;
      while ((line= r.readLine()) != null)
        _include.add(line);
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  private THashSet _include;
  private THashSet _exclude;
  private static StopWords STOP_WORDS;
  
  static
  {
    new String("$Id: StopWords.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
  }

}
