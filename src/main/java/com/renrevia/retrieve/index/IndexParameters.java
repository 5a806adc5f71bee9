/*
 * Holds the retrieval index's tuning settings. Boolean switches and numeric limits are plain
 * fields, while named weights, cache sizes and thresholds live in three string-keyed maps. The
 * fields and maps are package-private, and IndexParametersController fills them by direct
 * assignment. Callers read them through typed getters, many of which look up a fixed key and fall
 * back to zero. Map lookups tolerate a null map, but the setters, the map views and dump need the
 * maps to be present. The object is Serializable, and the derived section-weight table is cached
 * in a transient field, so it is rebuilt after deserialization.
 */
package com.renrevia.retrieve.index;

import com.renrevia.infra.Execution;
import com.renrevia.log.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.Deflater;

public class IndexParameters implements Serializable {
	
	static {
	  final String version = new String( "$Id: IndexParameters.java 42649 2012-06-18 16:26:55Z builder@vcs.example $" );
	}

	/**
	 * Keep this value unchanged across compatible edits so previously serialized instances still
	 * deserialize.
	 */
	private static final long serialVersionUID = 8100l;

	/**
	 * Named weights; getWeight casts each value to Double, so entries must be Double instances or
	 * lookups throw ClassCastException.
	 */
	Map weights;
	/**
	 * Named cache sizes; values must be Integer because getCacheSize casts them.
	 */
	Map cacheSizes;
	/**
	 * Named thresholds; values must be Integer because getThreshold casts them.
	 */
	Map thresholds;
	boolean threadedStore;
	
	boolean queryCacheEnabled;
	boolean scCacheEnabled;
	boolean expressionCacheEnabled;
	boolean sectionResultsEnabled;
	boolean documentResultsEnabled;
	boolean useDynamicSCCacheEnabled;
	boolean reduceSCSlotsEnabled;
	boolean alwaysStoreDirectory;
	boolean rescaleScores;
	boolean preloadSCCache;
	boolean preloadDocStructCache;
	boolean fullSynch;
	boolean requireAnswerForEachCollection;
	
	/**
	 * These initializers only apply to a bare instance, since IndexParametersController overwrites
	 * each of them with its own defaults; for example ioBufferSize is 8 here but 32 when built
	 * from configuration, and maxMemory is 786432 here but 768000 there.
	 */
	boolean guarenteeMaxResultsEnabled = true;
	boolean uncommentEnabled = false;

	boolean useDelayedDocsEnabled = false;
	int maxDelayedDocs = 1000;
	int maxDelayedTied = 10;
	int maxMemory = 768 * 1024;
	int ioBufferSize = 8;
	
	boolean useAnswerBucketsEnabled = false;
	int maxAnswersPerBucket = 4;
	
	double rescaleExponent;
	double rescaleBase;
	
	int scopeCutoffCount;
	
	int compressionLevel = Deflater.BEST_SPEED;
	
	// properties for TF tuning reporting
	String TFRuleIDKeyword;
	String TFRuleIDNL;
	int TFSlot;
	
	// boost score properties
	int boostTitleScore;
	int boostSentenceReoccurrence;
	int boostSectionReoccurence;
	
	int boostTitleScoreMax;
	int boostSentenceReoccurrenceMax;
	int boostSectionReoccurenceMax;

	double baseScoreFloor;
	double industryScoreFloor;
	
	/**
	 * An unset weight reads as 0.0, so every fixed-key weight getter below returns zero for keys
	 * absent from the map.
	 */
	public double getWeight ( String name ) {
		return getWeight(name,0.0d);
	}
	
	/**
	 * Returns defaultValue both when the weights map is null and when the name has no entry.
	 */
	public double getWeight ( String name, double defaultValue ) {
		Double value = (Double)((weights!=null)?weights.get(name):null);
		return (value==null)?defaultValue:value.doubleValue();
	}
	
	/**
	 * Reads the old value (0.0 if absent) before replacing it and returns that. The weights map
	 * must be non-null since put is called on it directly. When built by the controller, this map
	 * is the configuration's own nested map, so the write lands there too.
	 */
	public double setWeight ( String name, double value ) {
		double oldValue = getWeight(name);
		weights.put(name, new Double(value));
		return oldValue;
	}
	
	public int getCacheSize ( String name ) {
		return getCacheSize(name,0);
	}

	/**
	 * Returns defaultValue when the cacheSizes map is null or the name is missing.
	 */
	public int getCacheSize ( String name, int defaultValue ) {
		Integer size = (Integer)((cacheSizes!=null)?cacheSizes.get(name):null);
		return (size==null)?defaultValue:size.intValue();
	}
	
	/**
	 * Returns the previous size (0 if absent); needs a non-null cacheSizes map.
	 */
	public int setCacheSize ( String name, int value ) {
		int oldValue = getCacheSize(name);
		cacheSizes.put(name, new Integer(value));
		return oldValue;
	}

	public int getThreshold ( String name ) {
		return getThreshold(name,0);
	}

	/**
	 * Returns defaultValue when the thresholds map is null or the name is missing.
	 */
	public int getThreshold ( String name, int defaultValue ) {
		Integer threshold = (Integer)((thresholds!=null)?thresholds.get(name):null);
		return (threshold==null)?defaultValue:threshold.intValue();
	}
	
	/**
	 * Returns the previous threshold (0 if absent); needs a non-null thresholds map.
	 */
	public int setThreshold ( String name, int value ) {
		int oldValue = getThreshold(name);
		thresholds.put(name, new Integer(value));
		return oldValue;
	}

	public int getScopeCutoff () {
		return scopeCutoffCount;
	}
	
	public void setScopeCutoff ( int value ) {
		scopeCutoffCount = value;
	}
	
	public void setCompressionLevel(int compressionLevel) {
		this.compressionLevel = compressionLevel;
	}
	
	public int getCompressionLevel() {
		return compressionLevel;
	}
	
	public int getMaxDelayedDocs() {
		return maxDelayedDocs;
	}
	
	public int getMaxDelayedTied() {
		return maxDelayedTied;
	}
	
	public int getMaxAnswersPerBucket() {
		return maxAnswersPerBucket;
	}
	
	public int getMaxMemory() {
		return maxMemory;
	}
	
	public int getIOBufferSize() {
		return ioBufferSize;
	}
	
	public boolean isScoreScalingEnabled () {
		return rescaleScores;
	}
	
	public void setScoreScalingEnabled ( boolean value ) {
		rescaleScores = value;
	}

	public boolean getAlwaysStoreDirectory () {
		return alwaysStoreDirectory;
	}
	
	public void setAlwaysStoreDirectory ( boolean value ) {
		alwaysStoreDirectory = value;
	}
	
	public boolean isQueryCacheEnabled () {
		return queryCacheEnabled;
	}
	
	public void setQueryCacheEnabled ( boolean value ) {
		queryCacheEnabled = value;
	}

	public boolean isSCCacheEnabled () {
		return scCacheEnabled;
	}
	
	public void setSCCacheEnabled ( boolean value ) {
		scCacheEnabled = value;
	}

	public boolean preloadSCCache () {
		return preloadSCCache;
	}
	
	public boolean preloadDocumentStructureCache () {
		return preloadDocStructCache;
	}
	
	public boolean isExpressionCacheEnabled () {
		return expressionCacheEnabled;
	}
	
	public void setExpressionCacheEnabled ( boolean value ) {
		expressionCacheEnabled = value;
	}
	
	public boolean isThreadedStoreEnabled () {
		return this.threadedStore;
	}
	
	public void setThreadedStoreEnabled ( boolean value ) {
		threadedStore = value;
	}
	
	public boolean isSectionResultsEnabled () {
		return sectionResultsEnabled;
	}
	
	public void setSectionResultsEnabled ( boolean value ) {
		sectionResultsEnabled = value;
	}

	public boolean isDynamicSCCacheEnabled () {
		return useDynamicSCCacheEnabled;
	}
	
	public void setDynamicSCCacheEnabled ( boolean value ) {
		useDynamicSCCacheEnabled = value;
	}
	
	public boolean isDocumentResultsEnabled () {
		return documentResultsEnabled;
	}
	
	public void setDocumentResultsEnabled ( boolean value ) {
		documentResultsEnabled = value;
	}
	
	public boolean isReduceSCSlotsEnabled () {
		return reduceSCSlotsEnabled;
	}
	
	public boolean isGuarenteeMaxResultsEnabled () {
		return guarenteeMaxResultsEnabled;
	}
	
	public boolean isUncommentEnabled () {
		return uncommentEnabled;
	}
	
	public boolean isAnswerBucketsEnabled () {
		return useAnswerBucketsEnabled;
	}
	
	public boolean isDelayedDocsEnabled () {
		return useDelayedDocsEnabled;
	}
	
	public void setGuarenteeMaxResultsEnabled ( boolean value ) {
		guarenteeMaxResultsEnabled = value;
	}
	
	public boolean requireAnswerForEachCollection () {
		return requireAnswerForEachCollection;
	}
	
	public void setReduceSCSlotsEnabled ( boolean value ) {
		reduceSCSlotsEnabled = value;
	}
	
	public void setFullSynch ( boolean value ) {
		fullSynch = value;
	}
	
	public boolean useFullSynch () {
		return fullSynch;
	}
	
	/**
	 * The controller defaults both scaling base and exponent to 10.0 when the configuration omits
	 * them.
	 */
	public double getScalingBase () {
		return rescaleBase;
	}
	
	public void setScalingBase ( double value ) {
		rescaleBase = value;
	}
	
	public double getScalingExponent () {
		return rescaleExponent;
	}

	public void setScalingExponent ( double value ) {
		rescaleExponent = value;
	}
	
	public double getDefaultRecency () {
		return getWeight("default-recency");
	}
	
	public double getDefaultRelevance () {
		return getWeight("default-relevance");
	}

	public double getDefaultSearch () {
		return getWeight("default-search");
	}

	public double getDefaultProximity () {
		return getWeight("proximity");
	}

	public double getSentenceProximity () {
		return getWeight("sentence-proximity");
	}
	
	public int getMaxWordsInSentence () {
		return getThreshold("max-words-in-sentence");
	}
	
	public int getMaxScopesToTieBreak () {
		return getThreshold("max-scopes-to-tie-break");
	}
	
	public double getIntraDocProximityWeight() {
		return getWeight("intra-doc-proximity-weight");
	}
	
	public double getIntraDocSentenceSizeWeight() {
		return getWeight("intra-doc-sentence-size-weight");
	}
	
	public double getIntraDocPositionWeight() {
		return getWeight("intra-doc-position-weight");
	}
	
	public final static String TFIDF_STEM_WEIGHT = "tfidf-stem";
	public final static String TFIDF_TOKEN_WEIGHT = "tfidf-token";
	public final static String TFIDF_CONCEPT_WEIGHT = "tfidf-concept";
	
	public double getDefaultStemRelevance () {
		return getWeight(TFIDF_STEM_WEIGHT);
	}
	
	public double setDefaultStemRelevance ( double value ) {
		return setWeight(TFIDF_STEM_WEIGHT,value);
	}

	public double getDefaultTokenRelevance () {
		return getWeight("tfidf-token");
	}

	public double setDefaultTokenRelevance ( double value ) {
		return setWeight("tfidf-token",value);
	}

	public double getDefaultSenseRelevance () {
		return getWeight("tfidf-concept");
	}

	public double setDefaultSenseRelevance ( double value ) {
		return setWeight("tfidf-concept",value);
	}
	
	public String getTFRuleIDKeyword () {
		return TFRuleIDKeyword;
	}
		
	public String getTFRuleIDNL () {
		return TFRuleIDNL;
	}
	
	public int getTFSlotID () {
		return TFSlot;
	}

	public double getBaseScoreFloor () {
		return baseScoreFloor;
	}
	
	public double getIndustryScoreFloor() {
		return industryScoreFloor;
	}
	
	public final static String STEM_DOCUMENT_FREQUENCY_MAX = "document-frequency-max";
	
	public double getDocumentFrequencyMax () {
		return getWeight(STEM_DOCUMENT_FREQUENCY_MAX);
	}
	
	public final static String STEM_DOCUMENT_FREQUENCY_SUM = "document-frequency-sum";
	
	public double getDocumentFrequencySum () {
		return getWeight(STEM_DOCUMENT_FREQUENCY_SUM);
	}
	
	public final static String PAGERANK_WEIGHT = "relevance-page-rank";
	
	public double getPageRankWeight () {
		return getWeight(PAGERANK_WEIGHT);
	}
	
	public double setPageRankWeight ( double value ) {
		return setWeight(PAGERANK_WEIGHT,value);
	}
	
	public final static String TFIDF_WEIGHT = "relevance-tfidf";
	
	public double getTFIDFWeight () {
		return getWeight(TFIDF_WEIGHT);
	}
	
	public double setTFIDFWeight ( double value ) {
		return setWeight(TFIDF_WEIGHT,value);
	}
	
	public final static String QUERY_CACHE_SIZE = "query";
	
	public int getQueryCacheSize () {
		return getCacheSize(QUERY_CACHE_SIZE);
	}
	
	public final static String SCOPE_CACHE_SIZE = "scope";
	
	public int getDocumentStructureCacheSize () {
		return getCacheSize(SCOPE_CACHE_SIZE);
	}
	
	public final static String SCORING_CACHE_SIZE = "scoring";
	
	public int getScoringCacheSize () {
		return getCacheSize(SCORING_CACHE_SIZE);
	}

	public int getMaxResults () {
		return getThreshold("max-results");
	}
	
	public int getMaxResultsPerDoc () {
		return getThreshold("max-results-per-doc");
	}
	
	public int getStoreThreshold () {
		return getThreshold("store");
	}

	public int getCompactThreshold () {
		return getThreshold("compact");
	}

	/**
	 * The compact threshold is taken as megabytes: a value of 5 gives 5 * 1024 * 1024 = 5242880.
	 * The cast to long comes first, so a value such as 4096 yields 4294967296 instead of
	 * overflowing int arithmetic.
	 */
	public long getCompactThresholdBytes () {
		return ((long)getThreshold("compact")) * 1024L * 1024L;
	}

	public int getHyperCommonThreshold () {
		return getThreshold("hypercommon");
	}

	public double getScopeDocumentWeight () {
	   return getWeight("scope-document");
	}

	public double getScopeSentenceWeight () {
	   return getWeight("scope-sentence");
	}

	public double getScopeSectionWeight () {
	    return getWeight("scope-section");
	}

	public double getScopeSectionMinWeight () {
	    return getWeight("scope-section-min");
	}

	public double getScopeSectionMaxWeight () {
	    return getWeight("scope-section-max");
	}
	
	public double getScopeSectionExponent () {
	   return getWeight("scope-section-exp");
	}
	
	// computed once per instance on first use; the static field holds the most recently computed table
	public static double[] sectionWeights;
	/**
	 * Transient, so a deserialized instance starts with null here and rebuilds the table on its
	 * next call.
	 */
	private transient double[] scopeSectionWeights;
	public double[] getScopeSectionWeights () {
		if ( scopeSectionWeights == null ) {
			double[] weightTable = new double[256];
			// Slot 0 is the midpoint between the sentence weight and the section maximum: sentence
			// 1.0 and max 3.0 give 1.0 + (3.0 - 1.0) / 2 = 2.0.
			weightTable[0] = getScopeSentenceWeight() + (getScopeSectionMaxWeight() - getScopeSentenceWeight()) / 2;
			for ( int i = 1; i < 255; i ++ ) {
				// From slot 1 the weight falls from the section maximum toward the minimum as i
				// raised to the exponent grows. With min 1.0, max 3.0 and exp 1.0, slot 1 is 3.0,
				// slot 2 is 2.0 and slot 4 is 1.5. An exponent of 0 makes every slot equal the
				// maximum.
				weightTable[i] = getScopeSectionMinWeight() + (getScopeSectionMaxWeight()-getScopeSectionMinWeight()) / Math.pow(i,getScopeSectionExponent());
			}
			scopeSectionWeights = weightTable;
			// The static field refers to the same array object, so writing into either one changes
			// both.
			sectionWeights = weightTable;
		}
		
		return scopeSectionWeights;
	}
	
	public int getTitleBoost () {
		return this.boostTitleScore;
	}
	
	public int getSentenceReoccurrenceBoost () {
		return this.boostSentenceReoccurrence;
	}
	
	public int getSectionReoccurrenceBoost () {
		return this.boostSectionReoccurence;
	}
	
	public int getTitleBoostMax () {
		return this.boostTitleScoreMax;
	}
	
	public int getSentenceReoccurrenceBoostMax () {
		return this.boostSentenceReoccurrenceMax;
	}
	
	public int getSectionReoccurrenceBoostMax () {
		return this.boostSectionReoccurenceMax;
	}
	
	public double getNegligibleScoreChange () {
		return getWeight("negligible-score-change");
	}

	public int getAlwaysOptimalPosition () {
		return getThreshold("always-optimal-pos");
	}
	
	/**
	 * Read-only view backed by the live thresholds map, so later setThreshold calls show through.
	 * A null map makes Collections.unmodifiableMap throw NullPointerException; the same holds for
	 * the two views below.
	 */
	public Map getThresholds () {
		return Collections.unmodifiableMap(thresholds);
	}

	public Map getCacheSizes () {
		return Collections.unmodifiableMap(cacheSizes);
	}
	
	public Map getWeights () {
		return Collections.unmodifiableMap(weights);
	}
	
	/**
	 * Renders entries as "key: value" joined by ", " in the map's iteration order. A null or empty
	 * map yields an empty string, so log works even when a nested map was never configured.
	 */
	String dumpMap ( Map map ) {
		StringBuffer sb = new StringBuffer();
		if ( map != null ) {
			Iterator i = map.keySet().iterator();
			while ( i.hasNext() ) {
				Object key = i.next();
				Object value = map.get(key);
				sb.append(key).append(": ").append(value);
				if ( i.hasNext() ) {
					sb.append(", ");
				}
			}
		}
		
		return sb.toString();
	}

	/**
	 * Logs at severity 2.
	 */
	public void log () {
		log(2);
	}
	
	public void log ( final int atSeverity ) {
		Log log = Execution.context().log();
		// The argument array and the map strings are built only when the log's severity is at
		// least atSeverity.
		if ( log.severity() >= atSeverity ) {
			// Arguments are positional: nine booleans, then cache sizes, weights and thresholds as
			// strings. Keep this order aligned with what the INDEX_PARAMETERS event expects.
			log.event(atSeverity,"INDEX_PARAMETERS",
				new Object[] {
					Boolean.valueOf(threadedStore),
					Boolean.valueOf(queryCacheEnabled),
					Boolean.valueOf(scCacheEnabled),
					Boolean.valueOf(preloadSCCache),
					Boolean.valueOf(preloadDocStructCache),
					Boolean.valueOf(expressionCacheEnabled),
					Boolean.valueOf(sectionResultsEnabled),
					Boolean.valueOf(documentResultsEnabled),
					Boolean.valueOf(useDynamicSCCacheEnabled),
					dumpMap(cacheSizes),
					dumpMap(weights),
					dumpMap(thresholds),
				}
			);
		}
	}
		
	/**
	 * Prints to standard output. Unlike log, it iterates the three maps directly, so each must be
	 * non-null.
	 */
	public void dump () {
		System.out.println("IndexParameters");
		System.out.println("---------------");
		System.out.println("   threadedStore:          " + threadedStore);
		System.out.println("   queryCacheEnabled:      " + queryCacheEnabled);
		System.out.println("   scCacheEnabled:         " + scCacheEnabled);
		System.out.println("   preloadSCCache:         " + preloadSCCache);
		System.out.println("   preloadDocStructCache:  " + preloadDocStructCache);
		System.out.println("   expressionCacheEnabled: " + expressionCacheEnabled);

		System.out.println("  Weights");
		System.out.println("  -------");
		Iterator i = weights.keySet().iterator();
		while ( i.hasNext() ) {
			Object key = i.next();
			System.out.println("    " + key + " -> " + weights.get(key));
		}

		System.out.println("  Cache Sizes");
		System.out.println("  -----------");
		i = cacheSizes.keySet().iterator();
		while ( i.hasNext() ) {
			Object key = i.next();
			System.out.println("    " + key + " -> " + cacheSizes.get(key));
		}

		System.out.println("  Thresholds");
		System.out.println("  ----------");
		i = thresholds.keySet().iterator();
		while ( i.hasNext() ) {
			Object key = i.next();
			System.out.println("    " + key + " -> " + thresholds.get(key));
		}
	}
}
