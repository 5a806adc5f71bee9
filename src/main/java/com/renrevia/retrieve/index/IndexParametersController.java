/*
 * Builds an IndexParameters from a configuration map. The nested "weight", "cache-size" and
 * "threshold" maps are assigned by reference. Each scalar setting is read with commons-collections
 * MapUtils, falling back to a default. Finally, selected top-level keys are copied into the
 * weights or thresholds map, so a top-level value overrides the nested entry of the same name.
 * Each call returns a new parameters object, but the nested maps belong to the configuration and
 * are changed in place.
 */
package com.renrevia.retrieve.index;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;
import java.util.zip.Deflater;

import org.apache.commons.collections.MapUtils;

public class IndexParametersController implements Controller {
	static {
	  final String version = new String( "$Id: IndexParametersController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $" );
	}

	/**
	 * value must be a Map, or the cast throws ClassCastException. The MapUtils getters return the
	 * supplied default when a key is missing or its value can't be converted to the requested
	 * type.
	 */
	public Object get ( Object value ) throws ConfigControllerException {
		Map values = (Map)value;
		IndexParameters params = new IndexParameters();
		// No copy is made, so params and the configuration share these maps. A missing key leaves
		// the field null, which the get-style lookups tolerate but the setters and putIfNonNull do
		// not.
		params.weights = (Map)values.get("weight");
		params.cacheSizes = (Map)values.get("cache-size");
		params.thresholds = (Map)values.get("threshold");
		
		params.scopeCutoffCount = MapUtils.getInteger(values,"scope-cutoff",new Integer(0)).intValue();
		params.compressionLevel = MapUtils.getInteger(values,"compressionLevel",new Integer(Deflater.BEST_SPEED)).intValue();
		params.threadedStore = MapUtils.getBoolean(values,"threaded-store-enabled",Boolean.TRUE).booleanValue();
		params.queryCacheEnabled = MapUtils.getBoolean(values,"query-cache-enabled",Boolean.TRUE).booleanValue();
		params.scCacheEnabled = MapUtils.getBoolean(values,"sc-cache-enabled",Boolean.TRUE).booleanValue();
		params.expressionCacheEnabled = MapUtils.getBoolean(values,"expression-cache-enabled",Boolean.TRUE).booleanValue();
		params.sectionResultsEnabled = MapUtils.getBoolean(values,"section-results-enabled",Boolean.TRUE).booleanValue();
		params.documentResultsEnabled = MapUtils.getBoolean(values,"document-results-enabled",Boolean.TRUE).booleanValue();
		params.useDynamicSCCacheEnabled = MapUtils.getBoolean(values,"dynamic-SCCache-enabled",Boolean.TRUE).booleanValue();
		params.reduceSCSlotsEnabled = MapUtils.getBoolean(values,"reduce-scs-enabled",Boolean.FALSE).booleanValue();
		params.guarenteeMaxResultsEnabled = MapUtils.getBoolean(values,"guarantee-max-results-enabled",Boolean.TRUE).booleanValue();
		params.uncommentEnabled = MapUtils.getBoolean(values,"uncomment-enabled",Boolean.FALSE).booleanValue();

		params.useDelayedDocsEnabled = MapUtils.getBoolean(values,"use-delayed-docs",Boolean.FALSE).booleanValue();
		params.maxDelayedDocs = MapUtils.getInteger(values,"max-delayed-docs",new Integer(1000)).intValue();
		params.maxDelayedTied = MapUtils.getInteger(values,"max-delayed-tied",new Integer(10)).intValue();
		params.maxMemory = MapUtils.getInteger(values,"max-memory",new Integer(768000)).intValue();
		params.ioBufferSize = MapUtils.getInteger(values,"io-buffer-size",new Integer(32)).intValue();

		params.useAnswerBucketsEnabled = MapUtils.getBoolean(values,"use-answer-buckets",Boolean.FALSE).booleanValue();
		params.maxAnswersPerBucket = MapUtils.getInteger(values,"max-answers-per-bucket",new Integer(4)).intValue();
		params.requireAnswerForEachCollection = MapUtils.getBoolean(values,"require-answer-for-each-collection",Boolean.TRUE).booleanValue();
		
		params.alwaysStoreDirectory = MapUtils.getBoolean(values,"always-store-directory",Boolean.FALSE).booleanValue();
		params.preloadSCCache = MapUtils.getBoolean(values,"sc-cache-preload",Boolean.FALSE).booleanValue();
		params.preloadDocStructCache = MapUtils.getBoolean(values,"doc-struct-cache-preload",Boolean.FALSE).booleanValue();
		params.rescaleScores = MapUtils.getBoolean(values,"rescale-scores",Boolean.FALSE).booleanValue();
		params.fullSynch = MapUtils.getBoolean(values,"full-synch",Boolean.TRUE).booleanValue();
		params.rescaleExponent = MapUtils.getDouble(values,"rescale-exponent",new Double(10d)).doubleValue();
		params.rescaleBase = MapUtils.getDouble(values,"rescale-base",new Double(10d)).doubleValue();
		// getString without a default yields null when the key is absent, so these rule IDs may be
		// null.
		params.TFRuleIDKeyword = MapUtils.getString(values,"tf-ruleid-keyword");
		params.TFRuleIDNL = MapUtils.getString(values,"tf-ruleid-nl");
		params.TFSlot = MapUtils.getInteger(values,"tf-slot",new Integer(0)).intValue();
		params.baseScoreFloor = MapUtils.getDouble(values,"base-score-floor",new Double(0.6d)).doubleValue();
		params.industryScoreFloor = MapUtils.getDouble(values,"industry-score-floor",new Double(0.3d)).doubleValue();
		
		params.boostSectionReoccurence = MapUtils.getInteger(values, "reoccur-section-boost", new Integer(0)).intValue();
		params.boostSentenceReoccurrence = MapUtils.getInteger(values, "reoccur-sentence-boost", new Integer(0)).intValue();
		params.boostTitleScore = MapUtils.getInteger(values, "title-boost", new Integer(0)).intValue();
		
		params.boostSectionReoccurenceMax = MapUtils.getInteger(values, "reoccur-section-boost-max", new Integer(0)).intValue();
		params.boostSentenceReoccurrenceMax = MapUtils.getInteger(values, "reoccur-sentence-boost-max", new Integer(0)).intValue();
		params.boostTitleScoreMax = MapUtils.getInteger(values, "title-boost-max", new Integer(0)).intValue();

		// Runs after the nested maps are assigned, so top-level values win: a top-level proximity
		// of 0.5 replaces a nested weight proximity of 0.2. Values are stored uncast, so they must
		// already be the type the getters cast to: Double for weights, Integer for thresholds.
		putIfNonNull(params.weights,values,"default-search");
		putIfNonNull(params.weights,values,"default-relevance");
		putIfNonNull(params.weights,values,"default-recency");
		putIfNonNull(params.weights,values,"relevance-page-rank");
		putIfNonNull(params.weights,values,"relevance-tfidf");
		putIfNonNull(params.weights,values,"tfidf-token");
		putIfNonNull(params.weights,values,"tfidf-stem");
		putIfNonNull(params.weights,values,"tfidf-concept");
		putIfNonNull(params.weights,values,"proximity");
		putIfNonNull(params.weights,values,"sentence-proximity");
		
		putIfNonNull(params.thresholds,values,"max-results");
		putIfNonNull(params.thresholds,values,"max-results-per-doc");
		putIfNonNull(params.thresholds,values,"hypercommon");
		putIfNonNull(params.thresholds,values,"max-words-in-sentence");
		putIfNonNull(params.thresholds,values,"always-optimal-pos");
		// negligible-score-change goes into weights because getNegligibleScoreChange reads it with
		// getWeight.
		putIfNonNull(params.weights,values,"negligible-score-change");

		return params;
	}

	/**
	 * Copies only keys that are present with a non-null value, leaving other entries untouched. to
	 * must be non-null whenever from holds the key.
	 */
	private void putIfNonNull(Map to, Map from, Object key) {
		Object value = from.get(key);
		if(value != null)
			to.put(key, value);
	}

}
