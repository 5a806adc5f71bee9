/*
 * Builds the index service from a configuration map, filling a default for each missing cache
 * strategy, scorer or directory before constructing it. The debug flag is then copied from the
 * global configuration into the shared IndexLog setting.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigException;
import com.renrevia.config.Controller;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.retrieve.index.IndexLog;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.retrieve.index.ScoringEvaluator;
import com.renrevia.retrieve.index.cache.ComprehensiveQueryCacheStrategy;
import com.renrevia.retrieve.index.cache.LRUQueryCache;
import com.renrevia.retrieve.index.cache.QueryCacheStrategy;
import com.renrevia.retrieve.index.impl.scoring.IncrementalScoringEvaluatorNew;

import java.io.File;
import java.util.Map;

public class IndexServiceController implements Controller {
  static {
    String id = "$Id: IndexServiceController.java 42649 2012-06-18 16:26:55Z build.user@company.example $";
  }

  public static final Key DEBUG_KEY = new Key("index.debug");
  public static final String EVALUATOR_CLASS_CONFIG_KEY = "evaluatorClass";
  public static final String CACHE_STRATEGY_CLASS_CONFIG_KEY = "cacheStrategyClass";
  public static final String SCORING_CLASS_CONFIG_KEY = "scoringClass";
  public static final String DIRECTORY_CONFIG_KEY = "directory";
  
  public static final String QUERY_CACHE_CLASS_CONFIG_KEY = "queryCacheClass";
  
  static final Class defaultQueryCacheClass = LRUQueryCache.class;

  public Object get(Object value) throws ConfigControllerException {
    Map values = (Map) value;
    
    // The entry is cast straight to a strategy, so the map must hold a built object rather than a
    // class name; if it is absent, the comprehensive strategy is used.
    QueryCacheStrategy cacheStrategy = (QueryCacheStrategy) values.get(CACHE_STRATEGY_CLASS_CONFIG_KEY);
    if (cacheStrategy == null)
      cacheStrategy = new ComprehensiveQueryCacheStrategy();

    IMLQueryEvaluator evaluator = new IMLQueryEvaluator(cacheStrategy);
    
    
    ScoringEvaluator scorer = (ScoringEvaluator)values.get(SCORING_CLASS_CONFIG_KEY);
    if (scorer == null)
      scorer = new IncrementalScoringEvaluatorNew();
    String cacheDir = (String) values.get(DIRECTORY_CONFIG_KEY);
    if (cacheDir == null)
      cacheDir = "data/index";
    // A relative path such as the data/index default is resolved by the execution context's data
    // file lookup.
    File cacheDirFile = Execution.context().getDataFile(cacheDir);
    
    // This may be null; it is handed to the service unchanged.
    IndexParameters params = (IndexParameters)values.get("parameters");
    IndexServiceImpl service = null;
    try
    {
     service = new IndexServiceImpl(cacheDirFile, evaluator, scorer, params);
    }
    catch (Exception e)
    {
     // Any failure while building the service reaches callers as a ConfigControllerException.
     throw new ConfigControllerException(e);
    }
    
    try {
      // This runs only after the service is built, and an unset key leaves the static
      // IndexLog.debug as it was.
      Boolean debug = (Boolean) Execution.context().config().get(DEBUG_KEY);
      if (debug != null)
        IndexLog.debug = debug.booleanValue();
    } catch (ConfigException e) {
      throw new ConfigControllerException(e);
    }

    return service;
  }
}
