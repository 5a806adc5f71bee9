/*
 * Holds scoring-wide constants and one shared instance of each result and search-component
 * comparator, so classes in this package reuse them rather than building their own.
 */
package com.renrevia.retrieve.index.impl.scoring;

import java.util.Comparator;

abstract public class Scoring {

	static { new String("$Id: Scoring.java 42649 2012-06-18 16:26:55Z dev.user@mail.example $"); }
	
	
	public static final boolean debug = false;

	public static final int DEFAULT_MAX_RESULTS = 25;
	public static final int DEFAULT_MAX_RESULTS_PER_DOC = 1;

	static Comparator SCORE_COMPARATOR = new ScoringResultLiteComparator(); 
	/**
	 * The two Result comparators defined here keep no fields, so one package-private instance of
	 * each serves every sort.
	 */
	static Comparator RAW_SCORE_COMPARATOR = new ResultRawScoreComparator();
	static Comparator WEIGHTED_RAW_SCORE_COMPARATOR = new ResultWeightedRawScoreComparator();
	static Comparator SC_BUCKET_COMPARATOR = new SearchComponentBucketComparator();
	static Comparator SC_MATCH_BUCKET_COMPARATOR	= new SearchComponentMatchBucketComparator();
	static Comparator SC_MATCH_COMPARATOR	= new SearchComponentMatchComparator();
	static Comparator DOCUMENT_RESULT_HEAP_COMPARATOR	= new DocumentResultHeapComparator();
	static Comparator	DOC_SLOT_MATCH_COMPARATOR	= new DocumentSlotMatchComparator();
	static Comparator THE_ULTIMATE 	= new TheUltimateSearchComponentComparator();
	static Comparator FINAL_SCOPE_COMPARATOR  = new FinalScopeComparator();

}
