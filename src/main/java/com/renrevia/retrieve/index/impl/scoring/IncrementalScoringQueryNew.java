/*
 * Scores a set of search components, each a list of query strings with an importance level, into a
 * ranked list of answers, where an answer is a sentence, section or whole-document scope of a
 * matching document. Evaluation is lazy: the first call to evaluate, getResultList, hasNext,
 * getNext or getCurrentScore groups the components by collection and importance, evaluates their
 * queries from the highest importance down until enough documents are known, and then scores one
 * collection at a time. Within a collection, findMinDocs steps through documents in id order and
 * drops those whose highest possible score cannot reach the current cutoff.
 * finalPass_scoreScopesKwayNew then walks each remaining document's match ranges to score its
 * scopes and merges the best ones into the shared overall top list, whose lowest kept score feeds
 * back into the cutoff. After all collections, proximity is blended into the totals, and the
 * answers are sorted and exported.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.match.SimpleScoredRange;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.BogusIndexException;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.EncodedEntry;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexLog;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.KWayOperationNew;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.ResultList;
import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.SearchComponentQuery;
import com.renrevia.retrieve.index.UnstructuredResultList;
import com.renrevia.retrieve.index.WeightedTFIDFContributorSet;
import com.renrevia.retrieve.index.cache.LRUQueryCache;
import com.renrevia.retrieve.index.cache.SearchComponentCache;
import com.renrevia.retrieve.index.impl.DataOnlyQueryResult;
import com.renrevia.retrieve.index.impl.IMLQueryEvaluator;
import com.renrevia.retrieve.index.impl.IMLReducer;
import com.renrevia.retrieve.newIndex.CollectionDataStore;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.retrieve.newIndex.UnstructuredDataServiceImpl;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;
import com.renrevia.util.collections.DoubleWithIntIdHeap;
import com.renrevia.util.collections.DoubleWithObjectIdHeap;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.perf.PerfUtil;

import gnu.trove.THashSet;
import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntObjectHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IncrementalScoringQueryNew 
implements SearchComponentQuery, Serializable, Cloneable, ILogConstants {

	/**
	 * Serial Version ID 
	 */
	private static final long serialVersionUID = 8100L;
	/**
	 * Starting capacity of each per-importance component list built in populateCollectionScoring.
	 */
	int INITIAL_LIST_SIZE = 10;
	/**
	 * Highest collection id; the constructor replaces it with the data service's value, and cs
	 * gets one extra element so a collection id can index cs directly.
	 */
	int MAX_COLLECTION_ID = 400;
	/**
	 * Per-collection scoring state indexed by collection id; the scoring loops start at 1, and
	 * elements stay null for collections with no components.
	 */
	CollectionScoring cs[] = null;
	/**
	 * Set only when the request context holds "ONE_TERM_SEARCH" equal to "TRUE"; then a document
	 * stops being scanned once it already holds more than maxResultsPerDoc answers.
	 */
	boolean oneTermSearch = false;
	/**
	 * True when the relevance weight is positive; findMinDocs calls computeRelevance only then and
	 * otherwise sets the document's relevance to 0.
	 */
	boolean doRelevance = false;
	UnstructuredDataService uds = null;
	CollectionDataStore cds = null;
	/**
	 * Total document count of the collection being scored, refreshed per collection and used as
	 * the corpus size in the TF-IDF calls.
	 */
	int totalDocsForCollection = 1;
	/**
	 * Lowest importance level that must be evaluated before scoring; levels from 4 down to it form
	 * the top slots that drive document discovery, and lower levels form the remaining slots.
	 */
	int requiredImportance = 0;
	/**
	 * Collection being scored, set before each findMinDocs call; findMinDocs uses it to build
	 * unique ids and isBoostingSearchComponent uses it to look up slots.
	 */
	int currentCollection = 0;
	/**
	 * Importance id of the first non-booster component found with matches, or -1 until one is
	 * found; only components of that importance feed facet counting.
	 */
	int firstImportanceWithResults = -1;
	/**
	 * Document scoring errors in the current collection; reset per collection and compared with
	 * maxErrorCountPerCollection only to log, so scoring continues past the limit.
	 */
	int collectionErrorCount = 0;
	/**
	 * Candidate document filled by findMinDocs and read by the final pass; one reused instance
	 * when delayed documents are off, otherwise a fresh one per candidate because the heap keeps
	 * them.
	 */
	DocumentResultNew currentDoc = null;
	/**
	 * When true, every candidate of a collection first goes into a bounded heap, and scopes are
	 * scored afterwards for the kept documents only.
	 */
	boolean useDelayedDocs = false;
	int MAX_DELAYED_DOCS = 100;
	int MAX_DELAYED_TIED=10;
	
	KWayOperationNew kway = new KWayOperationNew();
	
	/**
	 * Capacity of the per-slot working arrays below; finalPass_scoreScopesKwayNew replaces them
	 * with larger ones when a document has more slots.
	 */
	int MAX_VECTORS = 500;
	/**
	 * Capacity of the arrays indexed by scoring id; grown in the final pass when there are more
	 * search components.
	 */
	int MAX_SEARCH_COMPONENTS = 2500;
	/**
	 * Capacity of the per-document best-answer arrays and of the sentence and section answer
	 * holders.
	 */
	int MAX_DOC_RESULTS = 200;
	/**
	 * Lower bound for the overall answer capacity; the constructor uses the larger of this and the
	 * requested maximum, so 25 requested gives 400 and 1000 requested gives 1000.
	 */
	int MAX_OVERALL_RESULTS = 400;
	int MAX_SUBTITLES = 100;
	/**
	 * Scope weights; the constructor overwrites them from the scoring input or the index
	 * parameters, and each multiplies the raw scores of its scope type before they compete for a
	 * document's best slots.
	 */
	double sentenceWeight = 1.0;
	double sectionWeight = .8;
	double documentWeight = .6;
	/**
	 * Gates detailed debug logging; the skip and scored counters below are only incremented under
	 * this flag.
	 */
	boolean uncommentEnabled = false;
	/**
	 * When true, the raw-score threshold is no longer recomputed from the overall results and
	 * findMinDocs compares totals against 0.
	 */
	boolean disableCutoffs = false;
	/**
	 * When true, the per-sentence and per-section upper-bound checks are skipped and every scope
	 * is treated as a candidate.
	 */
	boolean disableScopeCutoffs = false;
	/**
	 * When true, the ranges still unconsumed after the whole-document pass form a single
	 * document-level answer.
	 */
	boolean documentAnswersEnabled = false;
	/**
	 * With an SC cache present, this turns on cache writing at the end of the constructor.
	 */
	boolean useDynamicSCCacheEnabled = false;
	/**
	 * Per-document flags set once any range is added to the document-level or section answer
	 * holder; they gate whether those holders take part in a document's best answers.
	 */
	boolean documentAnswerValid = false;
	boolean sectionAnswerValid = false;
	/**
	 * When true, the score of the document title sentence (a sentence and title scope starting at
	 * offset 0) is folded into the document's implicit score instead of standing as its own
	 * answer.
	 */
	boolean inheritDocTitleEnabled = true;
	/**
	 * When true, non-document title sentences have their answer ids recorded in subTitles.
	 */
	boolean inheritSubTitleEnabled = false;
	/**
	 * Lets answers equal to the current per-document cutoff through (>= instead of >) and turns on
	 * the tie-breaking sort of a document's best answers.
	 */
	boolean documentTieBreakingEnabled = true;

	/**
	 * Capacity of each answer bucket heap, read from the index parameters.
	 */
	int MAX_ANSWERS_PER_BUCKET = 4;
	/**
	 * When true, each document's bucket id from the collection data store limits how many overall
	 * answers share a bucket; answers evicted from a bucket are removed from the overall list.
	 */
	boolean useAnswerBuckets = false;
	/**
	 * Size of the bucket heap array, set per collection to the answer bucket string table size
	 * plus one.
	 */
	int MAX_ANSWER_BUCKETS = 100;
	/**
	 * One heap per bucket id, created on first use; the ids stored are overall answer indexes plus
	 * one.
	 */
	DoubleWithIntIdHeap answerBuckets[] = null; 
	
	/**
	 * Answer holders reused for every document: one whole-document answer, the section answers and
	 * the sentence answers; each is reset at the start of finalPass_scoreScopesKwayNew.
	 */
	KWayDocResults documentLevelAnswer = new KWayDocResults(1,false,false);
	KWayDocResults sectionAnswers = new KWayDocResults(MAX_DOC_RESULTS,false,false);
	KWayDocResults docAnswers = new KWayDocResults(MAX_DOC_RESULTS,false,false);
	/**
	 * Every answer that reached the overall list for any document; its indexes are the values held
	 * in maxOverallAnswers.
	 */
	KWayOverallResults allAnswers;
	/**
	 * Answer ids of subtitle sentences for the current document; addSubTitle doubles its size when
	 * full.
	 */
	int subTitles[] = new int[MAX_SUBTITLES];
	int currentSubTitleIndex = 0;
	//used in the final loop through the slots
	int frontStarts[] = new int[MAX_VECTORS];
	int frontEnds[] = new int[MAX_VECTORS];
	int pos[] = new int[MAX_VECTORS];
	int processedCount[] = new int[MAX_VECTORS];
	int sizes[] = new int[MAX_VECTORS];
	EncodedEntry kwayMatches[] = new EncodedEntry[MAX_VECTORS];
	/**
	 * Highest slot score already credited per scoring id, for the current sentence, the whole
	 * document, the current section and the document-level answer; a component only ever adds the
	 * difference between a better slot score and what it already gave, so it never counts twice in
	 * one scope.
	 */
	int scScored[] = new int[MAX_SEARCH_COMPONENTS];
	int scScoredForDoc[] = new int[MAX_SEARCH_COMPONENTS];
	int scScoredForSection[] = new int[MAX_SEARCH_COMPONENTS];
	int scScoredForDocumentLevel[] = new int[MAX_SEARCH_COMPONENTS];
	/**
	 * Best answers of the current document, kept in descending score order; each answer is encoded
	 * with its type (0 sentence, 1 section, 2 document) in the top bits and its number in the low
	 * 28 bits.
	 */
	int maxDocScores[] = new int[MAX_DOC_RESULTS];
	int maxDocAnswers[] = new int[MAX_DOC_RESULTS];
	/**
	 * Best answers over all documents in descending total score, holding allAnswers indexes; both
	 * arrays are sized in the constructor.
	 */
	double maxOverallScores[];
	int maxOverallAnswers[];
	/**
	 * Receives one offset of an answer from getOffsetInfo; the first three entries are the range
	 * start, its length and the slot index, and all four are passed on to allAnswers.add.
	 */
	int info[] = new int[4];
	/**
	 * Score of the last kept answer of the current document once maxResultsPerDoc answers are
	 * held, otherwise -1; insertAnswer and the final pass compare new scores with it.
	 */
	int minMaxScore = -1;
	int currMaxDocScoresCount;
	int currMaxOverallScoresCount;
	//Cutoff cache for document scores based on overall results
	double minMaxTotalScore = 0;
	/**
	 * minMaxTotalScore turned into raw search units for the current collection: ((minMaxTotalScore
	 * - adjustFactor) / search weight) * normalizer - 1. With 0.9, 0.5, 0.5 and 1000 this is (0.4
	 * / 0.5) * 1000 - 1 = 799.
	 */
	int minMaxThreshold = 0;
	/**
	 * Sum of the recency and relevance weights; subtracting it before the conversion lowers the
	 * raw threshold so a document is not cut only because its recency and relevance terms are left
	 * out of the raw score.
	 */
	double adjustFactor = 0;
	/**
	 * Largest boost one scope can gain: the title boost maximum plus the larger of the section and
	 * sentence reoccurrence maxima; it is added to normalizers and upper bounds so boosts cannot
	 * lift a pruned document over the cutoff.
	 */
	int maxBoost = 0;
	int skippedDocsPass1 = 0;
	int skippedDocsPass2 = 0;
	int skippedDocsPass3 = 0;
	int skippedCollection= 0;
	int skippedCollectionsError = 0;
	int skippedRestOfDoc = 0;
	int skippedDocsError = 0;
	int skippedSentence = 0;
	int skippedSection = 0;
	/**
	 * Error count at which a collection is reported as having too many scoring errors; defaults to
	 * 10.
	 */
	int maxErrorCountPerCollection = 10;
	int topCandidateCount = 0;
	int candidatesScoredCount = 0;
	int sentencesScoredCount = 0;
	int sectionsScoredCount = 0;
	/**
	 * Copies of documents that produced at least one answer, gathered only with
	 * testDriveVerbosity; the count doubles as the candidate index passed to the answer holders.
	 */
	List testDriveDocuments = null;
	int testDriveDocumentCount = 0;

	/**
	 * Sorted in the constructor; populateCollectionScoring then gives each component its list
	 * index as its scoring id, so the sort fixes those ids.
	 */
	List searchComponents;
	RelativeWeights weights;
	String ruleID;
	int maxResults;
	/**
	 * When true, evaluateUntilMaxDocuments keeps descending importance levels until maxResults
	 * documents are known, and facet counts are flagged as possibly incomplete.
	 */
	boolean guarenteeMaxResults = true;
	int maxResultsPerDoc;
	/**
	 * Makes evaluation run only once per instance.
	 */
	boolean imlEvaluated = false;
	/**
	 * Iteration state for hasNext and getNext; the list is filled only on the testDriveVerbosity
	 * path, and scoreResultsNew resets the cursor to 0.
	 */
	List currentResults = null;
	int currentResult = -1;

	int maxSubTitleScoreContribution = 0;
	
	
	/**
	 * Sum of baseline TF-IDF values of the collection's TF contributor slots, starting at .01 so
	 * computeRelevance never divides by zero.
	 */
	double tokenTFIDFNormalizer = .01;
	boolean tfidfEnabled = true;
	/**
	 * A slot counts as a TF-IDF contributor only when its component's rule id equals one of these
	 * two ids and its slot score equals TFSlot.
	 */
	String TFRuleIDKeyword = "";
	String TFRuleIDNL = "";
	int TFSlot =7;
	/**
	 * Boost added when a component reoccurs in the same sentence or section or occurs in the
	 * document title; the Max fields cap the running boost total within one scope.
	 */
	int boostReoccurInSentence = 0;
	int boostReoccurInSection = 0;
	int boostOccurInTitle = 0;
	
	int boostReoccurInSentenceMax = 0;
	int boostReoccurInSectionMax = 0;
	int boostOccurInTitleMax = 0;
	
	/**
	 * Controls whether evaluateIML reads from and writes to the search component cache.
	 */
	boolean isSCCacheEnabled = true;
	/**
	 * Read from the query cache; when true, evaluation only fills the cache for every component
	 * and no scoring is done.
	 */
	boolean isDoingSCCCreation =false;
	
	boolean proximityEnabled = true;
	
	/**
	 * Intra-document tie-break settings: how many best scopes are re-sorted (-1 for all) and the
	 * weights of proximity, shorter sentence length and earlier position.
	 */
	int maxScopesToTieBreak;
	double intraDocSentenceSizeWeight;
	double intraDocProximityWeight;
	double intraDocPositionWeight;
	
	/**
	 * When true, a component's query list is reduced with IMLReducer before evaluation.
	 */
	boolean reduceSCSlots = false;

	boolean requireAnswerForEachCollection = false;
	
	boolean sectionsEnabled = false;
	
	// If this is true, facet counting is done by scoring.
    boolean countFacets = true;
    
    /**
     * Exponent chosen so that maxWordsInSentence raised to it equals 1/(1 - sentenceProximity);
     * with 0.5 and 64 words it is log 2 / log 64, about 0.167.
     */
    double proximityExponent = 1.0;
    
    /**
     * Tie-break proximity of an answer, keyed by its allAnswers index.
     */
    TIntFloatHashMap computedProximities = new TIntFloatHashMap();

	//debugging
	int nextSC_iml = 0;
	/**
	 * Optional per-collection-name match restriction; evaluateIML keeps only the parts of each
	 * result that overlap it.
	 */
	Map candidateRangeResults;
	boolean navigationCountNotComplete = false;
	String facetRestriction = null;
	
	/**
	 * For testDriveVerbosity only, keyed by document unique id: the slots that contributed
	 * implicitly to the whole document, and flat triples (slot, range start, range end) for title
	 * sentence matches.
	 */
	TIntObjectHashMap implicitSearchComponentsPerDoc = null;
	TIntObjectHashMap implicitSearchComponentOffsetsPerDoc = null;
	
	Language language;

	/**
	 * Passed to facet counting as the purpose of the request.
	 */
	int purpose = -1;
	
	/**
	 * Detailed timing and parameter events are logged when the log severity is at least this
	 * level.
	 */
	int verboseSeverity = 3;
	boolean verbose = false;
	/**
	 * True when the context allows DEBUG_SCORING_RESULT and the log severity is at least 3; it
	 * switches results to the detailed ScoringResult path.
	 */
	boolean testDriveVerbosity = false;
	/**
	 * Timing and count values reported by logTiming.
	 */
	long elapsed_IMLEval = 0, elapsed_remainingIML = 0, elapsed_getCandidates = 0, elapsed_getHypercommonCandidates = 0;
	long elapsed_pass1_tfidf = 0, elapsed_pass2_docScore = 0, elapsed_pass3_total = 0;
	long elapsed_pass3_conversion = 0;
	long elapsed_pass3_scopes = 0;
	long elapsed_pass3_scopes_kway = 0;
	long elapsed_pass3_implicitMatches = 0;
	long elapsed_scoringTotal = 0;
	long elapsed_scCacheLoading = 0;
	int scoreCount_docs = 0, scoreCount_scopesFinal = 0, candidateCount_initial = 0, candidateCount_initial2 = 0, candidateCount_pass2 = 0, heuristicCutoffCount = 0;
	int scCache_hitCount = 0;

	/**
	 * Index service, fetched on first use through service().
	 */
	transient IndexService service = null;

	WeightedTFIDFContributorSet tfidfContributors = null;

    public static final String[] TIMING_PROPERTIES =
    {
        "Time-IML",
        "Time-getCandidates",
        "Time-getHypercommonCandidates",
        "Time-TFIDF",
        "Time-Document Scores",
        "Time-Scope Scoring",
        "Time-Result Conversion",
        "Time-Scope Retrieval",
        "Time-Scope Loading",
        "Time-Scope Cutoff",
        "Time-Scoring Total",
        "Time-SC Cache Loading",
        "DocCount-Initial",
        "DocCount-Pass1",
        "DocCount-Pass2",
        "Heuristic Cutoff",
        "Scopes Retrieved",
        "Scopes Scored",
        "Docs Scored",
        "SC Cache Hit Count",
        "SC Count"
    };

	/**
	 * Creates a scoring query from the Scoring Input information
	 * @param input Scoring information structure
	 */
	public IncrementalScoringQueryNew(ScoringInput input) {
		// Purpose is only passed on to facet counting.
		purpose = input.getPurpose();
	    Execution context = Execution.context();
	    uds = context.getUDS();
        weights = input.getWeights();
		language = input.getLanguage();
        // Proximity blending and TF-IDF relevance are turned off when their weights are zero.
        proximityEnabled = weights.getProximity()>0;
        tfidfEnabled = (weights.getRelevance()>0 && weights.getTFIDF()>0);
        tfidfContributors = input.getTFIDFContributors();
 		navigationCountNotComplete = input.isNavigationCountNotComplete();
 		facetRestriction = input.getFacetRestriction();
 		doRelevance = (this.weights.getRelevance() > 0);
 		// Only the exact string "TRUE" enables one-term mode; null or any other value leaves it
 		// off.
 		String oneTermSearchString = (String) Execution.context().getRequestContext().get("ONE_TERM_SEARCH");
 		
 		if(oneTermSearchString!=null  && oneTermSearchString.compareTo("TRUE")==0) {
 			oneTermSearch = true;
 		}	
 		adjustFactor = weights.getRelevance() + weights.getRecency();
 		// Assumes the query cache of the data service is an LRUQueryCache; otherwise this cast
 		// throws.
 		isDoingSCCCreation = ((LRUQueryCache)Execution.context().getUDS().getQueryCache()).isDoingSCCCreation();
 		this.candidateRangeResults = input.getCandidates();
 		// Resolves negative maximums to index parameter defaults before the overall arrays are
 		// sized.
 		this.setMaxResults(input.getMaxResults(), input.getMaxResultsPerDoc());
 		// Uses the raw requested maximum, so a negative request also gets the 400 floor.
 		int maxOverallResultsConfig = input.getMaxResults();
 		if(maxOverallResultsConfig<MAX_OVERALL_RESULTS)
 			maxOverallResultsConfig = MAX_OVERALL_RESULTS;
 		
 		allAnswers = new KWayOverallResults(maxOverallResultsConfig);
 		maxOverallScores = new double[maxOverallResultsConfig];
 		maxOverallAnswers = new int[maxOverallResultsConfig];
    	this.searchComponents = input.getSearchComponents();
    	// Must come before populateCollectionScoring, which assigns scoring ids in list order.
    	Collections.sort(searchComponents,Scoring.THE_ULTIMATE);
    	ScopeWeights scopeWeights;
    	verbose = context.log().severity() >= verboseSeverity;
    	// Detailed results need both the debug permission and log severity 3 or higher.
    	testDriveVerbosity = context.isOperationAllowed(ExecutionOperation.DEBUG_SCORING_RESULT) && context.log().severity() >= 3;

    	// If the index parameters cannot be read, the exception is logged and the fields below
    	// keep their defaults.
    	try
        {
            IndexParameters params = service().getParams();
            sectionsEnabled = params.isSectionResultsEnabled();
            documentAnswersEnabled = params.isDocumentResultsEnabled();
            useDynamicSCCacheEnabled = params.isDynamicSCCacheEnabled();    
            reduceSCSlots = params.isReduceSCSlotsEnabled();
            guarenteeMaxResults = params.isGuarenteeMaxResultsEnabled();
            uncommentEnabled  = params.isUncommentEnabled();
            useAnswerBuckets = params.isAnswerBucketsEnabled();
            MAX_ANSWERS_PER_BUCKET = params.getMaxAnswersPerBucket();
            this.useDelayedDocs = params.isDelayedDocsEnabled();
            MAX_DELAYED_DOCS = params.getMaxDelayedDocs();
            MAX_DELAYED_TIED=params.getMaxDelayedTied();
            requireAnswerForEachCollection = service.getParams().requireAnswerForEachCollection();
    		double sentenceProximity = params.getSentenceProximity();
    		int maxWordsInSentences = params.getMaxWordsInSentence();
    		// Example: sentenceProximity 0.75 and 16 words gives log 4 / log 16 = 0.5.
    		proximityExponent = Math.log((double)1/(1-sentenceProximity))/Math.log((double)maxWordsInSentences);
    		maxScopesToTieBreak = params.getMaxScopesToTieBreak();
    		intraDocSentenceSizeWeight = params.getIntraDocSentenceSizeWeight();
    		intraDocProximityWeight = params.getIntraDocProximityWeight();
    		intraDocPositionWeight = params.getIntraDocPositionWeight();

            TFRuleIDKeyword = params.getTFRuleIDKeyword();
            TFRuleIDNL = params.getTFRuleIDNL();
            TFSlot = params.getTFSlotID();
            this.boostOccurInTitle = params.getTitleBoost();
            this.boostReoccurInSentence = params.getSentenceReoccurrenceBoost();
            this.boostReoccurInSection = params.getSectionReoccurrenceBoost();
            this.boostOccurInTitleMax = params.getTitleBoostMax();
            this.boostReoccurInSentenceMax = params.getSentenceReoccurrenceBoostMax();
            this.boostReoccurInSectionMax = params.getSectionReoccurrenceBoostMax();
            // Falls back to 10 when the threshold is not configured.
            maxErrorCountPerCollection = params.getThreshold("maxErrorCountPerCollection",10);
            // Example: title max 20, section max 10 and sentence max 15 gives 20 + 15 = 35.
            maxBoost = boostOccurInTitleMax + Math.max(boostReoccurInSectionMax, boostReoccurInSentenceMax);
            
            // Assumes the data service is an UnstructuredDataServiceImpl to read its highest
            // collection id.
            MAX_COLLECTION_ID = ((UnstructuredDataServiceImpl)Execution.context().getUDS()).maxCollectionId;
            this.cs = new CollectionScoring[MAX_COLLECTION_ID+1];
            
            // use scopeWeights from input if given, otherwise use params
            scopeWeights = input.getScopeWeights();
            // Scope weights passed in with the input take priority over the index parameters.
            if(scopeWeights == null) {
            	sectionsEnabled = params.isSectionResultsEnabled();
            	sectionWeight = params.getScopeSectionWeight();
            	sentenceWeight = params.getScopeSentenceWeight();
            	documentWeight = params.getScopeDocumentWeight();
            } else {
            	this.sectionsEnabled = scopeWeights.includeSections;
            	this.sectionWeight = scopeWeights.sectionWeight;
            	this.sentenceWeight= scopeWeights.sentenceWeight;
            	this.documentWeight= scopeWeights.documentWeight;
            }
        }
        catch (IndexException e)
        {
        	context.log().event (0, "Index Exception", e);
        }
    	// Debug logging of the whole scoring input.
    	if (uncommentEnabled)
        {
        	ScoreLogEvents.logScoreDebugMessage("Printing Scoring Input");
        	ScoreLogEvents.logScoreDebugMessage(input.toString());
        }
    	// Caching of evaluated results is only switched to write mode when the service has an SC
    	// cache and dynamic caching is enabled.
    	if(Execution.context().getUDS().doesHaveSCCache() && this.useDynamicSCCacheEnabled) { 
    		((LRUQueryCache)Execution.context().getUDS().getQueryCache()).setWriteCache(true);
    	}
    }

    @Override
	public WeightedTFIDFContributorSet getTFIDFContributors() { return tfidfContributors; }
	
	/**
	 * Drops references to components, answer holders and working arrays so they can be collected;
	 * scoreResultsNew calls it when there are no components, and no scoring call on this object
	 * can work afterwards.
	 */
	public final void release()
	{
		searchComponents = null;
		currentResults = null;
		tfidfContributors = null;
		allAnswers = null;
		docAnswers = null;
		sectionAnswers = null;
		documentLevelAnswer = null;
		frontStarts = null;
		frontEnds = null;
		pos = null;
		sizes = null;
		scScored = null;
		scScoredForDoc = null;
		scScoredForDocumentLevel = null;
		scScoredForSection = null;
		maxDocScores = null;
		maxDocAnswers = null;
		maxOverallScores = null;
		maxOverallAnswers = null;
		info = null;
		kway = null;
		cs = null;
		implicitSearchComponentsPerDoc = null;
		implicitSearchComponentOffsetsPerDoc = null;
	}
	
    /**
     * Logs one INDEX_SCORING_TIMING event when verbose; the single-threaded time is the total
     * minus the remaining query evaluation time.
     */
    public final void logTiming()
    {
        Log log = Execution.context().log();
        if(log != null && verbose)
        {
            int scs = ( this.searchComponents == null ? -1 : this.searchComponents.size() );
            log.event(verboseSeverity, "INDEX_SCORING_TIMING", new Object[] {
                    // SC Count
                    new Integer(scs),
                    // IML Eval Time
                    PerfUtil.formatTime(elapsed_IMLEval + elapsed_remainingIML),
                    // working set formation time
                    PerfUtil.formatTime(elapsed_getCandidates),
                    // working set evaluation time
                    PerfUtil.formatTime(elapsed_getHypercommonCandidates),
                    // pass 1
                    PerfUtil.formatTime(elapsed_pass1_tfidf),
                    // pass 2
                    PerfUtil.formatTime(elapsed_pass2_docScore),
                    // pass 3
                    PerfUtil.formatTime(elapsed_pass3_scopes),
                    // single threaded scoring time
                    PerfUtil.formatTime(elapsed_scoringTotal - elapsed_remainingIML),
                    // total scoring time
                    PerfUtil.formatTime(elapsed_scoringTotal),
                    // size of working set
                    new Integer(scoreCount_docs),
                    // # candidates pulled
                    new Integer(candidateCount_initial),
                    // size of hypercommon working set
                    new Integer(candidateCount_initial2),
                    // # candidates after hypercommon pass
                    new Integer(candidateCount_pass2),
                    // # candidates cut by threshold
                    new Integer(heuristicCutoffCount),
                    // SCC Hit Count
                    new Integer(scCache_hitCount),
                    // SC Count
                    new Integer(this.searchComponents.size()),
                    //SC Cache Loading time
                    PerfUtil.formatTime(elapsed_scCacheLoading),
                    //Scopes Scored
                    new Integer(scoreCount_scopesFinal)
           });
    }
    
	}
	
	/**
	 * Logs the scoring inputs twice: as one text line under uncommentEnabled and as a positional
	 * INDEX_SCORING_PARAMETERS event when verbose; -1 fills the fields this class does not
	 * compute.
	 */
	public final void logParameters() {
		// Log parameters.
		if(uncommentEnabled) {
			ScoreLogEvents.logScoreDebugMessage("Logging Paramaters");
			StringBuffer sb = new StringBuffer();
			int scs = ( this.searchComponents == null ? -1 : this.searchComponents.size() );
			sb.append("Index Service Scoring Parameters. Search Component Count: " + scs);
			sb.append(", Hypercommon Threshold: " + -1);	// -1 keeps the format
			sb.append(", Sections Enabled: " + sectionsEnabled);
			sb.append(", TFIDF Enabled: " + tfidfEnabled);
			sb.append(", Max Results: " + maxResults);
			sb.append(", Max Results Per Doc: " + maxResultsPerDoc);
			sb.append("; Weights -- Search: " + weights.getSearch());
			sb.append(", Recency: " + weights.getRecency());
			sb.append(", Relevance: " + weights.getRelevance());
			sb.append(", Page Rank: " + weights.getPageRank());
			sb.append(", TFIDF: " + weights.getTFIDF());
			sb.append("; Scope Weights -- Sentence: " + this.sentenceWeight);
			sb.append(", Section: " + this.sectionWeight);
			sb.append(", Document: " + this.documentWeight);
			Execution.context().log().event(verboseSeverity, "EH_SCORING_INPUTS", new Object[] { sb.toString() });
		}
		Log log = Execution.context().log();
        if(log != null && verbose)
        {
            int scs = ( this.searchComponents == null ? -1 : this.searchComponents.size() );
            log.event(verboseSeverity, "INDEX_SCORING_PARAMETERS", new Object[] {
                // SC Count: 0
                new Integer(scs),
                // Hyper Threshold: 1
                new Integer(-1),
                // sections enabled: 2
                Boolean.valueOf(sectionsEnabled),
                // tfidf enabled: 3
                Boolean.valueOf(tfidfEnabled),
                // max results: 4
                new Integer(maxResults),
                // max results per doc: 5
                new Integer(maxResultsPerDoc),
                // search scoring weight: 6
                new Double(weights.getSearch()),
                // recency value: 7
                new Double(weights.getRecency()),
                // relevance weight: 8
                new Double(weights.getRelevance()),
                // page rank weight: 9
                new Double(weights.getPageRank()),
                // tfidf weight: 10
                new Double(weights.getTFIDF()),
                // token relevance weight: 11
                new Double(weights.getTokenRelevance()),
                // sense relevance weight: 12
                new Double(weights.getSenseRelevance()),
                // stem relevance weight: 13
                new Double(weights.getStemRelevance()),
                // max of doc frequency weight: 14
                new Double(weights.getDocFrequencyMaxWeight()),
                // sum of doc frequency weight: 15
                new Double(weights.getDocFrequencySumWeight()),
                // sentence weight: 16
                new Double(this.sentenceWeight),
                // document weight: 17
                new Double(this.documentWeight),
                // section hit count: 18; -1 for now
                new Integer(-1)
           });
        }
	}
	
	public void setRuleID(String id) {ruleID = id;}
	
	public String getRuleID() {return ruleID;}
	
	public RelativeWeights getRelativeWeights() {return weights;}
	
	public int getMaximumResultCount() {return maxResults;}

	public void evaluate() throws IndexException
	{
		evaluateIfNecessary();
	}
	
	/**
	 * The test-drive path returns the detailed results; otherwise the answer list is cut to the
	 * smaller of maxResults and the number of overall answers.
	 */
	public UnstructuredResultList getResultList() throws IndexException
	{
		evaluateIfNecessary();
        if (testDriveVerbosity)
        {
            return new ScoringResultList(currentResults);
        }
        else
        {
            return new KWayResultList(allAnswers, Math.min(maxResults, currMaxOverallScoresCount));
        }
	}
	
	public double getCurrentScore() throws IndexException
	{
		evaluateIfNecessary();
		// Double.MIN_VALUE is the smallest positive double, not a negative value, so an empty
		// result still reports a score just above zero.
		double score = Double.MIN_VALUE;
		if(currentResults.size()>0) {
	    	score = ((ScoringResult)currentResults.get(currentResult)).getScore();
	    }
	    return score;
	}
	
	public boolean hasNext() throws IndexException
	{
		evaluateIfNecessary();
	    // The cursor is valid while it is below the list size.
	    return (currentResults != null && currentResults.size() > 0 && currentResult < currentResults.size());
	}
	
	/**
	 * Returns the result at the cursor and then advances it; an empty list resets the cursor to -1
	 * and returns null.
	 */
	public ScoringResult getNext() throws IndexException
	{
		evaluateIfNecessary();
		if(currentResults.size() == 0) {
	    	currentResult = -1;
	    	return null;
	    }
	    return (ScoringResult)currentResults.get(currentResult++);
	}
	
	/**
	 * A negative maximum means "use the index default"; when the parameters cannot be read, 25
	 * results overall and 1 per document are used.
	 */
	private void setMaxResults(int maxResults, int maxResultsPerDoc)
	{
		if(maxResults < 0){
    		try {
                this.maxResults = service().getParams().getMaxResults();
            } catch (IndexException e) {
                this.maxResults = 25;
            }
    	} else {
    		this.maxResults = maxResults;
    	}
    	try{
	    	if(maxResultsPerDoc >= 0)
	    		this.maxResultsPerDoc = maxResultsPerDoc;
	    	else this.maxResultsPerDoc = service().getParams().getMaxResultsPerDoc();
	    }catch (IndexException e){
	    	this.maxResultsPerDoc = 1;
	    }
	}

    /**
     * The service is looked up from the execution context once and then reused.
     */
    private final IndexService service() throws IndexException
    {
        if(service == null)
            service = Execution.context().index();
        return service;
    }
	
	/**
	 * Performs the actual evaluation of the search components included in this aggregate query 
	 * @throws IndexException 
	 */
	private final void evaluateIfNecessary() throws IndexException
	{
		// Runs at most once; returns early without scoring when there are no components.
		int scCount;
		if(!imlEvaluated) {
			try {
				if(searchComponents.size() == 0) {
					ScoreLogEvents.recordNoSearchComponents();
					imlEvaluated = true;
					return;
				}
				// Normal path: group, evaluate until enough documents, then score; the
				// cache-creation path only evaluates every component so its results reach the
				// cache.
				if(!isDoingSCCCreation) {
					populateCollectionScoring();
					evaluateUntilMaxDocuments();
					imlEvaluated = true;
					if(verbose) {
						logParameters();
						long start = System.currentTimeMillis();
		                // When verbose, the scoring time is measured around scoreResultsNew.
		                scoreResultsNew();
		                elapsed_scoringTotal = System.currentTimeMillis() - start;
		            } else {
		            	scoreResultsNew();
		            }
					if(verbose)logTiming();					
				} else  {
					scCount = searchComponents.size();
		        	for(int i = 0; i < scCount; i++) {
		        		SearchComponent sc = (SearchComponent)searchComponents.get(i);
		        		evaluateIML(sc,false);
		        	}
					imlEvaluated = true;
				}		
			} catch (IndexException e) {
				ScoreLogEvents.logScoreDebugMessage("Exception in evaluateIfNecessary " +e.toString());
				throw e;
			}
			
		}
	}

	/**
	 * Evaluates the importance levels of all collections, from the highest
	 * importance down, until enough documents are guaranteed.
	 * @throws IndexException 
	 * 
	 */
	private final void evaluateUntilMaxDocuments() throws IndexException {
		// The importance id starts at 5 and is decremented before use, so levels 4, 3, 2, 1 and 0
		// are evaluated in that order. After each level the growth in each collection's
		// maxDocumentCount is added up; for example with maxResults 10, level 4 raising collection
		// 1 to 6 and level 3 raising it to 12 gives 6 then 12, so evaluation stops with
		// requiredImportance 3.
		int collectionCount = cs.length;
	    int guarenteedCount = 0;
	    int impId = 5;
	    int requiredAmount;
	    
	    //if guarenteed max results is set we want to evaluate levels
	    //until there are max results
	    if(guarenteeMaxResults) {
	    	// With the guarantee, levels are evaluated until maxResults documents are known;
	    	// without it one known document is enough.
	    	requiredAmount = maxResults;
	    }
	    else requiredAmount = 1;
	    
	    try {
	    	while(guarenteedCount < requiredAmount && impId >= 0) {
		    	impId--;
		    	if(impId < 0)
		    	{
		    		requiredImportance = 0;
		    		break;
		    	}
				// Collection 0 is skipped; a collection without components is null and contributes
				// nothing.
				for(int i = 1; i < collectionCount; i++) {
					if(cs[i] != null) {
						int prevMaxCount = cs[i].maxDocumentCount;
						this.evaluateIML(i,impId,true);
						guarenteedCount += cs[i].maxDocumentCount-prevMaxCount;
					}		
					if(guarenteedCount >= this.maxResults) 
						break;
				}
				// Records the deepest level evaluated so far; scoring later treats levels down to
				// it as top slots.
				requiredImportance = impId;
	    	}
	    } catch (IndexException e) {
			ScoreLogEvents.logScoreDebugMessage("Exception in evaluateUntilMaxDocuments " +e.toString());
			throw e;
		}
		
	}
	
	/**
	 * Assigns each component its scoring id (list index) and collection id, and files components
	 * of importance 0 to 4 by collection and importance; others are left out of scoring. Each
	 * component's top score is added to its level's maximum and to the collection normalizer.
	 * Example: level 4 top scores 100 and 50, level 2 top score 30 and maxBoost 35 give
	 * maxImportanceScore[4] 150, [2] 30 and normalizer 215.
	 */
	private final void populateCollectionScoring() {
			int scCount = searchComponents.size();
	    	for(int i = 0; i < scCount; i++) {
	    		SearchComponent sc = (SearchComponent)searchComponents.get(i);
	    		int collectionId = Execution.context().getUDS().getCollectionId(sc.getCollectionName());
	    		sc.setScoringID(i);
	    		sc.setCollectionID(collectionId);
	    		SearchComponent.Importance importance = sc.getImportance();
	    		int importanceId = importance.getId();
	    		if(importanceId <= 4) {
	    			int topScore = importance.topScore();
	    			if(cs[collectionId] == null)
	    				cs[collectionId] = new CollectionScoring(collectionId);
	    			if(cs[collectionId].importanceSCs[importanceId] == null) 
	    				cs[collectionId].importanceSCs[importanceId] = new ArrayList(INITIAL_LIST_SIZE);
					cs[collectionId].importanceSCs[importanceId].add(sc);
					cs[collectionId].maxImportanceScore[importanceId]+=topScore;
					cs[collectionId].normalizer += topScore;
	    		}
	    	}
	    	int count = cs.length;
	    	for(int i = 0; i < count; i++) {
	    		if(cs[i] != null) {
	    			// Need to add in the maximum bonus to the normalizer
	    			// in order to stop the normalizer from going below a
	    			// guaranteed reachable threshold.
	    			cs[i].normalizer += this.maxBoost;
	    			// Continuing the example, the cumulative sums become 35, 35, 65, 65 and 215
	    			// for levels 0 to 4.
	    			updateSumMax(i);
	    			// Counts are stored separately so loops can use them without touching lists
	    			// that stay null.
	    			for(int j = 0; j < 5 ;j++) {
	    				if(cs[i].importanceSCs[j] != null) {
	    					cs[i].importanceSCCounts[j] = cs[i].importanceSCs[j].size();
	    				}
	    			}
	    		}
	    	}
	}
	
	/**
	 * Must be rerun whenever maxImportanceScore changes, because the upper bounds used for pruning
	 * read only these cumulative sums.
	 */
	private final void updateSumMax(int collectionId) {
		int currentSum = 0;
		//sumMaxImportanceScoreBelow[j] holds the sum of the max scores of
		//importances 0 to j plus the max reoccurrence boost.
		for(int j = 0; j < 5;j++) {
			currentSum += cs[collectionId].maxImportanceScore[j];
			cs[collectionId].sumMaxImportanceScoreBelow[j]=currentSum+this.maxBoost;
		}
	}
	
	private final void dumpCS() {
		int count = cs.length;
		System.err.println("CS DUMP");
		for(int i = 1; i < count; i++) {
			if(cs[i] != null)	 System.err.println(cs[i].toString());
			else System.err.println("COLLECTION " + i +": NULL");
		}
		System.err.println("END CS DUMP");
	}
		
	/**
	 * Evaluates every component of one importance level in one collection and records that level
	 * as the last one evaluated; a level without components has count 0 and only updates the
	 * record.
	 */
	private final void evaluateIML(int collectionId, int impId,boolean useForFacets) throws IndexException{
		int count = cs[collectionId].importanceSCCounts[impId];
		for(int i = 0; i < count; i++) {
			SearchComponent sc =(SearchComponent)cs[collectionId].importanceSCs[impId].get(i);
			evaluateIML(sc,useForFacets);
		}
		cs[collectionId].lastImportanceEvaluated = impId;
	}
	
	/**
	 * Evaluates the IML of a specific search component
	 * @param sc
	 * @throws IndexException 
	 */
	
	private final void evaluateIML(SearchComponent sc,boolean useForFacets) throws IndexException {
		// Gets a component's results from the cache or by evaluating each query string, applies
		// any navigation restriction, and raises the collection's maxDocumentCount for non-booster
		// components. The result list keeps one element per query string, with null for
		// duplicates, empty strings, failures and queries without matches, so a result's position
		// stays equal to its slot number.
		try {
			String iml, collection;
            int collectionID = sc.getCollectionID();
			collection  = sc.getCollectionName();
			List queries = sc.getEntries();
			int localMaxDocCount=0;
			// Reduction runs before the cache lookup and before evaluation.
			if(reduceSCSlots) queries = IMLReducer.reduceUnparsed(queries,language);
			
			List results;
			SearchComponentCache cache = (SearchComponentCache)Execution.context().getUDS().getQueryCache();
			
			if(isSCCacheEnabled) {
				if(verbose) {
					long scLoadStart = System.currentTimeMillis();
					results = cache.get(sc);
					elapsed_scCacheLoading += System.currentTimeMillis() - scLoadStart;
				} else results = cache.get(sc); 
			}
			else results = null;
			// Cache miss: evaluate and then store.
			if(results == null) {
				results = new ResultList(queries.size());
				sc.setResults(results);
				THashSet imls = new THashSet(10);
				for(int i = 0; i <queries.size(); i++) {
					iml = (String)queries.get(i);
					// A repeated query string gets a null element, so only its first occurrence is
					// scored.
					if(imls.contains(iml))
						results.add(null);
					else {
						imls.add(iml);
						//This should handle if a null value or empty string is given
						if(iml ==null || iml.length()==0) {
							results.add(null);
							continue;
						}
						IndexQueryResult result = null;
						// A BogusIndexException stops the whole component, leaving later slots out
						// of the list; any other exception is logged and that slot becomes null.
						try {
							if(verbose) {
								long evalstart = -1;
								long evalend = -1;
								evalstart = System.currentTimeMillis();
								result = service().evaluateUnscored(iml, collection, language);
								int docCount = result==null?0:result.getData().getDocumentCount();
								int vectorSize = result==null?0:(int)result.getData().getByteCount();
								evalend = System.currentTimeMillis();
								Execution.context().log().event(verboseSeverity, "EH_IML_EVAL_TIMING",
										new Object[]{new String(iml), new Short((short)sc.getScoringID()), new Short((short)i),
										new Integer((int)(evalend - evalstart)), new Integer(docCount), new Integer(vectorSize)});
								IndexLog.debugSearchComponentIML(collection, sc, i, evalstart, evalend, docCount, vectorSize);
							} else result = service().evaluateUnscored(iml, collection, language);
						} catch (BogusIndexException e) {
							// stop evaluating the remaining IML of this search component
							break;
						} catch (Exception e) {
							logIMLError(iml, sc,e);
							// attempt to keep going.
							result = null;
						}
						if(result == null) {
							results.add(null);
							continue;
						}
						MatchLite data = result.getData();
						
						int matchedDocCount = data.getDocumentCount();
						// Do NOT include an SC in the results if it has no results for that collection
						if(matchedDocCount == 0) {
							results.add(null);
							continue;
						}
						
						results.add(result);
						// Tracks the largest single-slot document count as the component's matched
						// document count.
						if(matchedDocCount>localMaxDocCount) localMaxDocCount = matchedDocCount;
					}
				}
					//document count must be set before navigation restrictions are applied
					if(localMaxDocCount > sc.getMatchedDocumentCount()) {
						sc.setMatchedDocumentCount(localMaxDocCount);
						((ResultList)results).setDocCount(localMaxDocCount);
					}
					// Runs on the freshly evaluated list before it is put into the cache.
					this.kway.subtract((ResultList)results);
					if(isSCCacheEnabled)cache.put(sc,results);
			}
			else {
				// Cache hit: the stored list and its stored document count are reused.
				scCache_hitCount++; //MEASUREMENT VARIABLE ONLY
				sc.setResults(results);
				localMaxDocCount = ((ResultList)results).getDocCount();
				sc.setMatchedDocumentCount(localMaxDocCount);
			} 
			// In cache-creation mode results are released right after caching and nothing else
			// happens.
			if(isDoingSCCCreation) {sc.setResults(null); return;}
			
			// Boosters never decide which importance level feeds the facets.
			if(localMaxDocCount > 0 && firstImportanceWithResults == -1 && 
				!sc.getScoreBooster())
				firstImportanceWithResults = sc.getImportance().getId();
			
			boolean newUseForFacets = false;
			if(sc.getImportance().getId() == firstImportanceWithResults && useForFacets)
			{
				newUseForFacets = true;
			}
			
			boolean getBestResults = false;
			
			// Returns -1 when no restriction applies to this collection, otherwise the largest
			// restricted document count.
			int navDocCount = applyNavigationalRestrictions(sc,newUseForFacets );
			// With a restriction, the component's matched count becomes the restricted count,
			// while localMaxDocCount, used below for maxDocumentCount, keeps the unrestricted
			// value.
			if(navDocCount != -1) {
				if(getBestResults) {
					localMaxDocCount = navDocCount;
					sc.setMatchedDocumentCount(localMaxDocCount);				
				}
				else sc.setMatchedDocumentCount(navDocCount);
			}
			if(localMaxDocCount > this.cs[collectionID].maxDocumentCount && !sc.getScoreBooster())
					this.cs[collectionID].maxDocumentCount = localMaxDocCount;
		} catch (IndexException e) {
			ScoreLogEvents.logScoreDebugMessage("Exception in Evaluate IML " +e.toString());
			throw e;
		}
	}

	/**
	 * @param iml
	 * @param sc
	 * @param e
	 */
	private void logIMLError(String iml, SearchComponent sc,Exception e) {
		// When the rule lookup fails, the message is still logged with a null rule name.
		String ruleName = null;
		try
		{
			ActionRule rule = Execution.context().rules().getRuleByID(sc.getRuleID());
			ruleName = rule.getName();
		}
		catch (DictionaryException de)
		{
			
		}
			ScoreLogEvents.logScoreDebugMessage("Exception in Evaluate IML " + iml + " rule name " +ruleName + e.toString());
	}
	
	
	private final void evaluateRemainingIML(int collectionId) throws IndexException
	{
	}
	
	/**
	 * Evaluates all of the IML required for the scoring process to progress
	 * @param collectionId
	 * @throws IndexException 
	 */
	private final void evaluateRequiredTopIML(int collectionId) throws IndexException {
		// Evaluates the levels between the last one evaluated and requiredImportance; -1 means
		// none yet, so it starts above level 4. Example: last evaluated 3 and required 1 evaluates
		// 2 and then 1. This fills gaps for collections skipped by the early break in
		// evaluateUntilMaxDocuments.
		int lastImportance = this.cs[collectionId].lastImportanceEvaluated;
		if(lastImportance == -1)
			lastImportance = 5;
		while(lastImportance > requiredImportance) {
			lastImportance--;
			evaluateIML(collectionId,lastImportance,true);
		}
		
	}
	
	/**
	 * Removes the top scores of search components without results from the
	 * max importance scores. The start and end are inclusive.
	 * @param collectionId Collection for the adjustment
	 * @param startImpId Start of Importance (highest importance)
	 * @param endImpId End point of the Importance
	 */
	private final void adjustMaxImportanceScores(int collectionId,int startImpId, int endImpId) {

		// Takes the top score of every component without results out of its level's maximum; the
		// normalizer is left unchanged. Example: level 4 maximum 150 with a component of top score
		// 50 that matched nothing becomes 100, and the cumulative sums are then rebuilt.
		boolean changed = false;
		for(int impId = startImpId; impId >= endImpId; impId--) {
			int count = cs[collectionId].importanceSCCounts[impId];
			for(int i = 0; i < count;i++) {
				SearchComponent sc = (SearchComponent)(cs[collectionId].importanceSCs[impId].get(i));
				if(sc.getResults() == null) {
					changed = true;
					cs[collectionId].maxImportanceScore[impId]-=sc.getImportance().topScore();
				}
			}
		}
		if(changed) updateSumMax(collectionId);
	}
	/**
	 * This organizes the slot matches of the required importances (top slots)
	 * and of the lower importances (remaining slots) for faster access in the
	 * final score calculation
	 */
	private final void updateSlotMatches(int collectionId) {
		// Builds the top slot list from levels 4 down to requiredImportance and the remaining slot
		// list from the levels below. count is passed as the start index so slot indexes run on
		// from the top list into the remaining list: three top slots get 0 to 2 and the next two
		// get 3 and 4, which is how offsets later map back to slots.
		int count = 0;
		if(cs[collectionId].topSlots==null)
			cs[collectionId].topSlots = new ArrayList();
		for(int impId = 4; impId >= requiredImportance; impId--) {
			if(cs[collectionId].importanceSCCounts[impId] > 0) {
				addSlotMatches(cs[collectionId].topSlots,cs[collectionId].importanceSCs[impId],count);
				count = cs[collectionId].topSlots.size();
			}
		}
		cs[collectionId].topSlotsCount = cs[collectionId].topSlots.size();
		
		if(cs[collectionId].remainingSlots==null)
			cs[collectionId].remainingSlots = new ArrayList();
		for(int impId = requiredImportance-1; impId >=0; impId--) {
			// Records where each lower level starts inside the remaining slot list.
			cs[collectionId].importanceSlotStarts[impId]=cs[collectionId].remainingSlots.size();
			if(cs[collectionId].importanceSCCounts[impId] > 0) {
				addSlotMatches(cs[collectionId].remainingSlots,cs[collectionId].importanceSCs[impId],count);
				count = cs[collectionId].remainingSlots.size()+cs[collectionId].topSlotsCount;
			}
		}
		cs[collectionId].remainingSlotsCount = cs[collectionId].remainingSlots.size();
	}
	
    /**
     * Score the results after the importances have been evaluated.  This will
     * merge the results from the different searchComponents and places the 
     * results into doc/scope ID, score pair
     * @throws IndexException 
     *
     */
    private final void scoreResultsNew() throws IndexException {

    	// Scores every collection in id order, skipping collections whose highest possible score
    	// cannot reach the current cutoff, then blends proximity, sorts the overall answers and
    	// exports them. The cutoff only rises as answers are added, so collections scored later
    	// face a stricter threshold.
    	EventInstance event=null;
    	if(uncommentEnabled) event = ScoreLogEvents.startScoringResults();
    	
        try {
	    	
	    	// With no components everything is released and no results are produced.
	    	if(this.searchComponents.size() == 0) {
	    		ScoreLogEvents.recordNoSearchComponents();
	    		this.release();
	    		return;
	    	}
	    	int count = cs.length;
    	
	    	// Delayed mode keeps candidates in a heap bounded by MAX_DELAYED_DOCS and
	    	// MAX_DELAYED_TIED; otherwise one document object is reused for all candidates.
	    	DoubleWithObjectIdHeap heap = null;
	    	currentDoc = null;
	    	if(useDelayedDocs)
	    		heap = new DoubleWithObjectIdHeap(MAX_DELAYED_DOCS,MAX_DELAYED_TIED);
	    	else currentDoc = new DocumentResultNew(); 
	    	
	    	collectionLoop:
	    	for(int i = 1; i < count; i++) {  // There is no collection "0" so start loop at 1.
	    		
                // The collection data store is kept for addToAnswerBucket; the bucket array is
                // sized from the bucket string table and created once, and any failure here is
                // ignored.
                if (useAnswerBuckets)
                {
                    // create the earliest needed data store
                    try
                    {
                     cds = uds.getCollectionDataStore(i);
                     StringTableService sts = ArchExecution.context().stringtable();
                     MAX_ANSWER_BUCKETS = (sts.size(StringTable.TableType.ANSWER_BUCKETS) + 1);
                        
                     // create the heaps
                     if (answerBuckets == null)
                     {
                       answerBuckets = new DoubleWithIntIdHeap[MAX_ANSWER_BUCKETS];
                     }
                    }
                    catch (Exception e)
                    {
                        // do nothing for now
                    }
                }
	    		
	    		if(uncommentEnabled) {
	    			ScoreLogEvents.logScoreDebugMessage("Scoring Collection");
		    		Execution.context().log().event(verboseSeverity, "EH_SCORING_COLLECTION", new Object[] {new Short((short)i)});
		    	}

	    		// Collections without components are skipped.
	    		if(this.cs[i] == null) {
	    			continue;
	    		}
	    		
	    		// Converts the current overall cutoff into this collection's raw units; below or
	    		// at zero adjusted score nothing is cut.
	    		if(!this.disableCutoffs)
	    		{
	    			double adjustedScore = this.minMaxTotalScore-this.adjustFactor;
	    			if(adjustedScore > 0) this.minMaxThreshold = (int)((adjustedScore/this.weights.getSearch())*(double)cs[i].normalizer) - 1;
	    			else this.minMaxThreshold = 0;
	    		}
	    		
	    		// The normalizer is the collection's highest possible raw score, so a collection
	    		// below the threshold cannot place any answer.
	    		if (cs[i].normalizer < minMaxThreshold) {
	    			if(uncommentEnabled) {
	    				ScoreLogEvents.logScoreDebugMessage("Skipping collection");
	    				Execution.context().log().event(verboseSeverity, "EH_SKIPPING_COLLECTION", new Object[] { "normalizer",
										new Short((short)i), new Integer(cs[i].normalizer),new Integer(minMaxThreshold) });
	    				skippedCollection++;
	    			}
					continue;
	    		}
	    		
	    		// Top-level queries must be evaluated before facets are counted and slots are
	    		// built.
	    		evaluateRequiredTopIML(i);
	    		
	    		
	    		// Counts the union of the facet-eligible matches for this collection, then drops
	    		// them since they are not needed for scoring.
	    		if (countFacets)
                {
	    			// Register the matches with the navigation facets
    			    try
    			    {
    			        FacetContainer fc = Execution.context().navigation().getFacetContainer();
    			        if(fc.getTopLevelFacets().size()>0)
                        {    			        
    			            MatchLite allMatches = EncodedEntry.unionEE(cs[i].matchesForFacets, i);
                            String collection = Execution.context().getUDS().getCollectionName(i);
    			            
    			            fc.count(purpose, allMatches,  collection, navigationCountNotComplete || this.guarenteeMaxResults);
                        }
    			    }
    			    catch (NavigationException e)
    			    {
    			        throw new IndexException(e);
    			    }
                    cs[i].matchesForFacets = null;
                }
	    		
	    		// Removes the top scores of components that matched nothing, lowering the bound
	    		// checked next.
	    		adjustMaxImportanceScores(i,4,requiredImportance);

	    		// The bound is the sum of all level maxima plus maxBoost; only collections that
	    		// can still reach the threshold go on.
	    		if(this.cs[i].sumMaxImportanceScoreBelow[4] >= minMaxThreshold) {
	    			int lastImportance = requiredImportance; 
	    			// Evaluates the remaining lower levels one at a time, rechecking the bound
	    			// after each, and scores the collection once level 0 is reached; if the bound
	    			// falls below the threshold on the way, the collection is skipped.
	    			do {
	    				if(lastImportance <= 0) {
	    					updateSlotMatches(i);
	    					if(uncommentEnabled) {
	    						ScoreLogEvents.logScoreDebugMessage("Printing Search Components");
	    						for(int k = 0; k < 5; k++) {
	    							List temp = cs[i].importanceSCs[k];
	    							if(temp != null){
	    								for(int k2 = 0; k2 < temp.size(); k2++) {
	    									SearchComponent tempSC = (SearchComponent)temp.get(k2);
	    									
	    									Execution.context().log().event(verboseSeverity, "EH_SC",
					    							new Object[] { new Short((short)tempSC.getScoringID()), tempSC });
	    								}
	    							}
	    						}
	    					}
	    					
	    					// Do the final scoring process for this collection
	    					if (!this.useDelayedDocs) 
	    					{
	    						currentDoc.collectionId = i;
	            				currentDoc.searchNormalizer = cs[i].normalizer;
	    					}
	    					
	    					SearchComponentCache cache = (SearchComponentCache)Execution.context().getUDS().getQueryCache();
	    					cache.clearHashMap();
	    		
	    					// Slot counts are fixed for the whole collection.
	    					int topSlotCount = this.cs[i].topSlots.size();
	    					int remainingSlotCount = this.cs[i].remainingSlots.size(); 
	    					int docId;
	    					int searchNormalizer = this.cs[i].normalizer;
	    					
	    					// If the document total cannot be read, the value from the previous
	    					// collection is kept.
	    					try
	    					{
	    					    totalDocsForCollection = uds.getTotalDocumentsInCollection(i);
	    					}
	    					catch (Exception ex)
	    					{
	    					    Execution.context().log().logStackTrace(ex);
	    					}
	    					// compute the tfidf normalizer from the slots of this collection
	    					computeTFIDFNormalizer(cs[i].topSlots,cs[i].remainingSlots,topSlotCount,remainingSlotCount);
    						// Debug log of the collection's TF-IDF normalizer.
    						if(uncommentEnabled) {
    							ScoreLogEvents.logScoreDebugMessage("TFIDF NORMALIZER");
    							Execution.context().log().event(verboseSeverity, "EH_TFIDF_NORMALIZER", new Object[] { new Float(tokenTFIDFNormalizer) });
    						}
	    					
	    		
	    					//Right now this will be only the score coming from the search
	    					//Relevance and Recency will be added when the match is found and the DocResult
	    					//is created from the match
	    					int remainingSCMaxScore;
	    					// Highest score the slots below the top levels can add to a document,
	    					// used by findMinDocs as an upper bound. Example: with
	    					// requiredImportance 2 it is the cumulative sum for level 1; with 0
	    					// the level 0 sum is used.
	    					if(this.requiredImportance == 0) remainingSCMaxScore =
	    						this.cs[i].sumMaxImportanceScoreBelow[0];
	    					else  remainingSCMaxScore =
	    						this.cs[i].sumMaxImportanceScoreBelow[this.requiredImportance-1];
			    			docId = 0;
			    			this.collectionErrorCount = 0;
			    			// findMinDocs returns Integer.MAX_VALUE once no candidate is left.
			    			while(docId != Integer.MAX_VALUE)
			    			{
			    	        	// The threshold is recomputed per document because each scored
			    	        	// document can raise minMaxTotalScore.
			    	        	if(!this.disableCutoffs)
			    	        	{
			    	        		double adjustedScore = this.minMaxTotalScore-this.adjustFactor;
			    	        		//If we cleared the boundary
			    	        		if(adjustedScore > 0)
			    	        		{
			    	        			this.minMaxThreshold = (int)((adjustedScore/this.weights.getSearch())*(double)searchNormalizer);
			    	        			minMaxThreshold--;
			    	        		}
			    	        		else this.minMaxThreshold = 0;
			    	        	}
			    				
			    				// A new object is needed per candidate because the heap keeps
			    				// references to them.
			    				if(useDelayedDocs)
				    			{//instantiate a new instance since we will be storing this one
				    				currentDoc = new DocumentResultNew();
				    				currentDoc.collectionId = i;
				    				currentDoc.searchNormalizer = cs[i].normalizer;
				    			}
			    				currentCollection = i;
			    				// Positions every slot on the next candidate and fills currentDoc,
			    				// or returns Integer.MAX_VALUE.
			    				docId = findMinDocs(cs[i].topSlots,cs[i].remainingSlots,topSlotCount,remainingSlotCount,currentDoc,remainingSCMaxScore);
			    				
			    				if(useDelayedDocs)
			    				{
			    					// Each candidate, including the final call's result, goes into
			    					// the heap with its estimated score; scopes are not scored
			    					// yet.
			    					heap.add(currentDoc,currentDoc.score);
			    					//Advance the next docId only
			    					advanceAllSlotsPastMin(cs[i].topSlots,cs[i].remainingSlots,topSlotCount,remainingSlotCount,docId);
			    				}
			    				else
			    				{
			    					if(docId == Integer.MAX_VALUE) break;
			    					int origMinDocId = docId;
			    					// Scope scoring and the document structure work on the unique
			    					// id that combines collection and document id, while slot
			    					// positions use the plain document id.
			    					docId = ContentStoreHelper.encodeUniqueId(i, docId);
			    					scoreScopes(docId,origMinDocId,topSlotCount,remainingSlotCount,i);
			    					// advance all slots past this doc
			    					advanceAllSlotsPastMin(cs[i].topSlots,cs[i].remainingSlots,topSlotCount,remainingSlotCount,origMinDocId);
			    				}
			    			}
			    				
			    			if(useDelayedDocs)
			    			{
			    				// Second phase of delayed mode: the kept documents are sorted by
			    				// their natural ordering, slots are rewound, and each document's
			    				// scopes are scored after moving every slot to it.
			    				Object documentResultSet[] = heap.getObjects();
			    				Arrays.sort(documentResultSet);
			    				
			    				
			    				//push all the slots back to the initial set where they can all
			    				// be rerun again
			    				resetAllSlots(cs[i].topSlots,cs[i].remainingSlots,topSlotCount,remainingSlotCount);
			    				for(int j = 0; j < documentResultSet.length; j++)
				    			{
				    				currentDoc = (DocumentResultNew)documentResultSet[j];
				    				docId = currentDoc.doc;
				    				// An entry whose doc is 0 was never filled by findMinDocs and
				    				// is skipped.
				    				if(docId == 0) continue;
				    				//since this is already interpreted as a unique id, get the doc id portion
				    				int origMinDocId = ContentStoreHelper.getUniqueIdDocument(docId);
					    			// advance all slots to this doc
					    			advanceAllSlotsToDoc(cs[i].topSlots,cs[i].remainingSlots,topSlotCount,remainingSlotCount,origMinDocId);
					    			scoreScopes(docId,origMinDocId,topSlotCount,remainingSlotCount,i);
				    			}
				    			// A fresh heap is needed for the next collection.
				    			heap = new DoubleWithObjectIdHeap(MAX_DELAYED_DOCS,MAX_DELAYED_TIED);
			    			}
	    			
			    			// The collection's match vectors are no longer needed once it is
			    			// scored.
			    			releaseVectorsForCollection(i);
	    					continue collectionLoop;
	    				}
	    				lastImportance--;
	    				evaluateIML(i,lastImportance,false);
	    				adjustMaxImportanceScores(i,lastImportance,lastImportance);
	    			}
	    			while(cs[i].sumMaxImportanceScoreBelow[4]>=minMaxThreshold);
	    			
	    			if(uncommentEnabled){
    					ScoreLogEvents.logScoreDebugMessage("Skipping collection");
	    				Execution.context().log().event(verboseSeverity, "EH_SKIPPING_COLLECTION", new Object[] { "importance " + lastImportance,
								new Short((short)i), new Integer(cs[i].sumMaxImportanceScoreBelow[4]),new Integer(minMaxThreshold) });
	    				skippedCollection++;
	    			}
	    			
	    			// The max possible score for the collection is below the minimum, continue to next collection
	    			continue;
	    		}
	    		else { // The max possible score for the collection is below the minimum, continue to next collection
	    			if(uncommentEnabled) {
	    				ScoreLogEvents.logScoreDebugMessage("Skipping Collection");
	    				Execution.context().log().event(verboseSeverity, "EH_SKIPPING_COLLECTION", new Object[] { "maxImportance",
								new Short((short)i), new Integer(cs[i].sumMaxImportanceScoreBelow[4]),new Integer(minMaxThreshold) });
	    				skippedCollection++;
	    			}
	    		}

	    	} // end of collection loop
	    	if(uncommentEnabled){
    			ScoreLogEvents.logScoreDebugMessage("REQUEST STATS");
	    			Execution.context().log().event(verboseSeverity, "EH_REQUEST_STATS", new Object[] {
							new Integer(topCandidateCount), new Integer(candidatesScoredCount),
							new Integer(skippedDocsPass1), new Integer(skippedDocsPass2), new Integer(skippedDocsPass3),
							new Integer(skippedRestOfDoc), new Integer(skippedSentence), new Integer(skippedSection),
							new Integer(skippedCollection), new Integer(skippedCollectionsError), new Integer(skippedDocsError), new Integer(sentencesScoredCount),
							new Integer(sectionsScoredCount) });
					ScoreLogEvents.logScoreDebugMessage(" FINAL PRE PROXIMITY");
					Execution.context().log().event(verboseSeverity, "EH_FINAL_PRE_PROX",
		    				new Object[] {allAnswers});
	    	}
	    	
	    	// Proximity is blended into each kept overall total: new = (1 - w) * total + w *
	    	// proximity; with w 0.2, total 0.8 and proximity 0.5 the result is 0.64 + 0.1 = 0.74.
	    	int maxNoOfMatch = 0;
	    	boolean tieBreakingProximity = false;
	    	if(proximityEnabled) {
	    		
	    		// Highest number of distinct match range groups over all answers, used to
	    		// normalize proximity.
	    		maxNoOfMatch = getMaxNoOfMatch();
	    		
	    		Proximity.KWayMatches matches = new Proximity.KWayMatches(allAnswers, cs);
	    		for(int i = 0; i < currMaxOverallScoresCount; i++)
	    		{
	    			int index = maxOverallAnswers[i];
	    			// Slots holding -1 carry no answer and are skipped.
	    			if(index != -1)
	    			{
		    			float proximity = 0;
		    			matches.setAnswerIndex(maxOverallAnswers[i]);
		    			proximity = Proximity.getProximity(matches, maxNoOfMatch, tieBreakingProximity, proximityExponent);
		    			//Normalize the direct linear match with the proximity
		    			
		    			double score = allAnswers.getTotalScore(index); 
		    			double newScore = ((1-weights.getProximity()) * score) + (weights.getProximity()*proximity); //apply proximity weight
		    			//set the score
		    			allAnswers.setTotalScore(index, newScore);
	    			}
	    		}
	    	}
            if(uncommentEnabled) {
            	ScoreLogEvents.logScoreDebugMessage("FINAL POST PROXIMITY");
            	Execution.context().log().event(verboseSeverity, "EH_FINAL_POST_PROX",
	    				new Object[] {allAnswers});
            }
            
            // sort allAnswers by score and and location
            Integer[] toSortArray = new Integer[currMaxOverallScoresCount];
            // Collects the valid overall answer indexes, trims the array to them and sorts by
            // total score, breaking ties by scope start and end.
            int insertIndex = 0;
            for(int i=0; i<currMaxOverallScoresCount;i++)
            {
            	if(maxOverallAnswers[i]>=0)
            	{
            		toSortArray[insertIndex++] = new Integer(maxOverallAnswers[i]);
            	}
            }
            if(insertIndex < currMaxOverallScoresCount)
            {
            	Integer[] newOne = new Integer[insertIndex];
            	System.arraycopy(toSortArray, 0, newOne, 0, insertIndex);
            	toSortArray = newOne;
            }
            Arrays.sort(toSortArray,new ScoreLocationComparatorNew(this.uds));
            for(int i=0;i<toSortArray.length;i++)
            {
            	maxOverallAnswers[i] = toSortArray[i].intValue();
            }
            
            // Never exports more than maxResults answers.
            int cutoff = Math.min(maxResults, currMaxOverallScoresCount);
            
                        
            if (uncommentEnabled) 
            	Execution.context().log().event(2, "DEBUG_MESSAGE", "Scoring returning "+cutoff+" answers");
            
            // Test-drive path: exports detailed results and attaches each document's implicit
            // whole-document matches and title matches as scored ranges.
            if (testDriveVerbosity)
            {
                currentResults = (testDriveDocuments == null) ? new ArrayList() : new ArrayList(testDriveDocuments.size());
                allAnswers.exportBestResultsNew(maxOverallAnswers,cutoff, currentResults, testDriveDocuments, searchComponents,service, weights, cs, testDriveVerbosity);
                // getMaxNoOfMatch is only computed here when proximity did not already compute it.
                if (maxNoOfMatch==0) maxNoOfMatch = getMaxNoOfMatch();
                for(int i=0;i< currentResults.size();i++){
                	ScoringResultLite r = (ScoringResultLite) currentResults.get(i);
                	r.normalizeProximity(proximityExponent, maxNoOfMatch);
                	ArrayList scs = (ArrayList)this.implicitSearchComponentsPerDoc.get(r.getUniqueID());
                	try
	                {
                		// Implicit whole-document matches are attached as ranges covering the
                		// whole document structure.
                		DocumentStructure ds = uds.getDocumentStructure(r.getUniqueID());
                		for(int j=0;j<scs.size();j++)
                		{
                			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew)scs.get(j);
                			SimpleScoredRange ssr = new SimpleScoredRange(ds.start(), ds.end(), slotMatch.sc);
                			ssr.setIsScoringContributor(true);
                			ssr.setScore(slotMatch.slotScore);
                			r.addImplicitMatch(ssr);
                		}
	                }
	                catch(UnstructuredDataException e)
	                {
	                	throw new IndexException(e);
	                }
                    scs = (ArrayList)this.implicitSearchComponentOffsetsPerDoc.get(r.getUniqueID());
                	try
                	{
                		// The offsets list holds triples of slot, start and end, so the entry
                		// count is its size divided by three.
                		int l_count = scs.size()/3;
                		for(int j=0;j<l_count;j++)
                		{
                			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew)scs.get(j*3);
                			int l_start = ((Integer)scs.get((j*3)+1)).intValue();
                			int l_end = ((Integer)scs.get((j*3)+2)).intValue();
                			SimpleScoredRange ssr = new SimpleScoredRange(l_start, l_end, slotMatch.sc);
                			ssr.setIsScoringContributor(true);
                			ssr.setScore(slotMatch.slotScore);
                			r.addImplicitMatch(ssr);
                		}
                	}
                	catch(Exception e)
                	{
                		throw new IndexException(e);
                	}
                }
            }
            else
            {
                // Normal path: keeps only the best exported answers and stores their raw match
                // scores.
                allAnswers = allAnswers.exportBestResults(maxOverallAnswers, cutoff);
                if(uncommentEnabled) {
                	ScoreLogEvents.logScoreDebugMessage("FINAL EXPORTED");
                	Execution.context().log().event(verboseSeverity, "EH_FINAL_EXPORTED",
		    				new Object[] {allAnswers});
                }
                allAnswers.setRawMatchScores(this.cs, cutoff);
            }
		    
            // Resets the result cursor for hasNext and getNext.
            currentResult = 0;
        
        } catch (IndexException e) {
			ScoreLogEvents.logScoreDebugMessage("Exception in  scoreResult" +e.toString());
			throw e;
        } finally {
			if(uncommentEnabled)ScoreLogEvents.endEvent(event);
		}
	}


	/**
	 * For each answer, groups its offset ranges by search component as "start-end" strings, counts
	 * distinct groups (components with identical range lists count once) and returns the largest
	 * count. Example: A and B both at "5-8" and C at "12-15" give 2.
	 */
	private int getMaxNoOfMatch() {
		int maxOverallNoOfMatch = 0;
		
		int[] offsetInfo = new int[4];
		for(int i=0;i< allAnswers.currEntry;i++){
			int offsetCount = allAnswers.getOffsetCount(i);
			Map<SearchComponent, List<String>> matches = new HashMap<SearchComponent, List<String>>();

			int docId = allAnswers.getDocId(i);
			int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
			
			for(int k=0;k<offsetCount;k++)
    		{
				SearchComponentSlotMatchNew slotMatch = null;
				
				allAnswers.getOffsetInfo(i, k, offsetInfo);
				
    			// The slot index in an offset runs across the top list and then the remaining
    			// list, as built by updateSlotMatches.
    			int topCount = cs[collectionId].topSlots.size();
    			if(offsetInfo[2] < topCount)
    				slotMatch = (SearchComponentSlotMatchNew)cs[collectionId].topSlots.get(offsetInfo[2]); 
    			else
    				slotMatch = (SearchComponentSlotMatchNew)cs[collectionId].remainingSlots.get(offsetInfo[2]-topCount);
    			
    			SearchComponent scKey = slotMatch.sc;
    			// The range is written as start to start plus length.
    			String matchRange = String.valueOf(offsetInfo[0])+"-"+String.valueOf(offsetInfo[0]+offsetInfo[1]);

    			List<String> ranges =  matches.get(scKey);
    			if(ranges == null){
    				ranges = new ArrayList<String>();
    				ranges.add(matchRange);
    				matches.put(scKey, ranges);
    			}
    			else{
    				ranges.add(matchRange);
    			}
    		}
			
			// check for unique range
			HashSet<List<String>> uniqueMatchPerAnswer = new HashSet<List<String>>();
			for (List<String> ranges:matches.values()){
				uniqueMatchPerAnswer.add(ranges);
			}
			
			int uniqueMatchesPerAnswer = uniqueMatchPerAnswer.size();
			if (maxOverallNoOfMatch<uniqueMatchesPerAnswer) maxOverallNoOfMatch = uniqueMatchesPerAnswer;
		}
		return maxOverallNoOfMatch;
	}


	/**
	 * Scores one document's scopes; a missing document structure or any exception is logged and
	 * counted, so one bad document never stops the collection.
	 */
	private void scoreScopes(int minDocId, int origMinDocId, int topSlotCount,
			int remainingSlotCount, int i) 
	{
		// do the scoring
		// Get around document exceptions
		DocumentStructure ds = null;
		try {

			ds = Execution.context().getUDS().getDocumentStructure(minDocId);
			if (ds != null)
			{
				int numSearchComponents = this.searchComponents.size();
				finalPass_scoreScopesKwayNew(i, minDocId, ds, numSearchComponents, cs[i].topSlots, topSlotCount, cs[i].remainingSlots, remainingSlotCount, currentDoc);
			}
			else
			{
				Execution.context().log().event(0, "DOCUMENT_STRUCTURE_NOT_FOUND",new Object[] { 
					new Integer(i), new Integer(origMinDocId), 
					new Integer(minDocId) });
				skippedDocsError++;
				collectionErrorCount++;
				// Reaching the limit only logs an event; scoring goes on.
				if(collectionErrorCount >= maxErrorCountPerCollection)
				{
					Execution.context().log().event(0, 
						"TOO_MANY_DOCUMENT_SCORING_ERRORS_IN_COLLECTION", 
						new Integer(i),Execution.context().getUDS().getCollectionName(i), new Integer(collectionErrorCount)
					);
					skippedCollectionsError++;
				}
			}
			
		} catch (Exception ex) {
			Execution.context().log().event(0, "DOCUMENT_SCORING_ERROR",new Object[] { 
					new Integer(i), new Integer(origMinDocId), new Integer(minDocId), ex });
			skippedDocsError++;
			collectionErrorCount++;
			if(this.collectionErrorCount >= this.maxErrorCountPerCollection)
			{
				Execution.context().log().event(0, 
					"TOO_MANY_DOCUMENT_SCORING_ERRORS_IN_COLLECTION", 
					new Integer(i), Execution.context().getUDS().getCollectionName(i), new Integer(collectionErrorCount)
				);
				skippedCollectionsError++;
			}
		}
	}


	/**
	 * Release the temporary match vectors that were needed for each collection
	 * Do not do anything to the component themselves since this will be
	 * handled by the allAnswers structure.
	 * @param collectionId
	 */
	private void releaseVectorsForCollection(int collectionId) {
		// Clears match vectors held by the slots and components of one collection; the scored
		// answers are kept in allAnswers.
		if(cs[collectionId] == null) return;
		int slotCount = cs[collectionId].topSlotsCount;
		for(int i = 0; i < slotCount; i++) {
			SearchComponentSlotMatchNew slot = (SearchComponentSlotMatchNew)cs[collectionId].topSlots.get(i);
			slot.result = null;
		}
		slotCount = cs[collectionId].remainingSlotsCount;
		for(int i = 0; i < slotCount; i++) {
			SearchComponentSlotMatchNew slot = (SearchComponentSlotMatchNew)cs[collectionId].remainingSlots.get(i);
			slot.result = null;
		}
		for(int impId = 4; impId >= 0; impId--) {
			int scCount = cs[collectionId].importanceSCCounts[impId];
			for(int i = 0; i < scCount; i++) {
				SearchComponent sc = (SearchComponent)cs[collectionId].importanceSCs[impId].get(i);
				sc.setResults(null);
			}
		}
	}
		
		/**
		 * Removes an answer index from the overall list by shifting later entries up. The cutoff
		 * score is only updated while at least maxResults answers remain; otherwise it keeps its
		 * old value.
		 */
		private void removeAnswerFromOverall(int id)
		{
			if(uncommentEnabled) ScoreLogEvents.logScoreDebugMessage("Removing answer="+id+" from Overall Answers");
			int i;
			for(i=0;i<currMaxOverallScoresCount;i++)
			{
				if(maxOverallAnswers[i]==id)
				{
					break;
				}
			}
			if(i==currMaxOverallScoresCount)
			{
				// An id not in the list only logs a message.
				ScoreLogEvents.logScoreDebugMessage("Attempt to remove an answer that does not exist: id="+id);
				return;
			}
			for(int j=i;j<currMaxOverallScoresCount-1;j++)
			{
				maxOverallAnswers[j]=maxOverallAnswers[j+1];
				maxOverallScores[j]=maxOverallScores[j+1];
			}
			currMaxOverallScoresCount--;
			
			if(currMaxOverallScoresCount==0) 
			{
				return;
			}
			if(currMaxOverallScoresCount>=maxResults)
			{
				minMaxTotalScore=maxOverallScores[currMaxOverallScoresCount-1];
			}
		}
		
		/**
		 * Bucket heaps hold answer index plus one, so the removal uses the same offset.
		 */
		private void removeAnswerFromAnswerBucket(int answerId)
		{
			int docId = allAnswers.getDocId(answerId);
			CollectionDataStore tcds = null;
			try{ tcds = uds.getCollectionDataStore(ContentStoreHelper.getUniqueIdCollection(docId));}catch(Exception ex){}
			int bucketId = tcds.getAnswerBucketId(docId); 
			answerBuckets[bucketId].remove(answerId+1);
			if (uncommentEnabled)
			{
				ScoreLogEvents.logScoreDebugMessage("Removing answer for answer="+(answerId-1)+" docId="+docId+" bucketId="+bucketId);
				ScoreLogEvents.logScoreDebugMessage("Heap \n"+answerBuckets[bucketId].toString());
			}
		}
		
		/**
		 * Adds an answer (passed as index plus one) to its document's bucket heap, created on
		 * first use. The caller treats a return of 0 as rejected and a negative value as the
		 * negated id of an evicted entry: -8 means answer index 7 was evicted.
		 */
		private int addToAnswerBucket(int docId, double totalScore, int currentOverallAnswer)
		{
			int bucketId = cds.getAnswerBucketId(docId);
			if (answerBuckets[bucketId]==null)
			{
				answerBuckets[bucketId] = new DoubleWithIntIdHeap(MAX_ANSWERS_PER_BUCKET,0);
			}
			int result = answerBuckets[bucketId].add(currentOverallAnswer, totalScore);
			if (uncommentEnabled)
			{
				ScoreLogEvents.logScoreDebugMessage("Adding answer for answer="+(currentOverallAnswer-1)+" docId="+docId+" bucketId="+bucketId+" score="+totalScore);
				ScoreLogEvents.logScoreDebugMessage("Heap \n"+answerBuckets[bucketId].toString());
			}
			return result;
		}
		
        /**
         * Per-document tie-break caches keyed by encoded answer: proximity, combined tie-break
         * score and scope length; cleared before each document's tie-break.
         */
        TIntFloatHashMap tiebreakProximities = new TIntFloatHashMap();
        TIntFloatHashMap tiebreakScores = new TIntFloatHashMap();
        TIntFloatHashMap tiebreakLengths = new TIntFloatHashMap();

		static {
			new String("$Id: IncrementalScoringQueryNew.java 49178 2013-04-11 19:13:39Z developer@vendor.example $");
		}
		
		/**
		 * Scores the scopes of one document. Ranges that cover the whole document give its
		 * implicit score; then the earliest range among the top slots is mapped to its containing
		 * scope, and sentence, section and document-level answers are credited, with upper-bound
		 * checks that skip scopes which cannot reach the threshold. The document's best answers
		 * are weighted, tie-broken and merged into the overall list. Returns false when the
		 * overall list is still empty.
		 */
		private final boolean finalPass_scoreScopesKwayNew(int collectionID,
                int docId, DocumentStructure ds, int numSearchComponents,
                List topSlotMatches, int topSlotCount,
                List remainingSlotMatches, int remainingSlotCount,
                DocumentResultNew currentDoc
                ) throws IndexException
        {
    
    boolean done = false;
    
    double docRelevance = currentDoc.relevance;
    double docRecency = currentDoc.recency;
    int candidateIdx = testDriveDocumentCount;
    int slotCount = topSlotCount + remainingSlotCount;
    int currentScore = 0;
    int currentAnswer = -1;
    int currentSectionStart = -1; // document
    int currentSectionEnd = -1; // document end
    int sectionId = -1;
    int lastTopIndex = 0;
    minMaxScore = -1;
    currMaxDocScoresCount = 0;
    int searchNormalizer = cs[collectionID].normalizer;
    boolean testDriveAddedDocument = false;
    
    // Working arrays grow to fit larger requests and are never shrunk.
    if(numSearchComponents > MAX_SEARCH_COMPONENTS)
    {
    	MAX_SEARCH_COMPONENTS = numSearchComponents;
    	scScored = new int[MAX_SEARCH_COMPONENTS];
    	scScoredForDoc = new int[MAX_SEARCH_COMPONENTS];
    	scScoredForDocumentLevel = new int[MAX_SEARCH_COMPONENTS];
    	scScoredForSection = new int[MAX_SEARCH_COMPONENTS];
    }
    
    if(slotCount > MAX_VECTORS)
    {
    	MAX_VECTORS = slotCount;
    	frontStarts = new int[MAX_VECTORS];
    	frontEnds = new int[MAX_VECTORS];
    	pos = new int[MAX_VECTORS];
    	processedCount = new int[MAX_VECTORS];
    	sizes = new int[MAX_VECTORS];
    	kwayMatches = new EncodedEntry[MAX_VECTORS];
    }
    // Answer holders and validity flags are per document.
    docAnswers.reset();
    sectionAnswers.reset();
    documentLevelAnswer.reset();
    documentAnswerValid = false;
    sectionAnswerValid = false;
    
    currentSectionStart = -1;
    currentSectionEnd = -1;
    boolean currentSectionIsCandidate = false;
    boolean currentSentenceIsCandidate = false;
    currentSubTitleIndex = 0;
    SearchComponentSlotMatchNew slotMatch;
    if(uncommentEnabled) {
    	ScoreLogEvents.logScoreDebugMessage("EH_SCORING_DOC and EH_DOCUMENT_RESULTS");
        Execution.context().log().event(verboseSeverity, "EH_SCORING_DOC", new Object[] { new Integer(docId) });
        Execution.context().log().event(verboseSeverity, "EH_DOCUMENT_RESULTS",	new Object[] { currentDoc });
    }
    DocumentStructureFinder finder = ds.finder();
    int nonNullSlotCount = 0;
    
    //slot match used in the final scoring
    SearchComponentSlotMatchNew nonNullSlotMatches[] = new SearchComponentSlotMatchNew[slotCount];
    
    // Keeps only slots positioned on this document, in slot order; lastTopIndex ends at the last
    // kept slot from the top list.
    for (int i = 0; i < slotCount; i++) {
        slotMatch = null;
        if (i < topSlotCount)
            slotMatch = (SearchComponentSlotMatchNew) topSlotMatches.get(i);
        else
            slotMatch = (SearchComponentSlotMatchNew) remainingSlotMatches
                    .get(i - topSlotCount);
        // only slots that are positioned on the current document take part
        int uId = ContentStoreHelper.encodeUniqueId(collectionID, slotMatch.doc);
        EncodedEntry r = (currentDoc.doc == uId) ? (EncodedEntry) slotMatch.result
                : null;
        
        if (r != null) {
            if (i < topSlotCount)
                lastTopIndex = nonNullSlotCount;
            // first step get the ranges
            kwayMatches[nonNullSlotCount] = r;
            nonNullSlotMatches[nonNullSlotCount] = slotMatch;
            
            sizes[nonNullSlotCount] = r.getRangeCount(slotMatch.currentDocPos);
            pos[nonNullSlotCount] = r.getFirstRangePos(slotMatch.currentDocPos);
            // this will be used to advance to the next part of the range as it
            // is being processed
            processedCount[nonNullSlotCount] = 0;
            frontStarts[nonNullSlotCount] = 0;
            frontEnds[nonNullSlotCount] = 0;
            nonNullSlotCount++;
        }
    }
    
    int startDoc, endDoc;
    
    // Ranges spanning exactly from the document start to the end of scope 0 are treated as
    // whole-document matches.
    startDoc = ds.start();
    endDoc = ds.end(0);
    
    int implicitDocScore = 0;
    // Nothing has been credited to the document yet.
    Arrays.fill(scScoredForDoc,0);
    ArrayList implicitSCs = null;
    ArrayList implicitSCOffsets =null;
    implicitSCs = new ArrayList();
    // Test-drive records of implicit and title matches for this document.
    if (testDriveVerbosity)
    {
    	if(implicitSearchComponentsPerDoc == null) implicitSearchComponentsPerDoc = new TIntObjectHashMap();
        if(implicitSearchComponentOffsetsPerDoc == null) implicitSearchComponentOffsetsPerDoc =  new TIntObjectHashMap();
    	this.implicitSearchComponentsPerDoc.put(docId, implicitSCs);
    	implicitSCOffsets = new ArrayList();
    	this.implicitSearchComponentOffsetsPerDoc.put(docId,implicitSCOffsets);
    }
    if(uncommentEnabled) {
    	// Debug log of every slot's ranges on this document.
    	for(int i = 0; i < slotCount; i++)
	    {
	    	slotMatch = null;
	    	if (i < topSlotCount)
	    		slotMatch = (SearchComponentSlotMatchNew) topSlotMatches.get(i); 
	    	else 
	    		slotMatch = (SearchComponentSlotMatchNew) remainingSlotMatches.get(i-topSlotCount);
	    	
	    	SearchComponent sc = slotMatch.getSearchComponent();
	    	int gId = ContentStoreHelper.encodeUniqueId(collectionID, slotMatch.doc);
	    	if(gId == docId)
	    	{
	    		EncodedEntry tempEntry = (EncodedEntry)slotMatch.result;
		    	int rCount = tempEntry.getRangeCount(slotMatch.currentDocPos);
		    	
		    	// first step get the ranges
		    	int rangePos = tempEntry.getFirstRangePos(slotMatch.currentDocPos);
		    	ArrayList tempRanges = new ArrayList(rCount*2);
		    	for(int k=0;k<rCount;k++)
		    	{
		    		tempRanges.add(new Integer(tempEntry.getRangeStart(rangePos)));
		    		tempRanges.add(new Integer(tempEntry.getRangeStop(rangePos)));
		    		rangePos = tempEntry.getNextRangePos(rangePos);
		    	}
	    		Execution.context().log().event(verboseSeverity, "EH_SLOT", new Object[] {
	    				new Short((short)sc.getScoringID()), new Short((short)i), tempRanges }
	    		);
	    	}
	    }
    }
    int implicitDocScoreWithoutTitle=0;
    // The following loop determines the implicit document level score for this document
    // from the ranges that cover the whole document.
    for(int i = 0; i < nonNullSlotCount; i++)
    {
   	 // Consumes each slot's leading ranges that span the whole document, crediting each component
   	 // only the improvement over what it already gave: slot scores 40 and then 60 for one
   	 // component add 40 and then 20, for 60 in total.
   	 slotMatch = nonNullSlotMatches[i];
   	 EncodedEntry r = kwayMatches[i];
   	 if(pos[i]==-1)
   		 continue; // this startPos and thus the range slots have
		// been exhausted
   	 frontStarts[i] = r.getRangeStart(pos[i]);
   	 frontEnds[i] = r.getRangeStop(pos[i]);
   	 while((pos[i]!=-1) && (frontStarts[i] == startDoc)
				&& (frontEnds[i] == endDoc))
   	 {
   		 if (scScoredForDoc[slotMatch.sc.getScoringID()] < slotMatch.slotScore)
			{
			    implicitDocScore += 
			    	    (slotMatch.slotScore - scScoredForDoc[slotMatch.sc.getScoringID()]);
			    scScoredForDoc[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
			    if(testDriveVerbosity)
				   implicitSCs.add(slotMatch);
			}
			pos[i] = r.getNextRangePos(pos[i]);
			processedCount[i]++;
			if (processedCount[i] == sizes[i])
			    pos[i] = -1;
			if(pos[i]!=-1)
	    	{
	    		frontStarts[i] = r.getRangeStart(pos[i]);
	    	 	frontEnds[i] = r.getRangeStop(pos[i]);
	    	}
   	 }
	}
    // Saved so the document-level answer can later subtract what title inheritance adds.
    implicitDocScoreWithoutTitle=implicitDocScore;
    System.arraycopy(scScoredForDoc,0,scScoredForDocumentLevel,0,scScoredForDoc.length);
    // Each slot's current front range goes into the single document-level answer, with the score
    // improvement or 0 when the component was already credited.
    if(documentAnswersEnabled) // Everything that is left is in here
    {
       for(int i=0;i<nonNullSlotCount;i++)
       {
			slotMatch = nonNullSlotMatches[i];
			if(pos[i]==-1)
				continue; // this startPos and thus the range slots have
							// been exhausted
			
			documentAnswerValid = true;
			slotMatch = nonNullSlotMatches[i];
			if (scScoredForDocumentLevel[slotMatch.sc.getScoringID()] < slotMatch.slotScore)
			{
			documentLevelAnswer.add(candidateIdx,
			     0, frontStarts[i], frontEnds[i]-frontStarts[i] + 1, slotMatch.slotMatchIndex,
			     (slotMatch.slotScore - scScoredForDocumentLevel[slotMatch.sc.getScoringID()]));
			scScoredForDocumentLevel[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
			}
			else
			{
			    documentLevelAnswer.add(candidateIdx,
	    	     0, frontStarts[i], frontEnds[i]-frontStarts[i] + 1, slotMatch.slotMatchIndex, 0);
			}
       }
    }
        
    if(uncommentEnabled)Execution.context().log().event(verboseSeverity, "EH_DOC_IMPLICIT_SCORE", new Object[] { new Integer(
			implicitDocScore) });
    
    boolean moreToProcess=true;
    boolean firstTime = true;
    
    // Upper bound of what the slots after lastTopIndex can still add; computed at the end of the
    // first iteration.
    int maxBelowTopIndexScore = 0;
    
    while(moreToProcess == true)
    {
    // find the min and max
	int minStart = Integer.MAX_VALUE;
	int minEnd = Integer.MAX_VALUE;
	
	// The first iteration looks at every slot; later ones only at top slots, since lower slots are
	// consumed inside the scopes that top slots lead to.
	int maxIndex;
	if(firstTime) maxIndex = nonNullSlotCount-1;
	else maxIndex = lastTopIndex;
	
	// Finds the smallest start and, among ranges with that start, the smallest end: fronts
	// (10,20), (10,15) and (12,13) give 10 and 15.
	for(int i = 0; i <= maxIndex; i++)
	{
	 EncodedEntry r = kwayMatches[i];
	 if(processedCount[i]==sizes[i])
	 {
	     pos[i]=-1;
	 }
	 if(pos[i]==-1)
	     continue; // this startPos and thus the range slots have
					// been exhausted
	 frontStarts[i] = r.getRangeStart(pos[i]);
	 frontEnds[i] = r.getRangeStop(pos[i]);
	 if(frontStarts[i]<=minStart)
	 {
	     if(frontStarts[i]!=minStart) minEnd = Integer.MAX_VALUE;
	     minStart = frontStarts[i];
	     
	     if(frontEnds[i]<=minEnd)
	     {
	         minEnd = frontEnds[i];
	     }
	 }
	}
	// In one-term mode the rest of the document is skipped once it holds more than
	// maxResultsPerDoc answers.
	boolean skipTheRest = false;
	// For one term searches the rest of the document is skipped once it
	// already has more answers than allowed per document
	if(oneTermSearch && (currMaxDocScoresCount > maxResultsPerDoc))
	{
	    skipTheRest = true;
	    skippedRestOfDoc++;
	    if (uncommentEnabled) 
	    	Execution.context().log().event(verboseSeverity, "EH_SKIPPING_REST_OF_DOC", new Object[] { new Integer(
			docId) });
	}
	// An empty minimum means every considered slot is exhausted, which ends the document.
	if((minStart != Integer.MAX_VALUE) && (!skipTheRest))
	{
	   
	    int scopeId = 0; // this should always be changed before exiting, but the logging prefers a value
	    try
	    {
		
		// we just found a match
		scopeId = finder.find(minStart, minEnd);
		
		// Debug log of the range and the scope the finder returned for it.
		if(uncommentEnabled) 
			Execution.context().log().event(verboseSeverity, "EH_CONSIDERING_RANGE", new Object[] {
			new Integer(minStart), new Integer(minEnd), new Integer(scopeId) });
		// No scope contains the range: it is consumed in every slot whose front equals it, and the
		// loop moves on.
		if(scopeId == -1)
		{
		    Execution.context().log().event(0, "SKIPPING_DOC_OFFSET", new Object[] {
					new Integer(docId), new Integer(minStart), new Integer(minEnd) });
		    
		    for(int i = 0; i < nonNullSlotCount; i++)
		    {
			if(frontStarts[i] ==  minStart && frontEnds[i] == minEnd)
			{
			    EncodedEntry r = kwayMatches[i];
			    pos[i] = r.getNextRangePos(pos[i]);
			    processedCount[i]++;
			    if (processedCount[i] == sizes[i])
				pos[i] = -1;
			}
		    }
		}
		else
		{
		    // found an active scope, good time to score
		    int currentScopeStart = ds.start(scopeId);
		    int currentScopeEnd = ds.end(scopeId);
		    boolean currentScopeIsSentence = finder.isSentence();
		    boolean currentScopeIsTitle = finder.isTitle();
		    // Only a sentence that is also a title and starts at offset 0 counts as the document
		    // title.
		    boolean currentScopeIsDocTitle = (currentScopeIsSentence) && (currentScopeIsTitle) && currentScopeStart==0;
		    
		    // These boost totals are declared inside the loop, so they start at zero for each
		    // scope found.
		    int titleBoostThisScope = 0, sentenceBoostThisScope = 0, sectionBoostThisScope=0;
		    //new sentence hit
		    if(currentScopeIsSentence){
		    	// Upper bound for the sentence: implicit score, the lower-slot bound, the sentence
		    	// reoccurrence maximum and the improvements of top slots whose front lies inside
		    	// the sentence. Example: 50 + 30 + 10 + 40 + 20 = 150, so with a threshold of 160
		    	// the sentence is not a candidate.
		    	if(!this.disableScopeCutoffs && !firstTime)
		        {
	    	    	// Check upper limit on score and if too low then 
	    	        // continue to the next one
	    		    int possibleSentenceScore = implicitDocScore + maxBelowTopIndexScore + this.boostReoccurInSentenceMax;
	    		    // Adjacent slots of the same scoring id are counted once.
	    		    int lastSCId = -1;
			    	for(int i =0; i <= lastTopIndex; i++)
			    	{
				    	slotMatch = nonNullSlotMatches[i]; 
				    	int scId = slotMatch.sc.getScoringID();
				    	//have to check if id is the same in case of conditional document which appear twice
				    	if( frontStarts[i] >= currentScopeStart && frontEnds[i] <= currentScopeEnd &&  
			    			scScoredForDoc[scId] < slotMatch.slotScore && scId!=lastSCId)
				    	{
					    	possibleSentenceScore += (slotMatch.slotScore - scScoredForDoc[scId]);
					    	lastSCId=scId;
			    		}
			    	} 
			    	if(possibleSentenceScore < minMaxThreshold) {
			    		currentSentenceIsCandidate = false;
			    		if (uncommentEnabled)
			    		{
			    			Execution.context().log().event(verboseSeverity, "EH_SKIPPING_SCOPE",
							new Object[] { "Sentence",
									new Integer(scopeId), new Integer(possibleSentenceScore),new Integer(minMaxThreshold) });
			    			this.skippedSentence++;
			    		}
			    	}
			    	else {
			    		currentSentenceIsCandidate = true;
			    	}
		        }	
		    	else currentSentenceIsCandidate = true;
		    }
		    
				// Find the start/stop of the first containing scope which is a
				// section
		    if(this.sectionsEnabled && 
		    	((currentScopeEnd > currentSectionEnd) || (currentScopeStart < currentSectionStart)))
		    {
			// The new scope runs past the current section's bounds, so a section change is
			// handled: first lower-importance ranges ending inside the old section are credited to
			// it.
			if(currentSectionStart != -1)
			{
			    // it is necessary to take care of any remaining ranges in the
				// last section
			    if(currentSectionIsCandidate)
			    {
		        	for(int i = lastTopIndex+1; i < nonNullSlotCount; i++)
		        	{
		        		while((pos[i]!=-1) && (frontEnds[i]<= currentSectionEnd))
		        		{
		        			slotMatch = nonNullSlotMatches[i];
					    
		        			EncodedEntry r = kwayMatches[i];
		        			sectionAnswerValid = true;
		        			if(currentSectionStart != -1)
		        			{
		        				if (scScoredForSection[slotMatch.sc.getScoringID()] < slotMatch.slotScore)
		        				{
		        					sectionAnswers.add(candidateIdx,
								    sectionId, frontStarts[i]-currentSectionStart, frontEnds[i]-frontStarts[i] + 1, 
								    slotMatch.slotMatchIndex,
								    (slotMatch.slotScore - scScoredForSection[slotMatch.sc.getScoringID()]));
						    	scScoredForSection[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
							    }
		        				else
		        				{
		        					// Repeats add the reoccurrence boost only while the running
		        					// total stays within the section maximum.
		        					sectionBoostThisScope += this.boostReoccurInSection;
		        					int boost = this.boostReoccurInSection;
		        					if(sectionBoostThisScope>this.boostReoccurInSectionMax)
		        					{
		        						boost = 0;
		        					}
		        					sectionAnswers.add(candidateIdx,
	        	        		        sectionId, frontStarts[i]-currentSectionStart, 
	        	        		        frontEnds[i]-frontStarts[i] + 1, slotMatch.slotMatchIndex, (0+boost));
		        				}
		        			}
		        			pos[i] = r.getNextRangePos(pos[i]);
		        			processedCount[i]++;
		        			if(processedCount[i]==sizes[i]) pos[i] = -1;
		        			else {
		        				frontStarts[i]=r.getRangeStart(pos[i]);
		        				frontEnds[i]=r.getRangeStop(pos[i]);
		        			}
		        		}
		        	}
			    }
			    if(uncommentEnabled)
			    	Execution.context().log().event(verboseSeverity, "EH_ENDING_SECTION",
							new Object[] { new Integer(sectionId) });
			}
			
			// set the new section tags
			int candidateSectionId = 0;
			// A sentence takes its parent as the section; any other scope is the section itself.
			// Only positive ids replace the current section, and the section's credit starts from
			// what the document already credited.
			if(currentScopeIsSentence) candidateSectionId = finder.parentId();
			else candidateSectionId = scopeId;
			
			if(candidateSectionId > 0) 
			{
			    sectionId = candidateSectionId;
			    currentSectionStart = ds.start(sectionId);
			    currentSectionEnd = ds.end(sectionId);
			    System.arraycopy(scScoredForDoc,0,scScoredForSection,0,scScoredForDoc.length);
			}
			// Section bound as for sentences, but compared with threshold * sectionWeight + 1:
			// threshold 160 and weight 0.8 give 129.
			if(!this.disableScopeCutoffs && !firstTime)
			{
			    int possibleSectionScore = implicitDocScore + maxBelowTopIndexScore + this.boostReoccurInSectionMax;
			    int lastSCId = -1;
			    for(int i = 0; i <= lastTopIndex; i++)
			    {
				slotMatch = nonNullSlotMatches[i];
				int scId = slotMatch.sc.getScoringID();
				//have to check if id is the same in case of conditional document which appear twice
				if( frontStarts[i] >= currentSectionStart && frontEnds[i] <= currentSectionEnd &&
		    			scScoredForDoc[scId] < slotMatch.slotScore && scId!=lastSCId)
				{
				    possibleSectionScore += (slotMatch.slotScore - scScoredForDoc[scId]);
				    lastSCId=scId;
				}
			    }
			    int minSectionCutoff = (int)(this.minMaxThreshold * this.sectionWeight) + 1;
			    if(possibleSectionScore < minSectionCutoff) {
			    	currentSectionIsCandidate = false;
			    	if (uncommentEnabled)
		    		{
			    		Execution.context().log().event(verboseSeverity, "EH_SKIPPING_SCOPE",
			    		new Object[] { "Section",
			    				new Integer(sectionId), new Integer(possibleSectionScore),new Integer(minSectionCutoff) });
	    			this.skippedSection++;
		    		}
			    }
			    else currentSectionIsCandidate = true;
			}
			else currentSectionIsCandidate = true;
			if(uncommentEnabled && currentSectionIsCandidate)
				Execution.context().log().event(verboseSeverity, "EH_STARTING_SECTION", new Object[] {
				new Integer(sectionId) });
		    }
		    
		    // Now that the ranges have been updated for the last section
			// and changes in scope have been handled, determine if the
			// scope of the current sentence needs advancing
			int advanceToStart;
			// Lower-slot ranges before the section start (or before the scope start when the
			// section is not a candidate) can no longer score and are consumed.
			if(currentSectionIsCandidate) 
				advanceToStart = currentSectionStart;
			else advanceToStart = currentScopeStart;
		
			for(int i = lastTopIndex+1; i < nonNullSlotCount; i++)
			{
				while((pos[i]!=-1) && (frontStarts[i]<advanceToStart))
				{
					EncodedEntry r = kwayMatches[i];
					pos[i]=r.getNextRangePos(pos[i]);
					processedCount[i]++;
					if(processedCount[i]==sizes[i])
				    {
					pos[i] = -1;
				    }
					else {
						frontStarts[i]=r.getRangeStart(pos[i]);
						frontEnds[i]=r.getRangeStop(pos[i]);
					}
					
				}
			}
		    
		    // ADD Section Scores 
			if(currentSectionIsCandidate && sectionsEnabled && currentScopeIsSentence)
			{
		    	// Lower-slot ranges inside the section but before this sentence are credited to
		    	// the section only.
		    	for(int i = lastTopIndex+1; i < nonNullSlotCount; i++)
		    	{
			    while((pos[i]!=-1) && (frontStarts[i] < currentScopeStart))
			    {
					slotMatch = nonNullSlotMatches[i];
					
					EncodedEntry r = kwayMatches[i];
					sectionAnswerValid = true;
					if(currentSectionStart != -1)
					{
						if (scScoredForSection[slotMatch.sc.getScoringID()] < slotMatch.slotScore)
						{
							sectionAnswers.add(candidateIdx,
									sectionId, frontStarts[i]-currentSectionStart, frontEnds[i]-frontStarts[i] + 1, 
									slotMatch.slotMatchIndex,
									(slotMatch.slotScore - scScoredForSection[slotMatch.sc.getScoringID()]));
					    	scScoredForSection[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
						}
						else
						{
							sectionBoostThisScope += this.boostReoccurInSection;
							int boost = this.boostReoccurInSection;
							if(sectionBoostThisScope>this.boostReoccurInSectionMax)
								boost = 0;
							sectionAnswers.add(candidateIdx,
							        sectionId, frontStarts[i]-currentSectionStart, 
							        frontEnds[i]-frontStarts[i] + 1, slotMatch.slotMatchIndex, (0+boost));
						}
					}
					pos[i] = r.getNextRangePos(pos[i]);
					processedCount[i]++;
					if(processedCount[i]==sizes[i])pos[i]=-1;
					else {
        				frontStarts[i]=r.getRangeStart(pos[i]);
        				frontEnds[i]=r.getRangeStop(pos[i]);
					}
			    }
		    	}
			}
			
			// Now advance all the slots that are in this scope and score
			System.arraycopy(scScoredForDoc,0,scScored,0,scScoredForDoc.length);
			
			// Generate the sentence and section scores
			if(currentScopeIsSentence && (currentSentenceIsCandidate || currentSectionIsCandidate))
			{
				// Each range inside the sentence is consumed; a sentence credits it when it is a
				// candidate or a title, and the section credits it as well when the section is a
				// candidate.
				if(currentSentenceIsCandidate) scoreCount_scopesFinal++;
				for(int i = 0; i < nonNullSlotCount; i++)
				{
					slotMatch = nonNullSlotMatches[i];
					
		
					EncodedEntry r = kwayMatches[i];
		
				    while((pos[i]!=-1) && (frontStarts[i]>=currentScopeStart) && 
		    				(frontEnds[i] <= currentScopeEnd))
				    {
						if((sentenceWeight > 0) && ((currentSentenceIsCandidate) || (currentScopeIsTitle))) {	
			    			if(scScored[slotMatch.sc.getScoringID()] < 
									slotMatch.slotScore)
							{
				    			// Only the improvement over the component's earlier credit counts
				    			// in this sentence.
				    			int adjustedScore = (slotMatch.slotScore - scScored[slotMatch.sc.getScoringID()]);
				    			// Title boosts are added while their running total stays within
				    			// the title maximum: boost 20 with maximum 40 is added twice, not
				    			// a third time.
				    			if(currentScopeIsDocTitle) {
				    				titleBoostThisScope+= this.boostOccurInTitle;
				    				if(titleBoostThisScope <= this.boostOccurInTitleMax) {adjustedScore+=this.boostOccurInTitle;}
				    			}
				    			currentAnswer = docAnswers.add(candidateIdx,
						    			scopeId, frontStarts[i]-currentScopeStart,
						    			frontEnds[i]-frontStarts[i] + 1, slotMatch.slotMatchIndex,
						    			adjustedScore);
				    			scScored[slotMatch.sc.getScoringID()] = 
						    			slotMatch.slotScore;
				    			if(this.testDriveVerbosity)
				    			{
				    				if(currentScopeIsDocTitle)
				    				{
				    				    implicitSCOffsets.add(slotMatch);
				    		            implicitSCOffsets.add(new Integer(frontStarts[i]));
				    		            implicitSCOffsets.add(new Integer(frontEnds[i]));
				    				}
	    						}
							}
							else
							{
			    				// A repeat adds only the capped reoccurrence boost: boost 5 with
			    				// maximum 10 adds 5, 5 and then 0.
			    				sentenceBoostThisScope += this.boostReoccurInSentence;
			    				int boost=this.boostReoccurInSentence;
			    				if(sentenceBoostThisScope>this.boostReoccurInSentenceMax)
			    					boost=0;
			    				currentAnswer = docAnswers.add(candidateIdx,
				        				scopeId, frontStarts[i]-currentScopeStart, 
				        				frontEnds[i]-frontStarts[i] + 1, slotMatch.slotMatchIndex, (0+boost));
							 // already scored this search component for this sentence
							}
						}
						if(sectionsEnabled && currentSectionIsCandidate)
						{
							sectionAnswerValid = true;
							if(currentSectionStart != -1)
							{
								if (scScoredForSection[slotMatch.sc.getScoringID()] < slotMatch.slotScore)
								{
									sectionAnswers.add(candidateIdx,
											sectionId, frontStarts[i]-currentSectionStart, frontEnds[i]-frontStarts[i] + 1, 
											slotMatch.slotMatchIndex,
											(slotMatch.slotScore - scScoredForSection[slotMatch.sc.getScoringID()]));
							    	scScoredForSection[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
								}
								else
								{
									sectionBoostThisScope += this.boostReoccurInSection;
									int boost = this.boostReoccurInSection;
									if(sectionBoostThisScope>this.boostReoccurInSectionMax)
										boost = 0;
									sectionAnswers.add(candidateIdx,
									        sectionId, frontStarts[i]-currentSectionStart, 
									        frontEnds[i]-frontStarts[i] + 1, slotMatch.slotMatchIndex, (0+boost));
								}
							}
						}
						pos[i] = r.getNextRangePos(pos[i]);
						processedCount[i]++;
						if(processedCount[i]==sizes[i])pos[i]=-1;
						else {
        					frontStarts[i]=r.getRangeStart(pos[i]);
        					frontEnds[i]=r.getRangeStop(pos[i]);

						}
				    }
				}
				
		    } else {
		    	// We are not in a sentence
		    	currentAnswer = -1;  
		    	// Not a sentence: only ranges equal to the minimum are credited to the section and
		    	// then consumed.
		    	for(int i = 0; i < nonNullSlotCount; i++)
		    	{
		    		slotMatch = nonNullSlotMatches[i];
					
		    		EncodedEntry r = kwayMatches[i];
		    		if(sectionsEnabled)
					{
		    			if ( frontStarts[i]==minStart && frontEnds[i]==minEnd)
						{
		    				sectionAnswerValid = true;
							if(currentSectionStart != -1)
							{
								if (scScoredForSection[slotMatch.sc.getScoringID()] < slotMatch.slotScore)
								{
									sectionAnswers.add(candidateIdx,
											sectionId, frontStarts[i]-currentSectionStart, frontEnds[i]-frontStarts[i] + 1, 
											slotMatch.slotMatchIndex,
											(slotMatch.slotScore - scScoredForSection[slotMatch.sc.getScoringID()]));
							    	scScoredForSection[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
								}
								else
								{
									sectionBoostThisScope += this.boostReoccurInSection;
									int boost = this.boostReoccurInSection;
									if(sectionBoostThisScope>this.boostReoccurInSectionMax)
										boost = 0;
									sectionAnswers.add(candidateIdx,
									        sectionId, frontStarts[i]-currentSectionStart, 
									        frontEnds[i]-frontStarts[i] + 1, slotMatch.slotMatchIndex, (0+boost));
								}
							}
		    		    }
		    		}
		    		if ( pos[i]!=-1 && frontStarts[i]==minStart && frontEnds[i]==minEnd)
		    		{
		    		    pos[i] = r.getNextRangePos(pos[i]);
		    		    processedCount[i]++;
		    		    if(processedCount[i]==sizes[i])pos[i]=-1;
		    		    else
		    		    {
		    		    	frontStarts[i]=r.getRangeStart(pos[i]);
		    		    	frontEnds[i]=r.getRangeStop(pos[i]);
		    		    }
		    		}
		    	}
		    }
		    
		    // -2 marks no sentence answer; it stays below minMaxScore, which is never less than
		    // -1.
		    if(currentAnswer != -1)
			currentScore = docAnswers.getScore(currentAnswer);
		    else currentScore = -2;
		    
		    // handle doc title score (inherit only)
		    if(this.inheritDocTitleEnabled && currentScopeIsDocTitle)
		    {
			if(uncommentEnabled)Execution.context().log().event(verboseSeverity, "EH_DOC_TITLE_SCORE",
					new Object[] { new Integer(currentScore) });
			// The title's credits become document credits, so later sentences do not count the
			// same components again.
			System.arraycopy(scScored,0,scScoredForDoc,0,scScoredForDoc.length);
			implicitDocScore += currentScore;
			// The title score now lives in the implicit score and must not also compete as a
			// sentence.
			currentScore= -2;
			
		    }
		    
		    // handle sentence title
		    if(this.inheritSubTitleEnabled && currentScopeIsTitle && !currentScopeIsDocTitle)
		    {
			addSubTitle(currentAnswer);
		    }
		    
		    
		    if(uncommentEnabled) Execution.context().log().event(verboseSeverity, "EH_SENTENCE_SCORE" ,
					new Object[] { new Integer(currentAnswer), new Integer(currentScore) });
		
		    // With tie-breaking, a score equal to the current per-document cutoff is also kept.
		    boolean considerScore = (currentScore > minMaxScore);
		    if(documentTieBreakingEnabled) considerScore = (currentScore >= minMaxScore);
		    if(considerScore && currentSentenceIsCandidate)
		    {
		    	if(uncommentEnabled) Execution.context().log().event(verboseSeverity, "EH_ADDING_TO_BEST_DOC",
		    		new Object[] { "Sentence", 
		    			new Integer(currentAnswer), new Integer(currentScore)}
		    	);
		    	// insertAnswer returns false only when a tied answer finds the arrays full, which
		    	// ends the document scan.
		    	done = insertAnswer(0, currentAnswer, currentScore);
		    	if(!done) break;
		    }
		    
    	    	}//end while ranges less than min start min end part of algorithm
			}
			catch(Throwable t)
			{
			    /*We dont know what happened so bomb out of this entire document,
			    but you should continue going.*/
			    Execution.context().log().event(0, "SCOPE_SCORING_EXCEPTION", new Object[]{
			    		new Integer(docId), new Integer(scopeId), new Integer(minStart), new Integer(minEnd), t }); 
			    // Any unexpected error stops this document's scan; answers gathered so far are
			    // still used.
			    moreToProcess = false;
			    
			}
	    }
	    else
	    {//done processing the document
	    	moreToProcess = false;
	    }
	    
	    
	    // populate info for the rest of the loop
	    if(firstTime)
	    {
		
		// After the first pass, the top group is the first unexhausted slot whose component has no
		// document credit, extended over following slots of the same importance. If no such slot
		// exists, the loop below does not run and lastTopIndex keeps its earlier value.
		int firstNonUsedSlot = Integer.MAX_VALUE;
		SearchComponent.Importance importance=null;
		for(int i = 0; i < nonNullSlotCount; i++)
		{
		    
		    // This is not already in use
		    if(pos[i]!=-1)
		    {
			slotMatch = nonNullSlotMatches[i];
			if(scScoredForDoc[slotMatch.sc.getScoringID()] == 0)
			{
			    firstNonUsedSlot = i;
			    importance = slotMatch.sc.getImportance();
			    break;
			}
		    }
		}
		
		for(int i = firstNonUsedSlot; i < nonNullSlotCount; i++)
		{
		    if(pos[i] == -1)
			continue;
		    slotMatch = nonNullSlotMatches[i];
		    if (slotMatch.sc.getImportance() != importance) 
		    	break;
		    lastTopIndex = i;
		}
		// Sums the improvements of all slots after the top group, counting adjacent repeats of a
		// scoring id once.
		maxBelowTopIndexScore = 0;
		
		// these get used if we are currently inside of a new sentence scope
		int lastSCId = -1;
		
		for(int i = lastTopIndex+1; i < nonNullSlotCount; i++)
		{
		    if(pos[i] == -1)
			continue; // we are done with this guy
		    slotMatch = nonNullSlotMatches[i];
		    int scoringId = slotMatch.sc.getScoringID();
		    if(scScoredForDoc[scoringId] <
									   slotMatch.slotScore && lastSCId != scoringId)
		        {
			    maxBelowTopIndexScore += (slotMatch.slotScore - 
									      scScoredForDoc[scoringId]);
				lastSCId=slotMatch.sc.getScoringID();

			}
		}
	    }
	    firstTime = false;
    }
    
    // Catch if there are no document level results
    if((implicitDocScore != 0) && (currMaxDocScoresCount == 0)&& (docAnswers.getEntryCount() != 0)) 
    {
    	// A document with an implicit score but no best answer gets sentence answer 0 with score
    	// 0.
    	if(uncommentEnabled) 
    		Execution.context().log().event(verboseSeverity, "EH_ADDING_TO_BEST_DOC", new Object[] { "Sentence", 
				new Integer(0), new Integer(0) });
	done = insertAnswer(0,0,0);
    }
    // If nothing at all was produced, an answer on the first sentence is made, unless every
    // implicit contributor is a score booster.
    if ((implicitDocScore != 0) && (currMaxDocScoresCount == 0)
	&& (sectionAnswers.getEntryCount()==0) && (documentLevelAnswer.getEntryCount()==0))
    {
    	// find the first sentence
    	int totalCount = ds.totalCount();
    	int i;
    	
    	for(i = 0; i < totalCount; i++)
    	{
    		if(ds.isSentence(i)) break;
    	}
    	if (!isBoostingSearchComponent(implicitSCs))
    	{
  	    currentAnswer = docAnswers.add(candidateIdx, 
    	        0, ds.start(i), ds.end(i)-ds.start(i) + 1, 0, 0);
    	
    	if(uncommentEnabled)Execution.context().log().event(verboseSeverity, "EH_ADDING_TO_BEST_DOC", new Object[] { 
				"Sentence", 
				new Integer(currentAnswer), new Integer(0) });
    	done = insertAnswer(0,currentAnswer,0);
	    }
    }

    // Multiply all the document scores by the weight
    for(int i = 0; i < currMaxDocScoresCount; i++)
    {
      // At this point only sentence answers are in the best list; section and document scores get
      // their own weights below.
      maxDocScores[i] = (int)((double)maxDocScores[i] * 
	   sentenceWeight);
    }
        
    if(uncommentEnabled)
    {
		Execution.context().log().event(verboseSeverity, "EH_SENT_ANSWERS_CONSIDERED",
				new Object[] { docAnswers });
		if (sectionsEnabled)
			Execution.context().log().event(verboseSeverity, "EH_SECTION_ANSWERS_CONSIDERED",
				new Object[] { sectionAnswers });
		if (this.documentAnswersEnabled)
			Execution.context().log().event(verboseSeverity, "EH_DOCUMENT_ANSWER_CONSIDERED",
				new Object[] { documentLevelAnswer });
		
		ArrayList tempList = new ArrayList(currMaxDocScoresCount);
		for(int i=0;i<currMaxDocScoresCount;i++)
		{
			tempList.add(new Integer(maxDocAnswers[i]));
		}
		Execution.context().log().event(verboseSeverity, "EH_BEST_SENT_ANSWERS_PRE_PROX",
				new Object[] { tempList });
    }

	// Break ties between the best scopes of the document by proximity, sentence length and position
	if (documentTieBreakingEnabled)
	{
		// Only the first maxScopesToTieBreak answers are re-sorted; -1 means all.
		int numToTieBreak = currMaxDocScoresCount;
		if (maxScopesToTieBreak!=-1)
		{
			numToTieBreak=Math.min(maxScopesToTieBreak, currMaxDocScoresCount);
		}
		tiebreakProximities.clear();
		tiebreakScores.clear();
        tiebreakLengths.clear();
		Object[] docAndScores = new Object[numToTieBreak];
		// The start of the last scope stands for the document size in the position score.
		final float docSize = ds.start(ds.totalCount()-1);
		int maxLengthTemp = 0;
		for(int i = 0; i < numToTieBreak; i++)
		{
			docAndScores[i] = new int[]{
				maxDocScores[i],
				maxDocAnswers[i]};
            // Scope lengths are only needed when sentence length takes part in the tie-break.
            if (this.intraDocSentenceSizeWeight != 0)
            {
                int scopeId = docAnswers.getScopeId(maxDocAnswers[i]);
                float length = (ds.end(scopeId)-ds.start(scopeId));
                tiebreakLengths.put(maxDocAnswers[i],length);
                maxLengthTemp = Math.max(maxLengthTemp, (int)length);
            }
		}
        final float maxLength = maxLengthTemp;
		
		int maxNoOfMatch = 1;
		boolean tieBreakingProximity = true;
		// Proximity for tie-breaks is measured over this document's sentence answers.
		final Proximity.KWayDocMatches matches = new Proximity.KWayDocMatches(docAnswers,topSlotMatches,remainingSlotMatches,topSlotCount);
		final DocumentStructure docStructure = ds;
		// Sorts by raw score descending; equal scores are ordered by the weighted sum of
		// proximity, shortness and earliness, higher first.
		Arrays.sort(docAndScores, new Comparator(){

			// Computed once per answer and cached.
			public float getProximity(int id) throws IndexException
            {
                float p;
                if (tiebreakProximities.containsKey(id))
                {    
                  p =  tiebreakProximities.get(id);    
                }
                else
                {
                    p = Proximity.getProximity(matches, 1, true, proximityExponent);
                    tiebreakProximities.put(id, p);
                }
                return p;
            }
            
            public float getLength(int id)
            {
                // Shorter scopes score higher: length 40 against a longest of 100 gives 0.6.
                return 1-(tiebreakLengths.get(id)/maxLength);
            }
            
            public float getPosition(int id)
            {
                int scopeId = docAnswers.getScopeId(id);
                // Earlier scopes score higher: a scope starting at 250 in a document of 1000 gives
                // 0.75.
                return (1-(docStructure.start(scopeId)/docSize)); 
            }
            
			// Factors with a zero weight are not computed.
			public float getScore(int id) throws IndexException
            {
		        if (tiebreakScores.containsKey(id))
		        {
		            return tiebreakScores.get(id);
		        }
                matches.setAnswerIndex(id);
                float proximity = (intraDocProximityWeight==0) ? 0 : getProximity(id);
                float length = (intraDocSentenceSizeWeight==0)? 0: getLength(id); 
                float position =(intraDocPositionWeight==0)? 0 : getPosition(id);
                    
                double score = (proximity*intraDocProximityWeight) 
                                + (length*intraDocSentenceSizeWeight) 
                                + (position*intraDocPositionWeight);
        
                tiebreakScores.put(id,(float)score);
                return (float)score;
            }
			
			public int compare(Object o1, Object o2)
            {
				int s1 = ((int[])o1)[0];
				int s2 = ((int[])o2)[0];
				if(s1 != s2) 
				{ 
					return s2-s1; 
				} 
				else
				{
                  // A failure while tie-breaking is logged and treated as a tie.
                  try{
				    float p1 = getScore(((int[])o1)[1]);
				    float p2 = getScore(((int[])o2)[1]);
				    if(p1 > p2) return -1;
				    else if(p1 < p2) return 1;
				    else return 0;
                  }
                  catch(IndexException e)
                  {
	                    Execution.context().log().event(2, "DEBUG_MESSAGE", "Unhandled, ignored "+Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
                    return 0;
                  } 
				}
            }
		});
		
		// Writes the sorted order back into the best-answer arrays.
		for(int i = 0; i < numToTieBreak; i++)
		{
		    maxDocScores[i] = ((int[])docAndScores[i])[0];
		    maxDocAnswers[i] = ((int[])docAndScores[i])[1];
		}
		
	}
    if(uncommentEnabled) {
    	ArrayList tempList = new ArrayList(currMaxDocScoresCount);
		for(int i=0;i<currMaxDocScoresCount;i++){
			tempList.add(new Integer(maxDocAnswers[i]));
		}
		Execution.context().log().event(verboseSeverity, "EH_BEST_SENT_ANSWERS_POST_PROX",
				new Object[] { tempList });
		sentencesScoredCount += docAnswers.getEntryCount();
		sectionsScoredCount += sectionAnswers.getEntryCount();
    }
    
    // Transfer all of the sections that need to be scored to the best answers of the document
	if(this.sectionsEnabled && sectionAnswerValid)
	{
		// Each section answer is weighted and offered to the best-answer list as type 1.
		int sectionCount = sectionAnswers.getEntryCount();
		scoreCount_scopesFinal += sectionCount;
		for(int i = 0; i < sectionCount; i++)
		{
			int sectionScore = sectionAnswers.getScore(i);
			sectionScore = (int)((double)sectionScore * sectionWeight);
			if(uncommentEnabled)
			   Execution.context().log().event(verboseSeverity, "EH_SECTION_SCORE",
							new Object[] { new Integer(i), new Integer(sectionScore) });
			boolean considerSectionScore = (sectionScore > minMaxScore);
			if(documentTieBreakingEnabled) considerSectionScore = (sectionScore >= minMaxScore);
			if(considerSectionScore)
			{
                if(uncommentEnabled) {
                	Execution.context().log().event(verboseSeverity, "EH_ADDING_TO_BEST_DOC",
	                		new Object[] { "Section", 
                			new Integer(i), new Integer(sectionScore)}
                	);
                }
				done = insertAnswer(1,i,sectionScore);
				if(!done) break;
			}
			
		}
	}
	if(documentAnswersEnabled && documentAnswerValid)
	{
	    scoreCount_scopesFinal++;
	    int i = 0;
	    // The single document-level answer loses what title inheritance added and is then
	    // weighted: (100 - 30) * 0.6 = 42.
	    int documentScore = documentLevelAnswer.getScore(i);
	    documentScore = (int)((double)(documentScore-(implicitDocScore-implicitDocScoreWithoutTitle)) * this.documentWeight);
	    if(uncommentEnabled) Execution.context().log().event(verboseSeverity, "EH_DOC_SCORE",
							new Object[] { new Integer(documentScore) });
	    boolean considerDocumentScore = (documentScore > minMaxScore);
	    if(documentTieBreakingEnabled) considerDocumentScore = (documentScore >= minMaxScore);
	    if(considerDocumentScore)
	    {
            if(uncommentEnabled) {
            	Execution.context().log().event(verboseSeverity, "EH_ADDING_TO_BEST_DOC",
                		new Object[] { "Document", 
            			new Integer(i), new Integer(documentScore)}
            	);
            }
			done = insertAnswer(2,i,documentScore);
	    }
	}

    if(uncommentEnabled) 
    {
			ArrayList tempList = new ArrayList(currMaxDocScoresCount);
			for(int i=0;i<currMaxDocScoresCount;i++)
			{
				tempList.add(new Integer(maxDocAnswers[i]));
			}
			Execution.context().log().event(verboseSeverity, "EH_BEST_ANSWERS_FOR_DOC",
					new Object[] { tempList });
    }
    
    // update the all results
    int loopCount = maxResultsPerDoc;
    // At most maxResultsPerDoc of the document's best answers are merged into the overall list.
    if(currMaxDocScoresCount < maxResultsPerDoc) loopCount = currMaxDocScoresCount;
    
    boolean haveAddedAnAnswer = false;
    boolean haveAddedDocumentAnswer = false;
    
    // At most one answer per section, and a document answer excludes any sentence or section
    // answer.
    TIntHashSet sectionsAdded = new TIntHashSet();
    for(int i = 0; i < loopCount; i++)
    {
	boolean processThisAnswer = false;
	int currentOverallAnswer = -1;
	if(maxDocAnswers[i] != -1)
	{
	    // Total = (best score + implicit score) / normalizer * search weight + recency * its
	    // weight + relevance * its weight: (120 + 30) / 300 * 0.6 + 0.5 * 0.2 + 0.4 * 0.2 = 0.48.
	    double totalScore = ((double)(maxDocScores[i]+implicitDocScore) * 1.0/(double)searchNormalizer * 
	   weights.getSearch()) + docRecency * weights.getRecency() + 
	   docRelevance * weights.getRelevance();
	    
	    if(uncommentEnabled)
	    {
	    	Execution.context().log().event(verboseSeverity, "EH_ANSWER_FINAL_SCORE",
							new Object[] { 
	    			new Integer(maxDocAnswers[i]),
	    			new Integer(maxDocScores[i]), 
	    			new Integer(implicitDocScore), 
	    			new Integer(searchNormalizer),
	    			new Double(weights.getSearch()), new Double(currentDoc.recency), 
	    			new Double(weights.getRecency()), new Double(currentDoc.relevance),
	    			new Double(weights.getRelevance()), new Double(totalScore)
	    });
	    }
	    if(totalScore >= minMaxTotalScore)
	    {
			Execution.context().log().event(4, "EH_ADDING_OVERALL_ANSWER",
							new Object[] { new Integer(maxDocAnswers[i]) });
		int scopeId = 0;
		int offsetCount = 0;
		
		
		int encodedAnswer = maxDocAnswers[i];
		// Splits the encoded answer: 0x10000005 is type 1, number 5.
		int answerType = encodedAnswer >> 28;
		int answerNumber = encodedAnswer & 0xFFFFFFF;
		switch(answerType) {
		//Sentence Answer
		case 0: 
			scopeId = docAnswers.getScopeId(answerNumber);
			finder.reset(scopeId);
			int parentId = finder.parentId();
			// A sentence is dropped when its parent section already has an answer or a document
			// answer was taken.
			if(!sectionsAdded.contains(parentId) && !haveAddedDocumentAnswer) {
			   processThisAnswer = true;
			   haveAddedAnAnswer = true;
			   offsetCount = docAnswers.getOffsetCount(answerNumber);
			   sectionsAdded.add(parentId);
			} else processThisAnswer = false;
			break;
		//Section Answer
		case 1:
			scopeId = sectionAnswers.getScopeId(answerNumber);
			if(!sectionsAdded.contains(scopeId) && !haveAddedDocumentAnswer) {
				processThisAnswer = true;
				haveAddedAnAnswer = true;
				offsetCount = sectionAnswers.getOffsetCount(answerNumber);
				sectionsAdded.add(scopeId);
			} else processThisAnswer = false;
			break;
		//Document Answer
		case 2:
			// The document answer is only taken when no other answer of this document was.
			if(!haveAddedAnAnswer) {
				scopeId = documentLevelAnswer.getScopeId(answerNumber);
				offsetCount = documentLevelAnswer.getOffsetCount(answerNumber);
				haveAddedDocumentAnswer = true;
			    processThisAnswer = true;
			}
			else processThisAnswer = false;
			break;
		default: System.err.println("Bad answerType 1");
		}
		// An answer without offsets is never added.
		if(offsetCount <=0) processThisAnswer = false;
		
		if(processThisAnswer)
		{
			// The document itself is copied once, on its first accepted answer.
			if (testDriveVerbosity && (!testDriveAddedDocument))
            {
                if (testDriveDocuments == null)
                {
                    testDriveDocuments = new ArrayList();
                }
                testDriveAddedDocument = true;
                testDriveDocuments.add(testDriveDocumentCount++, currentDoc.makeCopy());    
            }
		    // save this answer into the allAnswers
		    currentOverallAnswer = -1;
			for(int k = 0; k < offsetCount; k++)
			{
			    switch(answerType)
			    {
			    case 0:  
			    	docAnswers.getOffsetInfo(answerNumber, k, info); 
			    	break;
			    case 1:  
			    	sectionAnswers.getOffsetInfo(answerNumber, k, info);
			    	break;
			    case 2:  
			    	documentLevelAnswer.getOffsetInfo(answerNumber, k, info); 
			    	break;
			    default: 
			    	Execution.context().log().event(0, "DEBUG_MESSAGE", "Bad answerType 2");
			    }
			
			    // Each offset is added to allAnswers; the index returned by the last add becomes
			    // this answer's id.
			    currentOverallAnswer = allAnswers.add(candidateIdx, docId,
				    scopeId, info[0], info[1], info[2], info[3], totalScore, 
				    (maxDocScores[i]+implicitDocScore));
			}

			// Keeps the tie-break proximity under the overall answer id.
			if( this.documentTieBreakingEnabled&&tiebreakProximities.containsKey(maxDocAnswers[i]))
			{
				this.computedProximities.put(currentOverallAnswer,tiebreakProximities.get(maxDocAnswers[i]));
			}
			boolean addThisAnswer = true;
			if(totalScore >= minMaxTotalScore && useAnswerBuckets)
			{
			    // The bucket may reject the answer (0) or evict another, which is then taken out
			    // of the overall list.
			    int removedAnswer = addToAnswerBucket(docId, totalScore, currentOverallAnswer+1);
			    if (removedAnswer==0 )
		        {
		          addThisAnswer = false;
		        }
			    else if(removedAnswer < 0)
			    {
			        removeAnswerFromOverall((removedAnswer*-1)-1);
			    }
			}
			// With buckets on, an accepted answer is inserted even if its total is below the
			// cutoff.
			if((totalScore >= minMaxTotalScore && addThisAnswer)||(useAnswerBuckets&&addThisAnswer))
			{
					// Sorted insert that keeps ties at the cut. Example: maxResults 3, scores 0.9,
					// 0.8, 0.7, 0.6, inserting 0.85: the insert point is 1, the shift stops at 2,
					// giving 0.9, 0.85, 0.8 and a cutoff of 0.8; 0.7 and 0.6 are dropped.
					if(totalScore!=minMaxTotalScore) {
					int insertPoint = this.currMaxOverallScoresCount;
				    for(int k = 0; k < currMaxOverallScoresCount; k++)
				    {
						if(maxOverallScores[k] <= totalScore)
						{
						    insertPoint = k;
						    break;
						}
				    }
				
					// now that insertPoint has been determined, find the end point
					double tieCutoffScore = maxOverallScores[insertPoint];
					// Looks for the first score below the tied group once the kept count reaches
					// maxResults, then extends over equal scores so ties are not split.
					int shiftEndPoint = currMaxOverallScoresCount;
					for(int k = insertPoint+1; k < currMaxOverallScoresCount; k++)
					{
					    if((maxOverallScores[k] < tieCutoffScore) && (k+1 >= maxResults))
					    {
							// we have found the first non-tied score outside of the group of ties -- identify the range below
							// the last tie to shift over -- note that this may exceed the array boundary
							//(ie truncate the final value when copying the array)
							double tcs;
							if(k == 0) tcs = maxOverallScores[0];
							else tcs = maxOverallScores[k-1];
							
							for(; k < currMaxOverallScoresCount && maxOverallScores[k] == tcs; k++);
							// k now contains the last item that needs to be shifted down
							// NOT inclusive
							shiftEndPoint = k;
							break;
					    }
					}
				
					// The shift must stay inside the array.
					if(shiftEndPoint >= maxOverallScores.length)
					{
						shiftEndPoint=(maxOverallScores.length-1);
					}
				
					for(int k = shiftEndPoint-1; k >= insertPoint; k--)
					{
				    	maxOverallScores[k+1] = maxOverallScores[k];
				    	maxOverallAnswers[k+1] = maxOverallAnswers[k];
					}
					maxOverallScores[insertPoint] = totalScore;
					maxOverallAnswers[insertPoint] = currentOverallAnswer;
					int oldCount = currMaxOverallScoresCount;
					// The count shrinks to the shift end plus the new entry; entries beyond it are
					// dropped.
					currMaxOverallScoresCount = shiftEndPoint+1;
					// This is because allAnswers only stores up to maxResults
					if(currMaxOverallScoresCount >= maxResults)
					{
						minMaxTotalScore = maxOverallScores[currMaxOverallScoresCount-1];
					}
					// Answers dropped from the list are also taken out of their buckets.
					if(useAnswerBuckets)
		            {
		                for(int k=currMaxOverallScoresCount;k<oldCount;k++)
		                {
		                    removeAnswerFromAnswerBucket(maxOverallAnswers[k]);
		                }
		            }
					} // end answers with different scores
					else {
						// A total equal to the cutoff is appended after the kept answers while
						// there is room; when full the merge stops.
						if(currMaxOverallScoresCount >= maxOverallScores.length) break;
						maxOverallScores[currMaxOverallScoresCount] = totalScore;
						maxOverallAnswers[currMaxOverallScoresCount] = currentOverallAnswer;
						currMaxOverallScoresCount++;
					}
			}
		}
	    }
	}
    }
    if(uncommentEnabled)
    {
    	Execution.context().log().event(verboseSeverity, "EH_OVERALL_ANSWERS",
    			new Object[] { allAnswers });
		ArrayList tempList = new ArrayList(currMaxOverallScoresCount);
		for(int i=0;i<currMaxOverallScoresCount;i++)
		{
			tempList.add(new Integer(maxOverallAnswers[i]));
		}
		Execution.context().log().event(verboseSeverity, "EH_BEST_OVERALL_ANSWERS",	new Object[] { tempList });
    }
    
    // False when no overall answer exists yet.
    if(currMaxOverallScoresCount == 0)
    	return false;

    return true;
		}

		/**
		 * Rewinds every slot so the delayed-document phase can walk the collection again.
		 */
		private void resetAllSlots(List topSlots, List remainingSlots,
				int topCount, int remainingCount) {
			for(int i = 0; i < topCount; i++)
			{
				SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew)topSlots.get(i);
				slotMatch.reset();
			}
			for(int i = 0; i < remainingCount; i++)
			{
				SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew)remainingSlots.get(i);
				slotMatch.reset();
			}			
		}

		/**
		 * Moves every slot to the given document id, used when scoring delayed documents.
		 */
		private void advanceAllSlotsToDoc(List topSlots, List remainingSlots,
				int topCount, int remainingCount, int docId) {
			for(int i = 0; i < topCount; i++)
			{
				SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew)topSlots.get(i);
				slotMatch.advanceToDoc(docId);
			}
			for(int i = 0; i < remainingCount; i++)
			{
				SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew)remainingSlots.get(i);
				slotMatch.advanceToDoc(docId);
			}			
		}

		/**
		 * Only slots positioned on the given document are moved past it.
		 */
		private void advanceAllSlotsPastMin(List topSlots,
				List remainingSlots, int topCount, int remainingCount, int minDocId) {
			for(int i = 0; i < topCount; i++)
			{
				SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew)topSlots.get(i);
				if(slotMatch.doc == minDocId)
					slotMatch.advancePastDoc(minDocId);
			}
			for(int i = 0; i < remainingCount; i++)
			{
				SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew)remainingSlots.get(i);
				if(slotMatch.doc == minDocId)
					slotMatch.advancePastDoc(minDocId);
			}	
		}

        private void computeTFIDFNormalizer(List topSlots,
                List remainingSlots, int topCount, int remainingCount)
        {
		// Adds the TF-IDF of each contributor slot with term frequency 1 and document length 1 as
		// a per-collection baseline; each failure is logged and that slot skipped.
		int totalCount = topCount + remainingCount;
		
		tokenTFIDFNormalizer = .01;

            for (int i = 0; i < totalCount; i++)
            {
                SearchComponentSlotMatchNew slotMatch = null;
                if (i < topCount)
                    slotMatch = (SearchComponentSlotMatchNew) topSlots.get(i);
                else
                    slotMatch = (SearchComponentSlotMatchNew) remainingSlots
                            .get(i - topCount);

                String ruleId;
                int slotScore;
                ruleId = slotMatch.sc.getRuleID();
                slotScore = slotMatch.slotScore;
                if (!(ruleId.equals(TFRuleIDKeyword) || ruleId.equals(TFRuleIDNL))
                        || (slotScore != TFSlot))
                {
                    continue; // it is not a tfidf contributor at this stage
                }
                try
                {
                    int TF = 1;
                    int DF;
                    int docLength;
                    int totalDocs;
                    DF = slotMatch.result.getDocumentCount();
                    docLength = 1; // this is a phony entry for now
                    totalDocs = this.totalDocsForCollection;
                    tokenTFIDFNormalizer += uds.calculateTFIDF(TF, DF, docLength,
                            totalDocs);
                }
                catch (Exception ex)
                {
                    Execution.context().log().logStackTrace(ex);
                }
            }
		}

		/**
		 * Finds the next candidate document whose possible score passes the cutoffs
		 * @param topSlots
		 * @param remainingSlots
		 * @param topCount
		 * @param remainingCount
		 * @param currentDoc
		 * @param remainingSCMaxScore
		 * @return min value
		 */
		// this algorithm goes forward one pointer at a time and then returns a
		// document as soon as the score is greater than the rest of it
		private int findMinDocs(List topSlots, List remainingSlots, int topCount,
				int remainingCount, DocumentResultNew currentDoc,int remainingSCMaxScore) {
			// Three checks, from cheapest to dearest: the top slots' score plus the remaining
			// maximum and maxBoost; then the actual score of every slot on the document plus
			// maxBoost; then the full estimate with TF-IDF relevance and recency against the
			// overall cutoff. A document failing any check is skipped and the search continues
			// with the next one.
			int minDocId = 0;
			SearchComponentSlotMatchNew slotMatch;
			int possibleDocScore = 0;
			int maxPossibleDocScore = 0;
			int lastScore = 0;
			// Marks scoring ids already counted so a component with several slots on a document
			// counts once.
			boolean[] usedSC = new boolean[searchComponents.size()];
			double totalScoreThreshold = 0;
			if(this.disableCutoffs == false)
				totalScoreThreshold = this.minMaxTotalScore;
			boolean needDocument = true;

			while (needDocument) {
				boolean needCandidate = true;
				while (needCandidate) {
					minDocId = Integer.MAX_VALUE;
					Arrays.fill(usedSC,false);
					possibleDocScore = 0;

					// A doc value of 0 marks an exhausted slot. Example: slots of component A on
					// document 7 with scores 40 and 30, and one on document 9, give minimum 7 and
					// score 40.
					for (int i = 0; i < topCount; i++) {
						slotMatch = (SearchComponentSlotMatchNew) topSlots.get(i);
						//Note, we are setting 0 in docId as meaning the slot is not used so we should advance to MAX for those slots
						if (slotMatch.doc == 0 || slotMatch.doc > minDocId) {
							// keep the last values
							continue;
						}
						lastScore = slotMatch.slotScore;
						int scoringId = slotMatch.sc.getScoringID();
						if (slotMatch.doc == minDocId) {
							if(usedSC[scoringId] == false)
							{
								possibleDocScore += lastScore;
								usedSC[scoringId] = true;
							}
						} else {
							// clear out the usedSC and then set it to be the one that we care
							// about in this case with the new minDocId
							// must be slotMatch.doc < minDocId
							minDocId = slotMatch.doc;
							possibleDocScore = lastScore;
							Arrays.fill(usedSC,false);
							usedSC[scoringId] = true;
						}
					}

					// Integer.MAX_VALUE here means every top slot is exhausted.
					if (minDocId != Integer.MAX_VALUE) {

						// consider the cutoff, if rejected, find next potential
						// candidate
					    maxPossibleDocScore = possibleDocScore + remainingSCMaxScore + this.maxBoost;
						if (maxPossibleDocScore < minMaxThreshold) 
						{
							if(uncommentEnabled)
							{
								Execution.context().log().event(verboseSeverity,
									"EH_SKIPPING_DOC",
									new Object[] { new Integer(minDocId),
										new Integer(maxPossibleDocScore),new Integer(minMaxThreshold), new Short((short)1) }
								);
								skippedDocsPass1++;
							}
							// The document cannot reach the threshold, so every slot on it is
							// moved past it.
							advanceAllSlotsPastMin(topSlots, remainingSlots, topCount, remainingCount,minDocId);
							minDocId = Integer.MAX_VALUE;
							continue;
						}
						topCandidateCount++;
						// we have found a potential candidate
						needCandidate = false;
					} else
						// this search component is empty
						needCandidate = false;
				}// WHILE needCandidate

				// candidate by potential score, now use tfidf
				if (minDocId != Integer.MAX_VALUE) 
				{

					// Top slots at or before the candidate are moved to it; the remaining slots
					// are then moved up and their scores added, each component once.
					for (int i = 0; i < topCount; i++) 
					{
						slotMatch = (SearchComponentSlotMatchNew) topSlots.get(i);
						if (slotMatch.doc <= minDocId) {
							slotMatch.advanceToDoc(minDocId);
						}
					}

					for (int i = 0; i < remainingCount; i++) {
						slotMatch = (SearchComponentSlotMatchNew) remainingSlots
							.get(i);
						if (slotMatch.doc == 0)
							continue; // exhausted
						if (slotMatch.doc <= minDocId) {
							slotMatch.advanceToDoc(minDocId);
						}
						if (slotMatch.doc == minDocId) {
							int scoringId = slotMatch.sc.getScoringID();
							if(usedSC[scoringId] == false)
							{
								possibleDocScore += slotMatch.slotScore;
								usedSC[scoringId] = true;
							}
						}
					}
					// The exact slot score plus the largest boost is checked again against the
					// threshold.
					if(possibleDocScore+this.maxBoost < this.minMaxThreshold)
					{
						if(uncommentEnabled)
						{
							Execution.context().log().event(verboseSeverity,
								"EH_SKIPPING_DOC",
								new Object[] { 
									new Integer(minDocId),
									new Integer(possibleDocScore+this.maxBoost), 
									new Integer(minMaxThreshold), new Short((short)2) }
							);
							skippedDocsPass2++;
						}
						advanceAllSlotsPastMin(topSlots, remainingSlots, topCount, remainingCount,minDocId);
						minDocId = Integer.MAX_VALUE;
						needCandidate = true;
						continue;
					}
					
					int uId = ContentStoreHelper.encodeUniqueId(currentCollection, minDocId);
					
					int TF=1, DF, docLength, totalDocs;
					int totalCount = topCount+remainingCount;
					Arrays.fill(usedSC,false);
					double tokenTFIDFSum = 0;
					// TF-IDF uses each contributor's actual range count on this document and the
					// real document length.
					for (int i = 0; i < totalCount; i++) 
					{
						slotMatch = null;
						if(i < topCount)
							slotMatch = (SearchComponentSlotMatchNew) topSlots.get(i); 
						else slotMatch = (SearchComponentSlotMatchNew) remainingSlots.get(i-topCount);
						int scId = slotMatch.sc.getScoringID();
	    				String ruleId = slotMatch.sc.getRuleID();
						int slotScore = slotMatch.slotScore;
	    				if ((ruleId.equals(TFRuleIDKeyword) || ruleId.equals(TFRuleIDNL))
	    						&& slotScore == TFSlot )
	    				{
							
	    					if(usedSC[scId] || slotMatch.doc != minDocId) continue; //already included
	    					try
		    				{
	    					    usedSC[scId] = true;
	    					    TF = slotMatch.result.getRangeCount(slotMatch.currentDocPos);
	    					    DF = slotMatch.result.getDocumentCount();
		    					docLength = uds.getDocumentLength(uId);
		    					totalDocs = this.totalDocsForCollection;
	    					    double tfidf2 = uds.calculateTFIDF(TF, DF, docLength, totalDocs);
	    					    tokenTFIDFSum += tfidf2;
		    				}
		    				catch(Exception ex)
		    				{
		    					Execution.context().log().logStackTrace(ex);
		    				}
	    				}
					}
                    // Fills the candidate, including its unique id, which the final pass compares
                    // with each slot's position.
                    currentDoc.setValues(uId,possibleDocScore, tokenTFIDFSum, uds);
                    // compute the relevance of the document using the scoring data for the document
	            	if(doRelevance)
					{
	            		computeRelevance(currentDoc);
					}
					else
					{
						currentDoc.relevance = 0;
					}
					// Estimated total with maxBoost added to the search score, so the check can
					// only pass documents that might qualify.
					double searchScore = (((double)(currentDoc.searchScore+this.maxBoost) * 
										1.0/(double)(currentDoc.searchNormalizer))) *
										this.weights.getSearch() + 
										(currentDoc.recency * this.weights.getRecency()) +
										(currentDoc.relevance * this.weights.getRelevance());
									
					currentDoc.score = searchScore;
									
					// Check to see if the score is less than the minimum doc score
					if (currentDoc.score < totalScoreThreshold)
					{
						if(uncommentEnabled)
						{
							Execution.context().log().event(verboseSeverity, 
								"EH_SKIPPING_DOC2",
								new Object[] { 
									new Integer(minDocId),
									new Double(currentDoc.score),new Double(totalScoreThreshold), new Short((short)3) 
								}
							);
							skippedDocsPass3++;
						}
						advanceAllSlotsPastMin(topSlots, remainingSlots, topCount,remainingCount, minDocId);
						minDocId = Integer.MAX_VALUE;
						needCandidate = true;
						continue;
					}
					needDocument = false;
					candidatesScoredCount++;
				} else
					needDocument = false; // there was never any remaining candidate
											// in this collection (likely one slot had
											// no entries)
			} // WHILE needDocument
			
			// Returns Integer.MAX_VALUE when the collection has no more candidates.
			return minDocId;
		}

	/**
	 * With a restriction for this collection, each result is replaced by its overlap, results
	 * whose overlap is empty become null, and the largest restricted document count is returned.
	 * Without one, -1 is returned. In both cases non-booster matches are gathered for facets when
	 * requested, the restricted ones in the first case.
	 */
	private int applyNavigationalRestrictions(SearchComponent sc,boolean useForFacets) 
	{
		String collection  = sc.getCollectionName();
		int collectionId = sc.getCollectionID();
		
		List results = sc.getResults();
		int size = results.size();
		int maxDocCount = 0;
		if(candidateRangeResults != null && candidateRangeResults.get(collection) != null) {
			ResultList newResults = new ResultList(size);
			for(int i = 0; i < size; i++) {
				IndexQueryResult result = (IndexQueryResult)results.get(i);
				IndexQueryResult newResult = null;
				if(result != null) {
					EncodedEntry m = (EncodedEntry)result.getData();
					EncodedEntry newData = m.overlapEE((MatchLite)candidateRangeResults.get(collection));
					if(useForFacets && this.countFacets && !sc.getScoreBooster())
						cs[collectionId].matchesForFacets.add(newData);
					//add data to collection scoring
					int docCount = newData.getDocumentCount();
					if(docCount > 0) {
						if (result instanceof DataOnlyQueryResult)
						{
							newResult = new DataOnlyQueryResult();
						}
						else
						{
							newResult = new IMLQueryEvaluator.Result(result);
						}
						newResult.setData(newData);
						if(docCount>maxDocCount) maxDocCount = docCount;
					}
				} 

				newResults.add(newResult);
			}
			newResults.setDocCount(maxDocCount);
			sc.setResults(newResults);
			return maxDocCount;
		} else {
			if(useForFacets && this.countFacets) {
				for(int i = 0; i < size; i++) {
					IndexQueryResult result = (IndexQueryResult)results.get(i);
					if(result!=null) {		
						MatchLite newData = result.getData();
						if(!sc.getScoreBooster())
							cs[collectionId].matchesForFacets.add(newData);
					}
				}
			}
			return -1;
		}
		
	}
	
	/**
	 * This is add all of the slot matches in an arrayList this can be done
	 * either for the high importance level or in chunks going down the way
	 * @param target Target list to add all of the results to
	 * @param searchComponents List of the SearchComponents to add to the list.
	 * @param startPoint starting point based based on the importance of the previous slot counts
	 */
	private void addSlotMatches(List target, List searchComponents, int startPoint) {
		// One slot per non-empty result; its score comes from the importance's score for that slot
		// position, and its index is startPoint plus the number of slots already added.
		Iterator it = searchComponents.iterator();
		
		SearchComponent sc;
		SearchComponent.Importance importance;
		List results;
		IndexQueryResult result;
		int slotScore, slotCount,slotNumber,totalSlotCount = 0;
		MatchLite slotResult;
		while(it.hasNext()) {
			sc = (SearchComponent)it.next();
			importance = sc.getImportance();
			results = sc.getResults();
			slotCount = results.size();
			for(slotNumber = 0; slotNumber < slotCount; slotNumber++) {
				result  = (IndexQueryResult)results.get(slotNumber);
				if(result!=null) {
					slotResult = result.getData();
					if(slotResult == null) continue;
					if(!slotResult.isEmpty()) {
						slotScore = importance.nthScore(slotNumber);
						SearchComponentSlotMatchNew newSlot = new SearchComponentSlotMatchNew(slotResult,sc, slotScore,totalSlotCount+startPoint);
						totalSlotCount++;
						target.add(newSlot);
					}	
				}
			}
		}
	}
	
	/**
	 * Relevance = tokenTFIDFSum / tokenTFIDFNormalizer * token weight * TF-IDF weight + ranking *
	 * page rank weight; a sum of 0.3 with normalizer 0.6 and token weight 1 gives 0.5 before the
	 * TF-IDF weight.
	 */
	private final void computeRelevance(DocumentResultNew doc) 
	{
		double tfidf = (doc.tokenTFIDFSum / this.tokenTFIDFNormalizer)*
			this.weights.getTokenRelevance();
		doc.relevance = tfidf * this.weights.getTFIDF() 
					+ doc.ranking * this.weights.getPageRank();
	}

	/**
	 * Doubles the array when full, so it can hold any number of subtitles.
	 */
	void addSubTitle(int answerId) {
		if(this.currentSubTitleIndex == this.MAX_SUBTITLES) {
			this.MAX_SUBTITLES *= 2;
			int newArray[] = new int[MAX_SUBTITLES];
			System.arraycopy(subTitles, 0,newArray, 0,subTitles.length);
			subTitles = null; //help the GC if it looks here
			subTitles = newArray;
		}
		subTitles[this.currentSubTitleIndex] = answerId;
		this.currentSubTitleIndex++;
	}
	
	/**
	 * Answers whose offsets all come from booster components are ignored but still reported as
	 * success. A score different from the cutoff is inserted in order, keeping ties at the cut,
	 * then the list is trimmed to maxResultsPerDoc. Example: limit 2, scores 50 and 40, inserting
	 * 45 gives 50 and 45 with cutoff 45.
	 */
	private boolean insertAnswer(int answerType, int answerNumber, int currentScore) {
		
		if(isBoostingSearchComponent(answerType, answerNumber))return true;
		
		int encodedAnswer = (answerType<<28)|answerNumber;
		
		if(currentScore != minMaxScore)
		{
		    int insertPoint = currMaxDocScoresCount;
		    for(int k = 0; k < currMaxDocScoresCount; k++)
		    {
			if(maxDocScores[k] <= currentScore)
			{
			    insertPoint = k;
			    break;
			}
		    }
		    
		    // now that insertPoint has been determined, find the end point
		    int tieCutoffScore = maxDocScores[insertPoint];
		    int shiftEndPoint = currMaxDocScoresCount;
		    for(int k = insertPoint+1; k < currMaxDocScoresCount; k++)
		    {
			if((maxDocScores[k] < tieCutoffScore) && ((k+1) >= maxResultsPerDoc))
			{
			    // we have found the first non-tied score outside of the group of ties -- identify the range below
			    // the last tie to shift over -- note that this may exceed the array boundary (ie truncate the final value when copying the array)
			    int tcs = maxDocScores[k];
			    
			    for(; k < currMaxDocScoresCount && maxDocScores[k] == tcs; k++);
			    // k now contains the last item that needs to be shifted down
			    // NOT inclusive
			    shiftEndPoint = k;
			    break;
			}
		    }
		    
		    if(shiftEndPoint >= maxDocScores.length)
			{			    
				shiftEndPoint=(maxDocScores.length-1);
			}
		    // now the shiftEndPoint is equal to one more than the last valid item
		    for(int k = shiftEndPoint-1; k >= insertPoint; k--)
		    {
			maxDocScores[k+1] = maxDocScores[k];
			maxDocAnswers[k+1] = maxDocAnswers[k];
		    }
		    maxDocScores[insertPoint] = currentScore;
		    maxDocAnswers[insertPoint] = encodedAnswer;
		    
		    currMaxDocScoresCount = shiftEndPoint + 1;
		    
		    // only up to maxResultsPerDoc answers are kept for a document
		    if(currMaxDocScoresCount < maxResultsPerDoc)
		    {			
			minMaxScore = -1;
		    }
		    else 
		    {
			minMaxScore = maxDocScores[maxResultsPerDoc - 1];
			currMaxDocScoresCount = maxResultsPerDoc;
		    }
		    return true;
		}
		else
		{
		    // A score equal to the cutoff is appended past the limit while the arrays have room;
		    // false when full.
		    if(currMaxDocScoresCount >= maxDocScores.length) return false;
		    
		    maxDocScores[currMaxDocScoresCount] = currentScore;
		    maxDocAnswers[currMaxDocScoresCount] = encodedAnswer;
		    currMaxDocScoresCount++;
		    
		    return true;
		}
	}
     
     
     /**
      * True only when every offset that refers to a slot belongs to a score booster; offsets with
      * slot 4095 or a negative slot are ignored, and an answer with no such offsets gives false.
      */
     boolean isBoostingSearchComponent(int answerType, int answerNumber)
     {
    	 int[] offsetInfo = new int[4];
    	 int offsetCount = 0;
    	 boolean isBoosting = false;
    	 switch(answerType)
 		 {
 		 case 0: 
 			 offsetCount = docAnswers.getOffsetCount(answerNumber); 
 			 break;
 		 case 1: 
 			 offsetCount = sectionAnswers.getOffsetCount(answerNumber); 
 			 break;
 		 case 2: 
 			 offsetCount = documentLevelAnswer.getOffsetCount(answerNumber); 
 			 break;
 		 default: break;
 		 }
    	 
    	 for(int k = 0; k < offsetCount; k++)
    	 {
    	 	switch(answerType)
    		{
    		case 0: 
    			docAnswers.getOffsetInfo(answerNumber, k, offsetInfo); 
    			break;
    		case 1: 
    			sectionAnswers.getOffsetInfo(answerNumber, k, offsetInfo);
    			break;
    		case 2: 
    			documentLevelAnswer.getOffsetInfo(answerNumber, k, offsetInfo); 
    			break;
    		default: break;
    		}
    	 	
    	 	SearchComponentSlotMatchNew slotMatch = null;
	    	// skip offsets that do not refer to a slot
	    	if(offsetInfo[2]==4095) continue;
	    	if(offsetInfo[2]<0) continue;
	    	int topSlotCount = cs[currentCollection].topSlotsCount;
	    	int slotNo = offsetInfo[2];
	    	if(slotNo < topSlotCount)
	    		slotMatch = (SearchComponentSlotMatchNew) 
	    			cs[currentCollection].topSlots.get(slotNo);
	    	else 
	    		slotMatch = (SearchComponentSlotMatchNew) cs[currentCollection].remainingSlots.get(slotNo-topSlotCount);
	    	
	    	SearchComponent sc = slotMatch.getSearchComponent();
	    	if(sc.getScoreBooster()==false)
			{
			    isBoosting = false;
			    break;
			}
			else
			{
			    isBoosting = true;
			}
    	 }
    	 return isBoosting;
     }
     
     /**
      * True only for a non-empty list in which every slot's component is a score booster.
      */
     private boolean isBoostingSearchComponent(List SCs)
     {
    	 boolean isBoosting = false;
    	 for(int i = 0; i < SCs.size(); i++)
    	 {
    		 SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) SCs.get(i);
			 SearchComponent sc = slotMatch.sc;
			 if(sc.getScoreBooster()==false)
		 	 {
				 isBoosting = false;
				 break;
			 }
		     else
		     {
		    	 isBoosting = true;
		     }
    	 }
    	return isBoosting;
     }
     
    /**
     * Orders overall answer indexes by total score, highest first, then by earlier scope start,
     * then by earlier scope end; a lookup failure counts as equal.
     */
    class ScoreLocationComparatorNew implements Comparator
    {
        protected UnstructuredDataService uds;
        
        public ScoreLocationComparatorNew(UnstructuredDataService uds)
        {
            this.uds = uds;
        }
        
        public int compare(Object o1, Object o2)
        {
        	int idx1 = ((Integer)o1).intValue();
        	int idx2 = ((Integer)o2).intValue();
            double score1 = allAnswers.getTotalScore(idx1);
            double score2 = allAnswers.getTotalScore(idx2);
            if(score1 > score2)
            {
                return -1;
            }
            else if(score1 < score2)
            {
                return 1;
            }
            else
            {
                try {
            	int start1, start2;
            	DocumentStructureFinder f1 = allAnswers.getFinder(idx1, uds);
            	DocumentStructureFinder f2 = allAnswers.getFinder(idx2, uds);
            	start1 = f1.start();
            	start2 = f2.start();
                if(start1 == start2)
                {
                    return f1.end() - f2.end();
                }
                else
                {
                    return start1 - start2;
                }
            	} catch (UnstructuredDataException e) {
            		return 0;
            	} catch  (IndexException e) {
            	return 0;
            } 
            }
        }
    }
}
