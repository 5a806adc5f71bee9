/*
 * Evaluates a list of search components (each a list of IML query strings grouped by collection
 * and importance) against the index and turns the matches into a ranked, bounded list of sentence,
 * section and document answers. The first call to evaluate, getResultList, hasNext or getNext runs
 * evaluateIfNecessary once. That method groups components per collection, evaluates IML from the
 * highest importance down until enough documents are found, then runs scoreResultsNew.
 * scoreResultsNew evaluates the remaining importances, builds slot matches, and picks candidate
 * documents with findMinDocs. It scores each candidate's scopes with a k-way merge in
 * finalPass_scoreScopesKwayNew and finally blends in proximity and sorts. The main shared state is
 * the pair of cutoffs minMaxTotalScore and minMaxThreshold, which rise as better answers arrive,
 * plus the per-document and overall answer arrays that insertAnswer and the final pass keep
 * sorted.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.RuleService;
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
import com.renrevia.nlp.Sentence;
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

public class IncrementalScoringQueryEM implements SearchComponentQuery,
		Serializable, Cloneable, ILogConstants {

	private static final long serialVersionUID = 8100;

	// **************** Configurable Parameters *************************/

	int INITIAL_LIST_SIZE = 10; // depends somewhat on expected rule count per
								// collection

	int MAX_COLLECTION_ID = 400; // default values that will be overridden

	/**
	 * Indexed directly by collection id and sized MAX_COLLECTION_ID + 1 in the constructor; the
	 * evaluation and scoring loops start at index 1, so slot 0 is only touched when a component
	 * resolves to collection 0.
	 */
	CollectionScoring[] cs = null; // constructed according to collection id

	/**
	 * Set only when the request context holds ONE_TERM_SEARCH equal to "TRUE"; scope scoring then
	 * stops a document once it holds more than maxResultsPerDoc answers.
	 */
	boolean oneTermSearch = false;

	/**
	 * When false, findMinDocs sets each document's relevance to 0 instead of calling
	 * computeRelevance.
	 */
	boolean doRelevance = false;

	UnstructuredDataService uds = null;

	/**
	 * Collection data store fetched per collection in scoreResultsNew when answer buckets are on;
	 * addToAnswerBucket reads bucket ids from it, so it must belong to the collection being
	 * scored.
	 */
	CollectionDataStore cds = null;
	/**
	 * Document count of the collection being scored, used as the corpus size in every TFIDF call;
	 * if the lookup throws, the previous collection's value stays in place.
	 */
	int totalDocsForCollection = 1;

	/**
	 * Lowest importance id evaluated by evaluateUntilMaxDocuments; importances from 4 down to this
	 * value become top slots and lower ones become remaining slots.
	 */
	int requiredImportance = 0;

	/**
	 * Set before each findMinDocs call; findMinDocs uses it to build unique ids and
	 * isBoostingSearchComponent uses it to choose the slot lists.
	 */
	int currentCollection = 0;

	/**
	 * Importance id of the first non-booster component that matched anything; only components of
	 * that importance feed facet counts.
	 */
	int firstImportanceWithResults = -1;

	/**
	 * Per-collection count of documents whose scope scoring failed; reset before each collection's
	 * document loop and compared with maxErrorCountPerCollection.
	 */
	int collectionErrorCount = 0;

	DocumentResultNew currentDoc = null;

	/**
	 * Indexed by query token position: entry j holds j when a keyword or NL rule slot with score 7
	 * covers token j, and -1 otherwise; isExactMatch compares scope matches against it.
	 */
	int[] inputs = new int[32];
	/**
	 * Number of such covering slots; isExactMatch needs the same count of distinct start positions
	 * in a scope.
	 */
	int inputsCount = 0;
	/**
	 * Highest query position marked in inputs, so the in-order search in isExactMatch runs over
	 * indexes 0..inputsMax.
	 */
	int inputsMax = 0;
	Sentence question;
	/**
	 * Lowercased original query tokens, used in isExactMatch to check uncovered positions against
	 * the document text.
	 */
	String tokens[];

	/**
	 * When true, each collection's candidates first go into a bounded heap by their estimated
	 * score, and only the heap's documents are scope-scored in a second pass.
	 */
	boolean useDelayedDocs = false;
	int MAX_DELAYED_DOCS = 100;
	int MAX_DELAYED_TIED = 10;

	/**
	 * Receives every freshly evaluated ResultList through subtract in evaluateIML.
	 */
	KWayOperationNew kway = new KWayOperationNew();
	// do not assume these will never change, so make them settable with
	// default, also check for overflow
	int MAX_VECTORS = 500; // grows when more slots are scored
	/**
	 * Length of the scScored arrays; finalPass_scoreScopesKwayNew reallocates them when a request
	 * has more components, because scoring ids index them.
	 */
	int MAX_SEARCH_COMPONENTS = 2500;
	/**
	 * Capacity of the per-document answer arrays maxDocScores and maxDocAnswers and of
	 * sectionAnswers and docAnswers.
	 */
	int MAX_DOC_RESULTS = 200;
	/**
	 * Capacity of allAnswers and of the maxOverallScores and maxOverallAnswers arrays.
	 */
	int MAX_OVERALL_RESULTS = 400;
	/**
	 * Capacity of subTitles; addSubTitle doubles it when full.
	 */
	int MAX_SUBTITLES = 100;

	/**
	 * Multiplies each document's kept raw sentence scores before the overall total is computed.
	 */
	double sentenceWeight = 1.0; // can be changed by scoring parameter
	/**
	 * Multiplies raw section scores and also scales the section pruning cutoff in
	 * finalPass_scoreScopesKwayNew.
	 */
	double sectionWeight = 0.8; // can be changed by scoring parameter
	/**
	 * Multiplies the document-level answer score after the document title's share has been
	 * removed.
	 */
	double documentWeight = 0.6; // can be changed by scoring parameter

	/**
	 * Gates the debug log events and most of the skip counters reported in EH_REQUEST_STATS.
	 */
	boolean uncommentEnabled = false;
	/**
	 * When true, the exact-match steps print their tokens, arrays and decisions to standard error.
	 */
	boolean debugExactMatch = false;
	/**
	 * When true, minMaxThreshold is never recomputed and findMinDocs uses 0 as its total-score
	 * threshold, so no document is pruned by score.
	 */
	boolean disableCutoffs = false;
	/**
	 * When true, every sentence and section counts as a candidate and the possible-score checks
	 * are skipped.
	 */
	boolean disableScopeCutoffs = false;
	/**
	 * Turns on the single whole-document answer built from each slot's first range past the
	 * document start.
	 */
	boolean documentAnswersEnabled = false; // can be changed by scoring
											// parameter
	boolean useDynamicSCCacheEnabled = false;

	// tmp keepers
	boolean documentAnswerValid = false;
	/**
	 * Set as soon as any range is credited to a section; section answers are only inserted when it
	 * is true.
	 */
	boolean sectionAnswerValid = false;

	// always true for now
	boolean inheritDocTitleEnabled = true;
	/**
	 * When true, title sentences other than the document title are recorded through addSubTitle.
	 */
	boolean inheritSubTitleEnabled = false;
	/**
	 * Lets scores equal to the current per-document cutoff compete, and re-sorts each document's
	 * tied answers by proximity, length and position.
	 */
	boolean documentTieBreakingEnabled = true;

	/**
	 * Heap size per answer bucket, so at most this many answers share one bucket in the overall
	 * list.
	 */
	int MAX_ANSWERS_PER_BUCKET = 4; // can be changed by parameter
	boolean useAnswerBuckets = false;
	int MAX_ANSWER_BUCKETS = 100;
	/**
	 * One heap per bucket id, created lazily; it stores overall answer indexes plus one, so that 0
	 * can mean "not kept".
	 */
	DoubleWithIntIdHeap[] answerBuckets = null;

	/**
	 * Holds at most one entry: the whole-document answer with its offsets.
	 */
	KWayDocResults documentLevelAnswer = new KWayDocResults(1, false, false); // has a max of 1 answer
	/**
	 * Section answers for the document being scored; reset at the start of every document.
	 */
	KWayDocResults sectionAnswers = new KWayDocResults(MAX_DOC_RESULTS, false,
			false);
	/**
	 * Sentence answers for the document being scored; the numbers in maxDocAnswers point into it
	 * for type 0.
	 */
	KWayDocResults docAnswers = new KWayDocResults(MAX_DOC_RESULTS, false,
			false);
	/**
	 * Answers kept across all documents and collections; maxOverallAnswers holds indexes into it.
	 */
	KWayOverallResults allAnswers = new KWayOverallResults(MAX_OVERALL_RESULTS);

	/**
	 * Ranges that start at the document start and fall in a sentence, gathered before the merge
	 * loop and copied into docAnswers when that sentence is reached.
	 */
	KWayDocResults firstSentenceAnswer = new KWayDocResults(1, false, false);
	/**
	 * Same as firstSentenceAnswer for ranges whose enclosing scope is a section.
	 */
	KWayDocResults firstSectionAnswer = new KWayDocResults(1, false, false);

	int[] subTitles = new int[MAX_SUBTITLES];
	int currentSubTitleIndex = 0;

	/**
	 * The arrays below run in parallel over the non-null slots of one document: start and end of
	 * each slot's current range, its range cursor (-1 when exhausted), ranges consumed, total
	 * ranges, and the encoded entry.
	 */
	int frontStarts[] = new int[MAX_VECTORS];
	int frontEnds[] = new int[MAX_VECTORS];
	int pos[] = new int[MAX_VECTORS];
	int processedCount[] = new int[MAX_VECTORS];
	int sizes[] = new int[MAX_VECTORS];
	EncodedEntry kwayMatches[] = new EncodedEntry[MAX_VECTORS]; // references
																// to the
																// non-null
																// slot results

	int scScored[] = new int[MAX_SEARCH_COMPONENTS];

	/**
	 * Per scoring id, the highest slot score already credited at document level (whole-document
	 * and first-range matches, then the document title), so a component only adds the increase
	 * over it.
	 */
	int scScoredForDoc[] = new int[MAX_SEARCH_COMPONENTS];

	/**
	 * Per scoring id, the highest slot score credited in the current section; it is reset from
	 * scScoredForDoc whenever a new section starts.
	 */
	int scScoredForSection[] = new int[MAX_SEARCH_COMPONENTS];

	/**
	 * Per scoring id, the highest slot score credited to the document-level answer; it starts as a
	 * copy of scScoredForDoc after the first pass.
	 */
	int scScoredForDocumentLevel[] = new int[MAX_SEARCH_COMPONENTS];

	/**
	 * Best answer scores of the current document in descending order, parallel to maxDocAnswers
	 * and capped at maxResultsPerDoc by insertAnswer.
	 */
	int maxDocScores[] = new int[MAX_DOC_RESULTS];

	/**
	 * Encoded answers as type << 28 | number, where type 0 is a sentence in docAnswers, 1 a
	 * section in sectionAnswers and 2 the document-level answer.
	 */
	int maxDocAnswers[] = new int[MAX_DOC_RESULTS];

	/**
	 * Total scores of the kept overall answers in descending order, parallel to maxOverallAnswers.
	 */
	double maxOverallScores[] = new double[MAX_OVERALL_RESULTS];

	/**
	 * Indexes into allAnswers for the kept overall answers; negative entries are skipped by the
	 * proximity step and dropped before the final sort.
	 */
	int maxOverallAnswers[] = new int[MAX_OVERALL_RESULTS];

	/**
	 * Scratch array filled by getOffsetInfo with the offset start, length, slot index and score,
	 * in the same order the add methods take them.
	 */
	int[] info = new int[4];

	/**
	 * Score of the last kept per-document answer once maxResultsPerDoc answers are held, and -1
	 * before that, so any score qualifies.
	 */
	int minMaxScore = -1;

	int currMaxDocScoresCount;

	int currMaxOverallScoresCount;

	/**
	 * Total score of the last kept overall answer once maxResults answers are held, and 0 before
	 * that; documents and answers below it are pruned.
	 */
	double minMaxTotalScore = 0.0;

	/**
	 * minMaxTotalScore converted to raw search-score units: ((minMaxTotalScore - adjustFactor) /
	 * searchWeight) * normalizer - 1. For example, 0.9 total, 0.3 adjust, weight 1.0 and
	 * normalizer 500 give 0.6 * 500 - 1 = 299.
	 */
	int minMaxThreshold = 0;

	/**
	 * Sum of the relevance and recency weights, subtracted from the total-score cutoff so that the
	 * raw threshold only has to cover the search-score part.
	 */
	double adjustFactor = 0.0;

	/**
	 * Largest boost one scope can collect: the title boost maximum, plus the larger of the two
	 * reoccurrence maximums, plus the exact match boost. It is added to every upper bound used for
	 * pruning.
	 */
	int maxBoost = 0;

	// Test Result Information

	int skippedDocsPass1 = 0;

	/**
	 * These counters are only incremented inside uncommentEnabled blocks, except skippedRestOfDoc,
	 * skippedDocsError and skippedCollectionsError, which always count.
	 */
	int skippedDocsPass2 = 0;

	int skippedDocsPass3 = 0;

	int skippedCollection = 0;

	int skippedCollectionsError = 0;

	int skippedRestOfDoc = 0;

	int skippedDocsError = 0;

	int skippedSentence = 0;

	int skippedSection = 0;

	// end

	int maxErrorCountPerCollection = 10;

	int topCandidateCount = 0;

	int candidatesScoredCount = 0;

	int sentencesScoredCount = 0;

	int sectionsScoredCount = 0;

	/**
	 * Copies of the documents that produced answers, collected only when testDriveVerbosity is on;
	 * their count also serves as the candidate index stored with each answer.
	 */
	List testDriveDocuments = null;

	int testDriveDocumentCount = 0;

	/**
	 * Sorted in the constructor; a component's position after sorting becomes its scoring id,
	 * which indexes usedSC and the scScored arrays.
	 */
	List searchComponents;

	RelativeWeights weights;

	String ruleID;

	int maxResults;

	boolean guarenteeMaxResults = true;

	int maxResultsPerDoc;

	/**
	 * Guard so that evaluation and scoring run once, even though every public accessor calls
	 * evaluateIfNecessary.
	 */
	boolean imlEvaluated = false;

	List currentResults = null;

	/**
	 * Cursor into currentResults for getNext; set to 0 after scoring and to -1 when getNext finds
	 * an empty list.
	 */
	int currentResult = -1;

	int maxSubTitleScoreContribution = 0;

	/**
	 * Starts at 0.01 for each collection and adds the TFIDF of every TF slot computed with TF 1
	 * and length 1; computeRelevance divides a document's TFIDF sum by it.
	 */
	double tokenTFIDFNormalizer = .01;

	boolean tfidfEnabled = true;

	// Start Tunable Parameters

	String TFRuleIDKeyword = "";

	String TFRuleIDNL = "";

	/**
	 * Slot score that marks a TF slot of the TF rules in the TFIDF code; the exact-match input
	 * marking uses the literal 7 and isExactMatch also accepts scores 6 and 3.
	 */
	int TFSlot = 7;

	/**
	 * Added when a component that already scored matches again in the same sentence, until the
	 * running sum exceeds boostReoccurInSentenceMax.
	 */
	int boostReoccurInSentence = 0;

	int boostReoccurInSection = 0;

	/**
	 * Added to a first-time match inside the document title while the running title sum stays at
	 * or below boostOccurInTitleMax.
	 */
	int boostOccurInTitle = 0;

	/**
	 * Cap on the running reoccurrence sum, not on the count: with a boost of 5 and a maximum of
	 * 10, the first two reoccurrences get 5 and the third gets 0.
	 */
	int boostReoccurInSentenceMax = 0; // different than boostReoccur because
										// you can get the max multiple times

	int boostReoccurInSectionMax = 0; // different than boostReoccur because you
										// can get the max multiple times

	int boostOccurInTitleMax = 0; // different than boostReoccur because you can
									// get the max multiple times

	int boostExactMatch = 100;

	boolean isSCCacheEnabled = true;

	/**
	 * When true, evaluateIfNecessary only evaluates every component's IML to fill the search
	 * component cache, and evaluateIML drops the results afterwards.
	 */
	boolean isDoingSCCCreation = false;

	boolean proximityEnabled = true;

	/**
	 * Number of per-document answers passed to the tie-break sort; -1 means all of them.
	 */
	int maxScopesToTieBreak;

	/**
	 * Weight of the shorter-sentence term in the intra-document tie-break score.
	 */
	double intraDocSentenceSizeWeight;

	/**
	 * Weight of the proximity term in the intra-document tie-break score.
	 */
	double intraDocProximityWeight;

	/**
	 * Weight of the earlier-position term in the intra-document tie-break score.
	 */
	double intraDocPositionWeight;

	/**
	 * When true, evaluateIML passes the component's entries through IMLReducer.reduceUnparsed
	 * before evaluating them.
	 */
	boolean reduceSCSlots = false; // can be changed by scoring parameters.

	boolean requireAnswerForEachCollection = false; // can be changed by scoring
													// parameters

	boolean sectionsEnabled = false; // can be changed by scoring input, or by
										// scoring parameters

	boolean countFacets = true;

	/**
	 * Derived in the constructor as ln(1 / (1 - sentenceProximity)) / ln(maxWordsInSentence); for
	 * example, 0.5 and 64 words give ln 2 / ln 64 ≈ 0.167.
	 */
	double proximityExponent = 1.0;
	/**
	 * Overall answer index mapped to the proximity computed during the tie-break, so the final
	 * proximity step does not compute it again.
	 */
	TIntFloatHashMap computedProximities = new TIntFloatHashMap();

	int nextSC_iml = 0;

	/**
	 * Collection name mapped to a MatchLite of allowed ranges; when an entry exists,
	 * applyNavigationalRestrictions overlaps each slot result with it.
	 */
	Map candidateRangeResults; // used for applying navigational restrictions

	boolean navigationCountNotComplete = false;

	String facetRestriction = null;

	/**
	 * Document unique id mapped to the slot matches whose range covered the whole document; filled
	 * only when testDriveVerbosity is on.
	 */
	TIntObjectHashMap implicitSearchComponentsPerDoc = null;

	/**
	 * Document unique id mapped to a flat list of triples (slot match, start, end) for first-range
	 * and document-title matches; read three entries at a time when results are exported.
	 */
	TIntObjectHashMap implicitSearchComponentOffsetsPerDoc = null;

	Language language;

	/**
	 * Passed to the facet container when the facets of each collection are counted.
	 */
	int purpose = -1;

	// Test Info
	int verboseSeverity = 3;

	/**
	 * True when the log severity reaches verboseSeverity; it turns on IML timing events and the
	 * elapsed-time measurements.
	 */
	boolean verbose = false;

	/**
	 * True only when debug scoring is allowed and the log severity is at least 3; it switches the
	 * export to ScoringResultLite entries carrying their implicit matches.
	 */
	boolean testDriveVerbosity = false;

	/**
	 * Elapsed milliseconds reported by logTiming; logTiming adds this one and elapsed_remainingIML
	 * together as the IML time.
	 */
	long elapsed_IMLEval = 0;

	long elapsed_remainingIML = 0;

	long elapsed_getCandidates = 0;

	long elapsed_getHypercommonCandidates = 0;

	long elapsed_pass1_tfidf = 0;

	long elapsed_pass2_docScore = 0;

	long elapsed_pass3_total = 0;

	long elapsed_pass3_conversion = 0;

	long elapsed_pass3_scopes = 0;

	long elapsed_pass3_scopes_kway = 0;

	long elapsed_pass3_implicitMatches = 0;

	long elapsed_scoringTotal = 0;

	long elapsed_scCacheLoading = 0;

	int scoreCount_docs = 0;

	int scoreCount_scopesFinal = 0;

	int candidateCount_initial = 0;

	int candidateCount_initial2 = 0;

	int candidateCount_pass2 = 0;

	int heuristicCutoffCount = 0;

	int scCache_hitCount = 0;

	// End Test Info

	transient IndexService service = null;

	/**
	 * Contributor set taken from the scoring input and returned unchanged by getTFIDFContributors.
	 */
	WeightedTFIDFContributorSet tfidfContributors = null;

	/**
	 * Column labels for timing output, assigned in the static initializer.
	 */
	public static final String[] TIMING_PROPERTIES;

	/**
	 * Reads the input, weights, request flags and index parameters; no query is evaluated until a
	 * result accessor calls evaluateIfNecessary.
	 */
	public IncrementalScoringQueryEM(final ScoringInput input) {
		purpose = input.getPurpose();

		Execution context = Execution.context();
		uds = context.getUDS();

		weights = input.getWeights();
		language = input.getLanguage();

		// Proximity blending only runs with a positive proximity weight, and TFIDF counts as
		// enabled only when both the relevance and TFIDF weights are positive.
		proximityEnabled = weights.getProximity() > 0;
		tfidfEnabled = weights.getRelevance() > 0 && weights.getTFIDF() > 0;
		tfidfContributors = input.getTFIDFContributors();

		navigationCountNotComplete = input.isNavigationCountNotComplete();

		facetRestriction = input.getFacetRestriction();

		doRelevance = weights.getRelevance() > 0;
		// Request-level switch, compared case-sensitively with "TRUE".
		String oneTermSearchString = (String) (Execution.context()
				.getRequestContext().get("ONE_TERM_SEARCH"));
		if ((oneTermSearchString != null)
				&& (oneTermSearchString.compareTo("TRUE") == 0))
			oneTermSearch = true;

		this.adjustFactor = (weights.getRelevance() + weights.getRecency());

		// The UDS query cache must be an LRUQueryCache here, or the cast throws
		// ClassCastException.
		isDoingSCCCreation = ((LRUQueryCache) Execution.context().getUDS()
				.getQueryCache()).isDoingSCCCreation();

		candidateRangeResults = input.getCandidates();

		this.setMaxResults(input.getMaxResults(), input.getMaxResultsPerDoc());

		this.searchComponents = input.getSearchComponents();

		// The sort order fixes the scoring ids that populateCollectionScoring assigns, so changing
		// the comparator changes which array slots each component uses.
		Collections.sort(searchComponents, Scoring.THE_ULTIMATE);

		verbose = context.log().severity() >= verboseSeverity;

		testDriveVerbosity = context.isOperationAllowed(
				ExecutionOperation.DEBUG_SCORING_RESULT)
				&& context.log().severity() >= 3;// same level as
													// verbosity..

		try {
			// If the parameters cannot be read, the exception is logged below and every field not
			// yet assigned keeps its initializer value.
			final IndexParameters params = service().getParams();
			this.sectionsEnabled = params.isSectionResultsEnabled();
			this.documentAnswersEnabled = params.isDocumentResultsEnabled();
			this.useDynamicSCCacheEnabled = params.isDynamicSCCacheEnabled();
			this.reduceSCSlots = params.isReduceSCSlotsEnabled();

			this.guarenteeMaxResults = params.isGuarenteeMaxResultsEnabled(); // allow parameter to turn on or off

			this.uncommentEnabled = params.isUncommentEnabled();
			this.useAnswerBuckets = params.isAnswerBucketsEnabled();
			this.MAX_ANSWERS_PER_BUCKET = params.getMaxAnswersPerBucket();

			this.useDelayedDocs = params.isDelayedDocsEnabled();
			this.MAX_DELAYED_DOCS = params.getMaxDelayedDocs();
			this.MAX_DELAYED_TIED = params.getMaxDelayedTied();

			// Read through the service field, which the service() call just above has filled in.
			this.requireAnswerForEachCollection = service.getParams()
					.requireAnswerForEachCollection();

			final double sentenceProximity = params.getSentenceProximity(); // similar to weight but for sentence size
			final int maxWordsInSentences = params.getMaxWordsInSentence(); // max number of words expected in a sentence
			// Turns the sentence-proximity setting into an exponent, so that a sentence of
			// maxWordsInSentence words maps back to that proximity.
			proximityExponent = Math.log(1 / (1 - sentenceProximity))
					/ Math.log(maxWordsInSentences);

			maxScopesToTieBreak = params.getMaxScopesToTieBreak();
			intraDocSentenceSizeWeight = params
					.getIntraDocSentenceSizeWeight();
			intraDocProximityWeight = params.getIntraDocProximityWeight();
			intraDocPositionWeight = params.getIntraDocPositionWeight();

			this.TFRuleIDKeyword = params.getTFRuleIDKeyword();
			this.TFRuleIDNL = params.getTFRuleIDNL();
			this.TFSlot = params.getTFSlotID();

			this.boostOccurInTitle = params.getTitleBoost();
			this.boostReoccurInSentence = params
					.getSentenceReoccurrenceBoost();
			this.boostReoccurInSection = params.getSectionReoccurrenceBoost();

			this.boostOccurInTitleMax = params.getTitleBoostMax();
			this.boostReoccurInSentenceMax = params
					.getSentenceReoccurrenceBoostMax();
			this.boostReoccurInSectionMax = params
					.getSectionReoccurrenceBoostMax();

			this.boostExactMatch = 100;

			// Named threshold with a default of 10 documents that may fail before
			// TOO_MANY_DOCUMENT_SCORING_ERRORS_IN_COLLECTION is logged.
			maxErrorCountPerCollection = params.getThreshold(
					"maxErrorCountPerCollection", 10);

			// For example, a title maximum of 20, reoccurrence maximums of 30 and 10, and an exact
			// match boost of 100 give maxBoost = 20 + 30 + 100 = 150.
			this.maxBoost = boostOccurInTitleMax
					+ Math.max(boostReoccurInSectionMax,
							boostReoccurInSentenceMax) + boostExactMatch;

			// The UDS must be an UnstructuredDataServiceImpl; its largest collection id sizes cs,
			// so collection ids can index the array directly.
			MAX_COLLECTION_ID = ((UnstructuredDataServiceImpl) Execution
					.context().getUDS()).maxCollectionId;
			cs = new CollectionScoring[MAX_COLLECTION_ID + 1];

			final ScopeWeights scopeWeights = input.getScopeWeights();
			// Scope weights on the request override the index parameters; without them the section
			// flag and all three weights come from the parameters.
			if (scopeWeights == null) {
				sectionsEnabled = params.isSectionResultsEnabled(); // can be
																	// overridden
																	// for each
																	// request
				sectionWeight = params.getScopeSectionWeight();
				sentenceWeight = params.getScopeSentenceWeight();
				documentWeight = params.getScopeDocumentWeight();
			} else {
				sectionsEnabled = scopeWeights.includeSections;
				sectionWeight = scopeWeights.sectionWeight;
				sentenceWeight = scopeWeights.sentenceWeight;
				documentWeight = scopeWeights.documentWeight;
			}

		} catch (IndexException i) {
			context.log().event(
					0,
					"Index Exception",
					i);
		}

		if (uncommentEnabled) {
			ScoreLogEvents
					.logScoreDebugMessage("Printing Scoring Input");
			ScoreLogEvents.logScoreDebugMessage(input
					.toString());
		}
		
		// With a search component cache present and dynamic caching on, the query cache is told to
		// write, so results evaluated now are stored.
		if (Execution.context().getUDS().doesHaveSCCache()
				&& this.useDynamicSCCacheEnabled)
			((LRUQueryCache) Execution.context().getUDS().getQueryCache())
					.setWriteCache(true);
	}

	public WeightedTFIDFContributorSet getTFIDFContributors() {
		return tfidfContributors;
	}

	/**
	 * Drops the references to the component list, answer holders, scratch arrays and
	 * per-collection data; scoreResultsNew calls it when the request has no search components.
	 */
	public final void release() {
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
	 * Logs only when verbose; the figure that excludes IML is elapsed_scoringTotal minus
	 * elapsed_remainingIML.
	 */
	public final void logTiming() {
		final Log log = Execution.context().log();

		if ((log != null) && verbose) {
			final int scs = (searchComponents == null) ? -1 : searchComponents
					.size();
			log.event(
					verboseSeverity,
					"INDEX_SCORING_TIMING",
					new Object[] { new Integer(scs),
							PerfUtil
									.formatTime(this.elapsed_IMLEval
											+ this.elapsed_remainingIML),
							PerfUtil.formatTime(this.elapsed_getCandidates),
							PerfUtil.formatTime(this.elapsed_getHypercommonCandidates),
							PerfUtil.formatTime(this.elapsed_pass1_tfidf),
							PerfUtil.formatTime(this.elapsed_pass2_docScore),
							PerfUtil.formatTime(this.elapsed_pass3_scopes),
							PerfUtil.formatTime(this.elapsed_scoringTotal
									- this.elapsed_remainingIML),
							PerfUtil.formatTime(this.elapsed_scoringTotal),
							new Integer(scoreCount_docs),
							new Integer(candidateCount_initial),
							new Integer(candidateCount_initial2),
							new Integer(candidateCount_pass2),
							new Integer(heuristicCutoffCount),
							new Integer(scCache_hitCount),
							new Integer(searchComponents.size()),
							PerfUtil.formatTime(this.elapsed_scCacheLoading),
							new Integer(scoreCount_scopesFinal) });
		}
	}

	/**
	 * Writes the EH_SCORING_INPUTS text when uncommentEnabled is on and the
	 * INDEX_SCORING_PARAMETERS event when verbose; the hypercommon threshold is always reported as
	 * -1.
	 */
	public final void logParameters() {

		if (uncommentEnabled) {
			ScoreLogEvents
					.logScoreDebugMessage("Logging Paramaters");
			final StringBuffer sb = new StringBuffer();
			final int scs = (searchComponents == null) ? -1 : searchComponents
					.size();
			sb.append("Index Service Scoring Parameters. Search Component Count: "
					+ scs);
			sb.append(", Hypercommon Threshold: -1"); 
			sb.append(", Sections Enabled: " + sectionsEnabled);
			sb.append(", TFIDF Enabled: " + tfidfEnabled);
			sb.append(", Max Results: " + maxResults);
			sb.append(", Max Results Per Doc: " + maxResultsPerDoc);
			sb.append("; Weights -- Search: " + weights.getSearch());
			sb.append(", Recency: " + weights.getRecency());
			sb.append(", Relevance: " + weights.getRelevance());
			sb.append(", Page Rank: " + weights.getPageRank());
			sb.append(", TFIDF: " + weights.getTFIDF());
			sb.append("; Scope Weights -- Sentence: " + sentenceWeight);
			sb.append(", Section: " + sectionWeight);
			sb.append(", Document: " + documentWeight);
			Execution.context().log()
					.event(
							verboseSeverity,
							"EH_SCORING_INPUTS",
							new Object[] { sb.toString() });
		}

		final Log log = Execution.context().log();

		if ((log != null) && verbose) {
			final int scs = (searchComponents == null) ? -1 : searchComponents
					.size();
			log.event(
					verboseSeverity,
					"INDEX_SCORING_PARAMETERS",
					new Object[] { new Integer(scs), new Integer(-1),
							Boolean.valueOf(sectionsEnabled),
							Boolean.valueOf(tfidfEnabled),
							new Integer(maxResults),
							new Integer(maxResultsPerDoc),
							new Double(weights.getSearch()),
							new Double(weights.getRecency()),
							new Double(weights.getRelevance()),
							new Double(weights.getPageRank()),
							new Double(weights.getTFIDF()),
							new Double(weights.getTokenRelevance()),
							new Double(weights.getSenseRelevance()),
							new Double(weights.getStemRelevance()),
							new Double(weights.getDocFrequencyMaxWeight()),
							new Double(weights.getDocFrequencySumWeight()),
							new Double(sentenceWeight),
							new Double(documentWeight), new Integer(-1) });
		}
	}

	public void setRuleID(final String id) {
		ruleID = id;
	}

	public String getRuleID() {
		return ruleID;
	}

	public RelativeWeights getRelativeWeights() {
		return weights;
	}

	public int getMaximumResultCount() {
		return maxResults;
	}

	public void evaluate() throws IndexException {
		evaluateIfNecessary();
	}

	/**
	 * With testDriveVerbosity the exported ScoringResultLite list is wrapped; otherwise the
	 * overall answers are wrapped, limited to min(maxResults, number of kept answers).
	 */
	public UnstructuredResultList getResultList() throws IndexException {
		evaluateIfNecessary();
		if (testDriveVerbosity)
			return new ScoringResultList(currentResults);
		else
			return new KWayResultList(allAnswers, Math.min(maxResults,
					currMaxOverallScoresCount));
	}

	/**
	 * Reads the result at the cursor without advancing it; with an empty list the result is
	 * Double.MIN_VALUE, the smallest positive double.
	 */
	public double getCurrentScore() throws IndexException {
		evaluateIfNecessary();
		double score = Double.MIN_VALUE;
		if (currentResults.size() > 0)
			score = ((ScoringResult) this.currentResults.get(currentResult))
					.getScore();
		return score;
	}

	public boolean hasNext() throws IndexException {
		evaluateIfNecessary();
		return currentResults != null && currentResults.size() > 0
				&& currentResult < currentResults.size();
	}

	/**
	 * Returns the result at the cursor and then advances it; an empty list resets the cursor to -1
	 * and yields null.
	 */
	public ScoringResult getNext() throws IndexException {
		evaluateIfNecessary();
		if (currentResults.size() == 0) {
			currentResult = -1;
			return null;
		}
		return (ScoringResult) currentResults.get(currentResult++);
	}

	/**
	 * A negative argument means "use the index parameter". If the parameters cannot be read, the
	 * fallbacks are 25 results and 1 result per document.
	 */
	private void setMaxResults(final int maxResults, final int maxResultsPerDoc) {

		if (maxResults < 0) {
			try {
				this.maxResults = service().getParams().getMaxResults();
			} catch (IndexException i) {
				this.maxResults = 25;
			}

		} else
			this.maxResults = maxResults;

		try {
			if (maxResultsPerDoc >= 0)
				this.maxResultsPerDoc = maxResultsPerDoc;
			else
				this.maxResultsPerDoc = service().getParams()
						.getMaxResultsPerDoc();
		} catch (IndexException i) {
			this.maxResultsPerDoc = 1;
		}
	}

	/**
	 * Fetched lazily because the field is transient and is therefore null after deserialization.
	 */
	private final IndexService service() throws IndexException {
		if (service == null)
			service = Execution.context().index();

		return service;
	}

	/**
	 * The order matters: components must be grouped by populateCollectionScoring before
	 * evaluateUntilMaxDocuments reads cs, and imlEvaluated is set before scoring so that a failure
	 * in scoring does not repeat IML evaluation.
	 */
	private final void evaluateIfNecessary() throws IndexException {
		if (imlEvaluated)
			return;
		try {
			if (searchComponents.size() == 0) {
				ScoreLogEvents.recordNoSearchComponents();

				imlEvaluated = true;
				return;

			}
			// In cache-creation mode the grouping and scoring are skipped entirely; every
			// component is evaluated only so that its results reach the cache.
			if (!isDoingSCCCreation)
			{
				this.populateCollectionScoring();
				evaluateUntilMaxDocuments();
				imlEvaluated = true;

				if (verbose) {
					this.logParameters();
					final long start = System.currentTimeMillis();
					scoreResultsNew();
					elapsed_scoringTotal = System.currentTimeMillis() - start;
				} else {
					scoreResultsNew();
				}

				if (verbose) {
					this.logTiming();
				}

			} else // from lrucache.. .just create sc cache and return
			{
				final int scCount = searchComponents.size();
				for (int i = 0; i < scCount; i++) {
					final SearchComponent sc = (SearchComponent) searchComponents
							.get(i);
					evaluateIML(sc, false);
				}

				imlEvaluated = true;
				return;
			}
		} catch (IndexException i) {
			ScoreLogEvents
					.logScoreDebugMessage("Exception in evaluateIfNecessary "
							+ i.toString());
			throw i;
		}

	}

	/**
	 * Walks importances from 4 downward; each step evaluates that importance in every collection
	 * and adds the growth of each collection's maxDocumentCount. With guarantee on and maxResults
	 * 10, importance 4 may raise a count to 6 and importance 3 to 12, giving 6 + 6 = 12 >= 10, so
	 * the walk stops and requiredImportance is 3.
	 */
	private final void evaluateUntilMaxDocuments() throws IndexException {

		final int collectionCount = cs.length;
		int guarenteedCount = 0;
		int impId = 5;
		int requiredAmount;
		// Without the guarantee the target is one document, so the walk stops after the first
		// importance that yields any match.
		if (guarenteeMaxResults)
			requiredAmount = maxResults;
		else
			requiredAmount = 1; // just to keep us at the starting Importance
								// (highest)

		try {
			// impId starts at 5 and is decremented before use, so the first importance evaluated
			// is 4 and the last possible one is 0.
			while (guarenteedCount < requiredAmount && impId >= 0) {
				impId--;
				if (impId < 0)
					break;
				for (int i = 1; i < collectionCount; i++)
				{
					if (cs[i] != null) {
						final int prevMaxCount = this.cs[i].maxDocumentCount;
						evaluateIML(i, impId, true);
						final int newMaxCount = this.cs[i].maxDocumentCount;

						guarenteedCount += newMaxCount - prevMaxCount;
					}
					// The inner break compares with maxResults while the outer loop compares with
					// requiredAmount; both end at the same point when the guarantee is on.
					if (guarenteedCount >= maxResults)
						break;
				}
				// Records the lowest importance evaluated so far; it divides the top slots from
				// the remaining slots later on.
				requiredImportance = impId;
			}
		} catch (IndexException i) {
			ScoreLogEvents
					.logScoreDebugMessage("Exception in evaluateUntilMaxDocuments "
							+ i.toString());
			throw i;
		}

	}

	/**
	 * Assigns each component its scoring id (its sorted index) and its collection id, and files it
	 * under its collection and importance. It adds the importance's top score to the
	 * per-importance maximum and to the collection normalizer, then adds maxBoost and
	 * boostExactMatch to every normalizer. For example, top scores 40 and 60, maxBoost 150 and
	 * exact boost 100 give a normalizer of 350.
	 */
	private final void populateCollectionScoring() {

		final int scCount = searchComponents.size();
		for (int i = 0; i < scCount; i++) {
			final SearchComponent sc = (SearchComponent) searchComponents
					.get(i);
			final int collectionId = Execution.context().getUDS()
					.getCollectionId(sc.getCollectionName());
			sc.setScoringID(i);
			sc.setCollectionID(collectionId);
			final SearchComponent.Importance importance = sc.getImportance();
			final int importanceId = importance.getId();
			// Importances above 4 are skipped after their ids are set, so those components keep a
			// scoring id but never score.
			if (importanceId > 4)
				continue; // filter out the dictionary slots if they made it
							// accidentally here
			final int topScore = importance.topScore();
			if (cs[collectionId] == null)
				cs[collectionId] = new CollectionScoring(collectionId);
			if (cs[collectionId].importanceSCs[importanceId] == null)
				cs[collectionId].importanceSCs[importanceId] = new ArrayList(
						INITIAL_LIST_SIZE);
			cs[collectionId].importanceSCs[importanceId].add(sc);

			cs[collectionId].maxImportanceScore[importanceId] += topScore;
			cs[collectionId].normalizer += topScore;
		}

		final int count = this.cs.length;
		for (int i = 0; i < count; i++) {
			if (cs[i] == null)
				continue;
			// boostExactMatch is already part of maxBoost, so the exact match boost counts twice
			// in the normalizer.
			cs[i].normalizer += maxBoost + boostExactMatch;
			updateSumMax(i);
			for (int j = 0; j < 5; j++) {
				if (cs[i].importanceSCs[j] != null)
					cs[i].importanceSCCounts[j] = cs[i].importanceSCs[j].size();
			}
		}

	}

	/**
	 * Running sums of the per-importance maximum from importance 0 up to j, each plus maxBoost.
	 * For example, maxima [10,0,20,0,30] and maxBoost 5 give [15,15,35,35,65], so index 4 is the
	 * largest raw score the collection can reach.
	 */
	private final void updateSumMax(final int collectionId) {
		int currentSum = 0;
		for (int j = 0; j < 5; j++) {
			currentSum += cs[collectionId].maxImportanceScore[j];
			cs[collectionId].sumMaxImportanceScoreBelow[j] = currentSum
					+ maxBoost;// will all have boosts, since they are using all
								// importances for now
		}
	}

	/**
	 * Prints each collection's scoring state to standard error, starting at collection 1.
	 */
	private final void dumpCS() {
		final int count = this.cs.length;
		System.err.println("CS DUMP");
		for (int i = 1; i < count; i++) {
			if (this.cs[i] != null)
				System.err.println(this.cs[i].toString());
			else
				System.err.println("COLLECTION " + i + ": NULL");
		}

		System.err.println("END CS DUMP");

	}

	/**
	 * Evaluates every component of one importance in one collection and records that importance as
	 * the last one evaluated, which evaluateRequiredTopIML uses to resume.
	 */
	private final void evaluateIML(final int collectionId, final int impId,
			final boolean useForFacets) throws IndexException {

		final int count = this.cs[collectionId].importanceSCCounts[impId];
		for (int i = 0; i < count; i++) {
			final SearchComponent sc = (SearchComponent) this.cs[collectionId].importanceSCs[impId]
					.get(i);
			this.evaluateIML(sc, useForFacets);
		}

		cs[collectionId].lastImportanceEvaluated = impId;

	}

	/**
	 * Gets a component's per-slot results from the search component cache, or evaluates each IML
	 * entry through the index service. It then applies the navigational restrictions and raises
	 * the collection's maxDocumentCount. The results list keeps one position per entry, with null
	 * for duplicates, empty strings, errors and zero-document results, so slot numbers stay
	 * aligned with the importance's nth scores.
	 */
	private final void evaluateIML(final SearchComponent sc,
			final boolean useForFacets) throws IndexException {
		String collection = null;
		try {
			collection = sc.getCollectionName();
			final int collectionID = sc.getCollectionID();
			List queries = sc.getEntries();
			// Reduction changes the list of entries before evaluation, and with it the slot
			// numbers used for scoring.
			if (reduceSCSlots) {
				queries = IMLReducer.reduceUnparsed(queries, language);
			}

			final SearchComponentCache cache = (SearchComponentCache) Execution
					.context().getUDS().getQueryCache();

			int localMaxDocCount = 0;
			List results = null;

			if (isSCCacheEnabled) {
				if (verbose) {
					final long scLoadStart = System.currentTimeMillis();
					results = cache.get(sc);
					elapsed_scCacheLoading += System.currentTimeMillis()
							- scLoadStart;
				} else
					results = cache.get(sc);
			}

			// A cache miss, or a disabled cache, evaluates every entry and stores a fresh
			// ResultList on the component.
			if (results == null) {
				results = new ResultList(queries.size());
				sc.setResults(results);

				final THashSet imls = new THashSet(10);

				for (int i = 0; i < queries.size(); ++i) {
					final String iml = (String) queries.get(i);

					// A repeated IML string gets a null slot, so only its first position scores,
					// with that position's nth score.
					if (imls.contains(iml)) {
						results.add(null);

						continue;
					}

					imls.add(iml);

					if ((iml == null) || (iml.length() == 0)) {
						results.add(null);

						continue;
					}

					IndexQueryResult result = null;
					try {
						if (verbose) {
							long evalstart = -1;
							long evalend = -1;
							evalstart = System.currentTimeMillis();
							result = service().evaluateUnscored(iml,
									collection, language);
							final int docCount = result == null ? 0 : result
									.getData().getDocumentCount();
							final int vectorSize = result == null ? 0
									: (int) (result.getData().getByteCount());
							evalend = System.currentTimeMillis();
							Execution
									.context()
									.log()
									.event(
											verboseSeverity,
											"EH_IML_EVAL_TIMING",
											new Object[] {
													new String(iml),
													new Short((short) sc
															.getScoringID()),
													new Short((short) i),
													new Integer(
															(int) (evalend - evalstart)),
													new Integer(docCount),
													new Integer(vectorSize) });
							IndexLog.debugSearchComponentIML(collection, sc,
									i, evalstart, evalend, docCount,
									vectorSize);
						} else {
							result = service().evaluateUnscored(iml,
									collection, language);
						}
					} catch (final BogusIndexException e) {
						// skip the remaining entries of this search component
						break;
					} catch (final Exception e) {
						// Any other failure is logged with the rule name, and the slot is recorded
						// as null so evaluation continues.
						logIMLError(iml, sc, e);
						// Log an error, but don't explode
						result = null;
					}

					if (result == null)
						results.add(null);
					else {
						final MatchLite data = result.getData();
						final int matchedDocCount = data.getDocumentCount();
						// Results with no matched documents are stored as null, so the later slot
						// and navigation code skip them.
						if (matchedDocCount == 0)
							results.add(null);
						else {
							results.add(result);
							if (matchedDocCount > localMaxDocCount)
								localMaxDocCount = matchedDocCount;
						}
					}

				}

				// The component's matched count is only raised, never lowered, and the same value
				// is stored on the ResultList so that a later cache hit can restore it.
				if (localMaxDocCount > sc.getMatchedDocumentCount()) {
					sc.setMatchedDocumentCount(localMaxDocCount);
					((ResultList) results).setDocCount(localMaxDocCount);
				}

				kway.subtract((ResultList) results);
				if (isSCCacheEnabled)
					cache.put(sc, results);
			} else {
				// On a cache hit the document count stored with the cached ResultList restores the
				// component's matched count.
				scCache_hitCount++;
				sc.setResults(results);
				// need to set localMaxDocCount for this to sc we got from cache
				localMaxDocCount = ((ResultList) results).getDocCount();
				sc.setMatchedDocumentCount(localMaxDocCount);
			}

			// In cache-creation mode the results are dropped right after caching, and no facets or
			// collection counts are touched.
			if (isDoingSCCCreation) {
				sc.setResults(null);
				return;// don't do anything else
			}

			// Boosting components never set this, so facet counting follows the first real
			// component importance that matched.
			if ((localMaxDocCount > 0)
					&& firstImportanceWithResults == -1
					&& !sc.getScoreBooster())// dont want this importance
												// assigned to a boosting search
												// component
				firstImportanceWithResults = sc.getImportance().getId();

			// Facets are fed only on the importance walk where facets are requested and only by
			// components of the first importance that had results.
			boolean newUseForFacets = false;
			if ((sc.getImportance().getId() == firstImportanceWithResults)
					&& useForFacets)
				newUseForFacets = true;

			// getBestResults is a local that stays false, so a restricted count only updates the
			// component's matched count and not localMaxDocCount.
			boolean getBestResults = false;
			// Returns -1 when no candidate ranges apply to the collection; otherwise it returns
			// the largest per-slot document count after the overlap.
			int navDocCount = applyNavigationalRestrictions(sc,
					newUseForFacets);
			if (navDocCount != -1) // if it did anything
			{
				if (getBestResults) {
					localMaxDocCount = navDocCount;
					sc.setMatchedDocumentCount(localMaxDocCount);
				} else
					sc.setMatchedDocumentCount(navDocCount);
			}

			// The collection's maxDocumentCount feeds the guarantee count in
			// evaluateUntilMaxDocuments; boosting components are left out so they cannot satisfy
			// it.
			if ((localMaxDocCount > cs[collectionID].maxDocumentCount)
					&& !sc.getScoreBooster())
				cs[collectionID].maxDocumentCount = localMaxDocCount;

		} catch (IndexException i) {
			ScoreLogEvents
					.logScoreDebugMessage("Exception in Evaluate IML "
							+ i.toString());

			throw i;
		}

	}

	/**
	 * Looks up the component's rule name for the log line; if the dictionary lookup fails, the
	 * name is logged as null.
	 */
	private void logIMLError(final String iml, final SearchComponent sc,
			final Exception e) {
		String ruleName = null;

		// look up the rule name for the log message
		try {
			final RuleService r = Execution.context().rules();
			final ActionRule rule = r.getRuleByID(sc.getRuleID());
			ruleName = rule.getName();
		} catch (DictionaryException de) {
			// Ignore
		}

		ScoreLogEvents
				.logScoreDebugMessage("Exception in Evaluate IML " + iml
						+ " rule name " + ruleName + e.toString());

	}

	private final void evaluateRemainingIML(final int collectionId)
			throws IndexException {
	}

	/**
	 * Brings a collection down to requiredImportance by evaluating each importance below the last
	 * one evaluated. For example, last 3 and required 1 evaluate 2 and then 1. A last value of -1
	 * is treated as nothing evaluated, so evaluation starts at 4.
	 */
	private final void evaluateRequiredTopIML(final int collectionId)
			throws IndexException {

		int lastImportance = cs[collectionId].lastImportanceEvaluated;
		if (lastImportance == -1)
			lastImportance = 5; // 5 is the max
		while (lastImportance > this.requiredImportance) {
			lastImportance--;
			this.evaluateIML(collectionId, lastImportance, true);
		}

	}

	/**
	 * For importances startImpId down to endImpId, removes the top score of every component that
	 * has no results list from that importance's maximum, then rebuilds the running sums so that
	 * pruning bounds stop counting components that cannot score.
	 */
	private final void adjustMaxImportanceScores(final int collectionId,
			final int startImpId, final int endImpId) {
		boolean changed = false;
		for (int impId = startImpId; impId >= endImpId; impId--) {
			final int count = this.cs[collectionId].importanceSCCounts[impId];
			for (int i = 0; i < count; i++) {
				final SearchComponent sc = (SearchComponent) this.cs[collectionId].importanceSCs[impId]
						.get(i);
				if (sc.getResults() == null) {
					changed = true;
					cs[collectionId].maxImportanceScore[impId] -= sc
							.getImportance().topScore();
				}
			}
		}
		if (changed)
			updateSumMax(collectionId);

	}

	/**
	 * Builds the collection's slot lists: importances 4 down to requiredImportance go to topSlots,
	 * and lower ones go to remainingSlots. Each slot's index is its position in the combined
	 * top-then-remaining order, which answers later store and resolve through the same split.
	 */
	private final void updateSlotMatches(final int collectionId) {
		int count = 0;
		if (cs[collectionId].topSlots == null)
			cs[collectionId].topSlots = new ArrayList();
		for (int impId = 4; impId >= this.requiredImportance; impId--) {
			if (this.cs[collectionId].importanceSCCounts[impId] > 0) {
				addSlotMatches(this.cs[collectionId].topSlots,
						this.cs[collectionId].importanceSCs[impId], count);
				count = this.cs[collectionId].topSlots.size();
			}
		}
		cs[collectionId].topSlotsCount = cs[collectionId].topSlots.size();
		if (cs[collectionId].remainingSlots == null)
			cs[collectionId].remainingSlots = new ArrayList();
		// importanceSlotStarts records where each lower importance begins in remainingSlots, and
		// is set even when that importance has no components.
		for (int impId = this.requiredImportance - 1; impId >= 0; impId--) {
			cs[collectionId].importanceSlotStarts[impId] = cs[collectionId].remainingSlots
					.size();
			if (this.cs[collectionId].importanceSCCounts[impId] > 0) {
				addSlotMatches(this.cs[collectionId].remainingSlots,
						this.cs[collectionId].importanceSCs[impId], count);
				count = this.cs[collectionId].remainingSlots.size()
						+ cs[collectionId].topSlotsCount;
			}
		}
		cs[collectionId].remainingSlotsCount = cs[collectionId].remainingSlots
				.size();
	}

	/**
	 * Scores every collection in order. It skips a collection whose best possible raw score is
	 * below the threshold, finishes the required importances, counts facets, evaluates lower
	 * importances while the bound holds, then builds slots and scores candidate documents one at a
	 * time. After all collections it blends proximity into the kept overall answers, sorts them
	 * and exports at most maxResults.
	 */
	private final void scoreResultsNew() throws IndexException {

		EventInstance event = null;
		if (uncommentEnabled)
			event = ScoreLogEvents.startScoringResults();
		try {

			if (searchComponents.size() == 0) {
				ScoreLogEvents.recordNoSearchComponents();

				release();
				return;
			}

			final int count = cs.length;

			DoubleWithObjectIdHeap heap = null;

			currentDoc = null;// not used when useDelayed is true
			question = Execution.context().getRequestContext().getSentence();
			// The question tokens are lowercased here once, because isExactMatch compares them
			// with lowercased document tokens.
			tokens = new String[question.size()];
			for (int i = 0; i < question.size(); i++) {
				tokens[i] = question.original(i).toLowerCase();
				if (debugExactMatch)
					System.err.println("TOKEN: " + tokens[i]);
			}

			// inputs must cover every query token position, because token positions from the
			// components index it directly.
			if (tokens.length > inputs.length)
				inputs = new int[tokens.length];

			// Delayed mode keeps a bounded heap of candidate documents; otherwise one
			// DocumentResultNew is reused for every document.
			if (useDelayedDocs)
				heap = new DoubleWithObjectIdHeap(MAX_DELAYED_DOCS,
						MAX_DELAYED_TIED);
			else
				currentDoc = new DocumentResultNew();

			collections: for (int i = 1; i < count; i++) // watch out for start at index 1,
											// not 0
			{
				final ArchExecution context = ArchExecution.context();
				// Fetches the collection's data store for bucket ids and sizes the bucket array
				// once, as the number of answer bucket strings plus 1; any failure is ignored,
				// leaving the previous store in place.
				if (this.useAnswerBuckets) {
					try {
						cds = this.uds.getCollectionDataStore(i);
						final StringTableService sts = context.stringtable();
						this.MAX_ANSWER_BUCKETS = sts
								.size(StringTable.TableType.ANSWER_BUCKETS) + 1;
						if (answerBuckets == null)
							answerBuckets = new DoubleWithIntIdHeap[MAX_ANSWER_BUCKETS];
					} catch (final Exception ex) {
					}

				}

				if (uncommentEnabled) {
					ScoreLogEvents
							.logScoreDebugMessage("Scoring Collection");
					context.log()
							.event(
									verboseSeverity,
									"EH_SCORING_COLLECTION",
									new Object[] { new Short((short) i) });
				}
				if (cs[i] == null)
					continue;
				// Converts the current overall cutoff to this collection's raw units. For example,
				// total 0.9, adjust 0.3, search weight 1.0 and normalizer 500 give (0.6 * 500) - 1
				// = 299; a non-positive difference gives 0.
				if (disableCutoffs == false) {
					final double adjustedScore = minMaxTotalScore - this.adjustFactor;
					this.minMaxThreshold = (adjustedScore > 0) ? (int) ((adjustedScore / weights
							.getSearch()) * cs[i].normalizer) - 1 : 0;
				}
				// The normalizer is the largest raw score the collection can reach, so below the
				// threshold none of its documents can enter the overall list.
				if (cs[i].normalizer < minMaxThreshold) {
					if (uncommentEnabled) {
						ScoreLogEvents
								.logScoreDebugMessage("Skipping collection");
						context.log()
								.event(
										verboseSeverity,
										"EH_SKIPPING_COLLECTION",
										new Object[] {
												"normalizer",
												new Short((short) i),
												new Integer(cs[i].normalizer),
												new Integer(minMaxThreshold) });
						skippedCollection++;
					}
					continue; // toss this collection, no where near good enough
				}

				evaluateRequiredTopIML(i);

				// Counts facets over the union of the matches gathered for this collection during
				// IML evaluation, then drops them; a navigation failure aborts scoring as an
				// IndexException.
				if (countFacets) {
					try {
						final FacetContainer fc = context.navigation()
								.getFacetContainer();
						if (fc.getTopLevelFacets().size() > 0) {
							MatchLite allMatches = EncodedEntry
									.unionEE(cs[i].matchesForFacets, i);
							String collection = context.getUDS()
									.getCollectionName(i);
							fc.count(purpose, allMatches, collection,
									this.navigationCountNotComplete
											|| this.guarenteeMaxResults);
						}
					} catch (NavigationException ne) {
						throw new IndexException(ne);
					}
					cs[i].matchesForFacets = null;
				}

				// Removes components that produced no results, so the bound tested next only
				// counts components that can still score.
				adjustMaxImportanceScores(i, 4, this.requiredImportance);

				if (cs[i].sumMaxImportanceScoreBelow[4] < minMaxThreshold) {
					if (uncommentEnabled) {
						ScoreLogEvents
								.logScoreDebugMessage("Skipping Collection");
						context.log()
								.event(
										verboseSeverity,
										"EH_SKIPPING_COLLECTION",
										new Object[] {
												"maxImportance",
												new Short((short) i),
												new Integer(
														cs[i].sumMaxImportanceScoreBelow[4]),
												new Integer(minMaxThreshold) });
						skippedCollection++;
					}
					continue; // toss this collection, no where near good enough
				}

				int lastImportance = this.requiredImportance;

				// Each pass evaluates one more lower importance and removes its empty components;
				// when importance 0 is done, the collection is scored and the loop is left through
				// continue. If the bound falls below the threshold first, the loop ends and the
				// collection is reported as skipped.
				while (cs[i].sumMaxImportanceScoreBelow[4] >= minMaxThreshold) {
					if (lastImportance > 0) {
						lastImportance--;
						this.evaluateIML(i, lastImportance, false);
						adjustMaxImportanceScores(i, lastImportance,
								lastImportance);
					} else {
						updateSlotMatches(i);

						if (uncommentEnabled) {
							ScoreLogEvents
									.logScoreDebugMessage("Printing Search Components");
							for (int k = 0; k < 5; k++) {
								List temp = cs[i].importanceSCs[k];
								if (temp != null) {
									for (int k2 = 0; k2 < temp.size(); k2++) {
										SearchComponent tempSC = (SearchComponent) temp
												.get(k2);
										context.log()
												.event(
														verboseSeverity,
														"EH_SC",
														new Object[] {
																new Short((short) tempSC
																		.getScoringID()),
																tempSC });
									}
								}
							}
						}

						// OK we are now considering this collection so we know
						// the doc ids for totaling scores.

						if (useDelayedDocs == false) {
							currentDoc.collectionId = i;
							currentDoc.searchNormalizer = cs[i].normalizer;
						}

						final SearchComponentCache cache = (SearchComponentCache) context
								.getUDS().getQueryCache();
						cache.clearHashMap();

						final int topSlotCount = cs[i].topSlots.size();
						final int remainingSlotCount = cs[i].remainingSlots
								.size();
						final int searchNormalizer = cs[i].normalizer;

						// inputs is rebuilt for every collection from that collection's slots, so
						// the exact-match data always matches the slots being scored.
						Arrays.fill(inputs, -1);
						inputsCount = 0;
						inputsMax = 0;

						final int slotCount = topSlotCount + remainingSlotCount;

						for (int k = 0; k < slotCount; k++) {
							SearchComponentSlotMatchNew slotMatch = null;

							if (k < topSlotCount)
								slotMatch = (SearchComponentSlotMatchNew) cs[i].topSlots
										.get(k);
							else
								slotMatch = (SearchComponentSlotMatchNew) cs[i].remainingSlots
										.get(k - topSlotCount);

							final SearchComponent sc = slotMatch
									.getSearchComponent();
							final String ruleId = sc.getRuleID();
							final int slotScore = slotMatch.getSlotScore();
							final int start = sc.getStartPosition();
							final int end = sc.getEndPosition();

							if (debugExactMatch) {
								System.err.println("Inputs Rule=" + ruleId
										+ " slot=" + slotScore + " start="
										+ start + " end=" + end);
							}
							// Token positions index the inputs array, which holds at least one
							// entry per query token.
							if ((ruleId.equals(this.TFRuleIDKeyword) || ruleId
									.equals(this.TFRuleIDNL))
									&& slotScore == 7) {
								// Marks each query position the slot covers; for example, a slot
								// over positions 2 to 3 sets inputs[2] = 2 and inputs[3] = 3,
								// makes inputsMax at least 3, and adds one to inputsCount.
								for (int j = start; j <= end; j++) {
									inputs[j] = j;
									if (j > inputsMax)
										inputsMax = j;
								}
								inputsCount++;
							}
						}
						if (debugExactMatch) {
							System.err.print("Inputs Array: ");
							for (int k = 0; k < inputs.length; k++)
								System.err.print(inputs[k] + " ");
							System.err.println("");
							System.err.println("inputsCount =" + inputsCount
									+ " inputsMax =" + inputsMax);
						}

						// If the count cannot be read, the stack trace is logged and the previous
						// collection's total stays in use for TFIDF.
						try {
							totalDocsForCollection = this.uds
									.getTotalDocumentsInCollection(i);
						} catch (final Exception ex) {
							context.log().logStackTrace(ex);
						}
						computeTFIDFNormalizer(cs[i].topSlots,
								cs[i].remainingSlots, topSlotCount,
								remainingSlotCount);

						if (uncommentEnabled) {
							ScoreLogEvents
									.logScoreDebugMessage("TFIDF NORMALIZER");
							context.log()
									.event(
											verboseSeverity,
											"EH_TFIDF_NORMALIZER",
											new Object[] { new Float(
													tokenTFIDFNormalizer) });
						}

						// Largest raw score the remaining slots plus boosts can add, which
						// findMinDocs adds to a top-slot score before pruning. For example,
						// required importance 2 reads index 1, the maxima of importances 0 and 1
						// plus maxBoost. With required importance 0 there are no remaining slots,
						// but index 0 still adds importance 0's maximum and maxBoost.
						final int remainingSCMaxScore = this.cs[i].sumMaxImportanceScoreBelow[(this.requiredImportance == 0) ? 0
								: (this.requiredImportance - 1)];

						int minDocId = 0;

						collectionErrorCount = 0;
						while (minDocId != Integer.MAX_VALUE) {

							// The threshold is recomputed before every document because
							// minMaxTotalScore rises as answers from earlier documents enter the
							// overall list.
							if (disableCutoffs == false) {
								final double adjustedScore = minMaxTotalScore
										- this.adjustFactor;
								if (adjustedScore > 0) {
									this.minMaxThreshold = (int) ((adjustedScore / weights
											.getSearch()) * searchNormalizer);

									this.minMaxThreshold--;
								} else {
									this.minMaxThreshold = 0;
								}

							}

							if (useDelayedDocs) {
								currentDoc = new DocumentResultNew();
								currentDoc.collectionId = i;
								currentDoc.searchNormalizer = cs[i].normalizer;
							}
							currentCollection = i;
							// Returns the raw (collection-local) id of the next document that
							// survives all three cutoffs, or Integer.MAX_VALUE when the slots are
							// exhausted; currentDoc is filled for the returned document.
							minDocId = findMinDocs(cs[i].topSlots,
									cs[i].remainingSlots, topSlotCount,
									remainingSlotCount, currentDoc,
									remainingSCMaxScore);

							// In delayed mode each candidate goes into the heap keyed by its
							// estimated score and the slots move on; scope scoring waits until the
							// collection has been scanned.
							if (useDelayedDocs) {
								heap.add(currentDoc, currentDoc.score); // the
																		// double
																		// part
																		// is
																		// the
																		// score
								advanceAllSlotsPastMin(cs[i].topSlots,
										cs[i].remainingSlots, topSlotCount,
										remainingSlotCount, minDocId);

							} else {

								if (minDocId != Integer.MAX_VALUE) {
									final int origMinDocId = minDocId;
									// Scope scoring and the answers use the collection-qualified
									// unique id, while the slots are advanced with the raw id they
									// store.
									minDocId = ContentStoreHelper
											.encodeUniqueId(i, minDocId);
									scoreScopes(minDocId, origMinDocId,
											topSlotCount, remainingSlotCount, i);

									advanceAllSlotsPastMin(cs[i].topSlots,
											cs[i].remainingSlots, topSlotCount,
											remainingSlotCount, origMinDocId);
								}

							}
						}
						if (useDelayedDocs) {
							// The kept documents are sorted and the slots rewound, so each
							// document can be revisited in sorted order by advancing the slots to
							// it again.
							final Object[] docsToScore = heap.getObjects();
							// return docs from best to worst
							Arrays.sort(docsToScore);

							resetAllSlots(cs[i].topSlots, cs[i].remainingSlots,
									topSlotCount, remainingSlotCount);

							for (int j = 0; j < docsToScore.length; j++) {
								currentDoc = (DocumentResultNew) docsToScore[j];

								final int docId = currentDoc.doc;

								// An entry with document 0 holds no candidate and is skipped.
								if (docId == 0) {
									continue;
								}

								final int origMinDocId = ContentStoreHelper
										.getUniqueIdDocument(docId);
								advanceAllSlotsToDoc(cs[i].topSlots,
										cs[i].remainingSlots, topSlotCount,
										remainingSlotCount, origMinDocId);
								this.scoreScopes(docId, origMinDocId,
										topSlotCount, remainingSlotCount, i);
							}
							// A fresh heap per collection keeps one collection's candidates from
							// displacing the next one's.
							heap = new DoubleWithObjectIdHeap(MAX_DELAYED_DOCS,
									MAX_DELAYED_TIED);

						}

						// Only the vectors are released; the slot objects stay in the lists
						// because the proximity and export steps map slot indexes back to
						// components.
						releaseVectorsForCollection(i);
						// this collection is done
						continue collections;
					}
				}

				if (uncommentEnabled) {
					ScoreLogEvents
							.logScoreDebugMessage("Skipping collection");
					context.log()
							.event(
									verboseSeverity,
									"EH_SKIPPING_COLLECTION",
									new Object[] {
											"importance " + lastImportance,
											new Short((short) i),
											new Integer(
													cs[i].sumMaxImportanceScoreBelow[4]),
											new Integer(minMaxThreshold) });
					skippedCollection++;
				}

			}

			if (uncommentEnabled) {
				ScoreLogEvents
						.logScoreDebugMessage("REQUEST STATS");
				Execution
						.context()
						.log()
						.event(
								verboseSeverity,
								"EH_REQUEST_STATS",
								new Object[] {
										new Integer(topCandidateCount),
										new Integer(candidatesScoredCount),
										new Integer(skippedDocsPass1),
										new Integer(skippedDocsPass2),
										new Integer(skippedDocsPass3),
										new Integer(skippedRestOfDoc),
										new Integer(skippedSentence),
										new Integer(skippedSection),
										new Integer(skippedCollection),
										new Integer(skippedCollectionsError),
										new Integer(skippedDocsError),
										new Integer(sentencesScoredCount),
										new Integer(sectionsScoredCount) });

				ScoreLogEvents
						.logScoreDebugMessage(" FINAL PRE PROXIMITY");
				Execution.context().log()
						.event(
								verboseSeverity,
								"EH_FINAL_PRE_PROX",
								new Object[] { allAnswers });
			}
			int maxNoOfMatch = 0;
			boolean tieBreakingProximity = false;
			// For each kept overall answer, blends the total score with its proximity: new = (1 -
			// w) * score + w * proximity. For example, score 0.8, proximity 0.5 and w 0.2 give
			// 0.64 + 0.1 = 0.74. A proximity cached during the tie-break is reused.
			if (proximityEnabled) {
				// calculate proximity

				// dont need to pass in any SC's since this will come from
				// offset
				Proximity.KWayMatches matches = new Proximity.KWayMatches(
						allAnswers, cs);
				// The largest number of distinct match-range groups in any overall answer, passed
				// to every proximity computation as the reference count.
				maxNoOfMatch = getMaxNoOfMatch();
				for (int i = 0; i < currMaxOverallScoresCount; i++) {
					final int index = maxOverallAnswers[i];
					if (index == -1)
						continue;
					float proximity = 0.0f;

					if (computedProximities.containsKey(index))
						proximity = computedProximities.get(index);
					else {
						matches.setAnswerIndex(maxOverallAnswers[i]);
						proximity = Proximity.getProximity(matches,
								maxNoOfMatch, tieBreakingProximity,
								proximityExponent);
						proximity = Proximity.normalizeProximity(proximity,
								proximityExponent);
					}

					final double score = allAnswers.getTotalScore(index);
					double newScore = (1.0 - weights.getProximity()) * score
							+ weights.getProximity() * proximity;
					allAnswers.setTotalScore(index, newScore);

				}
			}
			if (uncommentEnabled) {
				ScoreLogEvents
						.logScoreDebugMessage("FINAL POST PROXIMITY");
				Execution.context().log()
						.event(verboseSeverity, "EH_FINAL_POST_PROX",
								new Object[] { allAnswers });
			}

			// drop the -1 entries before sorting the answers
			Integer[] toSortArray = new Integer[currMaxOverallScoresCount];
			int insertIndex = 0;
			for (int i = 0; i < currMaxOverallScoresCount; i++) {
				if (maxOverallAnswers[i] >= 0)
					toSortArray[insertIndex++] = new Integer(
							maxOverallAnswers[i]);
			}
			// Shrinks the array to the non-negative entries copied above before sorting.
			if (insertIndex < currMaxOverallScoresCount) {
				Integer[] newOne = new Integer[insertIndex];
				System.arraycopy(toSortArray, 0, newOne, 0, insertIndex);
				toSortArray = newOne;
			}

			// Orders by total score descending, then by scope start and end ascending, so equal
			// scores come out in document order.
			Arrays.sort(toSortArray, new ScoreLocationComparatorNew(uds));

			for (int i = 0; i < toSortArray.length; i++) {
				maxOverallAnswers[i] = toSortArray[i];
			}

			final int cutoff = Math.min(maxResults, currMaxOverallScoresCount);

			if (uncommentEnabled) {
				Execution
						.context()
						.log()
						.event(
								2,
								"DEBUG_MESSAGE",
								"Scoring returning " + cutoff
										+ " answers");
			}

			// The test-drive export also attaches implicit matches: whole-document components as
			// ranges spanning the document, and first-range or title matches from the offset
			// triples.
			if (testDriveVerbosity) {
				currentResults = testDriveDocuments == null ? (new ArrayList())
						: (new ArrayList(testDriveDocuments.size()));
				allAnswers.exportBestResultsNew(maxOverallAnswers, cutoff,
						currentResults, testDriveDocuments, searchComponents,
						service, weights, cs, testDriveVerbosity);

				for (int i = 0; i < currentResults.size(); i++) {
					ScoringResultLite r = (ScoringResultLite) currentResults
							.get(i);
					r.normalizeProximity(proximityExponent, maxNoOfMatch);
					ArrayList scs = (ArrayList) this.implicitSearchComponentsPerDoc
							.get(r.getUniqueID());
					try {

						DocumentStructure ds = uds.getDocumentStructure(r
								.getUniqueID());
						for (int j = 0; j < scs.size(); j++) {
							SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) scs
									.get(j);
							SimpleScoredRange ssr = new SimpleScoredRange(
									ds.start(), ds.end(), slotMatch.sc);
							ssr.setIsScoringContributor(true);
							ssr.setScore(slotMatch.slotScore);
							r.addImplicitMatch(ssr);
						}
					} catch (UnstructuredDataException e) {
						throw new IndexException(e);
					}

					scs = (ArrayList) this.implicitSearchComponentOffsetsPerDoc
							.get(r.getUniqueID());
					try {
						// The offsets list holds triples of slot match, start and end, so its size
						// divided by three is the number of ranges.
						int l_count = scs.size() / 3;
						for (int j = 0; j < l_count; j++) {
							SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) scs
									.get(j * 3);
							int l_start = ((Integer) scs.get(j * 3 + 1))
									.intValue();
							int l_end = ((Integer) scs.get(j * 3 + 2))
									.intValue();
							SimpleScoredRange ssr = new SimpleScoredRange(
									l_start, l_end, slotMatch.sc);
							ssr.setIsScoringContributor(true);
							ssr.setScore(slotMatch.slotScore);
							r.addImplicitMatch(ssr);
						}

					} catch (Exception ex) {
						throw new IndexException(ex);
					}
				}
			} else {
				// The normal path replaces allAnswers with only the first cutoff answers from the
				// sorted index array, then records raw match scores for them.
				allAnswers = allAnswers.exportBestResults(maxOverallAnswers,
						cutoff);

				if (uncommentEnabled) {
					ScoreLogEvents
							.logScoreDebugMessage("FINAL EXPORTED");
					Execution
							.context()
							.log()
							.event(verboseSeverity, "EH_FINAL_EXPORTED",
									new Object[] { allAnswers });
				}
				allAnswers.setRawMatchScores(cs, cutoff);
			}

			currentResult = 0;

		} catch (IndexException i) {
			ScoreLogEvents
					.logScoreDebugMessage("Exception in  scoreResult"
							+ i.toString());
			throw i;
		} finally {
			if (uncommentEnabled)
				ScoreLogEvents
						.endEvent(event);
		}

	}

	/**
	 * For each overall answer, groups its offset ranges by component as "start-end" strings,
	 * counts the distinct range lists, and returns the largest count. For example, offsets
	 * A:[3-5], B:[7-8] and C:[3-5] give two distinct lists, [3-5] and [7-8], so 2.
	 */
	private int getMaxNoOfMatch() {
		int maxOverallNoOfMatch = 0;

		int offsetCount;
		int[] offsetInfo = new int[4];

		for (int i = 0; i < this.allAnswers.currEntry; i++) {
			offsetCount = allAnswers.getOffsetCount(i);
			Map<SearchComponent, List<String>> matches = new HashMap<SearchComponent, List<String>>();
			int docId = allAnswers.getDocId(i);
			int collectionId = ContentStoreHelper.getUniqueIdCollection(docId);
			for (int k = 0; k < offsetCount; k++) {
				SearchComponentSlotMatchNew slotMatch = null;
				allAnswers.getOffsetInfo(i, k, offsetInfo);

				// An offset's slot index follows the combined top-then-remaining order, so it is
				// resolved against the answer's own collection's split.
				int topCount = cs[collectionId].topSlots.size();
				if (offsetInfo[2] < topCount) {
					slotMatch = (SearchComponentSlotMatchNew) cs[collectionId].topSlots
							.get(offsetInfo[2]);
				} else {
					slotMatch = (SearchComponentSlotMatchNew) cs[collectionId].remainingSlots
							.get(offsetInfo[2] - topCount);
				}
				SearchComponent scKey = slotMatch.sc;
				String matchRange = String.valueOf(offsetInfo[0]) + "-"
						+ String.valueOf(offsetInfo[0] + offsetInfo[1]);

				List<String> ranges = matches.get(scKey);
				if (ranges == null) {
					ranges = new ArrayList<String>();
					ranges.add(matchRange);
					matches.put(scKey, ranges);
				} else {
					ranges.add(matchRange);
				}
			}

			HashSet<List<String>> uniqueMatchPerAnswer = new HashSet<List<String>>();
			for (List<String> ranges : matches.values()) {
				uniqueMatchPerAnswer.add(ranges);
			}
			int uniqueMatchesPerAnswer = uniqueMatchPerAnswer.size();
			if (maxOverallNoOfMatch < uniqueMatchesPerAnswer) {
				maxOverallNoOfMatch = uniqueMatchesPerAnswer;
			}

		}

		return maxOverallNoOfMatch;
	}

	/**
	 * Loads the document's structure and runs the scope pass on it. A missing structure or any
	 * exception counts against the collection's error limit; reaching the limit only logs
	 * TOO_MANY_DOCUMENT_SCORING_ERRORS_IN_COLLECTION and counts it, and later documents are still
	 * scored.
	 */
	private void scoreScopes(int minDocId, int origMinDocId, int topSlotCount,
			int remainingSlotCount, int i) {
		DocumentStructure ds = null;

		try {

			ds = Execution.context().getUDS()
					.getDocumentStructure(minDocId);
			if (ds != null) {
				final int numSearchComponents = searchComponents.size();
				finalPass_scoreScopesKwayNew(i, minDocId, 
						ds, numSearchComponents, cs[i].topSlots,
						topSlotCount, cs[i].remainingSlots, remainingSlotCount,
						currentDoc);

			} else {
				Execution.context().log()
						.event(
								0,
								"DOCUMENT_STRUCTURE_NOT_FOUND",
								new Object[] { new Integer(i),
										new Integer(origMinDocId),
										new Integer(minDocId) });

				skippedDocsError++;
				collectionErrorCount++;

				if (collectionErrorCount < maxErrorCountPerCollection)
					return;

				Execution
						.context()
						.log()
						.event(
								0,
								"TOO_MANY_DOCUMENT_SCORING_ERRORS_IN_COLLECTION",
								new Integer(i),
								Execution.context().getUDS()
										.getCollectionName(i),
								new Integer(collectionErrorCount));

				skippedCollectionsError++;

				return;
			}

		} catch (final Exception ex) {
			Execution.context().log().event(
					0,
					"DOCUMENT_SCORING_ERROR",
					new Object[] { new Integer(i), new Integer(origMinDocId),
							new Integer(minDocId), ex });

			skippedDocsError++;

			collectionErrorCount++;

			if (collectionErrorCount < maxErrorCountPerCollection)
				return;

			Execution
					.context()
					.log()
					.event(
							0,
							"TOO_MANY_DOCUMENT_SCORING_ERRORS_IN_COLLECTION",
							new Integer(i),
							Execution.context().getUDS().getCollectionName(i),
							new Integer(collectionErrorCount));

			skippedCollectionsError++;

		}

	}

	/**
	 * Drops the per-slot vectors and the components' result lists once a collection is scored,
	 * keeping the slot objects that later steps still index.
	 */
	private void releaseVectorsForCollection(int collectionId) {
		// null out all vectors held for this collection
		if (cs[collectionId] == null)
			return;

		int slotCount = cs[collectionId].topSlotsCount;
		for (int i = 0; i < slotCount; i++) {
			SearchComponentSlotMatchNew slot = (SearchComponentSlotMatchNew) cs[collectionId].topSlots
					.get(i);
			slot.result = null; // no more vectors
		}

		slotCount = cs[collectionId].remainingSlotsCount;
		for (int i = 0; i < slotCount; i++) {
			SearchComponentSlotMatchNew slot = (SearchComponentSlotMatchNew) cs[collectionId].remainingSlots
					.get(i);
			slot.result = null; // no more vectors
		}

		for (int impId = 4; impId >= 0; impId--) {
			final int scCount = this.cs[collectionId].importanceSCCounts[impId];
			for (int i = 0; i < scCount; i++) {
				final SearchComponent sc = (SearchComponent) this.cs[collectionId].importanceSCs[impId]
						.get(i);
				sc.setResults(null); // get rid of results as well

			}
		}
	}

	/**
	 * Finds an overall answer by its allAnswers index, shifts the later entries left over it, and
	 * lowers the count; an index not present is only logged.
	 */
	private void removeAnswerFromOverall(final int id) {
		if (uncommentEnabled)
			ScoreLogEvents.logScoreDebugMessage("Removing answer="
					+ id + " from Overall Answers");

		int i;
		for (i = 0; i < currMaxOverallScoresCount; i++) {
			if (maxOverallAnswers[i] == id)
				break;
		}

		if (i == currMaxOverallScoresCount) {
			ScoreLogEvents
					.logScoreDebugMessage("Attempt to remove an answer that does not exist: id="
							+ id);
			return;
		}

		for (int j = i; j < (currMaxOverallScoresCount - 1); j++) {
			maxOverallAnswers[j] = maxOverallAnswers[j + 1];
			maxOverallScores[j] = maxOverallScores[j + 1];
		}

		currMaxOverallScoresCount--;

		// The cutoff is only moved while at least maxResults answers remain; below that it keeps
		// its previous value.
		if ((currMaxOverallScoresCount == 0)
				|| (currMaxOverallScoresCount < this.maxResults))
			;
		else
			minMaxTotalScore = maxOverallScores[currMaxOverallScoresCount - 1];
	}

	/**
	 * Removes an answer from the heap of its document's bucket; the heap stores indexes plus one,
	 * matching addToAnswerBucket.
	 */
	private void removeAnswerFromAnswerBucket(final int answerId) {

		final int docId = allAnswers.getDocId(answerId);
		CollectionDataStore tcds = null;
		try {
			tcds = this.uds.getCollectionDataStore(ContentStoreHelper
					.getUniqueIdCollection(docId));
		} catch (final Exception ex) {
		}

		int bucketId = tcds.getAnswerBucketId(docId);
		answerBuckets[bucketId].remove(answerId + 1); // answerId
														// stored+1
		if (uncommentEnabled) {
			ScoreLogEvents.logScoreDebugMessage("Removing answer for "
					+ "answer=" + (answerId - 1) + " docId=" + docId
					+ " bucketId=" + bucketId);
			ScoreLogEvents.logScoreDebugMessage("Heap \n"
					+ answerBuckets[bucketId].toString());
		}

	}

	/**
	 * Moves every offset of the single first-sentence entry into docAnswers under the candidate
	 * index.
	 */
	private void copyFirstSentenceToDocAnswers(final int candidateIdx) {
		final int offsetCount = firstSentenceAnswer.getOffsetCount(0);
		for (int k = 0; k < offsetCount; k++) {
			firstSentenceAnswer.getOffsetInfo(0, k, info);
			final int scopeId = firstSentenceAnswer.getScopeId(0);
			docAnswers.add(candidateIdx, scopeId, info[0], info[1], info[2],
					info[3]);
		}
	}

	/**
	 * Moves every offset of the single first-section entry into sectionAnswers.
	 */
	private void copyFirstSectionToSectionAnswers(final int candidateIdx) {
		final int offsetCount = firstSectionAnswer.getOffsetCount(0);
		for (int k = 0; k < offsetCount; k++) {
			firstSectionAnswer.getOffsetInfo(0, k, info);
			final int scopeId = firstSectionAnswer.getScopeId(0);
			sectionAnswers.add(candidateIdx, scopeId, info[0], info[1],
					info[2], info[3]);
		}
	}

	/**
	 * Moves the first-sentence offsets into the document-level answer.
	 */
	private void copyFirstSentenceToDocLevel(final int candidateIdx) {
		final int offsetCount = firstSentenceAnswer.getOffsetCount(0);
		for (int k = 0; k < offsetCount; k++) {
			firstSentenceAnswer.getOffsetInfo(0, k, info);
			final int scopeId = firstSentenceAnswer.getScopeId(0);
			documentLevelAnswer.add(candidateIdx, scopeId, info[0], info[1],
					info[2], info[3]);

		}
	}

	/**
	 * Moves the first-section offsets into the document-level answer.
	 */
	private void copyFirstSectionToDocLevel(final int candidateIdx) {
		final int offsetCount = firstSectionAnswer.getOffsetCount(0);
		for (int k = 0; k < offsetCount; k++) {
			firstSectionAnswer.getOffsetInfo(0, k, info);
			final int scopeId = firstSectionAnswer.getScopeId(0);
			documentLevelAnswer.add(candidateIdx, scopeId, info[0], info[1],
					info[2], info[3]);

		}
	}

	/**
	 * Adds an overall answer (passed as index plus one) to the heap of its document's bucket. The
	 * caller treats 0 as "not kept" and a negative value as an evicted entry; for example, -5
	 * means overall index 4 must be removed.
	 */
	private int addToAnswerBucket(final int docId, final double totalScore,
			final int currentOverallAnswer) {

		final int bucketId = cds.getAnswerBucketId(docId);
		if (answerBuckets[bucketId] == null)
			answerBuckets[bucketId] = new DoubleWithIntIdHeap(
					MAX_ANSWERS_PER_BUCKET, 0);
		final int result = answerBuckets[bucketId].add(currentOverallAnswer,
				totalScore);
		if (uncommentEnabled) {
			ScoreLogEvents.logScoreDebugMessage("Adding answer for "
					+ "answer=" + (currentOverallAnswer - 1) + " docId="
					+ docId + " bucketId=" + bucketId + " score=" + totalScore);
			ScoreLogEvents.logScoreDebugMessage("Heap \n"
					+ answerBuckets[bucketId].toString());
		}

		return result;
	}

	/**
	 * Answer number mapped to its tie-break proximity; cleared for each document, and carried over
	 * to computedProximities for answers that reach the overall list.
	 */
	TIntFloatHashMap tiebreakProximities = new TIntFloatHashMap();
	/**
	 * Answer number mapped to its combined tie-break score, so the comparator computes each score
	 * only once per document.
	 */
	TIntFloatHashMap tiebreakScores = new TIntFloatHashMap();
	/**
	 * Answer number mapped to its sentence length, filled only when the sentence-size weight is
	 * non-zero.
	 */
	TIntFloatHashMap tiebreakLengths = new TIntFloatHashMap();

	static {
		new String("$Id: IncrementalScoringQueryEM.java 48565 2013-03-22 17:02:29Z sam.rowe@mail.example $");
		TIMING_PROPERTIES = new String[] { "Time-IML", "Time-getCandidates",
				"Time-getHypercommonCandidates", "Time-TFIDF",
				"Time-Document Scores", "Time-Scope Scoring",
				"Time-Result Conversion", "Time-Scope Retrieval",
				"Time-Scope Loading", "Time-Scope Cutoff",
				"Time-Scoring Total", "Time-SC Cache Loading",
				"DocCount-Initial", "DocCount-Pass1", "DocCount-Pass2",
				"Heuristic Cutoff", "Scopes Retrieved", "Scopes Scored",
				"Docs Scored", "SC Cache Hit Count", "SC Count" };
	}

	/**
	 * Scores one document's scopes and merges its best answers into the overall list. It first
	 * takes ranges at the document start (whole-document ranges become implicit score, the others
	 * first sentence or section answers). It then repeatedly takes the smallest remaining range of
	 * the top slots, finds its scope and credits sentences and sections, pruning scopes that
	 * cannot beat the cutoffs. Last it weights, tie-breaks and converts the kept answers to total
	 * scores. It returns whether the overall list holds any answer.
	 */
	private final boolean finalPass_scoreScopesKwayNew(
			final int collectionID, final int docId,
			final DocumentStructure ds, final int numSearchComponents,
			final List topSlotMatches, final int topSlotCount,
			final List remainingSlotMatches, final int remainingSlotCount,
			DocumentResultNew currentDoc) throws IndexException {

		final double docRelevance = currentDoc.relevance;
		final double docRecency = currentDoc.recency;

		// Tag stored with every answer of this document; it only advances when a test-drive copy
		// of the document is kept.
		final int candidateIdx = testDriveDocumentCount;

		final int slotCount = topSlotCount + remainingSlotCount;
		int currentScore = 0;
		int currentAnswer = -1;
		int currentSectionStart = -1;
		int currentSectionEnd = -1;
		int sectionId = -1;
		int currentSectionAnswer = -1;

		int lastTopIndex = 0;

		// The per-document list and its cutoff restart for every document.
		this.minMaxScore = -1;
		this.currMaxDocScoresCount = 0;

		final int searchNormalizer = cs[collectionID].normalizer;

		boolean testDriveAddedDocument = false;

		// Scoring ids index these arrays, so they must hold at least one entry per search
		// component.
		if (numSearchComponents > MAX_SEARCH_COMPONENTS) {
			MAX_SEARCH_COMPONENTS = numSearchComponents;
			scScored = new int[MAX_SEARCH_COMPONENTS];
			scScoredForDoc = new int[MAX_SEARCH_COMPONENTS];
			scScoredForDocumentLevel = new int[MAX_SEARCH_COMPONENTS];
			scScoredForSection = new int[MAX_SEARCH_COMPONENTS];

		}

		// Slot positions index the k-way arrays, so they must hold one entry per slot of the
		// collection.
		if (slotCount > MAX_VECTORS) {
			MAX_VECTORS = slotCount;
			frontStarts = new int[MAX_VECTORS];
			frontEnds = new int[MAX_VECTORS];
			pos = new int[MAX_VECTORS];
			sizes = new int[MAX_VECTORS];
			processedCount = new int[MAX_VECTORS];
			kwayMatches = new EncodedEntry[MAX_VECTORS];

		}

		boolean currentSectionIsCandidate = false;
		boolean currentSentenceIsCandidate = false;
		currentSubTitleIndex = 0;

		docAnswers.reset();
		sectionAnswers.reset();
		documentLevelAnswer.reset();
		firstSentenceAnswer.reset(); // same must happen every time.
		firstSectionAnswer.reset(); // same must happen every time.
		this.documentAnswerValid = false;
		this.sectionAnswerValid = false;

		int implicitDocScoreWithoutTitle = 0;

		if (uncommentEnabled) {
			ScoreLogEvents.logScoreDebugMessage("EH_SCORING_DOC and "
					+ "EH_DOCUMENT_RESULTS");

			Execution.context()
					.log()
					.event(
							verboseSeverity,
							"EH_SCORING_DOC",
							new Object[] { new Integer(docId) });
			Execution.context().log().event(verboseSeverity,
					"EH_DOCUMENT_RESULTS",
					new Object[] { currentDoc });

		}

		DocumentStructureFinder finder = ds.finder();

		int nonNullSlotCount = 0;
		SearchComponentSlotMatchNew[] nonNullSlotMatches = new SearchComponentSlotMatchNew[slotCount];

		// Keeps only slots positioned on this document, packed to the front of the k-way arrays.
		// For example, top0 matching, top1 not matching and rem0 matching give entries [top0,
		// rem0] with lastTopIndex 0; lastTopIndex also stays 0 when no top slot matches.
		for (int i = 0; i < slotCount; i++) // collect the slots that have results for this doc
		{

			SearchComponentSlotMatchNew slotMatch = null;
			if (i < topSlotCount) {
				slotMatch = (SearchComponentSlotMatchNew) topSlotMatches.get(i);
			} else {
				slotMatch = (SearchComponentSlotMatchNew) remainingSlotMatches
						.get(i - topSlotCount);
			}

			final int uId = ContentStoreHelper.encodeUniqueId(collectionID,
					slotMatch.doc);
			// Compared with currentDoc.doc, which findMinDocs or the delayed pass set to this
			// document's unique id.
			final EncodedEntry r = currentDoc.doc == uId ? (EncodedEntry) slotMatch.result
					: null;
			if (r != null) {

				if (i < topSlotCount) {
					lastTopIndex = nonNullSlotCount;
				}
				kwayMatches[nonNullSlotCount] = r;
				nonNullSlotMatches[nonNullSlotCount] = slotMatch;
				sizes[nonNullSlotCount] = r
						.getRangeCount(slotMatch.currentDocPos);
				pos[nonNullSlotCount] = r
						.getFirstRangePos(slotMatch.currentDocPos);
				processedCount[nonNullSlotCount] = 0;
				frontStarts[nonNullSlotCount] = 0;
				frontEnds[nonNullSlotCount] = 0;
				nonNullSlotCount++; // done last, must reflect # of non
									// null slots
			}

		}

		int firstSentenceScope = -1;
		int firstSectionScope = -1; // either section or document
		int firstSentenceBoost = 0;
		int firstSectionBoost = 0;
		int firstTitleBoost = 0;

		boolean haveFirstSentence = false, haveFirstSection = false;

		final int startDoc = ds.start();
		final int endDoc = ds.end();
		int implicitDocScore = 0;
		// Document-level credits start empty for every document; only the ranges scored below fill
		// them.
		Arrays.fill(scScoredForDoc, 0);

		ArrayList implicitSCs = null;
		ArrayList implicitSCOffsets = null;
		// In test-drive mode, fresh lists for this document's implicit matches are registered
		// before scoring fills them.
		if (this.testDriveVerbosity) {
			if (this.implicitSearchComponentsPerDoc == null)
				this.implicitSearchComponentsPerDoc = new TIntObjectHashMap();
			if (this.implicitSearchComponentOffsetsPerDoc == null)
				this.implicitSearchComponentOffsetsPerDoc = new TIntObjectHashMap();

			implicitSCs = new ArrayList();
			this.implicitSearchComponentsPerDoc.put(docId, implicitSCs);

			implicitSCOffsets = new ArrayList();
			this.implicitSearchComponentOffsetsPerDoc
					.put(docId, implicitSCOffsets);
		}

		if (uncommentEnabled) {
			for (int i = 0; i < slotCount; i++)
			{

				SearchComponentSlotMatchNew slotMatch = null;
				if (i < topSlotCount) {
					slotMatch = (SearchComponentSlotMatchNew) topSlotMatches
							.get(i);
				} else {
					slotMatch = (SearchComponentSlotMatchNew) remainingSlotMatches
							.get(i - topSlotCount);
				}

				final SearchComponent sc = slotMatch.getSearchComponent();
				final int gId = ContentStoreHelper.encodeUniqueId(collectionID,
						slotMatch.doc);
				if (gId == docId) {

					EncodedEntry tempEntry = (EncodedEntry) slotMatch.result;
					int rCount = tempEntry.getRangeCount(slotMatch.currentDocPos);
					int rangePos = tempEntry.getFirstRangePos(slotMatch.currentDocPos);
					ArrayList tempRanges = new ArrayList(rCount*2);
					
					for(int k=0;k<rCount;k++) {
						tempRanges.add(new Integer(tempEntry.getRangeStart(rangePos)));
						tempRanges.add(new Integer(tempEntry.getRangeStop(rangePos)));
						rangePos=tempEntry.getNextRangePos(rangePos);
					}

					Execution.context()
							.log()
							.event(
									verboseSeverity,
									"EH_SLOT",
									new Object[] {
											new Short((short) sc
													.getScoringID()),
											new Short((short) i),
											tempRanges });
				}

			}
		}
		// First pass: consumes only the ranges that start exactly at the document start.
		for (int i = 0; i < nonNullSlotCount; i++) // score the ranges starting at the document start
		{
			final SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
			final EncodedEntry r = kwayMatches[i];

			if (pos[i] != -1) {
				frontStarts[i] = r.getRangeStart(pos[i]);
				frontEnds[i] = r.getRangeStop(pos[i]);
			}

			while (pos[i] != -1 && (frontStarts[i] == startDoc))
			{
				// A range spanning the whole document adds only the increase over the component's
				// current credit; for example, slot scores 30 and then 40 for one component add 30
				// and then 10.
				if (frontEnds[i] == endDoc) {
					// range covers the whole document, counted as implicit score

					if (scScoredForDoc[slotMatch.sc.getScoringID()] < slotMatch.slotScore) {
						implicitDocScore += (slotMatch.slotScore - scScoredForDoc[slotMatch.sc
								.getScoringID()]);
						scScoredForDoc[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
						if (this.testDriveVerbosity)
							implicitSCs.add(slotMatch);
					}

				} else {

					// Searching from offset 0 to the range end returns the enclosing scope, and
					// sets the finder's sentence, title and parent state read next.
					final int sId = finder.find(0, frontEnds[i]);

					if (finder.isSentence()) {
						haveFirstSentence = true;
						firstSentenceScope = sId;
						firstSectionScope = finder.parentId();
						// A parent of 0 means the sentence has no enclosing section, stored as -1.
						if (firstSectionScope == 0)
							firstSectionScope = -1;

						if (scScoredForDoc[slotMatch.sc.getScoringID()] < slotMatch.slotScore) {
							int adjustedScore = slotMatch.slotScore
									- scScoredForDoc[slotMatch.sc
											.getScoringID()];

							// The title boost only applies while the running title sum stays
							// within boostOccurInTitleMax.
							if (finder.isTitle()) {
								firstTitleBoost += boostOccurInTitle;
								if (firstTitleBoost <= boostOccurInTitleMax)
									adjustedScore += boostOccurInTitle;
							}

							currentAnswer = firstSentenceAnswer.add(candidateIdx,
									firstSentenceScope, 0, frontEnds[i]
											- frontStarts[i] + 1,
									slotMatch.slotMatchIndex, adjustedScore);
							scScoredForDoc[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
							if (this.testDriveVerbosity) {
								implicitSCOffsets.add(slotMatch);
								implicitSCOffsets.add(new Integer(
										frontStarts[i]));
								implicitSCOffsets
										.add(new Integer(frontEnds[i]));
							}

						} else {
							haveFirstSection = true;
							firstSentenceBoost += boostReoccurInSentence;
							int boost = boostReoccurInSentence;
							if (firstSentenceBoost > boostReoccurInSentenceMax)
								boost = 0;
							currentAnswer = firstSentenceAnswer.add(candidateIdx, firstSentenceScope,
									0, frontEnds[i]
											- frontStarts[i] + 1,
									slotMatch.slotMatchIndex, 0 + boost);

						}

					} else {

						haveFirstSection = true;
						firstSectionScope = sId;

						if (scScoredForDoc[slotMatch.sc.getScoringID()] < slotMatch.slotScore) {
							currentSectionAnswer = firstSectionAnswer.add(candidateIdx, firstSectionScope,
									0, frontEnds[i]
											- frontStarts[i] + 1,
									slotMatch.slotMatchIndex,
									(slotMatch.slotScore - scScoredForDoc[slotMatch.sc
											.getScoringID()]));
							scScoredForDoc[slotMatch.sc.getScoringID()] = slotMatch.slotScore;

						} else {
							firstSectionBoost += boostReoccurInSection;
							int boost = boostReoccurInSection;
							if (firstSectionBoost > boostReoccurInSectionMax)
								boost = 0;
							currentSectionAnswer = firstSectionAnswer.add(candidateIdx, firstSectionScope,
									0, frontEnds[i]
											- frontStarts[i] + 1,
									slotMatch.slotMatchIndex, 0 + boost);
						}
					}
				}

				// update positions for next i
				pos[i] = r.getNextRangePos(pos[i]);
				// The slot's cursor becomes -1 once all of its sizes[i] ranges for this document
				// have been consumed.
				processedCount[i]++;
				if (processedCount[i] == sizes[i])
					pos[i] = -1; // reset to -1, empty
				if (pos[i] != -1) {
					frontStarts[i] = r.getRangeStart(pos[i]);
					frontEnds[i] = r.getRangeStop(pos[i]);

				}
			}
		}
		// Snapshot taken before the document title adds to implicitDocScore, so the document-level
		// score can later subtract the title's share.
		implicitDocScoreWithoutTitle = implicitDocScore;
		System.arraycopy(scScoredForDoc, 0, scScoredForDocumentLevel, 0,
				scScoredForDoc.length);
		if (haveFirstSentence)
			copyFirstSentenceToDocLevel(candidateIdx);
		if (haveFirstSection)
			copyFirstSectionToDocLevel(candidateIdx);

		// The document-level answer takes each slot's current front range, the first one not
		// starting at the document start, and credits only the increase over the first-pass
		// credits.
		if (documentAnswersEnabled) {
			for (int i = 0; i < nonNullSlotCount; i++) {
				final SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
				if (pos[i] != -1) {
					this.documentAnswerValid = true;
					if (scScoredForDocumentLevel[slotMatch.sc.getScoringID()] < slotMatch.slotScore) {
						documentLevelAnswer.add(candidateIdx, 0, frontStarts[i], frontEnds[i]
								- frontStarts[i] + 1,
								slotMatch.slotMatchIndex,
								(slotMatch.slotScore - scScoredForDocumentLevel[slotMatch.sc
										.getScoringID()]));
						scScoredForDocumentLevel[slotMatch.sc.getScoringID()] = slotMatch.slotScore;
					} else {
						documentLevelAnswer.add(candidateIdx, 0, frontStarts[i], frontEnds[i]
								- frontStarts[i] + 1,
								slotMatch.slotMatchIndex, 0);
					}
				}

			}
		}
		if (uncommentEnabled) {
			Execution.context()
					.log()
					.event(
							verboseSeverity,
							"EH_DOC_IMPLICIT_SCORE",
							new Object[] { new Integer(implicitDocScore) });

		}
		boolean moreToProcess = true;
		boolean firstTime = true;
		int maxBelowTopIndexScore = 0;
		while (moreToProcess) // we always need to 1st time thru, even if
								// min=Int.Max
		{

			int minStart = Integer.MAX_VALUE;
			int minEnd = Integer.MAX_VALUE;

			// The first merge step looks at every slot; after that only the top slots drive the
			// merge, and lower slots are consumed while their scope or section is handled.
			int maxIndex;
			if (firstTime)
				maxIndex = nonNullSlotCount - 1;
			else
				maxIndex = lastTopIndex;
			// Picks the smallest start and, among equal starts, the smallest end; for example,
			// ranges (5,9), (5,7) and (8,8) give 5 and 7.
			for (int i = 0; i <= maxIndex; i++) // find the next smallest start position
			{
				final EncodedEntry r = kwayMatches[i];

				if (processedCount[i] == sizes[i])
					pos[i] = -1;
				if (pos[i] != -1) {
					frontStarts[i] = r.getRangeStart(pos[i]);
					frontEnds[i] = r.getRangeStop(pos[i]);
					if (frontStarts[i] <= minStart) {
						if (frontStarts[i] != minStart)
							minEnd = Integer.MAX_VALUE; // reset end to max, if min changes

						minStart = frontStarts[i];

						if (frontEnds[i] <= minEnd) {
							minEnd = frontEnds[i];
						}

					}

				}
			}

			boolean skipTheRest = false;
			// One-term searches stop scanning a document once it holds more than maxResultsPerDoc
			// answers, leaving the rest of its ranges unread.
			if (this.oneTermSearch && (currMaxDocScoresCount > this.maxResultsPerDoc))
			{
				skipTheRest = true; // this is how we flush out the rest of the
									// answers
				this.skippedRestOfDoc++;
				if (this.uncommentEnabled)
					Execution.context()
							.log()
							.event(
									verboseSeverity,
									"EH_SKIPPING_REST_OF_DOC",
									new Object[] { new Integer(docId) });

			}
			if (minStart != Integer.MAX_VALUE && !skipTheRest) {
				int scopeId = 0;
				try {
					scopeId = finder.find(minStart, minEnd);

					if (uncommentEnabled) {
						Execution.context()
								.log()
								.event(
										verboseSeverity,
										"EH_CONSIDERING_RANGE",
										new Object[] { new Integer(minStart),
												new Integer(minEnd),
												new Integer(scopeId) });
					}

					// An unknown scope would stall the merge, so every slot range equal to this
					// minimum is consumed before the next step.
					if (scopeId == -1) {
						Execution.context()
								.log()
								.event(
										0,
										"SKIPPING_DOC_OFFSET",
										new Object[] { new Integer(docId),
												new Integer(minStart),
												new Integer(minEnd) });

						// remove all offsets matching the start and end for
						// this doc, otherwise we will never advance
						for (int i = 0; i < nonNullSlotCount; i++) {
							if (frontStarts[i] == minStart
									&& frontEnds[i] == minEnd) {
								final EncodedEntry r = kwayMatches[i];
								pos[i] = r.getNextRangePos(pos[i]);
								processedCount[i]++;
								if (processedCount[i] == sizes[i])
									pos[i] = -1; // reset to -1
							}
						}

					} else {
						int currentScopeStart = ds.start(scopeId);
						int currentScopeEnd = ds.end(scopeId);
						boolean currentScopeIsSentence = finder.isSentence();
						boolean currentScopeIsTitle = finder.isTitle();

						// The document title is the title sentence that starts at offset 0.
						boolean currentScopeIsDocTitle = currentScopeIsSentence
								&& currentScopeIsTitle
								&& (currentScopeStart == 0);
						
						int titleBoostThisScope = 0;
						int sentenceBoostThisScope = 0;
						int sectionBoostThisScope = 0;
						
						if (currentScopeIsSentence) {

							// The first sentence found in the first pass is only merged on the
							// first merge step, when its scope is the one reached.
							if (firstTime && haveFirstSentence
									&& scopeId == firstSentenceScope) {
								copyFirstSentenceToDocAnswers(candidateIdx);
								sentenceBoostThisScope = firstSentenceBoost;
								haveFirstSentence = false;
							}
							// is the possible score for this sentence above the
							// current threshold

							if (disableScopeCutoffs == false && firstTime == false) // first
																					// time
																					// makes
																					// implicit
																					// score
																					// correct
							{
								// Upper bound for this sentence: implicit score, best gain of the
								// lower slots, sentence reoccurrence maximum and exact boost, plus
								// each top slot's gain when its front range lies inside the
								// sentence. For example, 20 + 15 + 10 + 100 + 30 = 175, which is
								// skipped only if below minMaxThreshold. Repeated ids are only
								// merged when they are adjacent.
								int possibleSentenceScore = implicitDocScore + maxBelowTopIndexScore + boostReoccurInSentenceMax
										+ boostExactMatch;
								int lastSCId = -1;
								for (int i = 0; i <= lastTopIndex; i++) {
									SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
									int scId = slotMatch.sc.getScoringID();
									if (frontStarts[i] >= currentScopeStart
											&& frontEnds[i] <= currentScopeEnd) {
										if (scScoredForDoc[scId] < slotMatch.slotScore) {
											if(scId!=lastSCId) {
												possibleSentenceScore += slotMatch.slotScore
													- scScoredForDoc[scId];
												lastSCId = scId;
											}
										}
									}
								}

								if (possibleSentenceScore < this.minMaxThreshold) {
									currentSentenceIsCandidate = false;
									if (uncommentEnabled) {
										Execution.context()
												.log()
												.event(
														verboseSeverity,
														"EH_SKIPPING_SCOPE",
														new Object[] {
																"Sentence",
																new Integer(
																		scopeId),
																new Integer(
																		possibleSentenceScore),
																new Integer(
																		minMaxThreshold) });
										skippedSentence++;
									}
								} else
									currentSentenceIsCandidate = true;

							} else
								currentSentenceIsCandidate = true;

						}

						// A scope outside the current section's bounds ends that section and may
						// start a new one.
						if (sectionsEnabled
								&& (currentScopeEnd > currentSectionEnd || currentScopeStart < currentSectionStart)) // this scope is not in the current section
						{
							if (currentSectionStart != -1) // only will not do on
															// first pass through
							{
								// Before leaving a candidate section, lower-importance ranges that
								// still lie inside it are credited to it, so they count there and
								// not in the next section.
								if (currentSectionIsCandidate) {
									for (int i = lastTopIndex + 1; i < nonNullSlotCount; i++) {
										while (pos[i] != -1
												&& frontEnds[i] <= currentSectionEnd) // remaining ranges of the current section
										{
											final SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
											final EncodedEntry r = kwayMatches[i];

											this.sectionAnswerValid = true;
											if (currentSectionStart != -1) {
												if (scScoredForSection[slotMatch.sc.getScoringID()] < slotMatch.slotScore) {
													currentSectionAnswer = sectionAnswers.add(candidateIdx, 
																							  sectionId,
															frontStarts[i]
																	- currentSectionStart,
															frontEnds[i]
																	- frontStarts[i]
																	+ 1,
															slotMatch.slotMatchIndex,
															(slotMatch.slotScore - scScoredForSection[slotMatch.sc
																	.getScoringID()]));
													scScoredForSection[slotMatch.sc
															.getScoringID()] = slotMatch.slotScore;

												} else {
													sectionBoostThisScope += boostReoccurInSection;
													int boost = boostReoccurInSection;
													if (sectionBoostThisScope > boostReoccurInSectionMax)
														boost = 0;

													currentSectionAnswer = sectionAnswers.add(candidateIdx, sectionId,
															frontStarts[i]
																	- currentSectionStart,
															frontEnds[i]
																	- frontStarts[i]
																	+ 1,
															slotMatch.slotMatchIndex,
															0 + boost);
												}
											}

											// update positions for next i

											pos[i] = r.getNextRangePos(pos[i]);
											processedCount[i]++;
											if (processedCount[i] == sizes[i])
												pos[i] = -1; // reset to
																// -1,
																// empty
											else {
												frontStarts[i] = r
														.getRangeStart(pos[i]);
												frontEnds[i] = r
														.getRangeStop(pos[i]);
											}

										}

									}

									if (this.debugExactMatch)
										System.err
												.println("Calling Section Exact Match "
														+ sectionId
														+ " answer="
														+ currentSectionAnswer);
									// Only a section answer whose last entry belongs to the
									// section being closed is tested; a match adds a marker offset
									// with slot 0x0fff carrying boostExactMatch.
									if (currentSectionAnswer > 0
											&& sectionAnswers
													.getScopeId(currentSectionAnswer) == sectionId) {
										boolean sectionExactMatch = isExactMatch(
												sectionAnswers,
												currentSectionAnswer,
												collectionID, docId, ds,
												topSlotCount, topSlotMatches,
												remainingSlotMatches);
										if (sectionExactMatch) {
											System.err
													.println("Found Exact Match for section "
															+ sectionId
															+ " in doc "
															+ docId);
											currentSectionAnswer = sectionAnswers
													.add(candidateIdx, sectionId, 0, 0, 0x0fff,
															boostExactMatch);
										}
									}

								} // end of if(currentSectionIsCandidate)

								if (uncommentEnabled) {
									Execution.context()
											.log()
											.event(
													verboseSeverity,
													"EH_ENDING_SECTION",
													new Object[] { new Integer(
															sectionId) });
								}
							}

							// setting new section
							final int candidateSectionId = currentScopeIsSentence ? finder
									.parentId()
									: scopeId;
							// Candidate id 0 means no enclosing section; with bounds of -1 every
							// following scope re-enters this switch.
							if (candidateSectionId == 0) {
								sectionId = 0;
								currentSectionStart = -1;
								currentSectionEnd = -1;

							}
							// A new section starts its credits from the document-level credits, so
							// components already scored for the whole document only add their
							// increase.
							if (candidateSectionId > 0) {
								sectionId = candidateSectionId;
								currentSectionStart = ds.start(sectionId);
								currentSectionEnd = ds.end(sectionId);
								System.arraycopy(scScoredForDoc, 0,
										scScoredForSection, 0,
										scScoredForDoc.length); // reset the
																// section
																// scores
							}

							// The first-pass section answer is merged when its section is entered.
							if (haveFirstSection
									&& sectionId == firstSectionScope) {
								copyFirstSectionToSectionAnswers(candidateIdx);
								sectionBoostThisScope = firstSectionBoost;
								haveFirstSection = false;
							}

							// is the possible score for this section above the
							// current threshold

							if (disableScopeCutoffs == false && firstTime == false) // first
																					// time
																					// makes
																					// implicit
																					// score
																					// correct
							{
								// Same bound as for sentences, using the section reoccurrence
								// maximum; the cutoff is scaled by the section weight plus one, so
								// threshold 299 and weight 0.8 give (int)(239.2) + 1 = 240.
								int possibleSectionScore = implicitDocScore + maxBelowTopIndexScore + boostReoccurInSectionMax
										+ boostExactMatch;
								
								int lastSCId = -1;
								for (int i = 0; i <= lastTopIndex; i++) {
									SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
									int scId = slotMatch.sc.getScoringID();
									if (frontStarts[i] >= currentSectionStart
											&& frontEnds[i] <= currentSectionEnd) {

										if (scScoredForDoc[scId] < slotMatch.slotScore) {
											if(scId!=lastSCId) {
												possibleSectionScore += slotMatch.slotScore
													- scScoredForDoc[scId];
												lastSCId = scId;
											}
										}
									}
								}

								int minSectionCutoff = ((int) (this.minMaxThreshold * sectionWeight)) + 1;

								if (possibleSectionScore < minSectionCutoff) {
									currentSectionIsCandidate = false;
									if (uncommentEnabled) {
										Execution.context()
												.log()
												.event(
														verboseSeverity,
														"EH_SKIPPING_SCOPE",
														new Object[] {
																"Section",
																new Integer(
																		sectionId),
																new Integer(
																		possibleSectionScore),
																new Integer(
																		minSectionCutoff) });
										skippedSection++;
									}
								} else
									currentSectionIsCandidate = true;

							} else
								currentSectionIsCandidate = true;

							if (uncommentEnabled
									&& currentSectionIsCandidate) {
								Execution.context()
										.log()
										.event(
												verboseSeverity,
												"EH_STARTING_SECTION",
												new Object[] { new Integer(
														sectionId) });
							}

						}// end of section context switching code

						// Lower-slot ranges before this point can no longer be credited: in a
						// candidate section anything before the section start, otherwise anything
						// before the scope start.
						int advanceToStart;
						if (currentSectionIsCandidate == true)
							advanceToStart = currentSectionStart;
						else
							advanceToStart = currentScopeStart;

						for (int i = lastTopIndex + 1; i < nonNullSlotCount; i++) // advance
																					// non-top
																					// slots
						{
							while (pos[i] != -1
									&& frontStarts[i] < advanceToStart) {
								final EncodedEntry r = kwayMatches[i];

								// update positions for next i

								pos[i] = r.getNextRangePos(pos[i]);
								processedCount[i]++;
								if (processedCount[i] == sizes[i])
									pos[i] = -1; // reset to -1, empty
								else {
									frontStarts[i] = r.getRangeStart(pos[i]);
									frontEnds[i] = r.getRangeStop(pos[i]);
								}
							}
						}

						// MUST DO THIS after the advance above!
						if (currentSectionIsCandidate
								&& sectionsEnabled
								&& currentScopeIsSentence) {
							// In a candidate section, lower ranges between the section start and
							// this sentence are credited to the section before the sentence's own
							// ranges are read.
							for (int i = lastTopIndex + 1; i < nonNullSlotCount; i++) // advance
																						// non-top
																						// slots
							{
								while (pos[i] != -1
										&& frontStarts[i] < currentScopeStart) {
									final SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
									final EncodedEntry r = kwayMatches[i];

									this.sectionAnswerValid = true;
									if (currentSectionStart != -1) {
										if (scScoredForSection[slotMatch.sc
												.getScoringID()] < slotMatch.slotScore) {
											currentSectionAnswer = sectionAnswers
													.add(candidateIdx,
															sectionId,
															frontStarts[i]
																	- currentSectionStart,
															frontEnds[i]
																	- frontStarts[i]
																	+ 1,
															slotMatch.slotMatchIndex,
															(slotMatch.slotScore - scScoredForSection[slotMatch.sc
																	.getScoringID()]));
											scScoredForSection[slotMatch.sc
													.getScoringID()] = slotMatch.slotScore;
										} else {
											sectionBoostThisScope += boostReoccurInSection;
											int boost = boostReoccurInSection;
											if (sectionBoostThisScope > boostReoccurInSectionMax)
												boost = 0;
											currentSectionAnswer = sectionAnswers
													.add(candidateIdx,
															sectionId,
															frontStarts[i]
																	- currentSectionStart,
															frontEnds[i]
																	- frontStarts[i]
																	+ 1,
															slotMatch.slotMatchIndex,
															0 + boost);
										}
									}

									// update positions for next i

									pos[i] = r.getNextRangePos(pos[i]);
									processedCount[i]++;
									if (processedCount[i] == sizes[i])
										pos[i] = -1; // reset to -1, empty
									else {
										frontStarts[i] = r.getRangeStart(pos[i]);
										frontEnds[i] = r.getRangeStop(pos[i]);

									}
								}
							}

						}

						// Each sentence starts from the document-level credits, so sentences are
						// scored independently of one another.
						System.arraycopy(scScoredForDoc, 0, scScored, 0,
								scScoredForDoc.length); // copy current doc
														// scores to use for
														// sentence

						if (currentScopeIsSentence == true
								&& (currentSentenceIsCandidate || currentSectionIsCandidate)) {
							if (currentSentenceIsCandidate)
								scoreCount_scopesFinal++; 

							// START FOR SENTENCE PORTION

							for (int i = 0; i < nonNullSlotCount; i++) {
								final SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
								final EncodedEntry r = kwayMatches[i];

								// Consumes each slot's ranges lying wholly inside the sentence;
								// the first range reaching past the sentence stops that slot.
								while (pos[i] != -1
										&& (frontStarts[i] >= currentScopeStart && frontEnds[i] <= currentScopeEnd)) // order
																														// is
																														// important
								{
									// Title sentences are scored even when pruned, because the
									// document title's score is inherited by the whole document.
									if (this.sentenceWeight > 0
											&& (currentSentenceIsCandidate || currentScopeIsTitle)) {

										if (scScored[slotMatch.sc
												.getScoringID()] < slotMatch.slotScore)

										{
											int adjustedScore = slotMatch.slotScore
													- scScored[slotMatch.sc
															.getScoringID()];

											// Only the document title gets the title boost here,
											// within boostOccurInTitleMax.
											if (currentScopeIsDocTitle) {
												titleBoostThisScope += boostOccurInTitle;
												if (titleBoostThisScope <= boostOccurInTitleMax)
													adjustedScore += boostOccurInTitle;

											}
											currentAnswer = docAnswers.add(candidateIdx, scopeId,
															frontStarts[i]
																	- currentScopeStart,
															frontEnds[i]
																	- frontStarts[i]
																	+ 1,
															slotMatch.slotMatchIndex,
															adjustedScore);
											scScored[slotMatch.sc
													.getScoringID()] = slotMatch.slotScore;
											if (this.testDriveVerbosity
													&& currentScopeIsDocTitle) {
												// we are going to capture slot
												// scores for doc title here
												implicitSCOffsets
														.add(slotMatch);
												implicitSCOffsets
														.add(new Integer(
																frontStarts[i]));
												implicitSCOffsets
														.add(new Integer(
																frontEnds[i]));
											}
										} else {
											sentenceBoostThisScope += boostReoccurInSentence;
											int boost = boostReoccurInSentence;
											if (sentenceBoostThisScope > boostReoccurInSentenceMax)
												boost = 0;
											currentAnswer = docAnswers
													.add(
															candidateIdx,
															scopeId,
															frontStarts[i]
																	- currentScopeStart,
															frontEnds[i]
																	- frontStarts[i]
																	+ 1,
															slotMatch.slotMatchIndex,
															0 + boost);

										}
									}
									// The same range also counts for the enclosing section when
									// sections are on and that section is a candidate.
									if (sectionsEnabled
											&& currentSectionIsCandidate) {
										this.sectionAnswerValid = true;
										if (currentSectionStart != -1) {
											if (scScoredForSection[slotMatch.sc
													.getScoringID()] < slotMatch.slotScore) {

												currentSectionAnswer = sectionAnswers
														.add(
																candidateIdx,
																sectionId,
																frontStarts[i]
																		- currentSectionStart,
																frontEnds[i]
																		- frontStarts[i]
																		+ 1,
																slotMatch.slotMatchIndex,
																(slotMatch.slotScore - scScoredForSection[slotMatch.sc
																		.getScoringID()]));
												scScoredForSection[slotMatch.sc
														.getScoringID()] = slotMatch.slotScore;
											} else {
												sectionBoostThisScope += boostReoccurInSection;
												int boost = boostReoccurInSection;
												if (sectionBoostThisScope > boostReoccurInSectionMax)
													boost = 0;
												currentSectionAnswer = sectionAnswers
														.add(
																candidateIdx,
																sectionId,
																frontStarts[i]
																		- currentSectionStart,
																frontEnds[i]
																		- frontStarts[i]
																		+ 1,
																slotMatch.slotMatchIndex,
																0 + boost);

											}
										}
									}

									// update positions for next i

									pos[i] = r.getNextRangePos(pos[i]);
									processedCount[i]++;
									if (processedCount[i] == sizes[i])
										pos[i] = -1; // reset to -1, empty
									else {
										frontStarts[i] = r.getRangeStart(pos[i]);
										frontEnds[i] = r.getRangeStop(pos[i]);

									}

								}

							}

							// END FOR SENTENCE PORTION

						} else {

							// For a non-sentence or pruned scope, only ranges equal to the minimum
							// are consumed, and they are credited to the section when sections are
							// on.
							currentAnswer = -1;
							for (int i = 0; i < nonNullSlotCount; i++) // still
																		// have
																		// to do
																		// because
																		// docAnswers
							{
								final SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
								final EncodedEntry r = kwayMatches[i];

								if (sectionsEnabled
										&& frontStarts[i] == minStart
										&& frontEnds[i] == minEnd) {
									this.sectionAnswerValid = true;
									if (currentSectionStart != -1) {
										if (scScoredForSection[slotMatch.sc
												.getScoringID()] < slotMatch.slotScore) {
											currentSectionAnswer = sectionAnswers
													.add(candidateIdx,
															sectionId,
															frontStarts[i]
																	- currentSectionStart,
															frontEnds[i]
																	- frontStarts[i]
																	+ 1, 
															slotMatch.slotMatchIndex,
															(slotMatch.slotScore - scScoredForSection[slotMatch.sc
																	.getScoringID()]));
											scScoredForSection[slotMatch.sc
													.getScoringID()] = slotMatch.slotScore;
										} else {
											sectionBoostThisScope += boostReoccurInSection;
											int boost = boostReoccurInSection;
											if (sectionBoostThisScope > boostReoccurInSectionMax)
												boost = 0;
											currentSectionAnswer = sectionAnswers
													.add(candidateIdx,
															sectionId,
															frontStarts[i]
																	- currentSectionStart,
															frontEnds[i]
																	- frontStarts[i]
																	+ 1,
															slotMatch.slotMatchIndex,
															0 + boost);

										}
									}
								}

								if (pos[i] != -1
										&& frontStarts[i] == minStart
										&& frontEnds[i] == minEnd) {
									// update positions for next i
									pos[i] = r.getNextRangePos(pos[i]);
									processedCount[i]++;

									if (processedCount[i] == sizes[i])
										pos[i] = -1; // reset to -1, empty
									else {
										frontStarts[i] = r.getRangeStart(pos[i]);
										frontEnds[i] = r.getRangeStop(pos[i]);

									}

								}

							}

						}
						
						if (this.debugExactMatch) {
							System.err.println("Calling Sentence Exact Match");
						}
						// Only the latest sentence answer, when it belongs to this scope, is
						// tested; a match adds a 0x0fff marker offset carrying boostExactMatch.
						if (currentAnswer >= 0
								&& docAnswers.getScopeId(currentAnswer) == scopeId) {

							boolean sentenceExactMatch = isExactMatch(
									docAnswers, currentAnswer, collectionID,
									docId, ds, topSlotCount, topSlotMatches,
									remainingSlotMatches);
							if (sentenceExactMatch) {
								System.err
										.println("Found Exact Match for sentence "
												+ scopeId + " in doc " + docId);
								currentAnswer = docAnswers
										.add(candidateIdx, scopeId, 0, 0, 0x0fff,
												boostExactMatch);
							}
						}

						// -2 marks "no answer" because -1 is the cutoff value meaning no
						// per-document cutoff yet.
						if (currentAnswer != -1)
							currentScore = docAnswers.getScore(currentAnswer);

						else
							currentScore = -2; // any value, except -1 (scoring
												// result positions at -1)
						// Must always assume Document Title inheritance
						// extends to first section.
						if (inheritDocTitleEnabled && currentScopeIsDocTitle) {
							if (uncommentEnabled)
								Execution.context()
										.log()
										.event(
												verboseSeverity,
												"EH_DOC_TITLE_SCORE",
												new Object[] { new Integer(
														currentScore) });

							// The title's credits become the document-level credits, so later
							// sentences only gain above them, and its score joins the implicit
							// score instead of becoming an answer.
							System.arraycopy(scScored, 0, scScoredForDoc, 0,
									scScoredForDoc.length);
							implicitDocScore += currentScore;
							currentScore = -2; // any value except -1
						}
						if (inheritSubTitleEnabled && currentScopeIsTitle
								&& !currentScopeIsDocTitle) {
							this.addSubTitle(currentAnswer);
						}

						if (uncommentEnabled) {
							Execution.context()
									.log()
									.event(
											verboseSeverity,
											"EH_SENTENCE_SCORE",
											new Object[] {
													new Integer(currentAnswer),
													new Integer(currentScore) });
						}
						// With tie-breaking on, a score equal to the per-document cutoff still
						// competes.
						boolean considerSentenceScore = (currentScore > minMaxScore);
						if (this.documentTieBreakingEnabled)
							considerSentenceScore = (currentScore >= minMaxScore);
						if (considerSentenceScore && currentSentenceIsCandidate) {
							if (uncommentEnabled) {
								Execution.context()
										.log()
										.event(
												verboseSeverity,
												"EH_ADDING_TO_BEST_DOC",
												new Object[] {
														"Sentence",
														new Integer(
																currentAnswer),
														new Integer(
																currentScore) });
							}

							// insertAnswer returns false only when a tied score finds no room; the
							// break then ends this document's merge loop.
							boolean notDone = insertAnswer(0, currentAnswer,
									currentScore);
							if (!notDone)
								break; // our best answers for sentences are
										// done
						}

					}

				} catch (final Throwable t) {
					// Any failure while scoring a scope is logged with the range and stops this
					// document's merge, keeping the answers gathered so far.
					Execution.context()
							.log()
							.event(
									0,
									"SCOPE_SCORING_EXCEPTION",
									new Object[] { new Integer(docId),
											new Integer(scopeId),
											new Integer(minStart),
											new Integer(minEnd), t });

					moreToProcess = false;

				}
			} else {
				// With no ranges left, first-pass answers never reached by the merge are still
				// merged into the document-level answer.
				if (haveFirstSentence)
					copyFirstSentenceToDocLevel(candidateIdx);
				if (haveFirstSection)
					copyFirstSectionToDocLevel(candidateIdx);

				moreToProcess = false;

			}

			// After the first step, the top slots are redefined: starting at the first unexhausted
			// slot whose component has no document-level credit, the slots of that same importance
			// follow it. maxBelowTopIndexScore then sums the possible gains of the slots after
			// them for the scope bounds.
			if (firstTime) {
				// set up the boosting slots after the first pass
				int firstNonUsedSlot = Integer.MAX_VALUE;
				SearchComponent.Importance importance = null;
				for (int i = 0; i < nonNullSlotCount; i++) {
					if (pos[i] != -1) {
						SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i];
						if (scScoredForDoc[slotMatch.sc.getScoringID()] == 0) {
							firstNonUsedSlot = i;
							importance = slotMatch.sc.getImportance();
							break;
						}
					}
				}
				for (int i = firstNonUsedSlot; i < nonNullSlotCount; i++) {
					if (pos[i] != -1) {
						SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i]; 
						if (slotMatch.sc.getImportance() != importance)
							break;
						lastTopIndex = i;
					}
				}
				firstTime = false;

				// get max for non top importances
				maxBelowTopIndexScore = 0;
				int lastSCId = -1;
				for (int i = lastTopIndex + 1; i < nonNullSlotCount; i++) {
					if (pos[i] != -1) {
						SearchComponentSlotMatchNew slotMatch = nonNullSlotMatches[i]; 
						int scoringId = slotMatch.sc.getScoringID();
						if (scScoredForDoc[scoringId] < slotMatch.slotScore) {
							if(lastSCId!=scoringId) {
								maxBelowTopIndexScore += slotMatch.slotScore
									- scScoredForDoc[scoringId];
								lastSCId = slotMatch.sc.getScoringID();
							}
						}
					}
				}
			}
			firstTime = false;
		}// end of overall while loop for scope processing for each document

		// set implicit doc score as an answer
		if (implicitDocScore != 0 && currMaxDocScoresCount == 0 && docAnswers.getEntryCount() != 0)
		{

			if (uncommentEnabled)

				Execution.context()
						.log()
						.event(
								verboseSeverity,
								"EH_ADDING_TO_BEST_DOC",
								new Object[] { "Sentence", new Integer(0),
										new Integer(0) }); 

			// A document whose score is all implicit gets answer 0 of docAnswers with score 0, so
			// it can still reach the overall list.
			insertAnswer(0, 0, 0);
		}
		if (implicitDocScore != 0 && currMaxDocScoresCount == 0
				&& sectionAnswers.getEntryCount() == 0
				&& documentLevelAnswer.getEntryCount() == 0) // no scoped answers,
																// use the first
																// sentence of
																// the doc
		{
			// With no scoped answers at all, the first sentence of the structure becomes the
			// answer; if no sentence exists, i ends at totalCount.
			int totalCount = ds.totalCount();
			int i = 0;
			for (i = 0; i < totalCount; i++) {
				if (ds.isSentence(i))
					break;

			}

			// When every implicit match came from a boosting component, no answer is made for the
			// document.
			if (!isBoostingSearchComponent(implicitSCs)) {
				currentAnswer = docAnswers.add(candidateIdx, 0, ds.start(i), ds
						.end(i)
						- ds.start(i) + 1, 0, 0);

				if (uncommentEnabled)

					Execution.context()
							.log()
							.event(
									verboseSeverity,
									"EH_ADDING_TO_BEST_DOC",
									new Object[] { "Sentence",
											new Integer(currentAnswer),
											new Integer(0) });

				insertAnswer(0, currentAnswer, 0);
			}
		}

		// Sentence scores enter the per-document list unweighted and are scaled here; section and
		// document scores are scaled before insertion.
		for (int i = 0; i < currMaxDocScoresCount; i++) {
			maxDocScores[i] = (int) (maxDocScores[i] * sentenceWeight);
		}

		if (uncommentEnabled) {
			Execution.context()
					.log()
					.event(
							verboseSeverity,
							"EH_SENT_ANSWERS_CONSIDERED",
							new Object[] { docAnswers });

			if (sectionsEnabled)
				Execution.context()
						.log()
						.event(verboseSeverity, "EH_SECTION_ANSWERS_CONSIDERED",
								new Object[] { sectionAnswers });
			if (documentAnswersEnabled)
				Execution.context()
						.log()
						.event(verboseSeverity, "EH_DOCUMENT_ANSWER_CONSIDERED",
								new Object[] { documentLevelAnswer });

			final ArrayList tempList = new ArrayList(currMaxDocScoresCount);
			for (int i = 0; i < currMaxDocScoresCount; i++) {
				tempList.add(new Integer(maxDocAnswers[i]));
			}
			Execution.context()
					.log()
					.event(verboseSeverity, "EH_BEST_SENT_ANSWERS_PRE_PROX",
							new Object[] { tempList });
		}

		// Re-sorts the first numToTieBreak per-document answers by score, breaking ties by a
		// weighted sum of proximity, shortness and earliness. Each term is computed only when its
		// weight is non-zero and is cached per answer.
		if (this.documentTieBreakingEnabled) {
			int numToTieBreak = currMaxDocScoresCount;
			if (this.maxScopesToTieBreak != -1)
				numToTieBreak = Math.min(this.maxScopesToTieBreak,
						currMaxDocScoresCount);
			tiebreakProximities.clear();
			tiebreakScores.clear();
			tiebreakLengths.clear();
			Object[] docAndScores = new Object[numToTieBreak];

			// The start of the last scope serves as the document size for the position term.
			float docSize = ds.start(ds.totalCount() - 1);
			int maxLengthTemp = 0;
			for (int i = 0; i < numToTieBreak; i++) {
				docAndScores[i] = new int[] { maxDocScores[i], maxDocAnswers[i] };
				if (this.intraDocSentenceSizeWeight != 0) {
					int scopeId = this.docAnswers.getScopeId(maxDocAnswers[i]);
					float length = ds.end(scopeId) - ds.start(scopeId);
					this.tiebreakLengths.put(maxDocAnswers[i], length);
					maxLengthTemp = Math.max(maxLengthTemp, (int)length);
				}
			}

			final float maxLength = maxLengthTemp;
			final int maxNoOfMatch = 1;//Not used by intra doc ranking
			final boolean tieBreakingProximity = true;
			final Proximity.KWayDocMatches matches = new Proximity.KWayDocMatches(docAnswers,
					topSlotMatches, remainingSlotMatches, topSlotCount);
			Arrays.sort(docAndScores, new Comparator() {

				public float getProximity(int id) throws IndexException {
					float p;
					if (tiebreakProximities.containsKey(id))
						p = tiebreakProximities.get(id);
					else {
						p = Proximity.getProximity(matches, maxNoOfMatch, tieBreakingProximity, proximityExponent);
						p = Proximity.normalizeProximity(p, proximityExponent);
						tiebreakProximities.put(id, p);
					}

					return p;
				}

				public float getLength(int id) {
					// Shorter sentences score higher; for example, length 10 with a maximum of 40
					// gives 0.75.
					return 1 - tiebreakLengths.get(id) / maxLength;
				}

				// Earlier sentences score higher; a sentence starting at the document start gives
				// 1.
				public float getPosition(int id) {
					int scopeId = docAnswers.getScopeId(id);
					return 1 - ds.start(scopeId) / docSize;
				}

				public float getScore(int id) throws IndexException {
					if (tiebreakScores.containsKey(id))
						return tiebreakScores.get(id);
					matches.setAnswerIndex(id);
					float proximity = (intraDocProximityWeight == 0) ? 0 : getProximity(id);
					float length = (intraDocSentenceSizeWeight == 0) ? 0 : getLength(id);
					float position = (intraDocPositionWeight == 0) ? 0 : getPosition(id);
					double score = proximity * intraDocProximityWeight + length * intraDocSentenceSizeWeight
							+ position * intraDocPositionWeight;
					tiebreakScores.put(id, (float) score);
					return (float) score;
				}

				// Higher raw scores sort first; when scores are equal, the higher tie-break score
				// sorts first, and a failure while computing it is logged and treated as a tie.
				public int compare(Object o1, Object o2) {
					int s1 = ((int[]) o1)[0];
					int s2 = ((int[]) o2)[0];
					if (s1 != s2) {
						return s2 - s1;
					} else {
						try {
							final float p1 = getScore(((int[]) o1)[1]);
							final float p2 = getScore(((int[]) o2)[1]);
							if (p1 > p2) {
								return -1;
							} else if (p1 < p2) {
								return 1;
							} else {
								return 0;
							}
						} catch (IndexException e)
						{
							Execution.context().log().event(
									2,
									"DEBUG_MESSAGE", 
									"Unhandled, ignored " + 
									Execution.context().log().getLogStore().getStoreUtils().getExceptionAsString(e));
							
							return 0;
						}
					}
				}

			});

			for (int i = 0; i < numToTieBreak; i++) {
				maxDocScores[i] = ((int[]) docAndScores[i])[0];
				maxDocAnswers[i] = ((int[]) docAndScores[i])[1];
			}

		}
		if (uncommentEnabled) {
			final ArrayList tempList = new ArrayList(currMaxDocScoresCount);
			for (int i = 0; i < currMaxDocScoresCount; i++) {
				tempList.add(new Integer(maxDocAnswers[i]));
			}
			Execution.context()
					.log()
					.event(verboseSeverity, "EH_BEST_SENT_ANSWERS_POST_PROX",
							new Object[] { tempList });
			this.sentencesScoredCount += docAnswers.getEntryCount();
			this.sectionsScoredCount += sectionAnswers.getEntryCount();
		}

		// make sure only can score section answers if required

		if (this.sectionsEnabled && this.sectionAnswerValid) {
			final int sectionCount = this.sectionAnswers.getEntryCount();
			scoreCount_scopesFinal += sectionCount;
			for (int i = 0; i < sectionCount; i++) {
				int sectionScore = sectionAnswers.getScore(i);
				sectionScore = (int) (sectionScore * sectionWeight);
				if (uncommentEnabled) {
					Execution.context()
							.log()
							.event(
									verboseSeverity,
									"EH_SECTION_SCORE",
									new Object[] { new Integer(i),
											new Integer(sectionScore) });
				}
				boolean considerSectionScore = (sectionScore > minMaxScore);

				if (this.documentTieBreakingEnabled)
					considerSectionScore = (sectionScore >= minMaxScore);

				if (considerSectionScore) {
					if (uncommentEnabled) {
						Execution.context()
								.log()
								.event(
										verboseSeverity,
										"EH_ADDING_TO_BEST_DOC",
										new Object[] { "Section", new Integer(i),
												new Integer(sectionScore) });
					}

					boolean notDone = insertAnswer(1, i, sectionScore);

					if (!notDone)
						break;// best sections are done

				}
			}
		}

		if (documentAnswersEnabled && this.documentAnswerValid) {
			scoreCount_scopesFinal++;
			int i = 0;
			int documentScore = documentLevelAnswer.getScore(i);
			// The document title's share is removed before weighting; for example, a score of 120
			// with a title share of 20 and weight 0.6 gives 60.
			documentScore = (int) ((documentScore - (implicitDocScore - implicitDocScoreWithoutTitle)) * documentWeight);

			if (uncommentEnabled) {
				Execution.context()
						.log()
						.event(
								verboseSeverity,
								"EH_DOC_SCORE",
								new Object[] { new Integer(documentScore) });
			}
			boolean considerDocumentScore = (documentScore > minMaxScore);

			if (this.documentTieBreakingEnabled)
				considerDocumentScore = (documentScore >= minMaxScore);

			if (considerDocumentScore) {
				if (uncommentEnabled) {

					Execution.context()
							.log()
							.event(
									verboseSeverity,
									"EH_ADDING_TO_BEST_DOC",
									new Object[] { "Document", new Integer(i),
											new Integer(documentScore) });
				}
				insertAnswer(2, i, documentScore);
			}

		}

		if (uncommentEnabled) {
			final ArrayList tempList = new ArrayList(currMaxDocScoresCount);
			for (int i = 0; i < currMaxDocScoresCount; i++) {
				tempList.add(new Integer(maxDocAnswers[i]));
			}
			Execution.context().log().event(verboseSeverity, "EH_BEST_ANSWERS_FOR_DOC",
					new Object[] { tempList });
		}

		// At most maxResultsPerDoc of the document's kept answers are converted to overall
		// answers.
		int loopCount = maxResultsPerDoc;
		if (currMaxDocScoresCount < maxResultsPerDoc)
			loopCount = currMaxDocScoresCount;

		// Rules kept below: one answer per section, a sentence counting for its parent section;
		// the document answer only if nothing else was added; nothing else after the document
		// answer.
		boolean haveAddedAnAnswer = false; 
		// was there a particular section we added as
		// part of the answer for this document????
		
		boolean haveAddedDocumentAnswer = false; // was there a particular
		// document we added as part of
		// the answer for this document?
		TIntHashSet sectionsAdded = new TIntHashSet();
		for (int i = 0; i < loopCount; i++) {
			boolean processThisAnswer = false;
			int currentOverallAnswer = -1;
			if (maxDocAnswers[i] != -1) {
				// Total = (raw + implicit) / normalizer * search weight + recency * recency weight
				// + relevance * relevance weight; for example, (80 + 20) / 350 * 1.0 + 0.5 * 0.2 +
				// 0.4 * 0.1 ≈ 0.386.
				final double totalScore = ((((maxDocScores[i] + implicitDocScore) * 1.0) / searchNormalizer)
						* (weights.getSearch()) + docRecency
						* weights.getRecency() + docRelevance
						* weights.getRelevance());

				if (uncommentEnabled) {

					Execution.context()
							.log()
							.event(
									verboseSeverity,
									"EH_ANSWER_FINAL_SCORE",
									new Object[] {
											new Integer(maxDocAnswers[i]),
											new Integer(maxDocScores[i]),
											new Integer(implicitDocScore),
											new Integer(searchNormalizer),
											new Double(weights.getSearch()),
											new Double(currentDoc.recency),
											new Double(weights.getRecency()),
											new Double(currentDoc.relevance),
											new Double(weights.getRelevance()),
											new Double(totalScore) });

				}

				if (totalScore >= minMaxTotalScore) // use == here not > because
													// you still need to consider
													// the tied scores
				{

					Execution.context().log().event(
							4,
							"EH_ADDING_OVERALL_ANSWER",
							new Object[] { new Integer(maxDocAnswers[i]) });
					final int encodedAnswer = maxDocAnswers[i];
					// The top four bits hold the answer type and the low 28 bits hold the answer
					// number.
					final int answerType = encodedAnswer >> 28;
					final int answerNumber = encodedAnswer & 0x0fffffff;

					int scopeId = 0;
					int offsetCount = 0;
					switch (answerType) {
					case 0:// sentence

						scopeId = docAnswers.getScopeId(answerNumber);

						// Resets the finder to the sentence so that its parent section can be
						// read.
						finder.reset(scopeId);
						final int parentId = finder.parentId();
						if (sectionsAdded.contains(parentId) == false
								&& haveAddedDocumentAnswer == false) {
							processThisAnswer = true;
							haveAddedAnAnswer = true;
							offsetCount = docAnswers.getOffsetCount(answerNumber);
							sectionsAdded.add(parentId);
						} else
							processThisAnswer = false;
						break;
					case 1:// section
						scopeId = sectionAnswers.getScopeId(answerNumber);
						if (sectionsAdded.contains(scopeId) == false
								&& haveAddedDocumentAnswer == false) {
							processThisAnswer = true;
							haveAddedAnAnswer = true;
							offsetCount = sectionAnswers.getOffsetCount(answerNumber);
							sectionsAdded.add(scopeId);
						} else
							processThisAnswer = false;
						break;
					case 2: // document
						if (haveAddedAnAnswer == false)
						{
							scopeId = documentLevelAnswer.getScopeId(answerNumber);
							offsetCount = documentLevelAnswer.getOffsetCount(answerNumber);
							haveAddedDocumentAnswer = true;
							processThisAnswer = true;
						} else
							processThisAnswer = false;
						break;
					default:
						System.err.println("Bad answerType 1");
						break;
					}
					// An answer without offsets is never added.
					if (offsetCount <= 0)
						processThisAnswer = false;
					if (processThisAnswer) {
						if (this.testDriveVerbosity
								&& testDriveAddedDocument == false) {
							if (testDriveDocuments == null)
								testDriveDocuments = new ArrayList();
							testDriveAddedDocument = true;
							testDriveDocuments.add(testDriveDocumentCount++,
									currentDoc.makeCopy());
						}

						// Every offset becomes an entry of allAnswers; currentOverallAnswer ends
						// as the index of the last one, which is the entry ranked below.
						for (int k = 0; k < offsetCount; k++) {
							switch (answerType) {
							case 0:// sentence

								docAnswers.getOffsetInfo(answerNumber, k, info);
								break;
							case 1:
								sectionAnswers.getOffsetInfo(answerNumber, k,
										info);
								break;
							case 2: // documents
								documentLevelAnswer.getOffsetInfo(answerNumber, k, info);
											
								break;
							default:    
								Execution.context().log().event(
										0,
										"DEBUG_MESSAGE",
										"Bad answerType 2");
											
								break;
							}

							currentOverallAnswer = allAnswers.add(candidateIdx, 
									docId, scopeId,
									info[0], // start
									info[1], // length
									info[2], // slot
									info[3],
									totalScore,
									maxDocScores[i] + implicitDocScore);

						}
						// Keeps the tie-break proximity for the final proximity step, so it is not
						// computed twice.
						if(documentTieBreakingEnabled) {
							if(tiebreakProximities.containsKey(maxDocAnswers[i])) {
								computedProximities.put(currentOverallAnswer, tiebreakProximities.get(maxDocAnswers[i]));
							}
						}

						boolean addThisAnswer = true;
						// With buckets on, the answer may be rejected by its bucket or may evict
						// another answer, which is then removed from the overall list.
						if (totalScore >= minMaxTotalScore && useAnswerBuckets)
						{
							int removedAnswer = addToAnswerBucket(docId, totalScore,
									currentOverallAnswer + 1);// must have the +1
																// here
							if (removedAnswer == 0)
								addThisAnswer = false; // did not
							// make it into the bucket

							if (removedAnswer < 0)
								removeAnswerFromOverall((removedAnswer * -1) - 1); // the
																					// number
																					// is
																					// -(id+1)

						}

						if ((totalScore >= minMaxTotalScore && addThisAnswer)
								|| (useAnswerBuckets && addThisAnswer)) {
							// Scores above the cutoff are inserted in order; a score equal to the
							// cutoff is appended at the end.
							if (totalScore != minMaxTotalScore) {

								int insertPoint = currMaxOverallScoresCount;
								for (int k = 0; k < currMaxOverallScoresCount; k++) {
									if (maxOverallScores[k] <= totalScore)
									{
										insertPoint = k;

										break;
									}
								}
								double tieCutoffScore = maxOverallScores[insertPoint];
								int shiftEndPoint = currMaxOverallScoresCount;
								// Trims the list once enough answers are kept, keeping ties with
								// the entry before. For example, with maxResults 3, scores
								// [0.9,0.8,0.7,0.6] and a new 0.85: the insert point is 1,
								// trimming ends at 2, and the list becomes [0.9,0.85,0.8] with a
								// cutoff of 0.8.
								for (int k = insertPoint + 1; k < currMaxOverallScoresCount; k++) {

									if (maxOverallScores[k] < tieCutoffScore) // make sure that at least we return the max number of results
									{
										if ((k + 1) >= maxResults) // can get rid of
																	// tied answers
										{
											double tcs = maxOverallScores[(k == 0) ? 0
													: (k - 1)];
											while (k < currMaxOverallScoresCount
													&& maxOverallScores[k] == tcs) {
												k++;

											}
											shiftEndPoint = k;
											break;
										}
									}
								}
								// The shift writes one position past shiftEndPoint, so the end is
								// kept inside the array.
								if (shiftEndPoint >= maxOverallScores.length) // last
																				// array
																				// check
								{
									shiftEndPoint = maxOverallScores.length - 1;
								}
								for (int k = shiftEndPoint - 1; k >= insertPoint; k--) {
									maxOverallScores[k + 1] = maxOverallScores[k];
									maxOverallAnswers[k + 1] = maxOverallAnswers[k];
								}
								maxOverallScores[insertPoint] = totalScore;
								maxOverallAnswers[insertPoint] = currentOverallAnswer;

								int oldCount = currMaxOverallScoresCount;
								currMaxOverallScoresCount = shiftEndPoint + 1;

								// The cutoff only becomes positive once maxResults answers are
								// held.
								if (currMaxOverallScoresCount >= maxResults) // only
																				// if
																				// there
																				// are
																				// enough
																				// entries
																				// in
																				// the
																				// array
									minMaxTotalScore = maxOverallScores[currMaxOverallScoresCount - 1];

								if (this.useAnswerBuckets) // remove those do not
															// belong anymore in
															// buckets
								{
									// Answers pushed past the new count are removed from their
									// buckets too.
									for (int k = currMaxOverallScoresCount; k < oldCount; k++) {
										this
												.removeAnswerFromAnswerBucket(maxOverallAnswers[k]);
									}
								}

							} else // need to add this document for now, if there is
							// room
							{
								// A tied answer is appended only while the array has room;
								// otherwise the offsets loop for this document ends.
								if (currMaxOverallScoresCount >= maxOverallScores.length) {
									break; // not enough room in the array
								}
								maxOverallScores[currMaxOverallScoresCount] = totalScore;
								maxOverallAnswers[currMaxOverallScoresCount] = currentOverallAnswer;
								currMaxOverallScoresCount++;
							}

						}
					}
				}
			}
		}
		if (uncommentEnabled) {
			Execution.context()
					.log()
					.event(verboseSeverity, "EH_OVERALL_ANSWERS",
							new Object[] { allAnswers });
			final ArrayList tempList = new ArrayList(currMaxOverallScoresCount);
			for (int i = 0; i < currMaxOverallScoresCount; i++) {
				tempList.add(new Integer(maxOverallAnswers[i]));
			}
			Execution.context().log().event(verboseSeverity,
					"EH_BEST_OVERALL_ANSWERS", new Object[] { tempList });
		}

		if (currMaxOverallScoresCount == 0) {
			return false;
		}

		return true;

	}

	/**
	 * Two-phase exact phrase test for one answer. First it maps each scope position to the query
	 * position covered by a TF rule slot scoring 7, 6 or 3, and searches for an in-order run equal
	 * to inputs[0..inputsMax]. Then it checks the query tokens not covered by any slot against the
	 * document text from the run's start. Example: query "the red car" with a slot over "red car"
	 * gives inputs [-1,1,2]; scope entries -1,1,2 at offsets 3..5 give startExact 3, and "the"
	 * must equal the token at 3.
	 */
	private boolean isExactMatch(KWayDocResults answers, int currentAnswer,
			int collectionID, int docId, DocumentStructure ds, int topSlotCount,
			List topSlotMatches, List remainingSlotMatches) {
		boolean exactMatch = false;
		int startExact = 0;

		if (currentAnswer >= 0) {
			if (this.debugExactMatch)
				System.err.println("EXACT MATCH DEBUG START");

			int scopeLength = ds.end(answers.getScopeId(currentAnswer))
					- ds.start(answers.getScopeId(currentAnswer)) + 1;
			// Indexed by scope-relative position; offsets store their start relative to the scope,
			// so they fit directly.
			int[] scopeMatches = new int[scopeLength];
			int scopeMatchesCount = 0;
			Arrays.fill(scopeMatches, -1);

			if (this.debugExactMatch)
				System.err.println("Answer for scope of length " + scopeLength
						+ " "
						+ answers.printExcerpt(currentAnswer, ds, collectionID,
								docId));

			int offsetCount = answers.getOffsetCount(currentAnswer);
			int info[] = new int[4];
			// Counts each distinct query start position once; it is as long as inputs.
			int localInputs[] = new int[inputs.length];
			Arrays.fill(localInputs, -1);
			for (int k = 0; k < offsetCount; k++) {
				answers.getOffsetInfo(currentAnswer, k, info);
				if (this.debugExactMatch)
					System.err.print("" + info[0] + "-" + info[1] + " slotNo="
							+ info[2]);
				SearchComponentSlotMatchNew slotMatch = null;

				// Exact match markers (0x0fff) and offsets without a slot carry no query position.
				if (info[2] == 0x0fff || info[2] < 0) // exact match marker or
														// no slot
				{
				} else {

					if (info[2] < topSlotCount) {
						slotMatch = (SearchComponentSlotMatchNew) topSlotMatches
								.get(info[2]);
					} else {
						slotMatch = (SearchComponentSlotMatchNew) remainingSlotMatches
								.get(info[2] - topSlotCount);
					}

					final SearchComponent sc = slotMatch.getSearchComponent();
					final String ruleId = sc.getRuleID();
					final int slotScore = slotMatch.getSlotScore();
					final int start = sc.getStartPosition();
					final int end = sc.getEndPosition();

					if (this.debugExactMatch) {
						System.err.println(" Rule=" + ruleId + " slot="
								+ slotScore + " start=" + start + " end=" + end);
					}
					if ((ruleId.equals(this.TFRuleIDKeyword) || ruleId
							.equals(this.TFRuleIDNL))
							&& (slotScore == 7 || slotScore == 6 || slotScore == 3)) {

						int offset = 0;
						// Each position of the offset maps to consecutive query positions starting
						// at the component's start position.
						for (int i = info[0]; i < info[0] + info[1]; i++) {
							scopeMatches[i] = offset + start;
							offset++;
						}

						// Counts each distinct component start position once, so that the count
						// can be compared with inputsCount.
						if (localInputs[start] == -1) {
							scopeMatchesCount++;
							localInputs[start] = start;
						}
					}
				}
			}

			if (this.debugExactMatch) {
				System.err.print("Scope Match Array: ");
				for (int k = 0; k < scopeLength; k++)
					System.err.print(scopeMatches[k] + " ");
				System.err.println("");
				System.err.println("scopeMatchesCount =" + scopeMatchesCount);
			}
			// look for the input token positions in order within the scope
			if (scopeMatchesCount == inputsCount) {
				int smIndex = 0;
				while (smIndex < scopeLength) {
					for (int index = 0; smIndex < scopeLength
							&& index <= inputsMax
							&& scopeMatches[smIndex] == inputs[index]; index++, smIndex++) {
						if (index == inputsMax) // match!!!
						{
							startExact = smIndex - inputsMax; // keep token
																// positions in
																// sync
							exactMatch = true;
							if (this.debugExactMatch) {
								System.err
										.println("Found Possible Exact Match Phase 1");
								System.err
										.println("Sentence Answer "
												+ answers
														.printExcerpt(
																currentAnswer,
																ds,
																collectionID,
																docId));
							}
						}
					}
					if (exactMatch)
						break;
					// The inner loop consumes matching entries itself, so this step only skips an
					// entry where a run could not even begin.
					if (smIndex < scopeLength && scopeMatches[smIndex] != inputs[0])
						smIndex++;
					
				}
			}
			if (this.debugExactMatch) {
				System.err.println("EXACT MATCH PHASE 1 DEBUG END");
			}
		}
		// verify against document text.. now we know positions so just compare
		// the tokens from exact match start position
		if (exactMatch) {
			// Phase two reads the scope's tokens and checks each query position not covered by a
			// slot against the token at startExact plus that position.
			int localScopeId = answers.getScopeId(currentAnswer);
			int scopeStart = ds.start(localScopeId);
			int scopeEnd = ds.end(localScopeId);
			String[] excerptTokens = null;

			try {
				excerptTokens = this.uds.getTokens(collectionID, docId,
						scopeStart, scopeEnd);
			} catch (Exception ex) {
			}

			for (int k = 0; k < tokens.length; k++) {
				if (inputs[k] == -1) // skip over match values
				{
					if (this.debugExactMatch)
						System.err
								.println("Verifing match for token number=" + k
										+ " value=" + tokens[k]);
					// Running past the end of the excerpt means the phrase cannot fit, so the
					// match is rejected.
					if (startExact + k >= excerptTokens.length) {
						if (this.debugExactMatch)
							System.err
									.println("Reached end of excerpt setting to false");
						exactMatch = false;
						break;
					}
					String eToken = excerptTokens[startExact + k].toLowerCase()
							.trim();
					if (tokens[k].compareTo(eToken) != 0) {
						if (this.debugExactMatch)
							System.err
									.println("Did not match setting to false smIndex ="
											+ (startExact + k)
											+ " value="
											+ eToken);
						exactMatch = false;
						break;
					}
				}

			}
		}

		if (exactMatch) {
			if (this.debugExactMatch) {
				System.err.println("Found Exact Match Final Phase");
				System.err
						.println("Answer for doc="
								+ docId
								+ " "
								+ answers
										.printExcerpt(currentAnswer, ds,
												collectionID, docId));
			}
		}
		if (this.debugExactMatch)
			System.err.println("EXACT MATCH DEBUG END");
		return exactMatch;
	}

	/**
	 * Rewinds every slot so the delayed pass can visit kept documents in score order.
	 */
	private void resetAllSlots(List topSlots, List remainingSlots,
			int topCount, int remainingCount) {
		for (int i = 0; i < topCount; i++)
		{
			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) topSlots
					.get(i);
			slotMatch.reset();

		}

		for (int i = 0; i < remainingCount; i++)
		{
			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) remainingSlots
					.get(i);
			slotMatch.reset();

		}
	}

	/**
	 * Moves every slot forward to the given document, for rescoring a document from the delayed
	 * heap.
	 */
	private void advanceAllSlotsToDoc(List topSlots, List remainingSlots,
			int topCount, int remainingCount, int docId) {
		for (int i = 0; i < topCount; i++) {
			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) topSlots
					.get(i);
			slotMatch.advanceToDoc(docId);
		}
		for (int i = 0; i < remainingCount; i++)
		{
			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) remainingSlots
					.get(i);
			slotMatch.advanceToDoc(docId);

		}
	}

	/**
	 * Only slots positioned exactly on the given document move past it; the others already point
	 * to later documents.
	 */
	private void advanceAllSlotsPastMin(List topSlots, List remainingSlots,
			int topCount, int remainingCount, int minDocId) {
		for (int i = 0; i < topCount; i++)
		{
			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) topSlots
					.get(i);
			if (slotMatch.doc == minDocId)
				slotMatch.advancePastDoc(minDocId);
		}

		for (int i = 0; i < remainingCount; i++)
		{
			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) remainingSlots
					.get(i);
			if (slotMatch.doc == minDocId)
				slotMatch.advancePastDoc(minDocId);
		}
	}

	/**
	 * Builds tokenTFIDFNormalizer from every TF slot of the collection using TF 1 and length 1, so
	 * a document's TFIDF sum is measured against a single occurrence of each term. Failures are
	 * logged and skipped.
	 */
	private void computeTFIDFNormalizer(List topSlots, List remainingSlots,
			int topCount, int remainingCount) {
		int totalCount = topCount + remainingCount;
		tokenTFIDFNormalizer = .01; // pad the relevance just a bit
		for (int i = 0; i < totalCount; i++) {
			SearchComponentSlotMatchNew slotMatch = null;

			if (i < topCount)
				slotMatch = (SearchComponentSlotMatchNew) topSlots.get(i);
			else
				slotMatch = (SearchComponentSlotMatchNew) remainingSlots
						.get(i - topCount);

			final String ruleId = slotMatch.sc.getRuleID();
			final int slotScore = slotMatch.slotScore;
			if ((ruleId.equals(this.TFRuleIDKeyword) || ruleId
					.equals(this.TFRuleIDNL))
					&& slotScore == TFSlot) {
				try {
					int TF = 1;
					int DF = slotMatch.result.getDocumentCount();
					int docLength = 1;
					int totalDocs = this.totalDocsForCollection;
					tokenTFIDFNormalizer += this.uds.calculateTFIDF(TF, DF, docLength, totalDocs);
				
				} catch (final Exception ex) {
					Execution.context().log().logStackTrace(ex);
				}
					  
			}

		}

	}

	/**
	 * Finds the next document that passes three cutoffs. Pass one sums each distinct component's
	 * top-slot score at the smallest document id and adds remainingSCMaxScore and maxBoost; for
	 * example, 40 + 60 + 150 = 250 is skipped under a threshold of 299. Pass two adds the real
	 * remaining-slot scores plus maxBoost. Pass three computes the estimated total score against
	 * minMaxTotalScore. Skipped documents advance all slots past them.
	 */
	private int findMinDocs(List topSlots, List remainingSlots, int topCount,
			int remainingCount, DocumentResultNew currentDoc,
			int remainingSCMaxScore) {
		int minDocId = 0;
		int possibleDocScore = 0;
		int maxPossibleDocScore = 0;
		int lastScore = 0;
		// Indexed by scoring id, so a component with several slots on one document counts only
		// once.
		boolean[] usedSC = new boolean[searchComponents.size()];

		double totalScoreThreshold = 0;
		if (this.disableCutoffs == false)
			totalScoreThreshold = minMaxTotalScore; // rough check, must be equal
													// to or greater

		boolean needDocument = true;

		while (needDocument) {
			boolean needCandidate = true;
			while (needCandidate) {
				minDocId = Integer.MAX_VALUE;
				Arrays.fill(usedSC, false);
				possibleDocScore = 0;

				for (int i = 0; i < topCount; i++) {
					final SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) topSlots
							.get(i);

					// A slot document of 0 marks an exhausted slot.
					if (slotMatch.doc == 0)
						continue;
					if (slotMatch.doc <= minDocId) {
						lastScore = slotMatch.slotScore;
						int scoringId = slotMatch.sc.getScoringID();
						if (slotMatch.doc == minDocId) {
							
							if (!usedSC[scoringId]) {
								possibleDocScore += lastScore;
								usedSC[scoringId] = true;
							}
						} else {
							// A smaller document id restarts the sum and the used-component marks
							// with this slot alone.
							minDocId = slotMatch.doc;
							possibleDocScore = lastScore;
							Arrays.fill(usedSC, false); // if the minDocId
														// changes, reset all the
														// search components
														// that could make up
														// the score
							usedSC[scoringId] = true;
						}
					}
				}

				if (minDocId != Integer.MAX_VALUE) {
					// candidate but can it be a winner?
					maxPossibleDocScore = possibleDocScore
												+ remainingSCMaxScore + maxBoost;
					if (maxPossibleDocScore < this.minMaxThreshold) {
						if (uncommentEnabled) {
							Execution.context()
									.log()
									.event(
											verboseSeverity,
											"EH_SKIPPING_DOC",
											new Object[] {
													new Integer(minDocId),
													new Integer(
															maxPossibleDocScore),
													new Integer(
															minMaxThreshold),
													new Short((short) 1) });
							skippedDocsPass1++;
						}
						advanceAllSlotsPastMin(topSlots, remainingSlots,
								topCount, remainingCount, minDocId);
						minDocId = Integer.MAX_VALUE;
						continue; // will find next min candidate and continue
									// loop
					}

					else {
						// found a candidate
						this.topCandidateCount++;
						needCandidate = false;
					}
				} else
					needCandidate = false;// max value indicates done with all
											// docs for collection, exits inner
											// loop
			}

			if (minDocId != Integer.MAX_VALUE) {

				for (int i = 0; i < topCount; i++) {
					final SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) topSlots
							.get(i);

					// Top slots are moved to the candidate document so that their current ranges
					// belong to it.
					if (slotMatch.doc <= minDocId)
						slotMatch.advanceToDoc(minDocId);
				}

				for (int i = 0; i < remainingCount; i++) {
					final SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) remainingSlots
							.get(i);
					if (slotMatch.doc == 0)
						continue;
					// Remaining slots are advanced lazily, only for documents that survived pass
					// one.
					if (slotMatch.doc <= minDocId) {
						slotMatch.advanceToDoc(minDocId);
					}
					if (slotMatch.doc == minDocId) {
						int scoringId = slotMatch.sc.getScoringID();
						if (!usedSC[scoringId]) {
							possibleDocScore += slotMatch.slotScore;
							usedSC[scoringId] = true;
						}
					}
				}

				if (possibleDocScore + maxBoost < this.minMaxThreshold) {
					if (uncommentEnabled) {
						Execution.context()
								.log()
								.event(
										verboseSeverity,
										"EH_SKIPPING_DOC",
										new Object[] {
												new Integer(minDocId),
												new Integer(possibleDocScore
														+ maxBoost),
												new Integer(minMaxThreshold),
												new Short((short) 2) });
						skippedDocsPass2++;
					}
					advanceAllSlotsPastMin(topSlots, remainingSlots, topCount,
							remainingCount, minDocId);

					minDocId = Integer.MAX_VALUE;
					needDocument = true;
					continue;
				} else {
					// found document for scoring!!!
					int uId = ContentStoreHelper.encodeUniqueId(currentCollection, minDocId);
					int totalCount = topCount + remainingCount;
					Arrays.fill(usedSC, false);
					double tokenTFIDFSum = 0.0; 
					// For each distinct TF component on the document, TF is the number of its
					// ranges in the document, DF the document count of its result, and the length
					// comes from the document.
					for (int i = 0; i < totalCount; i++) {
						SearchComponentSlotMatchNew slotMatch = null;

						if (i < topCount)
							slotMatch = (SearchComponentSlotMatchNew) topSlots
									.get(i);
						else
							slotMatch = (SearchComponentSlotMatchNew) remainingSlots
									.get(i - topCount);

						int scId = slotMatch.sc.getScoringID();
						String ruleId = slotMatch.sc.getRuleID();
						int slotScore = slotMatch.slotScore;
						if ((ruleId.equals(this.TFRuleIDKeyword) || ruleId
								.equals(this.TFRuleIDNL))
								&& slotScore == TFSlot
								&& !usedSC[scId]
								&& slotMatch.doc == minDocId) {
							try {
								usedSC[scId] = true;
								int TF = slotMatch.result
										.getRangeCount(slotMatch.currentDocPos); // number of ranges
								int DF = slotMatch.result.getDocumentCount();
								int docLength = uds.getDocumentLength(uId);
								int totalDocs = this.totalDocsForCollection;
								tokenTFIDFSum += this.uds.calculateTFIDF(TF, DF, docLength, totalDocs);

							} catch (final Exception ex) {
								Execution.context().log().logStackTrace(ex);
							}
						}

					}
					currentDoc.setValues(uId, possibleDocScore, tokenTFIDFSum, uds);
					if (this.doRelevance == true)
						computeRelevance(currentDoc);
					else
						currentDoc.relevance = 0;
					// The estimate adds maxBoost to the search score, so it is an upper bound on
					// what the scope pass can give; documents below it cannot reach the overall
					// list.
					double searchScore = (((currentDoc.searchScore + maxBoost)*1.0)
					/ (currentDoc.searchNormalizer) * (weights.getSearch()))
							+ (currentDoc.recency * (weights.getRecency()))
							+ (currentDoc.relevance * (weights.getRelevance()));
					
					currentDoc.score = searchScore;

					if (currentDoc.score < totalScoreThreshold) {
						if (uncommentEnabled) {
							Execution.context()
									.log()
									.event(
											verboseSeverity,
											"EH_SKIPPING_DOC2",
											new Object[] {
													new Integer(minDocId),
													new Double(currentDoc.score),
													new Double(
															totalScoreThreshold),
													new Short((short) 3) });
							skippedDocsPass3++;
						}
						advanceAllSlotsPastMin(topSlots, remainingSlots,
								topCount, remainingCount, minDocId);

						minDocId = Integer.MAX_VALUE;
						needDocument = true;
						continue;
					}

					// found a deserved document
					needDocument = false;
					candidatesScoredCount++;
				}
			} else {
				// done with all candidate documents
				needDocument = false;

			}

		}
		// if minDocId != Integer.MAX_VALUE it is the doc to evaluate
		return minDocId;

	}

	/**
	 * Without candidate ranges for the collection, it only collects non-booster results for facets
	 * and returns -1. Otherwise it overlaps every slot result with the collection's candidate
	 * ranges, replaces the component's results with the overlapped list (null positions kept, so
	 * slot numbers stay aligned), and returns the largest document count.
	 */
	private int applyNavigationalRestrictions(
			final SearchComponent originalSc, final boolean useForFacets) {

		String collection = originalSc.getCollectionName();
		int collectionId = originalSc.getCollectionID();
		List results = originalSc.getResults();
		int size = results.size();

		int maxDocCount = 0;

		if (candidateRangeResults == null
				|| candidateRangeResults.get(collection) == null) {

			if (useForFacets && this.countFacets) {
				for (int i = 0; i < size; i++) {

					IndexQueryResult result = (IndexQueryResult) results.get(i);
					if (result != null) {
						MatchLite newData = result.getData();
						// boosting search components are not counted for facets
						if (!originalSc.getScoreBooster()) {

							cs[collectionId].matchesForFacets.add(newData);

						}
					}

				}

			}
			return -1;

		}

		else {
			ResultList newResults = new ResultList(size);
			for (int i = 0; i < size; i++) {

				IndexQueryResult result = (IndexQueryResult) results.get(i);
				IndexQueryResult newResult = null;

				if (result != null) {
					EncodedEntry m = (EncodedEntry) result.getData();
					EncodedEntry newData = m
							.overlapEE((MatchLite) candidateRangeResults.get(collection));

					if (useForFacets && this.countFacets) {
						// boosting search components are not counted for facets
						if (!originalSc.getScoreBooster())
							cs[collectionId].matchesForFacets.add(newData);

					}

					int docCount = newData.getDocumentCount();
					if (docCount > 0) {
						// The replacement result keeps the original's kind and only has its data
						// swapped.
						if (result instanceof DataOnlyQueryResult)
							newResult = new DataOnlyQueryResult();
						else {
							newResult = new IMLQueryEvaluator.Result(result);
						}
						newResult.setData(newData);// just replaces object
													// reference
						if (docCount > maxDocCount)
							maxDocCount = docCount;
					}
				}
				newResults.add(newResult); // null entries are kept
			}
			newResults.setDocCount(maxDocCount);
			originalSc.setResults(newResults);
			return maxDocCount;
		}

	}

	/**
	 * Adds one slot per non-empty result, scored with the importance's nth score for its position,
	 * and numbered startPoint plus the count added so far.
	 */
	private void addSlotMatches(List target, List searchComponents,
			int startPoint) {
		final Iterator it = searchComponents.iterator();
		int totalSlotCount = 0;
		while (it.hasNext()) {
			final SearchComponent sc = (SearchComponent) it.next();
			final SearchComponent.Importance importance = sc.getImportance();
			final List results = sc.getResults();

			final int slotCount = results.size();
			for (int slotNumber = 0; slotNumber < slotCount; ++slotNumber) {
				final IndexQueryResult result = (IndexQueryResult) results
						.get(slotNumber);
				if (result == null)
					continue;

				final MatchLite slotResult = result.getData();

				if (slotResult == null || slotResult.isEmpty())
					continue;

				int slotScore = importance.nthScore(slotNumber);

				SearchComponentSlotMatchNew newSlot = new SearchComponentSlotMatchNew(
						slotResult, sc, slotScore, totalSlotCount + startPoint);
				totalSlotCount++;

				target.add(newSlot);

			}
		}
	}

	/**
	 * Relevance = (tfidfSum / normalizer * tokenWeight) * TFIDF weight + ranking * page rank
	 * weight; for example, 2.0 / 4.0 * 0.5 = 0.25, times 0.8 is 0.2, plus 0.3 * 0.5 gives 0.35.
	 */
	private final void computeRelevance(final DocumentResultNew doc) {
		double tfidf = ((doc.tokenTFIDFSum / tokenTFIDFNormalizer) * (weights
				.getTokenRelevance()));

		doc.relevance = ((tfidf * weights.getTFIDF()) + (doc.ranking * weights
				.getPageRank()));
	}

	/**
	 * Stores a title sentence's answer number, doubling the array when it is full.
	 */
	void addSubTitle(int answerId) {
		if (currentSubTitleIndex == MAX_SUBTITLES) {
			MAX_SUBTITLES *= 2;
			int[] newArray = new int[MAX_SUBTITLES];
			System.arraycopy(subTitles, 0, newArray, 0, subTitles.length);
			subTitles = null;
			subTitles = newArray;
		}
		subTitles[currentSubTitleIndex] = answerId;
		currentSubTitleIndex++;
	}

	/**
	 * Keeps the current document's best answers in descending order. Answers made only of boosting
	 * components are ignored but report success. For example, with maxResultsPerDoc 2 and [50,40],
	 * inserting 45 gives [50,45] with a cutoff of 45. A score equal to the cutoff is appended, so
	 * ties can exceed the limit until the next insert trims them.
	 */
	private boolean insertAnswer(int answerType, int answerNumber,
			int currentScore) 
	{
		if (this.isBoostingSearchComponent(answerType, answerNumber))
			return true;

		final int encodedAnswer = (answerType << 28 | (answerNumber));
		if (currentScore == this.minMaxScore) // only insert at end, will sort raw....
		{
			// false tells the caller that there is no room left for tied answers.
			if (currMaxDocScoresCount >= maxDocScores.length) {
				return false;// no room
			}
			maxDocScores[currMaxDocScoresCount] = currentScore;
			maxDocAnswers[currMaxDocScoresCount] = encodedAnswer;
			currMaxDocScoresCount++;
			return true;
		} else {
			// insert before the first score that is not higher

			int insertPoint = currMaxDocScoresCount;
			for (int k = 0; k < currMaxDocScoresCount; k++) {
				if (maxDocScores[k] <= currentScore) {
					insertPoint = k;
					break;
				}

			}
			int tieCutoffScore = maxDocScores[insertPoint];
			int shiftEndPoint = currMaxDocScoresCount;
			for (int k = insertPoint + 1; k < currMaxDocScoresCount; k++) {

				if (maxDocScores[k] < tieCutoffScore) // make sure that at least
														// we return the max
														// number of results
				{
					// Tied answers below the insert point are dropped once the list reaches
					// maxResultsPerDoc.
					if ((k + 1) >= maxResultsPerDoc) // can get rid of tied
														// answers
					{
						int tcs = maxDocScores[k];
						while (k < currMaxDocScoresCount
								&& maxDocScores[k] == tcs)
							k++;
						shiftEndPoint = k;
						break;
					}
				}
			}
			if (shiftEndPoint >= maxDocScores.length) // last array check
			{
				shiftEndPoint = maxDocScores.length - 1;
			}
			// now do "shifting" of new candidate answers if there was a tie
			for (int k = shiftEndPoint - 1; k >= insertPoint; k--)
			{
				maxDocScores[k + 1] = maxDocScores[k];
				maxDocAnswers[k + 1] = maxDocAnswers[k];
			}

			maxDocScores[insertPoint] = currentScore;
			maxDocAnswers[insertPoint] = encodedAnswer;

			currMaxDocScoresCount = shiftEndPoint + 1;

			// No per-document cutoff until maxResultsPerDoc answers are kept; then it is the last
			// kept score, and the list is trimmed to that size.
			if (currMaxDocScoresCount < maxResultsPerDoc) // make sure the
															// add did not
															// overflow max
			{
				minMaxScore = -1;
				return true;
			} else {
				minMaxScore = maxDocScores[maxResultsPerDoc - 1];
				currMaxDocScoresCount = maxResultsPerDoc;
				return true;
			}
		}
	}

	/**
	 * True only when every slot-bearing offset of the answer comes from a boosting component;
	 * markers are ignored, and an answer without such offsets gives false.
	 */
	boolean isBoostingSearchComponent(int answerType, int answerNumber) {
		int[] info = new int[4];
		int offsetCount = 0;
		boolean isBoosting = false;
		switch (answerType) {
		case 0:// sentence

			offsetCount = docAnswers.getOffsetCount(answerNumber);
			break;
		case 1:// section
			offsetCount = sectionAnswers.getOffsetCount(answerNumber);
			break;
		case 2: // document
			offsetCount = documentLevelAnswer.getOffsetCount(answerNumber);
		
			break;
		}

		for (int k = 0; k < offsetCount; k++) {
			switch (answerType) {
			case 0:// sentence

				docAnswers.getOffsetInfo(answerNumber, k, info);
				break;
			case 1:
				sectionAnswers.getOffsetInfo(answerNumber, k, info);
				break;
			case 2: // documents
				documentLevelAnswer.getOffsetInfo(answerNumber, k, info);
				break;
			}

			SearchComponentSlotMatchNew slotMatch = null;
			if (info[2] == 0x0fff || info[2] < 0) // exact match marker or no slot
			{
			} else {
				final int topSlotCount = cs[this.currentCollection].topSlotsCount;
				final int slotNo = info[2];
				if (slotNo < topSlotCount) {
					slotMatch = (SearchComponentSlotMatchNew) cs[this.currentCollection].topSlots
							.get(slotNo);
				} else {
					slotMatch = (SearchComponentSlotMatchNew) cs[this.currentCollection].remainingSlots
							.get(slotNo - topSlotCount);
				}

				final SearchComponent sc = slotMatch.getSearchComponent();
				if (sc.getScoreBooster() == false) {
					isBoosting = false;
					return isBoosting;
				} else
					isBoosting = true;
			}
		}

		return isBoosting;
	}

	/**
	 * True only for a non-empty list whose slot matches all belong to boosting components.
	 */
	private boolean isBoostingSearchComponent(List SCs) {

		boolean isBoosting = false;
		for (int i = 0; i < SCs.size(); i++) {
			SearchComponentSlotMatchNew slotMatch = (SearchComponentSlotMatchNew) SCs
					.get(i);

			if (slotMatch.sc.getScoreBooster() == false) {
				isBoosting = false;
				break;
			} else
				isBoosting = true;

		}

		return isBoosting;

	}

	/**
	 * Orders overall answer indexes by total score descending, then by scope start and end
	 * ascending; a failed scope lookup treats the pair as equal.
	 */
	class ScoreLocationComparatorNew implements Comparator {
		protected UnstructuredDataService uds;

		public ScoreLocationComparatorNew(final UnstructuredDataService uds) {
			this.uds = uds;
		}

		public int compare(final Object o1, final Object o2) {
			final int idx1 = ((Integer) o1).intValue();
			final int idx2 = ((Integer) o2).intValue();

			final double score1 = allAnswers.getTotalScore(idx1);
			final double score2 = allAnswers.getTotalScore(idx2);
			if (score1 > score2) {
				return -1;
			}

			if (score1 < score2) {
				return 1;
			}

			try {
				final DocumentStructureFinder f1 = allAnswers.getFinder(idx1,
						this.uds);
				final DocumentStructureFinder f2 = allAnswers.getFinder(idx2,
						this.uds);

				final int start1 = f1.start();
				final int start2 = f2.start();

				if (start1 == start2) {
					return f1.end() - f2.end();
				}

				return start1 - start2;
			} catch (final UnstructuredDataException e) {
				return 0;
			} catch (final IndexException e) {
				return 0;
			}
		}
	}

}
