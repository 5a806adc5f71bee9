/*
 * Evaluates IML query strings and parsed expressions against collection indexes taken from the
 * execution context, and can score the results. It also exposes the evaluator, normalizer and
 * scorer it was built with. A string input is first looked up in the index's expression cache. On
 * a miss it is parsed, tagged with the collection id and normalized, then cached when caching is
 * enabled, and finally handed to the evaluator. Scored variants pass that unscored result to the
 * scorer. Facet-restricted evaluation intersects matches with candidates from the navigation facet
 * container and counts them before scoring. The constructor copies the scope-weight settings from
 * its parameters into static fields shared by every instance.
 */
package com.renrevia.retrieve.index.impl;

import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.match.expression.IMLEmptyInputParseException;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.match.expression.IMLParseException;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.BogusIndexException;
import com.renrevia.retrieve.index.ComputedMatchLite;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexLog;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.IndexServiceRuntime;
import com.renrevia.retrieve.index.IndexUtils;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.QueryEvaluator;
import com.renrevia.retrieve.index.QueryTransformer;
import com.renrevia.retrieve.index.ResultList;
import com.renrevia.retrieve.index.ScoringEvaluator;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.SearchComponentQuery;
import com.renrevia.retrieve.index.cache.ExpressionCache;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.util.TStringHashSet;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.io.FileTransferWrapper;

import gnu.trove.TIntHashSet;

import java.io.File;
import java.util.Collection;
import java.util.List;

/**
 * The lifecycle is minimal: shutdown only raises a flag, and log(int) is the one method here that
 * reads it.
 */
public class IndexServiceImpl implements IndexService,
		IndexServiceRuntime, ServiceLifecycle {

	File baseDir                    = null;
	QueryEvaluator evaluator        = null;
	ScoringEvaluator     scorer     = null;
	IMLNormalizer normalizer;
	/**
	 * Holds the names of collections whose evaluation threw. It is filled in the catch of the
	 * IMLExpression-based evaluateUnscored just before a BogusIndexException is thrown.
	 */
	TStringHashSet                  bogusIndexes     = new TStringHashSet(); 
	IndexParameters params;
	boolean hasBeenShutdown        = false;
	/**
	 * Taken from a static counter that is incremented once per construction, so the first instance
	 * gets 1. It appears in the creation trace.
	 */
	public int instanceNumber      = ++instanceCount;
	static int                      instanceCount    = 0;
	
	/**
	 * These static scope settings are shared across instances, and each constructor overwrites
	 * them from its parameters. They therefore hold the values of the most recently constructed
	 * service, or these defaults if none has been built.
	 */
	static public boolean           includeSections      = true;
	static public double            sentenceWeight       = 1.0;
	static public double            documentWeight       = 0.2;
	static public double[]          sectionWeights       = new double[256];
	
	static {
		sectionWeights[0] = 0.95;
		// Default weights: index 0 is 0.95, and from index 1 the weight decays toward 0.3 with the
		// square of the index. For example, i=2 gives 0.3 + 0.3/4, about 0.375.
		for (int i=1;i<255;i++) {
			sectionWeights[i] = 0.3 + 0.30000000000000004 / Math.pow((double)i,2.0);
		}
	}
	    
	
  public IndexServiceImpl(File baseDir, QueryEvaluator evaluator, 
  		ScoringEvaluator scorer, IndexParameters params) throws IndexException {
  	
  	this.baseDir       = baseDir;
  	this.params        = params;
  	this.evaluator     = evaluator;
  	this.scorer        = scorer;
  	normalizer         = new IMLNormalizer();
  	IndexLog.trace(this, "Created Index Service #" + instanceNumber + 
  		               ", baseDir: " + baseDir);
  	 
    // Creates the base directory and any missing parents. The boolean result is ignored, so a
    // directory that already exists is not an error.
    baseDir.mkdirs();
    
    params.log();
    
    includeSections      = params.isSectionResultsEnabled();
    sentenceWeight       = params.getScopeSentenceWeight();
    documentWeight       = params.getScopeDocumentWeight();
    sectionWeights       = params.getScopeSectionWeights();
    
    // Registers this service with the evaluator and normalizer only after every field is assigned,
    // so they can call back into a fully set-up service.
    evaluator.setIndexService(this);
    normalizer.setIndexService(this);
  }

  @Override
  public Index getIndex(String collectionName) {
	  
	  Index rv = null;
	try {
		// Indexes are not held by this object; every call asks the current context's user data
		// store for the named collection.
		rv = Execution.context().getUDS().getCollectionDataStore(collectionName);
	} catch (Exception ex) {
		System.err.println("Collection Not Found " + collectionName);
		ex.printStackTrace();
	}

	return rv;
  }

  @Override
  public void shutdown(Context ctx) throws TransportException {
    // Only raises the flag; nothing is released.
    hasBeenShutdown = true;
  }

  


  @Override
  public boolean isShutdown() {
    return hasBeenShutdown;
  }


  @Override
  public void log() {
    // Debug mode logs the query cache at level 0, otherwise at level 2.
    if (IndexLog.debug) {
      log(0);
    } else {
      log(2);
    }
  }


  public void log(int level) {
    
    if (hasBeenShutdown) {
      if (IndexLog.debug) IndexLog.traceEnterMethod(this,"log("+level+") when hasBeenShutdown == true");
      return;
    }
    // Logs the query cache of the context's user data store rather than any state of this
    // instance.
    Execution.context().getUDS().getQueryCache().log(level);

  }

  
  // *******************************************************************
  // the next methods concern query evaluations within the indexer
  // *******************************************************************
  
  
  /**
   * get the current immutable parameter setting for this index
   * instance
   */
  @Override
  public IndexParameters getParams() {
    return params;
  }


  @Override
  public QueryEvaluator evaluator() {
    return  evaluator;
  }
  @Override
  public QueryTransformer normalizer() {
    return  normalizer;
  }

  @Override
  public ScoringEvaluator scorer() {
    return  scorer;
  }
  
  /**
   * evaluate an IML expression and return unscored result (from above)
   */
  @Override
  public IndexQueryResult evaluateUnscored(String expression, String collectionName, Language language)
  					throws IndexException {
	  
    // The overloads fill in a null restriction and enableVars=false, and turn a collection name
    // into an Index via getIndex. All of them end in the Index-based string form below.
    return evaluateUnscored(expression, collectionName, language, null);
  }
  
  @Override
  public IndexQueryResult evaluateUnscored(String expression, String collectionName, Language language,
      TIntHashSet restriction) throws IndexException {
	  
    return evaluateUnscored(expression, collectionName, language, restriction, false);
  }
  
  @Override
  public IndexQueryResult evaluateUnscored(String expression, String collectionName, Language language,
      TIntHashSet restriction, boolean enableVars) throws IndexException {
	  
    return evaluateUnscored(expression, getIndex(collectionName), language,restriction, enableVars);
  }

  
  @Override
  public IndexQueryResult evaluateUnscored(String expression, Index index, Language language)
	  			throws IndexException {
	  
    return evaluateUnscored(expression, index, language,null);
  }

  @Override
  public IndexQueryResult evaluateUnscored(String expression, Index index, Language language,
      TIntHashSet restriction) throws IndexException {
	  
    return evaluateUnscored(expression, index, language, restriction, false );
  }
  
  @Override
  public IndexQueryResult evaluateUnscored(String expression, Index index, Language language,
      TIntHashSet restriction, boolean enableVars) throws IndexException {

	  // A null index yields a result with no expression whose data is the empty mandatory match,
	  // instead of throwing.
	  if (index == null) {
		  System.err.println("Expression for unknown index: " + expression);
		  IMLQueryEvaluator.Result iqr = new IMLQueryEvaluator.Result((IMLExpression)null);
		  iqr.data = ComputedMatchLite.EMPTY_MANDATORY;
		  return iqr;
	  }
	  
	  ExpressionCache exprCache = index.getExpressionCache();
    // The cache key is the raw text plus the language, so the same text in another language is
    // parsed and cached separately.
    IMLExpression   query = exprCache.get(expression, language);
    
    try {
        if (query == null) {
            query = IMLExpression.fromString(expression, language);
            query.setCollectionID(index.getCollectionId());
            query = normalizer.transform(query, language, index);
            // Stores the expression only when caching is enabled and the normalizer returned
            // non-null. A null transform result still flows on to the evaluator, uncached.
            if (params.isExpressionCacheEnabled() && query != null) {
                    exprCache.put(expression, language, query);
            }
        }
      } catch (IMLEmptyInputParseException empty) {
          // empty input: query stays null
      } catch (IMLParseException e) {
    	  throw new IndexException (e);
      }
      // For blank input this passes a null query, so the evaluator decides what an empty
      // expression yields.
      return evaluateUnscored(query,index,restriction,enableVars);
  }

  /**
   * evaluate a Expression and return unscored result 
   */

  @Override
  public IndexQueryResult evaluateUnscored(IMLExpression expr,
		                                       Index index) throws IndexException {

    return evaluateUnscored(expr,index, null);
  }

  @Override
  public IndexQueryResult evaluateUnscored(IMLExpression expr,
      Index index, TIntHashSet restriction) throws IndexException {
   return  evaluateUnscored(expr,index, restriction, false );
  }

  public IndexQueryResult evaluateUnscored(IMLExpression expr,
      Index index, TIntHashSet restriction, boolean enableVars) throws IndexException {
	  
    try {
    		// Every exception from the evaluator is caught here, whether checked or runtime.
    		return evaluator.evaluate(expr,index,restriction,enableVars);
    	} catch (Exception e) {
  	  String collectionName = index.getCollectionName();
  	  if (collectionName != null) {
        // When the index has a collection name, the failure is logged, the name is added to
        // bogusIndexes, and a BogusIndexException carrying the name is thrown. Otherwise the cause
        // is wrapped in a plain IndexException.
        IndexLog.errorBogusIndex(collectionName, e);
        bogusIndexes.add(collectionName);
        throw new BogusIndexException(collectionName,e);
  		} else {
  				throw new IndexException(e);
  		}

    }
  }
  // TODO should this be placed in the query transformer?
  @Override
  public IMLExpression normalize(IMLExpression expr, Index index, Language language)
            throws IndexException {
        // Sets the collection id on the caller's expression object before normalizing it against
        // the index, matching what the string path does after parsing.
        expr.setCollectionID(index.getCollectionId());
        return normalizer.transform(expr, language, index);
  }
  
  /**
   * Pre-fills the index's expression cache with the normalized form of expression. It does nothing
   * when caching is disabled or an entry already exists. Blank input caches nothing, and parse
   * errors become IndexException.
   */
  public void cache(String expression, Index index, Language language) throws IndexException {
    if (params.isExpressionCacheEnabled() == false)
        return;
    ExpressionCache cache = index.getExpressionCache();
    IMLExpression   expr = cache.get(expression,language);
    if (expr == null) {
        try {
            expr = IMLExpression.fromString(expression, language);
            expr.setCollectionID(index.getCollectionId());
            expr = normalizer.transform(expr, language, index);
            cache.put(expression, language, expr);
        } catch (IMLEmptyInputParseException empty) {
            // empty input: nothing to cache
        } catch (IMLParseException e) {
            throw new IndexException(e);
        }          
    }
  }

  
  /**
   * evaluate a complex dictionary search component and return unscored result 
   */
  
  @Override
  public ResultList evaluateUnscored(SearchComponent sc,Language language) throws IndexException {

  	String collectionName = sc.getCollectionName();
  	// A component with no collection name, or one naming an unknown collection, yields null rather
  	// than an empty list.
  	if (collectionName == null) {
   		return null;
  	}
  	Index index = getIndex(collectionName);
  	
  	if (index == null) {
    	return null;
  	}
  	
  	return evaluateUnscored(sc,index,language);
  	
  }

  @Override
  public ResultList evaluateUnscored(SearchComponent sc, Index index, Language language) 
                         throws IndexException {
    // The entries are cast to String one by one, so an entry of any other type raises
    // ClassCastException.
    List expressions = sc.getEntries();
    ResultList results = new ResultList(expressions.size());
    for (int i=0;i<expressions.size();i++) {
    	String iml = (String) expressions.get(i);
    	// A null or empty entry still takes its slot as null, which keeps result i aligned with
    	// entry i.
    	if (iml == null || iml.length() == 0) {
    					results.add(null);
    	} else {
    		// Each entry goes through the cached string path, so repeated IML text is parsed only
    		// once per language when caching is on.
    		IndexQueryResult result = evaluateUnscored(iml,index,language);
    		results.add(result);
      }
    }
    return results;
  }
  
  /**
   * evaluate a complex dictionary search component (from above)
   */
  
  @Override
  public SearchComponentQuery evaluate(ScoringInput input) 
  	throws IndexException {
		// Document attributes, when present, are merged into the input's search components using
		// the combiner before the scorer builds the query.
		Collection attrs = input.getAttributes();
		int combiner     = input.getCombiner();
		if (attrs != null && attrs.size() > 0) {
			 IndexUtils.addDocAttributes(input.getSearchComponents(),attrs, combiner); 
		}
  	return scorer().createQuery(input);
  }
  
  /**
   * score an unscored search result
   * create and execute an IML expression, and get a scored result back
   */
  @Override
  public DirectQuery evaluate(int maxResultsPerDoc,
      String expression, String collectionName, Language language)
      										throws IndexException {
    
	  // Passes -1 as the scorer's max-results argument; only the per-document limit comes from the
	  // caller.
	  return evaluate(maxResultsPerDoc,expression,getIndex(collectionName),language);
  }

  @Override
  public DirectQuery evaluate(int maxResultsPerDoc,
      String expression, String collectionName, Language language, 
      Collection docAttributes, int combiner)
      										throws IndexException {
    
	  // With no attributes the expression is evaluated unchanged. Otherwise IndexUtils folds the
	  // attributes into the expression text with the combiner before evaluation.
	  if (docAttributes == null || docAttributes.size() == 0) {
		  return evaluate(maxResultsPerDoc,expression,collectionName,language);
	  }
	  
	  return evaluate(maxResultsPerDoc,
		               IndexUtils.addDocAttributes(expression, docAttributes,combiner),
		               getIndex(collectionName),language);
  }

  
  /**
   * score an unscored search result
   * create and execute an IML experession, and get a scored result back
   */
  @Override
  public DirectQuery evaluate(int maxResultsPerDoc,
      String expression, Index index, Language language)
      throws IndexException {
    
    IndexQueryResult result = evaluateUnscored(expression, index, language);
    return scorer().createQuery(result, index, -1, maxResultsPerDoc);
  }
  
  @Override
  public DirectQuery evaluate(String expression, String collectionName,
                              Language language, int maxResults,
                              int maxResultsPerDoc) 
                              		throws IndexException {
  	return evaluate(expression,getIndex(collectionName),language,maxResults,maxResultsPerDoc);
  }
  
  @Override
  public DirectQuery evaluate(String expression, String collectionName,
      Language language, int maxResults,
      int maxResultsPerDoc, String facetRestriction) 
      								throws IndexException { 
  	return evaluate(expression,getIndex(collectionName),language,maxResults, maxResultsPerDoc,facetRestriction,-1);
  }

  @Override
  public DirectQuery evaluate(String expression, String collectionName,
      Language language, int maxResults,
      int maxResultsPerDoc, String facetRestriction, int purpose) 
      								throws IndexException { 
  	return evaluate(expression,getIndex(collectionName),language,maxResults, maxResultsPerDoc,facetRestriction,purpose);
  }

  
  
  @Override
  public DirectQuery evaluate(String expression, String collectionName,
								              Language language, int maxResults,
								              int maxResultsPerDoc, 
								              Collection docAttributes, int combiner)
		          								throws IndexException {
	  
	  if (docAttributes == null || docAttributes.size() == 0) {
		  return evaluate(expression,collectionName,language,maxResults,maxResultsPerDoc);
		  
	  } else {
		  return evaluate(IndexUtils.addDocAttributes(expression, docAttributes,combiner),
		      getIndex(collectionName),language,maxResults, maxResultsPerDoc);
	  }
  }

  @Override
  public DirectQuery evaluate(String expression,Index index,
                              Language language, int maxResults,
                              int maxResultsPerDoc) 
      							throws IndexException {
  	// Plain overloads pass a null facet restriction and a purpose of -1 into the facet-aware form
  	// below.
  	return evaluate(expression, index, language,maxResults,maxResultsPerDoc,null,-1);
  }
  
  @Override
  public DirectQuery evaluate(String expression, Index index,
      Language language, int maxResults,
      int maxResultsPerDoc, String facetRestriction,int purpose) 
      								throws IndexException {

    // Unlike the unscored path, an unknown collection returns null here instead of an empty
    // result.
    if (index == null)
        return null; // unknown collection: nothing to evaluate
    try {
      // We first get the facet candidates, using the given facet restriction.
      // Later, we intersect with the direct matches.
      FacetContainer fc = Execution.context().navigation().getFacetContainer();
      // A null candidate set means no facet restriction applies. A non-null set with zero
      // documents ends evaluation at once.
      MatchLite candidateRangeResults = fc.getCandidates(index.getCollectionName(), facetRestriction);
      if (candidateRangeResults != null && candidateRangeResults.getDocumentCount() == 0)
          return null; // short circuit
      

      // For a blank expression, the facet candidates alone become the result: they are counted for
      // purpose and scored directly. Without candidates there is nothing to return.
      if (expression == null || expression.equals("")) {
      		if (candidateRangeResults != null) {
      			fc.count(purpose,candidateRangeResults, index.getCollectionName());
      			return scorer().createQuery(candidateRangeResults, maxResults, maxResultsPerDoc);
      		} else {
      			return null;
      		}
      } else {
	      IndexQueryResult result = evaluateUnscored(expression, index, language);
	      if (candidateRangeResults != null) { 
	        // Keeps only the matches that are also candidates; for example, candidates {1,2,3} and
	        // matches {2,3,4} leave {2,3}. Counting uses this narrowed set.
	        result.setData(candidateRangeResults.overlap(result.getData()));
	      }
	      fc.count(purpose,result.getData(), index.getCollectionName());
	        
	      return scorer().createQuery(result, index, maxResults, maxResultsPerDoc);
	    }
    } catch (NavigationException e) {
        // Navigation failures from the facet container are rethrown as IndexException.
        throw new IndexException(e);
    }

  }
  
  @Override
  public FileTransferWrapper createBundle(RevisionManager rm)
		throws RevisionException {
	// Bundle creation and installation are not supported; each call throws RevisionException.
	throw new RevisionException("Not implemented!!!");

  }

  @Override
  public void installBundle(RevisionManager rm, int revision,
		FileTransferWrapper ftw) throws RevisionException {
	throw new RevisionException("Not implemented!!!");
  } 

}
