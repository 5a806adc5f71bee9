/*
 * Tallies processed and skipped sentences and the distinct documents they came from. It starts the
 * clock that SentenceTimeEstimator measures against.
 */
package com.renrevia.util.nlp;

import gnu.trove.TIntHashSet;

public class SentenceTimeSummary
{
  private int _SkippedSentences = 0;
  private int _ProcessedSentences = 0;
  private long _StartTime = 0L;
  
  /**
   * Document ids are kept in a set, so repeated sentences from one document count once.
   */
  TIntHashSet _DocumentsProcessed = new TIntHashSet();
  
  private int _OriginallyDiscovered = 0;
  
  public SentenceTimeSummary() {}
  

  public int getDocumentsProcessed()
  {
    return _DocumentsProcessed.size();
  }
  
  /**
   * Returns the skipped-sentence count.
   */
  public int getDocumentsSkipped()
  {
    return _SkippedSentences;
  }
  
  public void setOriginallyDiscovered(int n)
  {
    _OriginallyDiscovered = n;
  }
  
  public int getOriginallyDiscovered()
  {
    return _OriginallyDiscovered;
  }
  
  /**
   * The start time is set on the third processed sentence and never reset, so StartedTiming stays
   * false until then.
   */
  public void registerProcessedSentence(int docId)
  {
    _DocumentsProcessed.add(docId);
    _ProcessedSentences += 1;
    
    if ((_StartTime == 0L) && (_ProcessedSentences > 2))
    {
      _StartTime = System.currentTimeMillis();
    }
  }
  
  public void registerSkippedSentence()
  {
    _SkippedSentences += 1;
  }
  
  public int getTotalProcessedSentences()
  {
    return _ProcessedSentences;
  }
  
  public int getTotalSentencesDone()
  {
    return _ProcessedSentences + _SkippedSentences;
  }
  
  public long getStartTime()
  {
    return _StartTime;
  }
  
  public boolean StartedTiming()
  {
    return _StartTime > 0L;
  }
}
