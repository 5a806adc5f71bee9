/*
 * Estimates how long the remaining sentences will take, prints that estimate at a timed interval,
 * and decides per sentence whether to keep it in a sample so that work can finish by a goal time.
 * Timing and done counts come from a shared SentenceTimeSummary. The total to process is built
 * first by EstimateSentencesToProcess or set directly. Update should then be called regularly: it
 * refreshes the estimates that UseSentenceInSample reads. The display interval and last display
 * time are static, so all estimators share one print schedule.
 */
package com.renrevia.util.nlp;

import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.Iterator;
import java.util.List;

public class SentenceTimeEstimator
{
  /**
   * Update recomputes only when more than this many milliseconds have passed. The zero start for
   * _LastEstimationTime makes the first Update estimate at once.
   */
  private long _EstimationPeriodicity = 10000L;
  private long _LastEstimationTime = 0L;
  private static long _DisplayPeriodicity = 10000L;
  private static long _LastDisplayTime = 0L;
  
  private long _EstimatedTimeToFinish = 0L;
  /**
   * The remaining-time estimate scaled up as if sampled-out sentences had also been processed.
   */
  private long _EstimatedTimeToFinishNoSampling = 0L;
  private int _SkippedSentencesDueToSampling = 0;
  private int _EstimatedSentencesToProcess = 0;
  
  SentenceTimeSummary _Summary = null;
  
  
  public SentenceTimeEstimator(SentenceTimeSummary summary)
  {
    _Summary = summary;
  }
  
  public static long getDisplayPeriodicity()
  {
    return _DisplayPeriodicity;
  }
  
  public static void setDisplayPeriodicity(long MS)
  {
    _DisplayPeriodicity = MS;
  }
  
  public static int getDisplayPeriodictySeconds()
  {
    long dpMS = getDisplayPeriodicity();
    // Integer division truncates, so 2500 ms reports 2 seconds.
    return (int)(dpMS/1000);
  }
  
  public static void setDisplayPeriodicitySeconds(String seconds)
  {
    int secs = Integer.valueOf(seconds).intValue();
    // The long multiply keeps large second counts from overflowing int. A non-numeric string
    // throws NumberFormatException.
    long MS = 1000L * secs;
    setDisplayPeriodicity(MS);
  }
  
  public int getEstimatedSentencesToProcess()
  {
    return _EstimatedSentencesToProcess;
  }
  
  public void setEstimatedSentencesToProcess(int n)
  {
    _EstimatedSentencesToProcess = n;
  }
  
  /**
   * A goalTime of -1 means there is no goal, so every sentence is kept. Otherwise a sentence is
   * kept with probability remaining budget over projected time. For example, 30000 ms left against
   * 60000 ms projected keeps about half. Once the goal has passed, the ratio is negative and
   * nothing is kept.
   */
  public boolean UseSentenceInSample(long goalTime)
  {
    if (goalTime == -1L)
      return true;
    long goalTimeRemaining = goalTime - getTimeSoFar();
    if (_EstimatedTimeToFinishNoSampling <= goalTimeRemaining)
      return true;
    boolean useSentence = true;
    double overtimeRatio = (double)goalTimeRemaining/_EstimatedTimeToFinishNoSampling;
    double rand = Math.random();
    useSentence = rand < overtimeRatio;
    return useSentence;
  }
  
  public void registerUnsampledSentence()
  {
    _SkippedSentencesDueToSampling += 1;
  }
  
  /**
   * Average time per sentence is elapsed time over processed plus skipped sentences. For example,
   * 20000 ms over 100 done is 200 ms, and with 400 estimated, 300 are left, giving 60000 ms. With
   * 20 sampled out, (100+20)/100 = 1.2 gives 72000 ms without sampling. The divisor is nonzero
   * because timing starts only after processed sentences exceed two.
   */
  private void estimateTimeToFinish()
  {
    if (_Summary.StartedTiming())
    {
      long timeSpentSoFar = getTimeSoFar();
      
      double averageTimePerSentence = (double)timeSpentSoFar/_Summary.getTotalSentencesDone();
      
      int sentencesLeft = _EstimatedSentencesToProcess - _Summary.getTotalSentencesDone();
      double timeLeft = sentencesLeft * averageTimePerSentence;
      _EstimatedTimeToFinish = ((long)timeLeft);
      
      int sentencesWithoutSampling = _Summary.getTotalSentencesDone() + _SkippedSentencesDueToSampling;
      double increaseNoSampling = (double)sentencesWithoutSampling/_Summary.getTotalSentencesDone();
      timeLeft *= increaseNoSampling;
      _EstimatedTimeToFinishNoSampling = ((long)timeLeft);
    }
  }
  
  /**
   * The hint about the -m option appears only at two or more hours with no goal. The sampling
   * message appears when the estimate exceeds the remaining goal budget by more than a minute.
   */
  public void ShowEstimatedTimeToFinish()
  {
    if (_Summary.StartedTiming())
    {
      if (_EstimatedTimeToFinish == 0L)
        estimateTimeToFinish();
      double timeLeft = _EstimatedTimeToFinish;
      long goalTime = ConceptDiscoverer.getGoalTime();
      boolean haveGoalTime = goalTime > -1L;
      double amountOvertime = 0.0D;
      if (haveGoalTime)
      {
        amountOvertime = timeLeft - (ConceptDiscoverer.getGoalTime() - getTimeSoFar());
      }
      int hoursLeft = (int)(timeLeft/3600000.0D);
      if ((hoursLeft > 1) && (!haveGoalTime))
      {
        System.out.println("Estimated time remaining: " + getSimpleTimeDescription(timeLeft) + ".  (Remember the -m option.)");
      }
      else if (amountOvertime > 60000.0D)
      {
        System.out.println("Estimated time remaining: " + getSimpleTimeDescription(timeLeft) + ".  (Reducing sample size.)");
      }
      else
      {
        System.out.println("Estimated time remaining: " + getSimpleTimeDescription(timeLeft) + ".");
      }
    }
  }
  
  /**
   * Picks hours only at two or more, then minutes at two or more, and otherwise truncated seconds.
   * For example, 5400000 ms is 1 hour, so it prints "90 minutes". 1500 ms prints "1 second".
   */
  public static String getSimpleTimeDescription(double time)
  {
    String desc = new String();
    int hoursLeft = (int)(time/3600000.0D);
    if (hoursLeft > 1)
    {
      desc = String.valueOf(hoursLeft) + " hours";
    }
    else
    {
      int minutes = (int)(time/60000.0D);
      if (minutes > 1)
      {
        desc = String.valueOf(minutes) + " minutes";
      }
      else
      {
        int seconds = (int)(time/1000.0D);
        if (seconds == 1) {
          desc = String.valueOf(seconds) + " second";
        } else
          desc = String.valueOf(seconds) + " seconds";
      }
    }
    return desc;
  }
  
  /**
   * When a display is due but no estimate was made in this call, one is made first, so the printed
   * value is never a full estimation period old.
   */
  public void Update()
  {
    boolean estimationDone = false;
    
    long now = System.currentTimeMillis();
    long timeSinceEstimate = now - _LastEstimationTime;
    
    if (timeSinceEstimate > _EstimationPeriodicity)
    {
      estimateTimeToFinish();
      _LastEstimationTime = now;
      estimationDone = true;
    }
    
    now = System.currentTimeMillis();
    long timeSinceDisplay = now - _LastDisplayTime;
    
    if (timeSinceDisplay > _DisplayPeriodicity)
    {
      if (!estimationDone)
      {
        estimateTimeToFinish();
        _LastEstimationTime = now;
      }
      ShowEstimatedTimeToFinish();
      _LastDisplayTime = now;
    }
  }
  

  /**
   * Returns 1 when the clock has not advanced past the start, so elapsed time is never zero once
   * timing has started.
   */
  private long getTimeSoFar()
  {
    if (_Summary.getStartTime() == 0L)
      return 0L;
    long now = System.currentTimeMillis();
    if (now == _Summary.getStartTime())
    {
      return 1L;
    }
    return now - _Summary.getStartTime();
  }
  
  public String ShowTimeSpent()
  {
    return getSimpleTimeDescription(getTimeSoFar());
  }
  
  /**
   * Adds one per line of the question file and each document's totalCount for every named
   * collection, on top of any existing total. Any exception stops counting, keeps what was added
   * so far, and prints an error naming qfile.
   */
  public void EstimateSentencesToProcess(String qfile, List collectionNames)
  {
    try
    {
      UnstructuredDataService uds = Execution.context().getUDS();
      if (qfile != null)
      {
        FileReader fr = new FileReader(qfile);
        BufferedReader br = new BufferedReader(fr);
        
        while (br.readLine() != null) {
          increaseSentencesEstimate(1);
        }
        br.close();
      }
      if (collectionNames != null)
      {
        Iterator it = collectionNames.iterator();
        while (it.hasNext())
        {
          String collectionName = (String)it.next();
          int collectionID = uds.getCollectionId(collectionName);
          int[] docIDs = uds.getDocumentIds(collectionID);
          
          for (int doc = 0; doc < docIDs.length; doc++)
          {
            int docID = docIDs[doc];
            DocumentStructure ds = uds.getDocumentStructure(collectionID, docID);
            increaseSentencesEstimate(ds.totalCount());
          }
        }
      }
      System.out.println("Estimated sentences to process: " + getEstimatedSentencesToProcess());
    }
    catch (Exception e)
    {
      System.err.println("Error: unable to load question file: " + qfile);
    }
  }
  
  private void increaseSentencesEstimate(int increase)
  {
    _EstimatedSentencesToProcess += increase;
  }
}
