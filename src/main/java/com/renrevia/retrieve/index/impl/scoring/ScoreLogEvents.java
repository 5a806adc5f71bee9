/*
 * Declares the scoring module's debug message and its event definitions. Each comes with static
 * helpers that either take an explicit LogWriter or EventManager or fetch one from the current
 * execution context. Started events return an EventInstance that callers later pass to endEvent
 * when the work finishes. NO_SEARCH_COMPONENTS is created as atomic and is recorded in a single
 * call rather than started. The string array given to each definition names the arguments that the
 * matching helper passes, in the same order.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.event.EventConstants;
import com.renrevia.event.EventDefinition;
import com.renrevia.event.EventHelper;
import com.renrevia.event.EventInstance;
import com.renrevia.event.EventManager;
import com.renrevia.infra.Execution;
import com.renrevia.log.LogWriter;
import com.renrevia.log.MessageConstants;
import com.renrevia.log.MessageDefinition;

public class ScoreLogEvents implements MessageConstants, EventConstants
{
  private static final String __ident = "$Revision: 6225 $";
  
  /**
   * Module name shared by every message and event definition below, so they all fall under one
   * scoring namespace.
   */
  private static final String SCORING_MODULE = "com.renrevia.retrieve.index.impl.scoring";

  public static final MessageDefinition SCORE_DEBUG_MESSAGE = MessageDefinition.create(
    SCORING_MODULE, "SCORE_DEBUG_MESSAGE", 3, 1, 0);

  /**
   * Looks up the log writer of the current execution context. Callers already holding a LogWriter
   * can use the two-argument overload and skip the lookup.
   */
  public static final void logScoreDebugMessage(String message)
  { 
    LogWriter __log = Execution.context().log(); 
    logScoreDebugMessage(__log, message); 
  }
  
  public static final void logScoreDebugMessage(LogWriter __log, 
                                                String message)
  {
    // Checks the level first, so the argument array is built only when the message is enabled;
    // forceWrite is reached only after shouldWrite passes.
    if (__log.shouldWrite(SCORE_DEBUG_MESSAGE))
    {
      __log.forceWrite(SCORE_DEBUG_MESSAGE, new Object[] { message });
    }
  }

  public static final EventDefinition START_EVALUATION = EventHelper.create(
    SCORING_MODULE, "START_EVALUATION", 0, new String[0],
    MessageDefinition.create(SCORING_MODULE, "START_EVALUATION", 3, 0, 8));
  
  public static final EventInstance startStartEvaluation()
  {
    EventManager __eventManager = Execution.context().eventManager();
    return startStartEvaluation(__eventManager);
  }
  
  /**
   * Callers keep the returned instance and hand it to endEvent when the evaluation finishes.
   */
  public static final EventInstance startStartEvaluation(EventManager __eventManager)
  {
    return __eventManager.start(START_EVALUATION, new Object[0]);
  }
  
  public static final EventDefinition NO_SEARCH_COMPONENTS = EventHelper.createAtomic(
    SCORING_MODULE, "NO_SEARCH_COMPONENTS", 2, 0, new String[0],
    MessageDefinition.create(SCORING_MODULE, "NO_SEARCH_COMPONENTS", 3, 0, 8));
  
  public static final EventInstance recordNoSearchComponents()
  {
    EventManager __eventManager = Execution.context().eventManager();
    return recordNoSearchComponents(__eventManager);
  }
  
  public static final EventInstance recordNoSearchComponents(EventManager __eventManager)
  {
    // Recorded rather than started, so this helper has no matching endEvent call.
    return __eventManager.record(NO_SEARCH_COMPONENTS, new Object[0]);
  }
  
  public static final EventDefinition SC_EVALUATE_IML = EventHelper.create(
    SCORING_MODULE, "SC_EVALUATE_IML", 0, new String[] { "SearchComponent", "UseForFacets" },
    MessageDefinition.create(SCORING_MODULE, "SC_EVALUATE_IML", 3, 2, 8));
  
  public static final EventInstance startScEvaluateIml(String searchComponent, 
                                                       String useForFacets)
  {
    EventManager __eventManager = Execution.context().eventManager();
    return startScEvaluateIml(__eventManager, searchComponent, useForFacets);
  }
  
  public static final EventInstance startScEvaluateIml(EventManager __eventManager, 
                                                       String searchComponent, String useForFacets)
  {
    // Arguments follow the order of the names declared in SC_EVALUATE_IML: the search component
    // first, then the facets flag.
    return __eventManager.start(SC_EVALUATE_IML, new Object[] { searchComponent, 
      useForFacets });
  }
  
  public static final EventDefinition EVALUATE_UNTIL_MAX = EventHelper.create(
    SCORING_MODULE, "EVALUATE_UNTIL_MAX", 0, new String[] { "maxDocuments" },
    MessageDefinition.create(SCORING_MODULE, "EVALUATE_UNTIL_MAX", 3, 1, 8));
  
  public static final EventInstance startEvaluateUntilMax(int maxDocuments)
  {
    EventManager __eventManager = Execution.context().eventManager();
    return startEvaluateUntilMax(__eventManager, maxDocuments);
  }
  
  public static final EventInstance startEvaluateUntilMax(EventManager __eventManager, 
                                                          int maxDocuments)
  {
    // The int is boxed because event arguments are passed as an Object array.
    return __eventManager.start(EVALUATE_UNTIL_MAX, new Object[] { new Integer(maxDocuments) });
  }
  
  public static final EventDefinition SCORING_RESULTS = EventHelper.create(
    SCORING_MODULE, "SCORING_RESULTS", 0, new String[0],
    MessageDefinition.create(SCORING_MODULE, "SCORING_RESULTS", 3, 0, 8));
  
  public static final EventInstance startScoringResults()
  {
    EventManager __eventManager = Execution.context().eventManager();
    return startScoringResults(__eventManager);
  }
  
  public static final EventInstance startScoringResults(EventManager __eventManager)
  {
    return __eventManager.start(SCORING_RESULTS, new Object[0]);
  }
  
  public static void endEvent(EventInstance eventInstance)
  {
    endEvent(Execution.context().eventManager(), eventInstance);
  }

  /**
   * The one-argument form fetches the manager from the current execution context, the same way the
   * one-argument start helpers do.
   */
  public static void endEvent(EventManager __eventManager, EventInstance eventInstance)
  {
    __eventManager.end(eventInstance);
  }

}
