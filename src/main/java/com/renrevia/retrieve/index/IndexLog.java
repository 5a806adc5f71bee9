/*
 * Funnels the index component's log events through Execution.context().log().event, with each
 * static helper fixing a message id from the constants at the bottom, a numeric level and the
 * order of the message arguments, so callers pass only domain values. A separate set of trace
 * helpers bypasses that logger and prints to standard output, gated by the shared static debug
 * flag and prefixed by getDebugID. The class holds no instance state, and its private constructor
 * keeps it from being instantiated. Every logging helper looks up the execution context on each
 * call, so a context must be available wherever they are used.
 */
package com.renrevia.retrieve.index;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * This class provides a central location for all logging methods used by the index component.
 */
public class IndexLog
   {
   // -------------------------------------------------------------------------
   // Constructor


   // Suppress default public constructor.
   private IndexLog()
      {
      }

   
   // -------------------------------------------------------------------------
   // Error Logging

   public static void errorBogusIndex(String collectionName, Throwable thrown)
      {
      // Logs at level 0 with the collection name as the message argument, followed by the
      // throwable.
      Execution.context().log().event(0, MSGID_BOGUS_INDEX, collectionName, thrown);
      }
      
   public static void errorObtainingDocRanking(int documentId, Exception e)
      {
      // The int id is boxed into an Integer so it can be passed as an Object argument to event,
      // and the exception follows it.
      Execution.context().log().event(0, MSGID_DOC_RANKING_ERROR, new Integer(documentId), e);
      }

   public static void errorScoringCacheNotFound(int collectionId, Exception e)
      {
      // Same shape as the ranking error: the boxed collection id comes first, then the cause.
      Execution.context().log().event(0, MSGID_SCORING_CACHE_NOT_FOUND, new Integer(collectionId), e);
      }

   public static void logError(String msgId, Throwable thrown)
      {
      // Generic error entry point: the caller supplies the message id, and the throwable is the
      // only argument.
      Execution.context().log().event(0, msgId, thrown);
      }

   public static void logErrorClosingFile(File target, IOException e)
      {
      // The File object itself is passed, so the logged text is whatever File.toString yields,
      // which is its path.
      Execution.context().log().event(0, MSGID_ERROR_CLOSING_FILE, target, e);
      }

   public static void errorNormalizerNotFound(ScoringResult res)
      {
      // Only the collection name is logged and there is no exception argument; a null res throws
      // NullPointerException here.
      Execution.context().log().event(0, MSGID_NORMALIZER_NOT_FOUND, res.getCollectionName());
      }
   
   public static void logDocumentStructureCacheStorageError(Index index, Exception cause)
      {
      // Unlike the neighbouring helpers, the arguments go in an explicit Object array, with the
      // collection name first and then the cause.
      Execution.context().log().event(0, MSGID_SCOPE_CACHE_STORAGE_ERROR, 
          new Object[]{index.getCollectionName(), cause});
      }
      
      
   // -------------------------------------------------------------------------
   // Debug Logging


   public static void debugOpenClassIML(String className, String expression, long durationInMillis)
      {
      // The argument order differs from the parameter order: class name, then boxed duration, then
      // the expression text, so message positions follow that order rather than the parameter
      // list.
      Execution.context().log().event(4, MSGID_OPENCLASS_IML_EVALUATION,
                                      new Object[]{className, new Long(durationInMillis), expression});
      }

   
   public static void debugNormalizedIML(String logicalCollectionName, String iml, IMLExpression scIml)
      {
      // Passes the logical collection name, the raw IML string and the expression object, in that
      // order, at level 4.
      Execution.context().log().event(4, MSGID_NORMALIZED_IML, new Object[]{logicalCollectionName, iml, scIml});
      }
      
      
   /**
    * Logs a search-component evaluation at level 3 with six arguments: collection, rule id, the
    * rule entry at entryIndex, duration in milliseconds, scored document count and result vector
    * size. When either timestamp is the -1 sentinel, the duration slot carries -1 instead of a
    * computed difference, so an unknown duration stays distinguishable from a real one.
    */
   public static void debugSearchComponentIML(String physicalCollectionName, SearchComponent scRule, int entryIndex, 
		   									  long starttime, long endtime, int scoredDocs, int resultVectorSize )
      {
      // A start or end time of -1 means the duration is unknown
      if (starttime == -1 || endtime == -1)
         Execution.context().log().event(3, MSGID_EVALUATING_SEARCH_COMPONENT_IML,
                                         new Object[]{physicalCollectionName, 
   		                                             		scRule.getRuleID(), scRule.getEntry(entryIndex), 
   		                                             		new Integer(-1),
                                                             new Integer(scoredDocs), new Integer(resultVectorSize)});
      else
         {
         // Example: starttime 1000 and endtime 1250 give 250 ms. Nothing checks that endtime
         // follows starttime, so a reversed pair yields a negative duration.
         long duration = endtime - starttime;
         // The long duration is narrowed to int, so values beyond Integer.MAX_VALUE milliseconds,
         // about 24.8 days, wrap around.
         Execution.context().log().event(3, MSGID_EVALUATING_SEARCH_COMPONENT_IML,
                                         new Object[]{physicalCollectionName, 
                         		                                 scRule.getRuleID(), scRule.getEntry(entryIndex), 
                         		                                 new Integer((int)duration),
                                                                 new Integer(scoredDocs), new Integer(resultVectorSize)});
         }
      }
   
   /**
    * Passes level 0, the same level as the error helpers, with the caller's id and argument array
    * unchanged.
    */
   static public void debug(String msgID, Object[] args)
      {
      Execution.context().log().event(0, msgID, args);
      }

   
   // -------------------------------------------------------------------------
   // Info Logging


   public static void logInfoDirectIML(String iml, String physicalCollectionName)
      {
      // Level 2, with the IML text first and the physical collection name second.
      Execution.context().log().event(2, MSGID_EVALUATING_DIRECT_IML, iml, physicalCollectionName);
      }


   public static void logInfoSearchComponents(Collection revisedSC)
      {
      // Only the count of revised search components is logged, not their contents; a null
      // revisedSC throws NullPointerException.
      Execution.context().log().event(2, MSGID_EVALUATING_SEARCH_COMPONENTS, new Integer(revisedSC.size()));
      }


   public static void logInfoScoredResults(int scoredDocuments, long elapsedTimeInMillis)
      {
      // The document count and the elapsed milliseconds are boxed as Integer and Long
      // respectively.
      Execution.context().log().event(2, MSGID_SCORED_RESULTS, new Integer(scoredDocuments),
                                      new Long(elapsedTimeInMillis));
      }


   public static void logInfo(String msgId, String collection)
      {
      // IndexMaintenance calls this with a null collection, so the message's only argument may be
      // null.
      Execution.context().log().event(2, msgId, collection);   
      }

   
   // -------------------------------------------------------------------------
   // Other Logging


   public static void logError(String msgId, String collection, Exception e)
      {
      // This logError overload logs at level 2, while the single-throwable overload above uses
      // level 0, so the choice of overload changes the level.
      Execution.context().log().event(2, msgId, collection, e);
      }

   
   public static void logCollectionStoreUnavailable()
      {
      // Takes no arguments; only the message id is logged, at level 1.
      Execution.context().log().event(1, MSGID_COLLECTION_STORE_UNAVAILABLE);
      }


   public static void logCacheLoadError(Index index, String cacheType, Throwable thrown)
      {
      // The argument order is cache type, then collection name, then the throwable.
      Execution.context().log().event(1, MSGID_LOAD_CACHE_FAILED, cacheType, index.getCollectionName(), thrown);
      }


   public static void logCacheStoreError(Index index, String cacheType, Throwable thrown)
      {
      // Same argument order as logCacheLoadError, but with the store-failure id.
      Execution.context().log().event(1, MSGID_STORE_CACHE_FAILED, cacheType, 
                                      index.getCollectionName(), thrown);
      }
   
   
   // -------------------------------------------------------------------------
   // Tracing and Debugging

   public static boolean debug = false;

   /**
    * Shorthand for a prefix that carries only the thread name, for example "[INDEX (main)] ".
    */
   public static final String getDebugID()
      {
      return getDebugID(null);
      }

   
   /**
    * Builds the trace prefix fresh on each call, so it reflects whichever thread is calling.
    * Example: thread "worker-1" with a context whose toString is "ns" gives "[INDEX (worker-1),
    * ns] ".
    */
   public static final String getDebugID(Object context)
      {
      StringBuffer buffer = new StringBuffer();
      buffer.append("[INDEX (").append(Thread.currentThread().getName()).append(")");

      // toString is only invoked on a non-null context, so a null context simply drops the comma
      // part.
      if (context != null) buffer.append(", ").append(context.toString());

      buffer.append("] ");

      return buffer.toString();
      }


   /**
    * Each trace method checks the static debug flag before building any string, so when tracing is
    * off neither the concatenation nor the getDebugID work happens.
    */
   public static final void traceEnterMethod(Object context, String methodName)
      {
      if (debug) System.out.println(getDebugID(context) + " entered method " + methodName);
      }

   
   public static final void traceExitMethod(Object context, String methodName)
      {
      if (debug) System.out.println(getDebugID(context) + " exited method " + methodName);
      }


   /**
    * The prefix already ends in a space and another one is added, so the output reads "[INDEX
    * (main)]  message" with two spaces.
    */
   public static final void trace(String message)
      {
      if (debug) System.out.println(getDebugID() + " " + message);
      }

   
   public static final void trace(Object context, String message)
      {
      if (debug) System.out.println(getDebugID(context) + " " + message);
      }


	// -------------------------------------------------------------------------
	// Public Constants


	// MessageID's used by error logging methods:
	public static final String MSGID_LOAD_COLLECTION_CACHE_FAILED = "INDEX_LOAD_COLLECTION_CACHE_FAILED";
	public static final String MSGID_LOAD_GLOBAL_SCORING_CACHE_FAILED = "INDEX_LOAD_GLOBAL_SCORING_CACHE_FAILED";
	public static final String MSGID_LOAD_GLOBAL_SCOPE_CACHE_FAILED = "INDEX_LOAD_GLOBAL_SCOPE_CACHE_FAILED";
	public static final String MSGID_ERROR_GETTING_SYNCH_POINT = "INDEX_ERROR_GETTING_SYNCH_POINT";
	public static final String INDEX_NO_DOCUMENT_SCOPE_DATA = "INDEX_NO_DOCUMENT_SCOPE_DATA";
	public static final String INDEX_DOCUMENT_COUNT = "INDEX_DOCUMENT_COUNT";

	public static final String MSGID_CONFIG_COLLECTIONS_FAILED = "INDEX_CONFIG_COLLECTIONS_FAILED";
	public static final String MSGID_BOGUS_INDEX = "INDEX_BOGUS_INDEX";
	public static final String MSGID_ERROR_CREATING_NAMESPACE = "INDEX_ERROR_CREATING_NAMESPACE";
	public static final String MSGID_DOC_RANKING_ERROR = "INDEX_DOC_RANKING_ERROR";
	public static final String MSGID_SCORING_CACHE_NOT_FOUND = "INDEX_SCORING_CACHE_NOT_FOUND";
	public static final String MSGID_ERROR_CLOSING_FILE = "INDEX_ERROR_CLOSING_FILE";
	public static final String MSGID_NORMALIZER_NOT_FOUND = "INDEX_NORMALIZER_NOT_FOUND";

	public static final String MSGID_ERROR_LOADING_ENTRY_DATA = "INDEX_ERROR_LOADING_ENTRY_DATA";
	public static final String MSGID_ENTRY_MISSING = "INDEX_ENTRY_MISSING";
   
	public static final String MSGID_SCOPE_CACHE_STORAGE_ERROR = "INDEX_SCOPE_CACHE_STORAGE_ERROR";

	// MessageID's used by debug logging methods:
	public static final String MSGID_OPENCLASS_IML_EVALUATION = "INDEXER_OPENCLASS_IML_EVALUATION";
	public static final String MSGID_NORMALIZED_IML = "INDEX_NORMALIZED_IML";
	public static final String MSGID_EVALUATING_SEARCH_COMPONENT_IML = "INDEX_EVALUATING_SEARCH_COMPONENT_IML";


	// MessageID's used by info logging methods:
	public static final String MSGID_EVALUATING_DIRECT_IML = "INDEX_EVALUATING_DIRECT_IML";
	public static final String MSGID_EVALUATING_SEARCH_COMPONENTS = "INDEX_EVALUATING_SEARCH_COMPONENTS";
	/**
	 * The id string differs from the constant's name, so searching the log for this event needs
	 * INDEX_SCORED_SOME_RESULTS.
	 */
	public static final String MSGID_SCORED_RESULTS = "INDEX_SCORED_SOME_RESULTS";

	/**
	 * No helper in this class passes the maintenance ids; they can reach the log only through the
	 * overloads that take a message id, such as logInfo, logError or debug.
	 */
	public static final String MSGID_MAINTENANCE_REBUILDING_SCORING_CACHE =
		"INDEX_MAINTENANCE_REBUILDING_SCORING_CACHE";
	public static final String MSGID_MAINTENANCE_REBUILDING_DOC_TYPE_CACHE =
		"INDEX_MAINTENANCE_REBUILDING_DOC_TYPE_CACHE";
	public static final String MSGID_MAINTENANCE_REBUILDING_SCOPE_CACHE =
		"INDEX_MAINTENANCE_REBUILDING_SCOPE_CACHE";
	public static final String MSGID_MAINTENANCE_ERROR_REBUILDING_SCORING_CACHE =
		"INDEX_MAINTENANCE_ERROR_REBUILDING_SCORING_CACHE";
	public static final String MSGID_MAINTENANCE_ERROR_REBUILDING_SCOPE_CACHE =
		"INDEX_MAINTENANCE_ERROR_REBUILDING_SCOPE_CACHE";
	public static final String MSGID_MAINTENANCE_ERROR_REBUILDING_DOC_TYPE_CACHE =
		"INDEX_MAINTENANCE_ERROR_REBUILDING_DOC_TYPE_CACHE";
	public static final String MSGID_MAINTENANCE_MERGING_SCORING_CACHE =
		"INDEX_MAINTENANCE_MERGING_SCORING_CACHE";
	public static final String MSGID_MAINTENANCE_ERROR_MERGING_SCORING_CACHE =
		"INDEX_MAINTENANCE_ERROR_MERGING_SCORING_CACHE";
	public static final String MSGID_MAINTENANCE_MERGING_SCOPE_CACHE =
		"INDEX_MAINTENANCE_MERGING_SCOPE_CACHE";
	public static final String MSGID_MAINTENANCE_ERROR_MERGING_SCOPE_CACHE =
		"INDEX_MAINTENANCE_ERROR_MERGING_SCOPE_CACHE";
	public static final String MSGID_MAINTENANCE_RECALCULATING_SCOPE_WEIGHTS =
		"INDEX_MAINTENANCE_RECALCULATING_SCOPE_WEIGHTS";
	public static final String MSGID_MAINTENANCE_ERROR_RECALCULATING_SCOPE_WEIGHTS =
		"INDEX_MAINTENANCE_ERROR_RECALCULATING_SCOPE_WEIGHTS";

	/**
	 * These ids are the ones the level-1 helpers above use for collection store and cache load or
	 * store failures.
	 */
	public static final String MSGID_COLLECTION_STORE_UNAVAILABLE = "INDEX_COLLECTION_STORE_UNAVAILABLE";
	public static final String MSGID_LOAD_CACHE_FAILED = "INDEX_LOAD_CACHE_FAILED";
	public static final String MSGID_STORE_CACHE_FAILED = "INDEX_STORE_CACHE_FAILED";


	static
		{
		String id = "$Id: IndexLog.java 42649 2012-06-18 16:26:55Z build.user@vendor.example $";
		}
	}
