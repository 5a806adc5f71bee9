/*
 * Scores a list of search components, each a list of IML query slots for one collection, and turns
 * the best-matching document scopes into ranked answers. The constructor only copies weights and
 * index parameters. The first call to evaluate, getResultList, hasNext, getNext or getCurrentScore
 * runs evaluateIfNecessary, which evaluates the IML of the leading importance class and picks
 * candidate documents in getCandidates with an early cutoff. It then evaluates the remaining IML
 * restricted to those candidates and runs three passes: tf-idf normalizing, document scores with a
 * second cutoff, and per-document scope scoring with proximity blending and sorting. The cursors
 * nextSC, nextSlot and nextSC_iml, the maps docResults, maxScores, tailSums and normalizers, and
 * many scratch arrays are fields shared by these steps and reused from one document to the next,
 * so the steps must run in this order; registered ScoringDebugListeners receive events along the
 * way.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.ContentStoreHelper;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.match.SimpleScoredRange;
import com.renrevia.match.expression.IMLExpressionType;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.index.BogusIndexException;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexLog;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.IndexService;
import com.renrevia.retrieve.index.KWayOperation;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RangeSetLite;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.ResultList;
import com.renrevia.retrieve.index.ScopeWeights;
import com.renrevia.retrieve.index.ScoringInput;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.SearchComponentQuery;
import com.renrevia.retrieve.index.UnstructuredResultList;
import com.renrevia.retrieve.index.WeightedRanges;
import com.renrevia.retrieve.index.WeightedTFIDFContributorSet;
import com.renrevia.retrieve.index.cache.LRUQueryCache;
import com.renrevia.retrieve.index.cache.SearchComponentCache;
import com.renrevia.retrieve.index.impl.IMLReducer;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.collections.DoublePseudoHeap;
import com.renrevia.util.i18n.Language;
import com.renrevia.util.perf.PerfUtil;

import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TIntFloatHashMap;
import gnu.trove.TIntHashSet;
import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntIterator;
import gnu.trove.TIntObjectHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * The main search component query class for scoring a set of search components
 * and producing the answers.
 */
public class IncrementalScoringQuery implements SearchComponentQuery, IncrementalScoringQueryDebug, Serializable,
        Cloneable, ILogConstants {

    private static final long serialVersionUID = 8100L;

    static {
        new String("$Id: IncrementalScoringQuery.java 42649 2012-06-18 16:26:55Z dev.account@mail.example $");
    }

    /**
     * Reads every setting eagerly but evaluates nothing. Instance field initializers have already
     * run when this body starts, so defaults such as verboseSeverity = 2 and hyperCommonThreshold
     * = 1000 are in place before they are read or overwritten here.
     */
    public IncrementalScoringQuery(ScoringInput input) {
        Execution context = Execution.context();
        weights = input.getWeights();
        language = input.getLanguage();
        // Proximity is blended in pass3 only for a positive weight. Tf-idf needs both weights
        // positive because computeRelevance multiplies the tf-idf sum by the TFIDF weight, and
        // pass2 then scales that relevance by the relevance weight.
        proximityEnabled = weights.getProximity() > 0.0;
        tfidfEnabled = (weights.getRelevance() > 0.0) && (weights.getTFIDF() > 0.0);
        tfidfContributors = input.getTFIDFContributors();
        navigationCountNotComplete = input.isNavigationCountNotComplete();
        facetRestriction = input.getFacetRestriction();
        // The cast requires the service's query cache to be an LRUQueryCache, otherwise a
        // ClassCastException ends construction. When SC cache creation is on, scoreCandidates
        // returns right after the remaining IML is evaluated and no answers are built.
        isDoingSCCCreation = ((LRUQueryCache) Execution.context().getUDS().getQueryCache()).isDoingSCCCreation();
        candidateRangeResults = input.getCandidates();
        // A negative request makes setMaxResults read the index parameters, with 25 as the
        // fallback if they cannot be read; the per-document limit is set there too.
        setMaxResults(input.getMaxResults());
        setWeightedAverageDenominator(input.getMaxResults());
        searchComponents = input.getSearchComponents();
        // The caller's list is sorted in place. Later steps depend on this order: evaluateIML
        // takes the importance of the first component and evaluates components only until one of
        // another importance appears.
        Collections.sort(searchComponents, Scoring.THE_ULTIMATE);
        // verboseSeverity already holds 2 from its field initializer. When verbose is false,
        // logTiming is not called and the phase timings stay 0.
        verbose = context.log().severity() >= verboseSeverity;
        // Test drive mode needs both the DEBUG_SCORING_RESULT permission and log severity 3 or
        // more; it makes pass3 export full result objects into currentResults and getResultList
        // wrap them instead of the k-way answers.
        testDriveVerbosity = (context.isOperationAllowed(ExecutionOperation.DEBUG_SCORING_RESULT) && (context.log()
                .severity() >= 3));

        // parameters for verbosity and parameters come directly from index
        // spec.
        try {
            // service() stores the IndexService in the transient field, so the direct use of
            // service a few lines below finds it set.
            IndexParameters params = service().getParams();
            hyperCommonThreshold = params.getHyperCommonThreshold();
            sectionsEnabled = params.isSectionResultsEnabled();
            documentAnswersEnabled = params.isDocumentResultsEnabled();
            useDynamicSCCacheEnabled = params.isDynamicSCCacheEnabled();
            alwaysOptimalPosition = params.getAlwaysOptimalPosition();
            negligibleScoreChange = params.getNegligibleScoreChange();
            reduceSCSlots = params.isReduceSCSlotsEnabled();
            rescaleScores = params.isScoreScalingEnabled();
            rescaleExponent = params.getScalingExponent();
            rescaleBase = params.getScalingBase();
            scopeCutoffCount = params.getScopeCutoff();
            requireAnswerForEachCollection = service.getParams().requireAnswerForEachCollection();

            double sentenceProximity = params.getSentenceProximity();
            int maxWordsInSentences = params.getMaxWordsInSentence();
            // This is the logarithm, base maxWordsInSentences, of 1 / (1 - sentenceProximity), so
            // maxWordsInSentences raised to it equals that ratio. Example: proximity 0.5 and 16
            // words give ln 2 / ln 16 = 0.25, and 16^0.25 = 2. The value is finite only for a
            // proximity in [0, 1) and more than one word per sentence.
            proximityExponent = Math.log(1 / (1 - sentenceProximity)) / Math.log(maxWordsInSentences);
            // -1 means every tied scope of a document is tie-broken; finalPass_scoreScopesKway
            // otherwise limits numToTieBreak to this count.
            maxScopesToTieBreak = params.getMaxScopesToTieBreak();

            intraDocSentenceSizeWeight = params.getIntraDocSentenceSizeWeight();
            intraDocProximityWeight = params.getIntraDocProximityWeight();
            intraDocPositionWeight = params.getIntraDocPositionWeight();

            TFRuleIDKeyword = params.getTFRuleIDKeyword();
            TFRuleIDNL = params.getTFRuleIDNL();
            TFSlot = params.getTFSlotID();
            boostOccurInTitle = params.getTitleBoost();
            boostReoccurInSentence = params.getSentenceReoccurrenceBoost();
            boostReoccurInSection = params.getSectionReoccurrenceBoost();
            boostOccurInTitleMax = params.getTitleBoostMax();
            boostReoccurInSentenceMax = params.getSentenceReoccurrenceBoostMax();
            boostReoccurInSectionMax = params.getSectionReoccurrenceBoostMax();

            // Scope weights supplied with the request override the index values for sections,
            // sentences and documents. sectionWeight is not set on either branch and keeps its
            // initial 0.8.
            ScopeWeights scopeWeights = input.getScopeWeights();
            if (scopeWeights == null) {
                sectionsEnabled = params.isSectionResultsEnabled();
                sentenceWeight = params.getScopeSentenceWeight();
                documentWeight = params.getScopeDocumentWeight();
            } else {
                sectionsEnabled = scopeWeights.includeSections;
                sentenceWeight = scopeWeights.sentenceWeight;
                documentWeight = scopeWeights.documentWeight;
            }
        } catch (IndexException e) {
            // Only an IndexException from the parameters lands here. Fields read before the
            // failure keep their new values, the rest keep their field initializers, and the
            // hypercommon threshold is put back to 1000.
            context.log().event(0, "INDEX_ERROR_OBTAINING_HYPERCOMMON_THRESHOLD", e);
            hyperCommonThreshold = 1000;
        }
        // This turns cache writing on for the shared query cache of the service, so the effect
        // outlives this query object.
        if (Execution.context().getUDS().doesHaveSCCache() && useDynamicSCCacheEnabled) {
            // if we are forcing the caching of IML queries, then
            // turn on cache writing
            ((LRUQueryCache) Execution.context().getUDS().getQueryCache()).setWriteCache(true);
        }
    }

    /**
     * Free up memory. We don't assume this will be called though ...
     */
    public final void release() {
        // Also reached from scoreResults when there is nothing to score. Afterwards hasNext
        // returns false because currentResults is null.
        searchComponents = null;
        evalSearchComponents = null;
        normalizers = null;
        tailSums = null;
        maxScores = null;
        docResults = null;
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
        implicitSearchComponentsPerDoc = null;
        implicitSearchComponentOffsetsPerDoc = null;
    }

    /**
     * for debugging and profiling
     */
    private List debugListeners = null;

    /**
     * slot matches for hypercommon match slots (matching at least the
     * hypercommon threshold of documents)
     */
    List hyperCommonMatches;

    /**
     * contributes to the debug events fired
     */
    public void addScoringListener(ScoringDebugListener listener) {
        // The list is created lazily, so a query without listeners carries none; each maybeFire
        // method checks for null and for an empty list before building an event.
        if (debugListeners == null) {
            debugListeners = new ArrayList();
        }
        debugListeners.add(listener);
    }

    /**
     * remove the debug listener
     */
    public void removeScoringListener(ScoringDebugListener listener) {
        if (debugListeners != null) {
            debugListeners.remove(listener);
        }
    }

    /**
     * clear all scoring listeners
     */
    public void clearScoringListeners() {
        // Dropping the list makes every maybeFire method a no-op until a listener is added again.
        debugListeners = null;
    }

    /**
     * retrieve all enabled debug listeners
     */
    public ScoringDebugListener[] getScoringListeners() {
        // Creating the empty list here means a later maybeFire call sees a non-null list, which is
        // why those methods also test its size.
        if (debugListeners == null) {
            debugListeners = new ArrayList();
        }
        return (ScoringDebugListener[]) debugListeners.toArray(new ScoringDebugListener[0]);
    }

    /**
     * fire scoringQueryCreated
     */
    private void maybeFireCreated() {
        if (debugListeners != null && debugListeners.size() > 0) {
            ScoringDebugListener.ScoringEvent e = new ScoringDebugListener.ScoringEvent(this);
            for (int i = 0; i < debugListeners.size(); i++) {
                ((ScoringDebugListener) debugListeners.get(i)).scoringQueryCreated(e);
            }
        }
    }

    /**
     * fire scoringBegun
     */
    private void maybeFireBegin() {
        if (debugListeners != null && debugListeners.size() > 0) {
            ScoringDebugListener.ScoringEvent e = new ScoringDebugListener.ScoringEvent(this);
            for (int i = 0; i < debugListeners.size(); i++) {
                ((ScoringDebugListener) debugListeners.get(i)).scoringBegun(e);
            }
        }
    }

    /**
     * fire scoringComplete
     */
    private void maybeFireComplete() {
        if (debugListeners != null && debugListeners.size() > 0) {
            ScoringDebugListener.ScoringEvent e = new ScoringDebugListener.ScoringEvent(this);
            for (int i = 0; i < debugListeners.size(); i++) {
                ((ScoringDebugListener) debugListeners.get(i)).scoringComplete(e);
            }
        }
    }

    /**
     * fire scoringCandidatesSelected
     */
    private void maybeFireCandidates(List candidates, String passLabel, long elapsedTime) {
        if (debugListeners != null && debugListeners.size() > 0) {
            ScoringDebugListener.CandidateEvent e = new ScoringDebugListener.CandidateEvent(candidates, passLabel,
                    this, elapsedTime);
            for (int i = 0; i < debugListeners.size(); i++) {
                ((ScoringDebugListener) debugListeners.get(i)).scoringCandidatesSelected(e);
            }
        }
    }

    /**
     * fire scoringProperties
     */
    private void maybeFireTiming() {
        // Every value is read from the timing and count fields, which stay 0 for the phase timings
        // when verbose is false, so listeners then see zeros.
        if (debugListeners != null && debugListeners.size() > 0) {
            ScoringDebugListener.PropertiesEvent e = new ScoringDebugListener.PropertiesEvent(this, "TimingResults");
            // Time-IML adds the IML time of the first importance class to the time spent later on
            // the remaining components.
            e.put("Time-IML", new Long(elapsed_IMLEval + elapsed_remainingIML));
            e.put("Time-getCandidates", new Long(elapsed_getCandidates));
            e.put("Time-getHypercommonCandidates", new Long(elapsed_getHypercommonCandidates));
            e.put("Time-TFIDF", new Long(elapsed_pass1_tfidf));
            e.put("Time-Document Scores", new Long(elapsed_pass2_docScore));
            e.put("Time-Scope Scoring", new Long(elapsed_pass3_scopes));
            e.put("Time-Result Conversion", new Long(elapsed_pass3_conversion));
            // evaluateRemainingIML runs inside scoreResults, so its time is part of
            // elapsed_scoringTotal and is taken out here to report scoring alone.
            e.put("Time-Scoring Total", new Long(elapsed_scoringTotal - elapsed_remainingIML));

            e.put("DocCount-Initial", new Integer(candidateCount_initial));
            e.put("DocCount-Pass1", new Integer(candidateCount_initial2));
            e.put("DocCount-Pass2", new Integer(candidateCount_pass2));

            e.put("Heuristic Cutoff", new Integer(heuristicCutoffCount));
            e.put("Scopes Scored", new Integer(scoreCount_scopesFinal));
            e.put("Docs Scored", new Integer(scoreCount_docs));

            e.put("SC Cache Hit Count", new Integer(scCache_hitCount));
            e.put("SC Count", new Integer(searchComponents.size()));
            e.put("Time-SC Cache Loading", new Long(elapsed_scCacheLoading));

            for (int i = 0; i < debugListeners.size(); i++) {
                ((ScoringDebugListener) debugListeners.get(i)).scoringProperties(e);
            }
        }
    }

    /**
     * fire scoringParameters
     */
    private void maybeFireParameters() {
        // Reports the thresholds, limits, weights and heuristic settings this query was built
        // with, as one properties event.
        if (debugListeners != null && debugListeners.size() > 0) {
            ScoringDebugListener.PropertiesEvent e = new ScoringDebugListener.PropertiesEvent(this,
                    "ScoringParameters");
            e.put("Hypercommon Threshold", new Integer(hyperCommonThreshold));
            e.put("Sections Enabled?", sectionsEnabled);
            e.put("Reduce SC Slots?", reduceSCSlots);
            e.put("Max Results", new Integer(maxResults));
            e.put("Max Results Per Doc", new Integer(maxResultsPerDoc));
            e.put("Weight, Search", new Double(weights.getSearch()));
            e.put("Weight, Recency", new Double(weights.getRecency()));
            e.put("Weight, Relevance", new Double(weights.getRelevance()));
            e.put("Weight, Proximity", new Double(weights.getProximity()));
            e.put("Weight, Relevance -> PageRank", new Double(weights.getPageRank()));
            e.put("Weight, Relevance -> TFIDF", new Double(weights.getTFIDF()));
            e.put("Weight, TFIDF -> Token", new Double(weights.getTokenRelevance()));
            e.put("Weight, TFIDF -> Concept", new Double(weights.getSenseRelevance()));
            e.put("Weight, TFIDF -> Stem", new Double(weights.getStemRelevance()));
            e.put("Weight, TFIDF -> Stem -> Max Weight", new Double(weights.getDocFrequencyMaxWeight()));
            e.put("Weight, TFIDF -> Stem -> Sum Weight", new Double(weights.getDocFrequencySumWeight()));
            e.put("Scope Weight, Sentence", new Double(sentenceWeight));
            e.put("Scope Weight, Document", new Double(documentWeight));
            e.put("Heuristic, Weighted Average Denominator", new Double(weightedAverageDenominator));
            e.put("Heuristic, Always Optimial Position", new Integer(alwaysOptimalPosition));
            e.put("Heuristic, Negligible Score Change", new Double(negligibleScoreChange));
            e.put("Proximity Exponent", new Double(proximityExponent));
            for (int i = 0; i < debugListeners.size(); i++) {
                ((ScoringDebugListener) debugListeners.get(i)).scoringProperties(e);
            }
        }
    }

    // log debugging results to System.out
    private final void log(Collection<SearchComponent> searchComponents, RelativeWeights weights) {
        // Called from evaluateIML only when uncommentEnabled is set; it prints the scaling
        // settings, the weights, the tf-idf contributors and every component.
        System.out.println("*******************************************************************");
        System.out.println("IncrementalScoringQuery evaluating a set of " + searchComponents.size() + " SCs.");
        System.out.println();
        System.out.println("  Score Scaling Enabled: " + rescaleScores);
        System.out.println("    Scaling Base:        " + rescaleBase);
        System.out.println("    Scaling Exponent:    " + rescaleExponent);
        System.out.println("  Reduce SC Slots:       " + reduceSCSlots);
        System.out.println("  HyperCommon Threshold: " + hyperCommonThreshold);
        System.out.println("  Sections Enabled:      " + sectionsEnabled);
        System.out.println();
        weights.dump("  ");
        System.out.println();
        System.out.println(tfidfContributors.dump("  "));
        System.out.println();
        Iterator i = searchComponents.iterator();
        while (i.hasNext()) {
            SearchComponent sc = (SearchComponent) i.next();
            System.out.println("SC ID " + sc.getScoringID() + ", " + sc.hashCode());
            System.out.println("---------");
            System.out.println(sc);
        }
        System.out.println("*******************************************************************");
    }

    /**
     * dump to stdout, for debugging
     */
    public final void dump() {
        System.out.println("Search component query with " + searchComponents.size() + " SCs");
        Iterator i = searchComponents.iterator();
        while (i.hasNext()) {
            SearchComponent sc = (SearchComponent) i.next();
            System.out.println("   - Search Component " + sc.getType().getName() + "/" + sc.getSubType().getName());
            System.out.println("       Importance: " + sc.getImportance().getName());
            System.out.println("       Collection: " + sc.getCollectionName());
            for (int n = 0; n < sc.getNumEntries(); n++) {
                String entry = sc.getEntry(n);
                if (entry != null && entry.length() > 0) {
                    System.out.println("          " + n + ". " + entry);
                }
            }
        }
    }

    /**
     * Index log to log service
     */
    public final void logTiming() {
        Log log = Execution.context().log();
        // -1 is logged when searchComponents has been released.
        int scs = searchComponents == null ? -1 : searchComponents.size();
        if (log != null && log.severity() >= verboseSeverity) {
            log.event(verboseSeverity, "INDEX_SCORING_TIMING", new Object[] { new Integer(scs),
                    PerfUtil.formatTime(elapsed_IMLEval + elapsed_remainingIML),
                    PerfUtil.formatTime(elapsed_getCandidates), PerfUtil.formatTime(elapsed_getHypercommonCandidates),
                    PerfUtil.formatTime(elapsed_pass1_tfidf), PerfUtil.formatTime(elapsed_pass2_docScore),
                    PerfUtil.formatTime(elapsed_pass3_scopes),
                    PerfUtil.formatTime(elapsed_scoringTotal - elapsed_remainingIML),
                    PerfUtil.formatTime(elapsed_scoringTotal), new Integer(scoreCount_docs),
                    new Integer(candidateCount_initial), new Integer(candidateCount_initial2),
                    new Integer(candidateCount_pass2), new Integer(heuristicCutoffCount), new Integer(scCache_hitCount),
                    new Integer(searchComponents.size()), PerfUtil.formatTime(elapsed_scCacheLoading),
                    new Integer(scoreCount_scopesFinal) });
        }
        // Listeners are told even when the log severity is too low for the log event.
        maybeFireTiming();
    }

    /**
     * Log the parameters to the log service
     */
    public final void logParameters() {
        Log log = Execution.context().log();
        if (log != null && log.severity() >= verboseSeverity) {
            int scs = searchComponents == null ? -1 : searchComponents.size();
            log.event(verboseSeverity, "INDEX_SCORING_PARAMETERS", new Object[] { new Integer(scs),
                    new Integer(hyperCommonThreshold), Boolean.valueOf(sectionsEnabled), Boolean.valueOf(tfidfEnabled),
                    new Integer(maxResults), new Integer(maxResultsPerDoc), new Double(weights.getSearch()),
                    new Double(weights.getRecency()), new Double(weights.getRelevance()),
                    new Double(weights.getPageRank()), new Double(weights.getTFIDF()),
                    new Double(weights.getTokenRelevance()), new Double(weights.getSenseRelevance()),
                    new Double(weights.getStemRelevance()), new Double(weights.getDocFrequencyMaxWeight()),
                    new Double(weights.getDocFrequencySumWeight()), new Double(sentenceWeight),
                    new Double(documentWeight), new Integer(scopeCutoffCount) });
        }
        // Listeners get the parameters even when the log severity is too low for the log event.
        maybeFireParameters();
    }

    /**
     * Dump results and driving data to stdout
     */
    public final void dumpResults() {
        System.out.println();
        System.out.println("Final Results");
        System.out.println("-------------------------------------------");
        // currentResults is null before evaluation, after release and when only the SC cache is
        // built; outside test drive mode it is empty after scoring.
        if (currentResults == null) {
            System.out.println("  [No results]");
        } else {
            for (int i = 0; i < currentResults.size(); i++) {
                Result r = (Result) currentResults.get(i);
                r.dump(i, this);
            }
        }
        System.out.println();
    }

    /**
     * Dump results and driving data to stdout
     */
    public final void dumpNormalizers() {
        System.out.println();
        weights.dump("");
        System.out.println();
        System.out.println(tfidfContributors.dump(""));
        System.out.println();
        System.out.println("TFIDF Sum Normalizers");
        System.out.println("---------------------");
        System.out.println("  Max token sum:   " + tokenTFIDFNormalizer);
        System.out.println("  Max stem sum:    " + stemTFIDFNormalizer);
        System.out.println("  Max concept sum: " + conceptTFIDFNormalizer);
        System.out.println();
        System.out.println("Search Normalizers");
        System.out.println("------------------");
        // Must run after evaluation: normalizers is created by computeSearchNormalizers and
        // cleared by release.
        int[] collIDs = normalizers.keys();
        for (int i = 0; i < collIDs.length; i++) {
            int collectionID = collIDs[i];
            String collectionName = Execution.context().getUDS().getCollectionName(collectionID);
            int normalizer = normalizers.get(collectionID);
            System.out.println("  " + collectionName + "\t" + normalizer);
        }
        System.out.println();
    }

    /**
     * Dump results and driving data to stdout
     */
    public final void dumpSortedSearchComponents() {
        System.out.println();
        System.out.println("Evaluated & Sorted Search Components");
        System.out.println("------------------------------------");
        Iterator i = searchComponents.iterator();
        while (i.hasNext()) {
            SearchComponent sc = (SearchComponent) i.next();
            System.out.println("  \"" + sc.getCollectionName() + "\" " + sc.getImportance() + ", docCount: "
                    + sc.getMatchedDocumentCount());
        }
        System.out.println();
    }

    private final void dumpHeap(DoublePseudoHeap docHeap) {
        docHeap.dump("  ");
    }

    /**
     * Expects DocumentResult elements and prints their minimum scores in list order.
     */
    private final void dumpHeap(List docHeap) {
        System.out.print("Heap scores: ");
        for (int i = 0; i < docHeap.size(); i++) {
            DocumentResult doc = (DocumentResult) docHeap.get(i);
            System.out.print(doc.minScore + ", ");
        }
        System.out.println();
    }

    /**
     * For use in debugging / development / dumping ...
     */
    public final void dumpSearchComponentSummary() {
        // Requires evalSearchComponents, which exists only once evaluateIML has run.
        System.out.println();
        System.out.println("Search Components to be considered for candidate selection");
        System.out.println("----------------------------------------------------------");
        Iterator i = evalSearchComponents.iterator();
        int n = 0;
        System.out.println("SCNum\tCollection\tImportance\tDocsMatched\tTopIML");
        while (i.hasNext()) {
            SearchComponent sc = (SearchComponent) i.next();
            System.out.println("" + (n++) + "\t" + sc.getCollectionName() + "\t" + sc.getImportance().getName() + "\t"
                    + sc.getMatchedDocumentCount() + "\t" + sc.getEntry(0));
        }
    }

    /**
     * for use in debugging/development ...
     */
    void dumpSlotMatches(DocumentResult doc) {
        System.out.println();
        System.out.println("  Slot Matches for document " + doc.doc);
        System.out.println("  ---------------------------------");
        for (int i = 0; i < doc.slotMatches.size(); i++) {
            DocumentSlotMatch m = (DocumentSlotMatch) doc.slotMatches.get(i);
            System.out.println("    " + m);
        }
    }

    /**
     * Scoring rule ID
     */
    String ruleID;

    /**
     * Weights
     */
    RelativeWeights weights;

    /**
     * Top N results for this request
     */
    int maxResults;

    /**
     * Maximum results allowed for each document.
     */
    int maxResultsPerDoc;

    /**
     * Search components
     */
    List searchComponents;

    /**
     * Flag to indicate whether we have evaluated the IML
     */
    boolean imlEvaluated = false;

    /**
     * The scored results
     */
    List currentResults = null;

    /**
     * Index of the current result in "currentResults"
     */
    int currentResult = -1;

    /**
     * Number of results scored so far
     */
    int totalScored = 0;

    int maxSubTitleScoreContribution = 0;

    /**
     * Maximum tf-idf sums, used to normalize the relevance subscores
     */
    double tokenTFIDFNormalizer = 0.01;

    /**
     * Like the token normalizer, starts at 0.01 rather than 0 so the divisions in computeRelevance
     * stay finite when no document has a sum.
     */
    double stemTFIDFNormalizer = 0.01;

    double conceptTFIDFNormalizer = 0.01;

    /**
     * User's language
     */
    Language language;

    /**
     * Log severity at which timing and parameter logging is done
     */
    int verboseSeverity = 2;

    /**
     * True if the log severity allows verbose logging
     */
    boolean verbose = false;

    /**
     * Used for debug purposes
     */
    boolean testDriveVerbosity = false;

    /**
     * Elapsed time for various scoring steps
     */
    long elapsed_IMLEval = 0;

    /**
     * Grows only when verbose is set, by one addition per evaluateRemainingIML call.
     */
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

    /**
     * Accumulated around every SC cache lookup, whether or not verbose is set.
     */
    long elapsed_scCacheLoading = 0;

    /**
     * Counts the candidates whose document structure was found in pass3.
     */
    int scoreCount_docs = 0;

    /**
     * Counts sentence scopes scored, plus each section answer and the document answer considered
     * for a document.
     */
    int scoreCount_scopesFinal = 0;

    /**
     * Candidates found by getCandidates, hypercommon ones included, before its upper-bound filter;
     * candidateCount_initial2 is the count after that filter and candidateCount_pass2 the count
     * that survives pass2.
     */
    int candidateCount_initial = 0;

    int candidateCount_initial2 = 0;

    int candidateCount_pass2 = 0;

    int heuristicCutoffCount = 0;

    /**
     * Number of components whose slot results came from the SC cache instead of fresh IML
     * evaluation.
     */
    int scCache_hitCount = 0;

    /**
     * The "hyper common" threshold for automatic SC slots.
     */
    int hyperCommonThreshold = 1000;

    /**
     * should we process sections?
     */
    boolean sectionsEnabled = false;

    /**
     * the weights for sentence, section and document scopes.
     */
    double sentenceWeight = 1.0;

    /**
     * Not read from the parameters or the ScopeWeights in the constructor, so section scores in
     * finalPass_scoreScopesKway are scaled by this initial 0.8.
     */
    double sectionWeight = 0.8;

    /**
     * Scales the whole search score in the lower bounds of getCandidates and pass2, and the
     * document answer in finalPass_scoreScopesKway.
     */
    double documentWeight = 0.6;

    /**
     * The number of scopes for a document we will consider for intra-document
     * tie-breaking. -1 indicates all scopes should be considered.
     */
    int maxScopesToTieBreak;

    /**
     * Should we do tf-idf at all?
     */
    boolean tfidfEnabled = true;

    /**
     * Should we apply the proximity subscore?
     */
    boolean proximityEnabled = true;

    /**
     * exponent used to compute and normalize proximities
     */
    double proximityExponent = 1.0;

    /**
     * proximities already computed during tie-breaking, by overall answer
     */
    TIntFloatHashMap computedProximities = new TIntFloatHashMap();

    /**
     * TF boosting parameters
     */
    String TFRuleIDKeyword = "";

    String TFRuleIDNL = "";

    int TFSlot = 7;

    /**
     * Per-occurrence boosts and their caps, in slot-score units. Each boost accumulates within one
     * scope and is granted only while the running total stays within its Max counterpart; the
     * three caps also make up maxBoost in computeSearchNormalizers.
     */
    int boostReoccurInSentence = 0;

    int boostReoccurInSection = 0;

    int boostOccurInTitle = 0;

    int boostReoccurInSentenceMax = 0;

    int boostReoccurInSectionMax = 0;

    int boostOccurInTitleMax = 0;

    /**
     * Should we use the SC Cache at all for this scoring query run?
     */
    boolean isSCCacheEnabled = true;

    /**
     * are we doing SCC creation within this scoring query run?
     */
    boolean isDoingSCCCreation = false;

    /**
     * Contributors to the tf-idf scoring subscore. Will be null or empty if the
     * TFIDF subscore is not used or any of its contributing subscores are not
     * used.
     */
    WeightedTFIDFContributorSet tfidfContributors;

    /**
     * per collection normalizers for search scores
     */
    TIntIntHashMap normalizers = null;

    /**
     * per collection search score that is still possible from the slots not
     * yet considered
     */
    TIntIntHashMap tailSums = null;

    /**
     * Maximum scores for a document. Used to determine is a document is a
     * candidate.
     */
    TIntIntHashMap maxScores = null;

    /**
     * Search components that have been evaluated.
     */
    List evalSearchComponents;

    /**
     * Keeps track of the documents already scored for the current search
     * component.
     */
    TIntHashSet docsScored = null;

    /**
     * The next category of search component to consider.
     */
    int nextSC = 0;

    /**
     * The next slot number of search component to consider.
     */
    int nextSlot = 0;

    /**
     * The next slot number of search component to consider for IML evaluation.
     */
    int nextSC_iml = 0;

    /**
     * Document scoring data for all of the documents we have retrieved so far.
     */
    TIntObjectHashMap docResults = null;

    /**
     * Denominator of the weighted average of ranked scores: 2^maxResults - 1.
     */
    double weightedAverageDenominator = 0;

    /**
     * Heuristic parameter, reported with the scoring parameters.
     */
    int alwaysOptimalPosition = 3;

    /**
     * Smallest acceptable change in a Document's score.
     */
    double negligibleScoreChange = 0;

    /**
     * List of containing scopes.
     */
    WeightedRanges containingScopes = new WeightedRanges();

    Set scopeResults = new THashSet();

    /**
     * should we reduce SC slots using the IML reducer
     */
    boolean reduceSCSlots = false;

    /**
     * Ensure a result for each collection.
     */
    boolean requireAnswerForEachCollection = false;

    /**
     * exponent for score rescaling
     */
    double rescaleExponent = 10;

    /**
     * true if the navigation count is not complete
     */
    boolean navigationCountNotComplete = false;

    /**
     * base for score rescaling
     */
    double rescaleBase = 10;

    /**
     * performing rescaling or not?
     */
    boolean rescaleScores = false;

    /**
     * the navigation facet result we are restricting to (for timing/perf data
     * reporting)
     */
    String facetRestriction = null;

    /**
     * navigational restriction of the candidates, per collection
     */
    Map candidateRangeResults;

    /**
     * MatchLite match of the individual IML queries for each collection for
     * populating navigation facets
     */
    Map imlMatches = new THashMap();

    /**
     * Map from individual documents returned and arraylist of documentSlotMatch
     * entries for that document for debugging purposes - only populated in test
     * drive mode
     */
    TIntObjectHashMap implicitSearchComponentsPerDoc = null;

    /**
     * Map from individual documents returned and arraylist of
     * DocumentSlotMatch, start, and stop for each implicit SC match - only
     * populated in test drive mode
     */
    TIntObjectHashMap implicitSearchComponentOffsetsPerDoc = null;

    /**
     * KWay data structures
     */
    KWayOperation kway = new KWayOperation();

    /**
     * Capacity of the per-slot-match cursor arrays frontStarts, frontEnds, pos and sizes; not
     * final because finalPass_scoreScopesKway enlarges it for documents with more slot matches.
     */
    int MAX_VECTORS = 500;

    /**
     * Capacity of the arrays indexed by scoring ID; raised to the component count when a query has
     * more components.
     */
    int MAX_SEARCH_COMPONENTS = 2500;

    /**
     * Fixed capacity of maxDocScores and maxDocAnswers; when they fill with tied scores
     * insertAnswer returns false and the scope scan of that document stops.
     */
    int MAX_DOC_RESULTS = 200;

    /**
     * Fixed capacity of the overall answer arrays; a tie that would overflow them ends the answer
     * loop for the current document.
     */
    int MAX_OVERALL_RESULTS = 400;

    /**
     * Initial size of subTitles, doubled by addSubTitle when full.
     */
    int MAX_SUBTITLES = 100;

    /**
     * The three per-document answer stores are reset at the start of each document: docAnswers
     * holds sentence answers, sectionAnswers section answers, and documentLevelAnswer a single
     * whole-document answer whose entry 0 is the only one read.
     */
    KWayDocResults sectionAnswers = new KWayDocResults(MAX_DOC_RESULTS, false, false);

    KWayDocResults docAnswers = new KWayDocResults(MAX_DOC_RESULTS, false, false);

    KWayDocResults documentLevelAnswer = new KWayDocResults(1, false, false);

    /**
     * Collects answers of every candidate document; pass3 later replaces it with only the exported
     * best answers, which getResultList wraps.
     */
    KWayOverallResults allAnswers = new KWayOverallResults(MAX_OVERALL_RESULTS);

    /**
     * Indexes of sentence answers in subtitle scopes, filled only when inheritSubTitleEnabled is
     * set; currentSubTitleIndex counts them and is reset for each document.
     */
    int[] subTitles = new int[MAX_SUBTITLES];

    int currentSubTitleIndex = 0;

    /**
     * With this on, the score of a title sentence at offset 0 moves into implicitDocScore instead
     * of standing as its own answer.
     */
    boolean inheritDocTitleEnabled = true;

    boolean inheritSubTitleEnabled = false;

    /**
     * Lets scores equal to the per-document threshold in, then orders equal scores by proximity,
     * length and position.
     */
    boolean documentTieBreakingEnabled = true;

    /**
     * Only reported in the parameters log event.
     */
    int scopeCutoffCount = 0;

    boolean documentAnswersEnabled = false;

    boolean useDynamicSCCacheEnabled = false;

    /**
     * Per slot match of the current document: frontStarts and frontEnds hold the range at the
     * cursor, pos the cursor into the match's ranges (-1 once used up), sizes the number of
     * ranges.
     */
    int[] frontStarts = new int[MAX_VECTORS];

    int[] frontEnds = new int[MAX_VECTORS];

    int[] pos = new int[MAX_VECTORS];

    int[] sizes = new int[MAX_VECTORS];

    /**
     * Gates the stderr debug output throughout scoring.
     */
    boolean uncommentEnabled = false;

    // Maps scscoring IDs to Scores
    int[] scScored = new int[MAX_SEARCH_COMPONENTS];

    /**
     * scScored holds, per scoring ID, the best slot score credited in the current scope; this
     * array holds the credits given to the whole document, from spanning matches and an inherited
     * title.
     */
    int[] scScoredForDoc = new int[MAX_SEARCH_COMPONENTS];

    /**
     * Credits per scoring ID within the open section, restarted from the document credits when a
     * new section opens.
     */
    int[] scScoredForSection = new int[MAX_SEARCH_COMPONENTS];

    /**
     * Credits per scoring ID for the document answer, kept over the whole document so a component
     * adds only its gain over earlier matches.
     */
    int[] scScoredForDocumentLevel = new int[MAX_SEARCH_COMPONENTS];

    /**
     * Best scores of the current document in descending order, with ties appended at the end;
     * maxDocAnswers holds the matching answers encoded as type << 28 | number.
     */
    int[] maxDocScores = new int[MAX_DOC_RESULTS];

    int[] maxDocAnswers = new int[MAX_DOC_RESULTS];

    /**
     * Number of used cells in maxDocScores; reset to 0 for each document.
     */
    int currMaxDocScoresCount;

    /**
     * Number of used cells in maxOverallScores; unlike the per-document count it grows across all
     * documents.
     */
    int currMaxOverallScoresCount;

    /**
     * Total scores of the best answers over all documents, descending; maxOverallAnswers holds
     * their indexes in allAnswers.
     */
    double[] maxOverallScores = new double[MAX_OVERALL_RESULTS];

    int[] maxOverallAnswers = new int[MAX_OVERALL_RESULTS];

    /**
     * Total score of the maxResults-th best overall answer once that many are held, else 0;
     * answers below it are skipped, and it is not reset between documents.
     */
    double minMaxTotalScore = 0.0;

    /**
     * Score a new answer must reach for the current document; -1 until maxResultsPerDoc answers
     * are held, and reset for each document.
     */
    int minMaxScore = -1;

    /**
     * Receives the four offset values of one answer from getOffsetInfo before they are passed to
     * allAnswers.add.
     */
    int[] info = new int[4];

    /**
     * Set when a match was scored at document or section level; only then is that answer type
     * considered after the scope scan.
     */
    boolean documentAnswerValid = false;

    boolean sectionAnswerValid = false;

    /**
     * Sets the maximum number of results. If negative, pulls in from the index
     * spec.
     * <p>
     * Also sets the maximum number of results PER DOCUMENT, if param set in
     * index spec.
     * <p>
     * 
     * @param maxResults
     *            the maximum number of results
     */
    private void setMaxResults(int maxResults) {
        // Only a negative request triggers the lookup. 0 is kept as given, and scoreResults then
        // releases the query without scoring.
        if (maxResults < 0) {
            try {
                this.maxResults = service().getParams().getMaxResults();
            } catch (IndexException e) {
                this.maxResults = 25;
            }
        } else {
            this.maxResults = maxResults;
        }
        try {
            // The per-document limit comes from the index parameters, with 1 when they cannot be
            // read.
            maxResultsPerDoc = service().getParams().getMaxResultsPerDoc();
        } catch (IndexException e) {
            maxResultsPerDoc = 1;
        }
    }

    private void setWeightedAverageDenominator(int maxResults) {
        // 2^maxResults - 1 is the sum of the weights 1, 2, 4, ... given to maxResults ranked
        // scores, so a list of equal scores s averages to s. Example: maxResults 3 gives 7 = 1 + 2
        // + 4.
        weightedAverageDenominator = Math.pow(2, maxResults) - 1;
    }

    /**
     * Transient, so a deserialized query fetches the service again through service().
     */
    transient IndexService service = null;

    private final IndexService service() throws IndexException {
        if (service == null) {
            service = Execution.context().index();
        }
        return service;
    }

    /**
     * Evaluates the search components and store the evaluation results if not
     * done already.
     * <p>
     * 
     * @throws IndexException
     *             thrown for any number of internal scoring errors
     */
    private final void evaluateIfNecessary() throws IndexException {
        // imlEvaluated is set inside evaluateIML before scoring starts, so if scoring throws,
        // later calls do not repeat the work.
        if (!imlEvaluated) {
            /****************************************************************
             * bail if no search components were passed in.
             ****************************************************************/
            if (searchComponents.size() == 0) {
                // Nothing is scored: currentResults stays null, so hasNext returns false.
                Execution.context().log().event(0, "INDEX_NO_INDEXES_TO_SEARCH");
                imlEvaluated = true;
                return;
            }
            maybeFireBegin();

            /****************************************************************
             * evaluate the IMLs (ie. MatchLites for each slot) from each SC.
             ****************************************************************/
            if (!verbose) {
                // evaluateIML must come first: it assigns scoring and collection IDs, computes the
                // normalizers and creates docResults and maxScores, which scoreResults reads.
                evaluateIML();
                scoreResults();
            } else {
                // In verbose mode the parameters are logged before evaluation and each phase is
                // timed.
                logParameters();
                long start = System.currentTimeMillis();
                evaluateIML();
                elapsed_IMLEval = System.currentTimeMillis() - start;

                start = System.currentTimeMillis();
                scoreResults();
                elapsed_scoringTotal = System.currentTimeMillis() - start;
            }

            /****************************************************************
             * union the IML matches of each collection and count the
             * navigation facets for that collection.
             ****************************************************************/
            try {

                // imlMatches holds, per collection name, the navigation-restricted slot matches
                // scanned by getCandidates; slots after its cutoff and the remaining IML never
                // enter it.
                Iterator i = imlMatches.keySet().iterator();
                while (i.hasNext()) {
                    String collection = (String) i.next();
                    // All slot matches of one collection are merged with MatchLite.union before
                    // facets are counted for that collection.
                    MatchLite allMatches = MatchLite.union((List) imlMatches.get(collection));
                    FacetContainer fc = Execution.context().navigation().getFacetContainer();
                    fc.count(-1, allMatches, collection, navigationCountNotComplete);
                }
            } catch (NavigationException e) {
                // Navigation failures are rethrown as IndexException, the only checked exception
                // this method declares.
                throw new IndexException(e);
            }
            if (verbose) {
                logTiming();
            }
            maybeFireComplete();
        }
    }

    /**
     * computes the search normalizers for each collection and sets the scoring
     * ID and the collection ID for each search component.
     * 
     * @throws IndexException
     *             thrown for any number of internal scoring errors
     */
    private final void computeSearchNormalizers() throws IndexException {
        // A collection's normalizer is the sum of topScore over its components plus maxBoost,
        // added once per collection. Example: title cap 2, section cap 1 and sentence cap 3 give
        // maxBoost 2 + 3 = 5; two components with top scores 10 and 6 give 10 + 5 + 6 = 21. Search
        // scores are divided by it in every later pass.
        normalizers = new TIntIntHashMap();
        // Marks collections that already got maxBoost; Trove's get returns 0 for an absent key,
        // which the <= 0 test below relies on.
        TIntIntHashMap boostAdditions = new TIntIntHashMap();
        // the maximum boost a collection can receive
        final int maxBoost = boostOccurInTitleMax + Math.max(boostReoccurInSectionMax, boostReoccurInSentenceMax);

        int n = 0;
        Iterator i = searchComponents.iterator();
        while (i.hasNext()) {
            SearchComponent sc = (SearchComponent) i.next();

            /****************************************************************
             * drop search components with an invalid importance
             ****************************************************************/
            SearchComponent.Importance bucket = sc.getImportance();
            // Components whose importance id is above REQUIRED's are logged and taken out of
            // searchComponents through the iterator.
            if (bucket.getId() > SearchComponent.Importance.REQUIRED.getId()) {
                Execution.context().log().event(0, "INDEX_SCORING_SEARCH_COMPONENT_WITH_INVALID_IMPORTANCE",
                        new Object[] { sc.getImportance(), sc.getCollectionName(), new Integer(sc.getRuleID()) });
                i.remove();
            }
            // Scoring IDs count up from 0 in sorted order; they index scScored and the other
            // per-component arrays of the scope pass.
            sc.setScoringID(n++);

            /****************************************************************
             * Initialize the search normalizers for each search component.
             ****************************************************************/
            int topScore = bucket.topScore();
            int collectionID = Execution.context().getUDS().getCollectionId(sc.getCollectionName());
            // 0 for a collection seen for the first time.
            int normalizer = normalizers.get(collectionID);
            sc.setCollectionID(collectionID);

            // add the boost factor to the maximum possible if haven't done
            // yet
            if (boostAdditions.get(collectionID) <= 0) {
                boostAdditions.put(collectionID, maxBoost);
                normalizers.put(collectionID, normalizer + topScore + maxBoost);
            } else {
                normalizers.put(collectionID, normalizer + topScore);
            }
        }
    }

    /**
     * Evaluates the IMLs in the search components and store them away in the
     * search components for quick access later (i.e. during result scoring).
     * 
     * @throws IndexException
     *             thrown for any number of internal scoring errors
     */
    private final void evaluateIML() throws IndexException {
        IndexLog.logInfoSearchComponents(searchComponents);
        // Runs before any IML is evaluated, since it sets the scoring and collection IDs the rest
        // of the work uses.
        computeSearchNormalizers();
        if (uncommentEnabled) {
            log(searchComponents, weights);
        }
        // Filled by evaluateIML(SearchComponent, ...), both now and later from
        // evaluateRemainingIML.
        evalSearchComponents = new ArrayList(searchComponents.size());
        /****************************************************************
         * evaluate the IMLs of the first importance category and add each
         * evaluated search component to the evalSearchComponents array.
         ****************************************************************/
        SearchComponent.Importance firstClass = ((SearchComponent) searchComponents.get(0))
                .getImportance();
        // Only the first importance class is evaluated here, with no document restriction; the
        // rest waits until candidates are known.
        evaluateIML(firstClass, null);

        /*
         * set up the tailSums (per collection) containing the maximum total
         * search score that is still possible.
         */
        tailSums = (TIntIntHashMap) normalizers.clone();

        // tailSums, cloned just above, starts equal to the normalizers and is lowered as
        // getCandidates consumes slots. maxScores and docResults map unique document IDs to the
        // running search score and to the DocumentResult.
        maxScores = new TIntIntHashMap();
        docResults = new TIntObjectHashMap();

        imlEvaluated = true;
    }

    /**
     * Evaluates every component from nextSC_iml on whose collection has a candidate, with its IML
     * restricted to the candidate document IDs. Components of other collections are passed over
     * for good, since nextSC_iml moves past them. Each evaluated component is appended to
     * evalSearchComponents beyond the position getCandidates reached, so collectRemainingMatches
     * picks up its slots.
     */
    private final void evaluateRemainingIML(TIntHashSet docsRestriction, TIntHashSet collections)
            throws IndexException {
        /****************************************************************
         * evaluate the remaining search components of the collections that
         * have candidates, restricted to the candidate documents.
         ****************************************************************/
        int skippedSCCount = 0;
        long start = System.currentTimeMillis();
        while (nextSC_iml < searchComponents.size()) {
            SearchComponent sc = (SearchComponent) searchComponents.get(nextSC_iml);
            if (!collections.contains(sc.getCollectionID())) {
                skippedSCCount++;
            } else {
                evaluateIML(sc, docsRestriction);
            }
            nextSC_iml++;
        }
        if (verbose) {
            elapsed_remainingIML += (System.currentTimeMillis() - start);
        }
    }

    /**
     * Evaluates the IMLs in all search components that have the given
     * importances and store them away in the search components for quick access
     * later (i.e. during result scoring).
     * 
     * @param scoreClass
     *            importance type to evaluate
     * 
     * @throws IndexException
     *             thrown for any number of internal scoring errors
     */
    private final void evaluateIML(SearchComponent.Importance scoreClass, TIntHashSet docsRestriction)
            throws IndexException {
        // Continues from the shared cursor nextSC_iml and stops at the first component of another
        // importance, leaving the cursor on it for evaluateRemainingIML.
        while (nextSC_iml < searchComponents.size()) {
            SearchComponent sc = (SearchComponent) searchComponents.get(nextSC_iml);
            if (!sc.getImportance().equalsType(scoreClass)) {
                break;
            }
            evaluateIML(sc, docsRestriction);
            nextSC_iml++;
        }
        SearchComponentSorter.sort(evalSearchComponents); // now the new search
        // components should be
        // ordered correctly
    }

    /**
     * Evaluates the IMLs in a single search component, storing them away in the
     * search component for quick access later (i.e. during result scoring).
     * 
     * @param sc
     *            the search component to evaluate
     * 
     * @throws IndexException
     *             thrown for any number of internal scoring errors
     */
    private final void evaluateIML(SearchComponent sc, TIntHashSet docsRestriction) throws IndexException {
        /****************************************************************
         * set up quick reference accessors to the search component's fields and
         * check the cache if caching is enabled for search components.
         ****************************************************************/
        Log logService = Execution.context().log();
        String collection = sc.getCollectionName();

        /****************************************************************
         * assign each slot to a new query result. Flag each slot's query
         * result to NULL when a previous slot has the same IML.
         ****************************************************************/
        List queries = sc.getEntries();

        /****************************************************************
         * if enabled, use the heuristic IML simplification technique
         ****************************************************************/
        if (reduceSCSlots) {
            // The reducer may return a different slot list; results are built parallel to it, and
            // slot positions become scores through importance.nthScore in getCandidates.
            queries = IMLReducer.reduceUnparsed(queries, language);
        }

        // The query cache must also implement SearchComponentCache. On a hit the cached slot list
        // is used as is, whatever document restriction this call was given.
        SearchComponentCache cache = (SearchComponentCache) Execution.context().getUDS().getQueryCache();
        List results = null;
        if (isSCCacheEnabled) {
            long scLoadStart = System.currentTimeMillis();
            results = cache.get(sc);
            elapsed_scCacheLoading += System.currentTimeMillis() - scLoadStart;
        }

        // Every slot gets one entry, null for a repeated IML, an empty IML, a failed evaluation or
        // no matching document, so entry n still belongs to slot n.
        if (results == null) {
            results = new ResultList(queries.size());
            sc.setResults(results);
            // IMLs already seen in this component; a repeat is not evaluated again and gets null.
            THashSet imls = new THashSet(10);
            for (int i = 0; i < queries.size(); i++) {
                String iml = (String) queries.get(i);
                if (imls.contains(iml)) { // skip IML if already seen
                    results.add(null);
                } else {
                    imls.add(iml);
                    // query result if the IML is not null.
                    if (iml == null || iml.length() == 0) {
                        results.add(null);
                    } else {
                        IndexQueryResult result = null;

                        try {
                            // At log severity 3 or more each slot evaluation is timed and logged
                            // with its document count.
                            if (logService.severity() >= 3) {
                                // timing info on component evaluation
                                long evalstart = -1;
                                long evalend = -1;
                                evalstart = System.currentTimeMillis();
                                if (docsRestriction != null) {
                                    result = service().evaluateUnscored(iml, collection, language, docsRestriction);
                                } else {
                                    result = service().evaluateUnscored(iml, collection, language);
                                }
                                int docCount = (result == null) ? 0 : result.getData().getDocumentCount();
                                evalend = System.currentTimeMillis();
                                IndexLog.debugSearchComponentIML(collection, sc, i, evalstart, evalend, docCount, 0);
                            } else {
                                if (docsRestriction != null) {
                                    result = service().evaluateUnscored(iml, collection, language, docsRestriction);
                                } else {
                                    result = service().evaluateUnscored(iml, collection, language);
                                }
                            }
                        } catch (BogusIndexException e) {
                            // A BogusIndexException ends the slot loop, leaving the list shorter
                            // than the slot list; the loops that read it stop at the list size.
                            break;
                        } catch (Exception e) { // we want to continue even if
                            // some of the IMLs throw
                            // exceptions
                            logIMLError(iml, sc, e);
                            // Any other failure is logged with the rule name and the slot is left
                            // empty, so one failing IML does not stop the query.
                            result = null;
                        }
                        if (result == null) {
                            results.add(null);
                        } else {
                            MatchLite data = result.getData();
                            int matchedDocCount = data.getDocumentCount();
                            if (matchedDocCount == 0) {
                                results.add(null);
                            } else {
                                results.add(result);
                                // keep the largest document count of the slots
                                if (matchedDocCount > sc.getMatchedDocumentCount()) {
                                    sc.setMatchedDocumentCount(matchedDocCount);
                                    ((ResultList) results).setDocCount(matchedDocCount);
                                }
                            }
                        }
                    }
                }
            }

            kway.subtract((ResultList) results);

            // Add the SC results to the SCCache
            if (isSCCacheEnabled) {
                // Results are cached under the component, including those computed under a
                // document restriction.
                cache.put(sc, results);
            }
        } else {
            scCache_hitCount++;
            sc.setResults(results);
            sc.setMatchedDocumentCount(((ResultList) results).getDocCount());
        }

        /****************************************************************
         * Add to the SCs that we have successfully evaluated.
         ****************************************************************/
        evalSearchComponents.add(sc);
    }

    /**
     * The rule name is looked up only for the log message; a DictionaryException leaves it null.
     */
    private void logIMLError(String iml, SearchComponent sc, Exception e) {
        String ruleName = null;

        try {
            ActionRule rule = Execution.context().rules().getRuleByID(sc.getRuleID());
            ruleName = rule.getName();
        } catch (DictionaryException de) {
            // the rule name is optional in the log message
        }

        Execution.context().log().event(0, "INDEX_ERROR_EVALUATING_IML", iml, ruleName, e);
    }

    /**
     * Thrown only to leave the nested component and slot loops of getCandidates at once. It is
     * caught right after them, and nextSC, nextSlot and docsScored keep the values they had, so
     * collectRemainingMatches can resume there.
     */
    private static final class ScoringCutoffReached extends Throwable {

        private static final long serialVersionUID = 8100L;

    }

    /**
     * return the maximum remaining sums.
     * 
     * @return the maximum remaining sum value
     */
    private final int getMaxTailSum() {
        // The largest tail over all collections, never below 0; getCandidates uses it so its bound
        // covers an unseen document from any collection.
        int[] values = tailSums.getValues();
        int max = 0;
        for (int i = 0; i < values.length; i++) {
            int value = values[i];
            if (value > max) {
                max = value;
            }
        }
        return max;
    }

    /**
     * Selects the candidate documents from the evaluated search components and
     * scores them.
     * 
     * @throws IndexException
     */
    private final void scoreResults() throws IndexException {
        // totalScored starts at 0, so this scores unless maxResults is 0 or less or no components
        // remain; otherwise the query is released.
        if (totalScored < maxResults && searchComponents.size() != 0) {
            List candidates = null;
            if (verbose) {
                long start = System.currentTimeMillis();
                candidates = getCandidates();
                elapsed_getCandidates = System.currentTimeMillis() - start;
                maybeFireCandidates(candidates, "CandidateSelection", elapsed_getCandidates);
                scoreCandidates(candidates);
            } else {
                candidates = getCandidates();
                scoreCandidates(candidates);
            }

            // Reset the position to the start of the list
            currentResult = 0;
            // currentResult indexes currentResults for hasNext and getNext.
            return;
        }
        release();
    } // scoreResults

    /**
     * Debug method.
     */
    private void dumpCandidates(List candidates) {
        if (uncommentEnabled) {
            System.err.println("" + candidates.size() + " Candidates");
            for (int i = 0; i < candidates.size(); i++) {
                DocumentResult dr = (DocumentResult) candidates.get(i);
                System.err.println("\t" + dr.toString());
            }
        }
    }

    /**
     * produces base^(exponent*(x-1)).
     * 
     * @param score
     *            the "x" value
     * @returns the scaled score
     */
    private double scaleScore(double score) {
        // Example with base 10 and exponent 10: a score of 1 stays 1, 0.9 becomes 10^-1 = 0.1 and
        // 0.8 becomes 0.01, so scores below 1 are spread apart exponentially.
        return Math.pow(rescaleBase, rescaleExponent * (score - 1));
    }

    /**
     * the returned collection of candidates should be scored and added
     * 
     * @param candidates
     * @throws IndexException
     */
    private final void scoreCandidates(List candidates) throws IndexException {
        // The steps depend on each other in this order: pass1 fixes the token tf-idf normalizer;
        // the candidate IDs and collections limit the remaining IML evaluation;
        // collectRemainingMatches adds those slots to the candidates' scores and slot matches;
        // pass2 needs the completed search scores and pass3 the completed slot matches. Both
        // branches run the same steps, the first one timed.
        if (verbose) {
            long start = System.currentTimeMillis();
            // pass1 returns its input list unchanged; it only updates the normalizer and sums.
            List remainder = scoreCandidates_pass1(candidates);
            elapsed_pass1_tfidf = System.currentTimeMillis() - start;
            maybeFireCandidates(remainder, "FirstScoringPass", elapsed_pass1_tfidf);
            TIntHashSet candidateIDs = new TIntHashSet();
            TIntHashSet candidateCollections = new TIntHashSet();
            getDocIDs(remainder, candidateIDs, candidateCollections);
            // now, evaluate the IMLs we didn't get to previously, limited to
            // the candidates and their collections
            evaluateRemainingIML(candidateIDs, candidateCollections);
            // When only the SC cache is being built the query stops here, with currentResults
            // still null.
            if (isDoingSCCCreation) {
                // nothing more to do when only creating the SC cache
                return;
            }
            collectRemainingMatches(candidateIDs);
            start = System.currentTimeMillis();
            scoreCandidates_pass2(remainder);
            elapsed_pass2_docScore = System.currentTimeMillis() - start;
            maybeFireCandidates(remainder, "SecondScoringPass", elapsed_pass2_docScore);

            start = System.currentTimeMillis();
            scoreCandidates_pass3(remainder);
            elapsed_pass3_scopes = System.currentTimeMillis() - start;
            maybeFireCandidates(remainder, "ThirdScoringPass", elapsed_pass3_scopes);
        } else {
            List remainder = scoreCandidates_pass1(candidates);
            // now, evaluate the IMLs we didn't get to previously, limited to
            // the candidates and their collections
            TIntHashSet candidateIDs = new TIntHashSet();
            TIntHashSet candidateCollections = new TIntHashSet();
            getDocIDs(remainder, candidateIDs, candidateCollections);

            evaluateRemainingIML(candidateIDs, candidateCollections);
            if (isDoingSCCCreation) {
                // nothing more to do when only creating the SC cache
                return;
            }
            collectRemainingMatches(candidateIDs);
            scoreCandidates_pass2(remainder);
            scoreCandidates_pass3(remainder);
        }

    }

    /**
     * Walks the evaluated components slot by slot, crediting each matching document with a slot
     * score once per component and keeping a lower bound, minScore, for it. Once maxResults
     * candidates exist it stops as soon as the n'th best lower bound reaches the best score an
     * unseen document could still get. Hypercommon slots are set aside and may add candidates
     * afterward; the result keeps the maxResults best plus those whose upper bound can still beat
     * them.
     */
    private final List getCandidates() throws IndexException {
        long start = System.currentTimeMillis();

        /*
         * the heap of minimum scores, for tracking which documents have scores
         * high enough to remain candidates
         */
        DoublePseudoHeap scoreHeap = new DoublePseudoHeap(maxResults);
        List candidates = new ArrayList();

        double docWeight = documentWeight;
        // upper bound of all the subscores except the search score
        double maxExceptSearch = 1 - weights.getSearch();
        // Collections with a regular slot match and collections with a hypercommon slot; their
        // difference decides whether hypercommon candidates are fetched.
        TIntHashSet collectionsWithCandidates = new TIntHashSet();
        TIntHashSet collectionsWithHypercommons = new TIntHashSet();

        try {
            // nextSC and nextSlot are fields, so after a cutoff they point at the component and
            // slot where scanning stopped.
            while (nextSC < evalSearchComponents.size()) {
                // get the next search component to look at
                SearchComponent sc = (SearchComponent) evalSearchComponents.get(nextSC);
                String collection = sc.getCollectionName();
                int collectionID = sc.getCollectionID();
                double searchNormalizer = normalizers.get(collectionID);

                SearchComponent.Importance importance = sc.getImportance();

                /*
                 * a document scores at most once for each search component
                 */
                docsScored = new TIntHashSet();

                // tailSum is this collection's remaining maximum, adjusted per slot and written
                // back; maxTailSum is taken once per component over all collections.
                int tailSum = tailSums.get(collectionID);
                int maxTailSum = getMaxTailSum();

                List slotMatches = sc.getResults();

                while (nextSlot < slotMatches.size()) {
                    // get the query result
                    IndexQueryResult result = (IndexQueryResult) slotMatches.get(nextSlot);

                    if (result != null) {
                        MatchLite slotResult = result.getData();
                        // The slot is narrowed to the navigation restriction and recorded in
                        // imlMatches for facet counting.
                        slotResult = getNavigationallyRestrictedResults(collection, slotResult, true);

                        // The score depends on the slot's position within the component's
                        // importance class.
                        int slotScore = importance.nthScore(nextSlot);

                        // Subtitle slots are flagged on their DocumentSlotMatch for the scope
                        // pass.
                        boolean isSubtitle = (result.getQuery().getType() == IMLExpressionType.SUBTITLE);

                        if (slotResult != null && !slotResult.isEmpty()) {

                            // slots matching at least the hyper-common threshold
                            // of documents are put aside
                            if (slotResult.getDocumentCount() >= hyperCommonThreshold) {
                                if (verbose) {
                                    Execution.context()
                                            .log()
                                            .event(3, "INDEX_SCORING_HYPER_COMMON_SLOT",
                                                    new Object[] { collection, new Integer(slotResult.getDocumentCount()),
                                                            new Integer(hyperCommonThreshold), sc.getEntry(nextSlot) });
                                }
                                /*
                                 * place aside this slot match to get its hits
                                 * later
                                 */
                                if (hyperCommonMatches == null) {
                                    hyperCommonMatches = new ArrayList();
                                }
                                // The component's docsScored set travels with the slot, so
                                // documents later credited from it still get this component's
                                // score at most once.
                                hyperCommonMatches.add(new SearchComponentSlotMatch(slotResult, sc, nextSlot, slotScore,
                                        docsScored));
                                collectionsWithHypercommons.add(sc.getCollectionID());
                                // Tail accounting: each consumed non-null slot lowers tailSum by
                                // one, and when the component ends the nextSlot steps are given
                                // back and its top score removed. Example: top score 10, three
                                // non-null slots, tail 25: 24, 23, 22, then + 3 - 10 = 15.
                                tailSum--;
                            } else {
                                // The bound for a document not yet seen is the best remaining
                                // search share plus 1 - search weight for all other subscores.
                                // Example: maxTailSum 20, normalizer 40 and search weight 0.5 give
                                // 20 / 40 * 0.5 + 0.5 = 0.75.
                                collectionsWithCandidates.add(sc.getCollectionID());
                                // max possible score of a document not seen yet
                                double maxPossibleNewScore = maxTailSum / searchNormalizer * weights.getSearch()
                                        + maxExceptSearch;
                                // The loop runs while getNextPos returns a non-negative position;
                                // the slot was checked non-empty above.
                                for (int mpos = 0; mpos >= 0; mpos = slotResult.getNextPos(mpos)) {
                                    int docID = slotResult.getDocId(mpos);
                                    // Only positive document IDs are credited.
                                    if (docID > 0) {

                                        boolean firstTime = false;
                                        DocumentResult doc = (DocumentResult) docResults.get(docID);
                                        // A document seen for the first time in any component gets
                                        // a DocumentResult and becomes a candidate.
                                        if (doc == null) {
                                            doc = new DocumentResult(collection, docID, 0, service());
                                            doc.slotMatches = new ArrayList();
                                            docResults.put(docID, doc);
                                            firstTime = true;
                                        }
                                        /*
                                         * track the slot matches for this
                                         * document
                                         */
                                        DocumentSlotMatch slotMatch = new DocumentSlotMatch(docID,
                                                slotResult.getRangeSet(mpos), sc, slotScore, isSubtitle);
                                        // Every hit of the slot is kept for scope scoring, even
                                        // when the document already got this component's score
                                        // from an earlier slot.
                                        doc.slotMatches.add(slotMatch);
                                        // compute the tf-idf only for the
                                        // configured rules and slot
                                        boolean doTFIDF = (Objects.equals(sc.getRuleID(), TFRuleIDKeyword)
                                                || Objects.equals(sc.getRuleID(), TFRuleIDNL))
                                                && slotScore == TFSlot;
                                        if (doTFIDF) {
                                            try {
                                                UnstructuredDataService uds = Execution.context().getUDS();
                                                // TF is the number of ranges of this slot in the
                                                // document and DF the slot's document count; with
                                                // document length and collection size they give a
                                                // tf-idf value added to the token sum. A failure is
                                                // logged and the document keeps its sum.
                                                int TF = slotMatch.getRangeSet().size();
                                                int DF = slotResult.getDocumentCount();
                                                int docLength = uds.getDocumentLength(docID);
                                                int totalDocs = uds.getTotalDocumentsInCollection(collectionID);
                                                doc.tokenTFIDFSum += uds.calculateTFIDF(TF, DF, docLength, totalDocs);
                                            } catch (Exception ex) {
                                                Execution.context().log().logStackTrace(ex);
                                            }
                                        }
                                        /*
                                         * partial scoring the first time we see
                                         * a document for this search component
                                         */
                                        if (!docsScored.contains(docID)) {
                                            // First hit of this component for the document: the
                                            // slot score is added once and the lower bound
                                            // refreshed.
                                            docsScored.add(docID);

                                            doc.searchScore += slotScore;

                                            // update the maxScores value for
                                            // the document
                                            maxScores.put(docID, doc.searchScore);

                                            // The highest single slot score, a floor for the best
                                            // scope answer the document can have.
                                            if (slotScore > doc.maxWeightedScopeSearchScore) {
                                                doc.maxWeightedScopeSearchScore = slotScore;
                                            }

                                            double previousMinScore = doc.minScore;
                                            // minScore takes the larger of the best single slot
                                            // and the whole search score scaled by documentWeight,
                                            // both normalized and weighted, then adds recency and
                                            // page rank. Example: normalizer 20, search weight
                                            // 0.5, best slot 8, search score 12, documentWeight
                                            // 0.6: 8 / 20 * 0.5 = 0.2 against 12 * 0.6 / 20 * 0.5
                                            // = 0.18, so 0.2 plus the other terms.
                                            doc.minScore = Math.max(doc.maxWeightedScopeSearchScore / searchNormalizer
                                                    * weights.getSearch(), maxScores.get(doc.doc) * docWeight
                                                    / searchNormalizer * weights.getSearch())
                                                    + doc.recency * weights.getRecency() + doc.ranking
                                                    * weights.getPageRank() * weights.getRelevance();
                                            if (firstTime) {
                                                candidates.add(doc);
                                            }
                                            // The heap swaps the document's old bound for its new
                                            // one.
                                            scoreHeap.replace(previousMinScore, doc.minScore);
                                            // stop when no new document can beat
                                            // the n'th best minimum score
                                            if (candidates.size() >= maxResults) {
                                                // min() gives the n'th best bound. Once it reaches
                                                // what an unseen document could score, no new
                                                // document can enter the top n, so the tail is
                                                // settled as at the end of a component and scanning
                                                // stops. Documents already seen may still rise; the
                                                // upper-bound filter below keeps those.
                                                double nthBestMinScore = scoreHeap.min();
                                                if (nthBestMinScore >= maxPossibleNewScore) {
                                                    tailSum += nextSlot;
                                                    tailSum -= importance.topScore();
                                                    tailSums.put(collectionID, tailSum);
                                                    throw new ScoringCutoffReached();
                                                }
                                            }
                                        }
                                    }
                                }

                                tailSum--;
                                tailSums.put(collectionID, tailSum);
                            }

                        } else {
                            // The slot became empty under the navigation restriction.
                            tailSum--;
                        }
                    }

                    // move onto the next slot in the search component
                    nextSlot++;
                }

                // End of the component: the per-slot steps are given back and the top score
                // removed, as traced above.
                tailSum += nextSlot;
                tailSum -= importance.topScore();
                tailSums.put(collectionID, tailSum);
                // now reset for the next search component
                nextSlot = 0;
                nextSC++;
            }

            // done with all the search components
            docsScored = new TIntHashSet();

        } catch (ScoringCutoffReached e) {
        }

        long cutoffElapsed = System.currentTimeMillis() - start;

        /* collect documents from the hyper-common matches if needed */
        collectionsWithHypercommons.removeAll(collectionsWithCandidates.toArray());
        // Collections that only had hypercommon slots, left after removing those with regular
        // candidates.
        TIntHashSet collectionsWithHypercommonButNoCandidates = collectionsWithHypercommons;
        // Hypercommon documents are needed when too few candidates exist, or when each collection
        // must answer and some collection only has hypercommon matches.
        boolean getHyperCommons = (collectionsWithHypercommonButNoCandidates.size() > 0 && requireAnswerForEachCollection)
                || candidates.size() < maxResults;
        if (getHyperCommons && hyperCommonMatches != null && hyperCommonMatches.size() > 0) {
            if (verbose) {
                start = System.currentTimeMillis();
                getHypercommonCandidates(candidates, collectionsWithHypercommonButNoCandidates);
                elapsed_getHypercommonCandidates = System.currentTimeMillis() - start;
            } else {
                getHypercommonCandidates(candidates, collectionsWithHypercommonButNoCandidates);
            }
        }

        candidateCount_initial = candidates.size();

        // After this sort the element at maxResults - 1 is read as the n'th best lower bound.
        Collections.sort(candidates, Scoring.DOCUMENT_RESULT_HEAP_COMPARATOR);

        // With fewer than maxResults candidates all are kept.
        if (candidates.size() < maxResults) {
            candidateCount_initial2 = candidates.size();
            return candidates;
        }
        double nthBestMinScore = ((DocumentResult) candidates.get(maxResults - 1)).minScore;

        /* keep the best candidates and those that could still beat them */
        ArrayList finalCandidates = new ArrayList();

        for (int i = 0; i < maxResults; i++) {
            finalCandidates.add(candidates.get(i));
        }

        // Beyond the top maxResults a candidate stays only if its upper bound beats the n'th best
        // lower bound. The bound assumes full tf-idf relevance and adds the collection's whole
        // remaining tail. Example: TFIDF weight 0.4 times relevance weight 0.5 = 0.2, no recency
        // or page rank, search score 6, tail 10, normalizer 40 and search weight 0.5 give 0.2 + 16
        // / 40 * 0.5 = 0.4.
        for (int i = maxResults; i < candidates.size(); i++) {
            DocumentResult doc = (DocumentResult) candidates.get(i);

            // The collection ID is derived from the unique document ID.
            int collectionID = ContentStoreHelper.getUniqueIdCollection(doc.doc);
            int tailSum = tailSums.get(collectionID);
            double searchNormalizer = normalizers.get(collectionID);
            double maxScore = weights.getTFIDF() * weights.getRelevance() + doc.recency * weights.getRecency()
                    + doc.ranking * weights.getPageRank() * weights.getRelevance() + (doc.searchScore + tailSum)
                    / searchNormalizer * weights.getSearch();
            if (nthBestMinScore < maxScore) {
                finalCandidates.add(doc);
            }
        }

        candidateCount_initial2 = finalCandidates.size();
        return finalCandidates;
    }

    /*
     * adds the documents of the hyper-common slot matches to the candidates:
     * the first slot match, or, if an answer is required for each collection,
     * the first slot match of each collection lacking candidates.
     */
    private final void getHypercommonCandidates(List candidates,
            TIntHashSet collectionsWithHypercommonButNoCandidates) throws IndexException {
        // Sorted by the natural order of SearchComponentSlotMatch. Without the per-collection
        // requirement only the first slot is used; with it, the first slot of each collection,
        // limited to collections lacking regular candidates when there are any.
        Collections.sort(hyperCommonMatches);

        List slots = new ArrayList();
        if (!requireAnswerForEachCollection) {
            slots.add(hyperCommonMatches.get(0));
        } else {
            TIntHashSet collections = new TIntHashSet();
            for (int i = 0; i < hyperCommonMatches.size(); i++) {
                SearchComponentSlotMatch slot = (SearchComponentSlotMatch) hyperCommonMatches.get(i);
                int collection = slot.sc.getCollectionID();
                if (!collections.contains(collection)
                        && (collectionsWithHypercommonButNoCandidates.size() == 0 || collectionsWithHypercommonButNoCandidates
                                .contains(collection))) {
                    collections.add(collection);
                    slots.add(slot);
                }
            }
        }

        for (int i = 0; i < slots.size(); i++) {
            SearchComponentSlotMatch slotMatch = (SearchComponentSlotMatch) slots.get(i);
            MatchLite match = slotMatch.match;
            if (match.isEmpty()) {
                continue;
            }
            // Unlike getCandidates, every document of the slot is added, with no cutoff, no
            // minScore update and no tail change; the slot score is credited once per component
            // through the stored docsScored set.
            for (int mpos = 0; mpos >= 0; mpos = match.getNextPos(mpos)) {
                int docID = match.getDocId(mpos);
                boolean firstTime = false;
                DocumentResult doc = (DocumentResult) docResults.get(docID);
                if (doc == null) {
                    doc = new DocumentResult(slotMatch.sc.getCollectionName(), docID, 0, service());
                    doc.slotMatches = new ArrayList();
                    docResults.put(docID, doc);
                    firstTime = true;
                }
                /* add to known matches of this document */
                DocumentSlotMatch sm = new DocumentSlotMatch(docID, match.getRangeSet(mpos), slotMatch.sc,
                        slotMatch.slotScore, false);
                doc.slotMatches.add(sm);
                if (!slotMatch.docsScored.contains(docID)) {
                    slotMatch.docsScored.add(docID);
                    doc.searchScore += slotMatch.slotScore;
                    maxScores.put(docID, doc.searchScore);
                }

                if (firstTime) {
                    candidates.add(doc);
                }
            }
        }
    }

    /**
     * This returns the intersection of the passed in match and the navigation
     * results for this collection, if it is navigationally restricted.
     * 
     * @param collection
     * @param m
     *            the slot match
     * @param addToMatches
     *            true if this should count for navigationally restricted
     *            results; false otherwise
     * @return m restricted to the navigation results or just the passed in
     *         results
     */
    private MatchLite getNavigationallyRestrictedResults(String collection, MatchLite m, boolean addToMatches) {
        MatchLite result = m;
        // Without a restriction for the collection the match is returned unchanged; otherwise its
        // overlap with the restriction.
        if (candidateRangeResults != null && candidateRangeResults.get(collection) != null) {
            result = m.overlap((MatchLite) candidateRangeResults.get(collection));
        }
        // Only getCandidates passes true, so only slots it scans count toward navigation facets.
        if (addToMatches) {
            ArrayList l = (ArrayList) imlMatches.get(collection);
            if (l == null) {
                l = new ArrayList();
                imlMatches.put(collection, l);
            }
            l.add(result);
        }
        return result;
    }

    /**
     * Called after the first scoring pass. Collects the slot matches not yet
     * considered (including hyper-common ones) for the candidate documents.
     * 
     * @param limit
     *            the candidate documents
     */
    private final void collectRemainingMatches(TIntHashSet limit) throws IndexException {
        // Resumes where getCandidates stopped: the component at nextSC from slot nextSlot with the
        // docsScored set already in use for it, each later component from slot 0 with a fresh set.
        // Hypercommon slots follow with their own sets. Only candidate documents are credited, and
        // these slots do not count for facets.
        int s = nextSlot;
        for (int i = nextSC; i < evalSearchComponents.size(); i++) {
            SearchComponent sc = (SearchComponent) evalSearchComponents.get(i);
            List slotMatches = sc.getResults();
            SearchComponent.Importance importance = sc.getImportance();
            for (; s < slotMatches.size(); s++) {
                int slotScore = importance.nthScore(s);
                IndexQueryResult result = (IndexQueryResult) slotMatches.get(s);
                if (result != null) {
                    boolean isSubtitle = result.getQuery().getType() == IMLExpressionType.SUBTITLE;
                    MatchLite slotResult = result.getData();
                    slotResult = getNavigationallyRestrictedResults(sc.getCollectionName(), slotResult, false);
                    if (slotResult != null) {
                        collectRemainingMatches(limit, slotResult, s, slotScore, sc, docsScored, isSubtitle);
                    }
                }
            }
            s = 0;
            docsScored = new TIntHashSet();
        }
        if (hyperCommonMatches != null) {
            Iterator i = hyperCommonMatches.iterator();
            while (i.hasNext()) {
                SearchComponentSlotMatch match = (SearchComponentSlotMatch) i.next();
                collectRemainingMatches(limit, match.match, match.slot, match.slotScore, match.sc, match.docsScored,
                        false);
            }
        }
    }

    /**
     * Adds the slot's hits on candidate documents present in docResults and raises their search
     * score by the slot score once per component, tracked in the given set. Example: maxScores 12
     * and slot score 4 make both maxScores and searchScore 16.
     */
    private final void collectRemainingMatches(TIntHashSet limit, MatchLite slotResult, int slot, int slotScore,
            SearchComponent sc, TIntHashSet docsScored, boolean isSubtitle) throws IndexException {
        if (slotResult.isEmpty()) {
            return;
        }
        for (int mpos = 0; mpos >= 0; mpos = slotResult.getNextPos(mpos)) {
            int docID = slotResult.getDocId(mpos);
            if (limit.contains(docID)) {
                DocumentResult doc = (DocumentResult) docResults.get(docID);
                if (doc != null) {
                    if (doc.slotMatches == null) {
                        doc.slotMatches = new ArrayList();
                    }
                    DocumentSlotMatch slotMatch = new DocumentSlotMatch(docID, slotResult.getRangeSet(mpos), sc,
                            slotScore, isSubtitle);
                    doc.slotMatches.add(slotMatch);
                    if (!docsScored.contains(docID)) {
                        docsScored.add(docID);
                        int maxScore = maxScores.get(docID) + slotScore;
                        maxScores.put(docID, maxScore);
                        doc.searchScore = maxScore;
                    }
                }
            }
        }
    }

    /**
     * Fills the two sets with the candidates' unique document IDs and the collections derived from
     * them.
     */
    private final void getDocIDs(List candidates, TIntHashSet docs, TIntHashSet collections) {
        for (int i = 0; i < candidates.size(); i++) {
            DocumentResult doc = (DocumentResult) candidates.get(i);
            docs.add(doc.doc);
            collections.add(ContentStoreHelper.getUniqueIdCollection(doc.doc));
        }
    }

    /**
     * Returns the list unchanged; with tf-idf on it only raises tokenTFIDFNormalizer to the
     * largest token sum among the candidates.
     */
    private final List scoreCandidates_pass1(List candidates) throws IndexException {
        if (!tfidfEnabled || tfidfContributors == null) {
            return candidates;
        }
        boolean tokenRelevanceEnabled = weights.getTokenRelevance() > 0;
        boolean stemRelevanceEnabled = weights.getStemRelevance() > 0;
        boolean conceptRelevanceEnabled = weights.getSenseRelevance() > 0;
        for (int i = 0; i < candidates.size(); i++) {
            DocumentResult doc = (DocumentResult) candidates.get(i);
            computeTFIDFSum(doc, tokenRelevanceEnabled, stemRelevanceEnabled, conceptRelevanceEnabled);
        }
        return candidates;
    }

    /**
     * updates the token tf-idf normalizer with the document's token tf-idf
     * sum, or clears that sum if token relevance is disabled.
     * 
     * @throws IndexException
     */
    private final void computeTFIDFSum(DocumentResult doc, boolean tokenRelevanceEnabled, boolean stemRelevanceEnabled,
            boolean conceptRelevanceEnabled) throws IndexException {
        // With token relevance off the document's token sum is zeroed.
        if (tokenRelevanceEnabled) {
            if (doc.tokenTFIDFSum > tokenTFIDFNormalizer) {
                tokenTFIDFNormalizer = doc.tokenTFIDFSum;
            }
        } else {
            doc.tokenTFIDFSum = 0;
        }
    }

    private final double computeStemTFIDF(DocumentResult doc) throws IndexException {
        double stemSum = 0;
        for (int i = 0; i < tfidfContributors.stems.size(); i++) {
            WeightedTFIDFContributorSet.StemEntry entry = (WeightedTFIDFContributorSet.StemEntry) tfidfContributors.stems
                    .get(i);
            int dfSum = 0;
            int dfMax = 0;
            TIntIterator it = entry.expansion.iterator();
            while (it.hasNext()) {
                int token = it.next();
                int df = 0;
                try {
                    Execution.context().getUDS().getDocumentFrequency(token);
                } catch (Exception ex) {
                }
                if (df > dfMax) {
                    dfMax = df;
                }
                dfSum += df;
            }
        }
        stemSum /= doc.docLengthSquareRoot;
        return stemSum;
    }

    /**
     * Computes each candidate's full score without proximity and its lower bound, then sorts the
     * candidates and keeps the first maxResults plus every following one until the first whose
     * score falls below the n'th best lower bound.
     */
    private final void scoreCandidates_pass2(List candidates) throws IndexException {
        boolean relevanceEnabled = weights.getRelevance() > 0;
        double docWeight = documentWeight;
        DoublePseudoHeap minHeap = new DoublePseudoHeap(maxResults);
        for (int i = 0; i < candidates.size(); i++) {
            DocumentResult doc = (DocumentResult) candidates.get(i);
            // The normalizer is an int here, so the search score is cast to double below to avoid
            // integer division.
            int searchNormalizer = normalizers.get(ContentStoreHelper.getUniqueIdCollection(doc.doc));
            if (relevanceEnabled) {
                computeRelevance(doc);
            } else {
                doc.relevance = 0.0;
            }
            double relevanceAndRecency = doc.relevance * weights.getRelevance() + doc.recency * weights.getRecency();
            doc.score = relevanceAndRecency + (double) doc.searchScore / searchNormalizer * weights.getSearch();
            // note that proximity is missing in the computation just done ...
            doc.minScore = relevanceAndRecency
                    + Math.max(
                            doc.maxWeightedScopeSearchScore / searchNormalizer
                                    * weights.getSearch(),
                            maxScores.get(doc.doc) * docWeight / searchNormalizer * weights.getSearch());
            // Every candidate's bound is added; min() then yields the n'th best, as noted below.
            minHeap.add(doc.minScore);
        }
        // Natural order of DocumentResult; the cut below assumes the best scores come first.
        Collections.sort(candidates);
        int cutoffPos;
        double nthBestMin = minHeap.min(); /* fetches the n'th min */
        // Example: maxResults 2, sorted scores 0.9, 0.8, 0.7, 0.4 and n'th best bound 0.5:
        // position 2 holds 0.7 and stays, position 3 holds 0.4 and the loop stops, so only the
        // last is dropped. With fewer than maxResults candidates nothing is dropped.
        for (cutoffPos = maxResults; cutoffPos < candidates.size(); cutoffPos++) {
            DocumentResult doc = (DocumentResult) candidates.get(cutoffPos);
            if (doc.score < nthBestMin) {
                break;
            }
        }
        /* discard the "cutoffPos"th element and on ... */
        while (candidates.size() > cutoffPos) {
            candidates.remove(candidates.size() - 1);
        }
        candidateCount_pass2 = candidates.size();
    }

    private final void computeRelevance(DocumentResult doc) {
        // Each tf-idf sum is divided by its normalizer and weighted, the total is weighted by the
        // TFIDF weight and page rank is added. Example: token sum 3 with normalizer 6, token
        // weight 1 and the other weights 0 give tfidf 0.5, so relevance is 0.5 * TFIDF weight +
        // ranking * page rank weight.
        double tfidf = doc.tokenTFIDFSum / tokenTFIDFNormalizer * weights.getTokenRelevance() + doc.stemTFIDFSum
                / stemTFIDFNormalizer * weights.getStemRelevance() + doc.conceptTFIDFSum / conceptTFIDFNormalizer
                * weights.getSenseRelevance();
        doc.relevance = tfidf * weights.getTFIDF() + doc.ranking * weights.getPageRank();
    }

    /**
     * For a descending array, scans from the second-to-last cell toward the front and returns one
     * past the first cell holding a larger score, or 0 when none does; the last cell is not
     * compared because an insertion pushes it out. Example: [0.9, 0.6, 0.3] with 0.7 returns 1.
     */
    private int getScorePosition(double score, double[] rankedScores) {
        for (int i = rankedScores.length - 2; i >= 0; i--) {
            if (rankedScores[i] > score) {
                return i + 1;
            }
        }
        return 0;
    }

    /** weighted average of the ranked scores with the score inserted at entryPos */
    private double estimateResultSetScore(double score, int entryPos, double[] rankedScores) {
        // Computes the weighted average the ranked list would have with the score at entryPos and
        // the last entry pushed out; weights double from the back. Example: [0.9, 0.6, 0.3] with
        // 0.7 at 1 gives (1 * 0.6 + 2 * 0.7 + 4 * 0.9) / 7 = 0.8.
        double sum = 0.0;
        int power = 1;
        for (int i = rankedScores.length - 2; i >= entryPos; i--) {
            sum += power * rankedScores[i];
            power <<= 1;
        }
        sum += power * score;
        power <<= 1;
        for (int i = entryPos - 1; i >= 0; i--) {
            sum += power * rankedScores[i];
            power <<= 1;
        }
        return sum / weightedAverageDenominator;
    }

    /**
     * @return the current results score
     */
    private double updateRankedScores(double score, double[] rankedScores) {
        // Inserts the score in place, shifting the rest down and dropping the last, then returns
        // the same weighted average; the example above leaves [0.9, 0.7, 0.6] and returns 0.8. The
        // int weights stay exact only up to 31 entries.
        int entryPos = getScorePosition(score, rankedScores);
        double prevScore = score, temp;
        for (int i = entryPos; i < rankedScores.length; i++) {
            temp = rankedScores[i];
            rankedScores[i] = prevScore;
            prevScore = temp;
        }
        // compute the result score
        double sum = 0.0;
        int power = 1;
        for (int i = rankedScores.length - 1; i >= 0; i--) {
            sum += power * rankedScores[i];
            power <<= 1;
        }
        return sum / weightedAverageDenominator;
    }

    /**
     * Scores the scopes of each candidate in order into the shared overall answer arrays, then
     * blends in proximity, sorts the overall answers and exports the best maxResults.
     */
    private final void scoreCandidates_pass3(List candidates) throws IndexException {
        currentResults = new ArrayList(candidates.size());
        DoublePseudoHeap minHeap = new DoublePseudoHeap(maxResults);
        UnstructuredDataService uds = Execution.context().getUDS();

        for (int i = 0; i < candidates.size(); i++) {
            DocumentResult doc = (DocumentResult) candidates.get(i);
            if (currentResults.size() >= maxResults && doc.score <= minHeap.min()) {
                break;
            }
            // finalPass_scoreScopesKway walks the slot matches in this comparator's order.
            Collections.sort(doc.slotMatches, Scoring.DOC_SLOT_MATCH_COMPARATOR);

            DocumentStructure ds = null;
            try {
                ds = uds.getDocumentStructure(doc.doc);
            } catch (UnstructuredDataException ude) {
                throw new IndexException(ude);
            }

            // A candidate without document structure is logged and skipped, so it contributes no
            // answers.
            if (ds == null) {
                Execution.context().log()
                        .event(0, "INDEX_MISSING_SCOPE_TREE", new Integer(doc.doc), doc.collectionName);
            } else {
                scoreCount_docs++;
                // The candidate's position i is passed on and stored with its answers.
                finalPass_scoreScopesKway(i, doc, ds);
            }
        } // end of main for loop

        if (uncommentEnabled) {
            System.err.println("FINAL ANSWERS BEFORE PROXIMITY");
            System.err.println("currMaxOverallScoresCount " + currMaxOverallScoresCount);
            System.err.println(allAnswers.toString());
        }
        /** apply the proximity subscore **/
        if (proximityEnabled) {
            // Blends proximity into each overall answer's total: new = (1 - p) * score + p *
            // proximity. Example: weight 0.2, score 0.6 and proximity 0.9 give 0.48 + 0.18 = 0.66.
            // Proximity from tie-breaking is reused when cached for that answer.
            Proximity.KWayMatches matches = new Proximity.KWayMatches(allAnswers, candidates);

            for (int i = 0; i < currMaxOverallScoresCount; i++) {
                int index = maxOverallAnswers[i];
                // -1 marks a cell taken by an answer that had no offsets.
                if (index == -1) {
                    continue;
                }

                float proximity = 0;
                if (computedProximities.containsKey(index)) {
                    proximity = computedProximities.get(index);
                } else {
                    matches.setAnswerIndex(maxOverallAnswers[i]);
                    proximity = Proximity.getProximity(matches, 1, false, proximityExponent);
                    proximity = Proximity.normalizeProximity(proximity, proximityExponent);
                }

                double score = allAnswers.getTotalScore(index);
                double newScore = (1 - weights.getProximity()) * score + weights.getProximity() * proximity;
                allAnswers.setTotalScore(index, newScore);
            }
        }

        if (uncommentEnabled) {
            System.err.println("FINAL ANSWERS AFTER PROXIMITY");
            System.err.println(allAnswers.toString());
        }

        /* sort all answers response */
        Integer[] toSortArray = new Integer[currMaxOverallScoresCount];
        // Indexes of non-empty cells are collected, trimmed to their count and sorted by total
        // score, ties by earlier start and then earlier end.
        int insertIndex = 0;

        for (int i = 0; i < currMaxOverallScoresCount; i++) {
            if (maxOverallAnswers[i] >= 0) {
                toSortArray[insertIndex++] = new Integer(maxOverallAnswers[i]);
            }
        }

        // skipped (-1) answers leave empty entries at the end; drop them
        // before sorting
        if (insertIndex < currMaxOverallScoresCount) {
            Integer[] newOne = new Integer[insertIndex];
            System.arraycopy(toSortArray, 0, newOne, 0, insertIndex);
            toSortArray = newOne;
        }

        Arrays.sort(toSortArray, new ScoreLocationComparator(uds));

        // The sorted indexes are written back over the front of maxOverallAnswers.
        for (int i = 0; i < toSortArray.length; i++) {
            maxOverallAnswers[i] = (toSortArray[i]).intValue();
        }

        // At most maxResults answers are exported.
        int cutoff = Math.min(maxResults, currMaxOverallScoresCount);

        if (testDriveVerbosity) {
            // Test drive mode exports full result objects into currentResults and then attaches
            // each result's implicit matches: whole-document spans from
            // implicitSearchComponentsPerDoc and title spans from the offset list, stored as
            // triples of slot match, start and end.
            allAnswers.exportBestResults(maxOverallAnswers, cutoff, currentResults, candidates, searchComponents,
                    service, weights, normalizers, testDriveVerbosity);
            for (int i = 0; i < currentResults.size(); i++) {
                // this debugging information is optional ...
                ScoringResultLite r = (ScoringResultLite) currentResults.get(i);
                r.normalizeProximity(proximityExponent, 1);
                ArrayList scs = (ArrayList) implicitSearchComponentsPerDoc.get(r.getUniqueID());
                try {
                    DocumentStructure ds = uds.getDocumentStructure(r.getUniqueID());
                    for (int j = 0; j < scs.size(); j++) {
                        DocumentSlotMatch dsm = (DocumentSlotMatch) scs.get(j);
                        SimpleScoredRange ssr = new SimpleScoredRange(ds.start(), ds.end(), dsm.sc);
                        ssr.setIsScoringContributor(true);
                        ssr.setScore(dsm.slotScore);
                        r.addImplicitMatch(ssr);
                    }
                } catch (UnstructuredDataException e) {
                    throw new IndexException(e);
                }

                scs = (ArrayList) implicitSearchComponentOffsetsPerDoc.get(r.getUniqueID());
                try {
                    int count = scs.size() / 3;
                    for (int j = 0; j < count; j++) {
                        DocumentSlotMatch dsm = (DocumentSlotMatch) scs.get(j * 3);
                        int l_start = ((Integer) scs.get(j * 3 + 1)).intValue();
                        int l_end = ((Integer) scs.get(j * 3 + 2)).intValue();
                        SimpleScoredRange ssr = new SimpleScoredRange(l_start, l_end, dsm.sc);
                        ssr.setIsScoringContributor(true);
                        ssr.setScore(dsm.slotScore);
                        r.addImplicitMatch(ssr);
                    }
                } catch (Exception e) {
                    throw new IndexException(e);
                }
            }
        } else {
            // replace all the answers with only the KWay results that will be returned
            allAnswers = allAnswers.exportBestResults(maxOverallAnswers, cutoff);

            allAnswers.setRawMatchScores(candidates, cutoff);

            if (uncommentEnabled) {
                System.err.println("FINAL ANSWERS AFTER EXPORT");
                System.err.println(allAnswers.toString());
            }
        }
    }

    /**
     * Adds the index of an answer that matched a subtitle to the subtitle int
     * array, growing the array when full.
     */
    void addSubTitle(int answerId) {
        // Doubles the capacity when full, for example from 100 to 200 cells, copying the old
        // entries.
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
     * Every key maybeFireTiming puts into its TimingResults event appears in this list.
     */
    public final static String[] TIMING_PROPERTIES = { "Time-IML", "Time-getCandidates",
            "Time-getHypercommonCandidates", "Time-TFIDF", "Time-Document Scores", "Time-Scope Scoring",
            "Time-Result Conversion", "Time-Scope Retrieval", "Time-Scope Loading", "Time-Scope Cutoff",
            "Time-Scoring Total", "Time-SC Cache Loading", "DocCount-Initial", "DocCount-Pass1", "DocCount-Pass2",
            "Heuristic Cutoff", "Scopes Retrieved", "Scopes Scored", "Docs Scored", "SC Cache Hit Count", "SC Count" };

    /**
     * @param answerType
     *            the type of answer to insert (0=sentence, 1=section,
     *            2=document)
     * @param answerNumber
     *            the (raw, i.e. no encoding type shift) answer number
     * @param currentScore
     * @return false if the answer could not be added because the array is full
     */
    private boolean insertAnswer(int answerType, int answerNumber, int currentScore) {
        // The type goes into bit 28 and up and the number into the low 28 bits, so numbers must
        // stay below 2^28. Example: type 1, number 5 encode as 0x10000005.
        int encodedAnswer = (answerType << 28) | answerNumber;
        // A score other than the threshold is inserted in descending order before any equal
        // scores; a score equal to the threshold is appended as a tie. Callers have already
        // dropped scores below the threshold.
        if (currentScore != minMaxScore) {
            int insertPoint = currMaxDocScoresCount;
            for (int k = 0; k < currMaxDocScoresCount; k++) {
                if (maxDocScores[k] <= currentScore) {
                    insertPoint = k;
                    break;
                }
            }

            int tieCutoffScore = maxDocScores[insertPoint];
            int shiftEndPoint = currMaxDocScoresCount;
            // Past the maxResultsPerDoc cut, the shift stops after the first group of equal lower
            // scores, so cells past that group are dropped.
            for (int k = insertPoint + 1; k < currMaxDocScoresCount; k++) {
                if (maxDocScores[k] < tieCutoffScore) {
                    /* found where a new tie begins ... */
                    if (k + 1 >= maxResultsPerDoc) {
                        /* past the cutoff: keep only this tie */
                        int tcs = maxDocScores[k];
                        for (; (k < currMaxDocScoresCount && maxDocScores[k] == tcs); k++)
                            ;
                        shiftEndPoint = k; /* we use this as end point */
                        break;
                    }
                }
            }

            // The shift never writes beyond the array; when it is full, the last cell is lost.
            if (shiftEndPoint >= maxDocScores.length) {
                shiftEndPoint = maxDocScores.length - 1;
            }

            // shift down the answer arrays to make room
            for (int k = shiftEndPoint - 1; k >= insertPoint; k--) {
                maxDocScores[k + 1] = maxDocScores[k];
                maxDocAnswers[k + 1] = maxDocAnswers[k];
            }

            maxDocScores[insertPoint] = currentScore;
            maxDocAnswers[insertPoint] = encodedAnswer;
            currMaxDocScoresCount = shiftEndPoint + 1;

            // now change minMaxScore if necessary
            if (currMaxDocScoresCount < maxResultsPerDoc) {
                minMaxScore = -1;
            } else {
                minMaxScore = maxDocScores[maxResultsPerDoc - 1];
                currMaxDocScoresCount = maxResultsPerDoc;
                return true;
            }
        } else {
            // Returns false when the tie cannot be stored, which ends the scope scan of the
            // document.
            if (currMaxDocScoresCount >= maxDocScores.length) {
                return false; // terminate the scope search for this document
            }
            maxDocScores[currMaxDocScoresCount] = currentScore;
            maxDocAnswers[currMaxDocScoresCount] = encodedAnswer;
            currMaxDocScoresCount++;
        }
        return true;
    }

    /**
     * Orders overall answer indexes by descending total score; equal scores put the earlier start
     * first and, at the same start, the smaller end. A lookup failure treats the two as equal.
     */
    class ScoreLocationComparator implements Comparator {
        protected UnstructuredDataService uds;

        public ScoreLocationComparator(UnstructuredDataService uds) {
            this.uds = uds;
        }

        public int compare(Object o1, Object o2) {
            int idx1 = ((Integer) o1).intValue();
            int idx2 = ((Integer) o2).intValue();
            double score1 = IncrementalScoringQuery.this.allAnswers.getTotalScore(idx1);
            double score2 = IncrementalScoringQuery.this.allAnswers.getTotalScore(idx2);
            if (score1 > score2) {
                return -1;
            } else if (score1 < score2) {
                return 1;
            } else {
                try {
                    /**
                     * in case the scores tied, prefer the answers where the
                     * start location was earlier ... if the start location was
                     * the same, prefer the shorter answer.
                     */
                    DocumentStructureFinder f1 = allAnswers.getFinder(idx1, uds);
                    DocumentStructureFinder f2 = allAnswers.getFinder(idx2, uds);

                    int start1 = f1.start();
                    int start2 = f2.start();
                    if (start1 == start2) {
                        // get the shorter length reference as first ...
                        return f1.end() - f2.end();
                    } else {
                        // get the regular start ordering ...
                        return start1 - start2;
                    }
                } catch (UnstructuredDataException e) {
                    return 0;
                } catch (IndexException e) {
                    return 0;
                }
            }
        }
    }

    /**
     * Merges the document's slot match ranges in document order, maps each leading range to its
     * scope and scores sentences, sections and the whole document, giving each component only its
     * gain over its best credit so far in that scope. The best scope answers of the document are
     * kept in maxDocScores, tie-broken, and then pushed into the overall answer arrays. Returns
     * whether any overall answer exists.
     */
    private final boolean finalPass_scoreScopesKway(int candidateIdx, /* index in candidates */
    DocumentResult doc, /* contains the doc & slotMatch info */
    DocumentStructure ds) throws IndexException { /* doc structure */
        int slotCount = doc.slotMatches.size();
        int currentScore = 0;
        int currentAnswer = -1;
        int currentSectionStart = -1;
        int currentSectionEnd = -1;
        int sectionId = -1;
        // Per-document state held in fields is reset here: the threshold and count of kept
        // answers, and below the answer stores and section tracking.
        minMaxScore = -1;
        currMaxDocScoresCount = 0;

        int collectionID = ContentStoreHelper.getUniqueIdCollection(doc.doc);
        int searchNormalizer = normalizers.get(collectionID);

        /*
         * grow the per search component arrays if needed
         */
        int numSearchComponents = searchComponents.size();
        // Arrays indexed by scoring ID grow to the component count; their old contents are not
        // kept, since they are refilled for each document.
        if (numSearchComponents > MAX_SEARCH_COMPONENTS) {
            MAX_SEARCH_COMPONENTS = numSearchComponents;
            scScored = new int[MAX_SEARCH_COMPONENTS];
            scScoredForDoc = new int[MAX_SEARCH_COMPONENTS];
            scScoredForDocumentLevel = new int[MAX_SEARCH_COMPONENTS];
            scScoredForSection = new int[MAX_SEARCH_COMPONENTS];
        }

        if (slotCount > MAX_VECTORS) {
            MAX_VECTORS = slotCount;
            frontStarts = new int[MAX_VECTORS];
            frontEnds = new int[MAX_VECTORS];
            pos = new int[MAX_VECTORS];
            sizes = new int[MAX_VECTORS];
        }

        docAnswers.reset();
        sectionAnswers.reset();
        documentLevelAnswer.reset();
        documentAnswerValid = false;
        sectionAnswerValid = false;

        currentSectionStart = -1;
        currentSectionEnd = -1;
        currentSubTitleIndex = 0;

        if (uncommentEnabled) {
            System.err.println(doc.doc + ": DOCUMENT RESULT:\n" + doc.toString());
            System.err.println(doc.doc + ": DOCUMENT STRUCTURE:\n" + ds.prettyPrint());
        }

        DocumentStructureFinder finder = ds.finder();

        // Cursors start at each slot match's first range; ignored slot matches start exhausted at
        // -1.
        for (int index = 0; index < slotCount; index++) {
            DocumentSlotMatch sm = (DocumentSlotMatch) doc.slotMatches.get(index);
            RangeSetLite ranges = sm.ranges;
            if (sm.ignore) {
                pos[index] = -1;
            } else {
                pos[index] = 0;
            }
            sizes[index] = ranges.size();
            frontStarts[index] = 0;
            frontEnds[index] = 0;
        }

        int startDoc = ds.start();
        int endDoc = ds.end();

        // First pass: consume all of the matches that span the whole
        // document
        int implicitDocScore = 0;
        // Cleared per document.
        Arrays.fill(scScoredForDoc, 0);

        ArrayList implicitSCs = null;
        ArrayList implicitSCOffsets = null;
        // In test drive mode each document gets fresh lists of the components credited to it,
        // filled below and read back in pass3.
        if (testDriveVerbosity) {
            if (implicitSearchComponentsPerDoc == null) {
                implicitSearchComponentsPerDoc = new TIntObjectHashMap();
            }
            if (implicitSearchComponentOffsetsPerDoc == null) {
                implicitSearchComponentOffsetsPerDoc = new TIntObjectHashMap();
            }
            implicitSCs = new ArrayList();
            implicitSearchComponentsPerDoc.put(doc.getUniqueID(), implicitSCs);
            implicitSCOffsets = new ArrayList();
            implicitSearchComponentOffsetsPerDoc.put(doc.getUniqueID(), implicitSCOffsets);
        }

        DocumentSlotMatch dsm;
        SearchComponent sc;

        if (uncommentEnabled) {
            for (int index = 0; index < slotCount; index++) {
                dsm = (DocumentSlotMatch) doc.slotMatches.get(index);
                sc = dsm.getSearchComponent();
                System.err.println("Slot Match " + index + ": " + dsm.toString() + " " + sc.toString());
                System.err.println("Range: " + dsm.ranges.toString());
            }
        }

        // First pass: ranges that start at the document start and end at its end, or at 0, count
        // as matches of the whole document. Only leading ranges of each slot match are consumed,
        // and each component adds only its gain over its best so far. Example: whole-document
        // slots of one component scoring 5 then 8 add 5 and 3, for 8 in all.
        for (int index = 0; index < slotCount; index++) {
            dsm = (DocumentSlotMatch) doc.slotMatches.get(index);
            RangeSetLite ranges = dsm.ranges;
            if (pos[index] != -1) {
                frontStarts[index] = ranges.getStart(pos[index]);
                frontEnds[index] = ranges.getStop(pos[index]);
            }
            while (pos[index] != -1 && frontStarts[index] == startDoc && (frontEnds[index] == endDoc || frontEnds[index] == 0)) {
                if (scScoredForDoc[dsm.sc.getScoringID()] < dsm.slotScore) {
                    implicitDocScore += (dsm.slotScore - scScoredForDoc[dsm.sc.getScoringID()]);
                    scScoredForDoc[dsm.sc.getScoringID()] = dsm.slotScore;
                    if (testDriveVerbosity) {
                        implicitSCs.add(dsm);
                    }
                }
                pos[index]++;
                if (pos[index] == sizes[index]) {
                    pos[index] = -1;
                }
                if (pos[index] != -1) {
                    frontStarts[index] = ranges.getStart(pos[index]);
                    frontEnds[index] = ranges.getStop(pos[index]);
                }
            }
        }

        // the document level starts from the scores already taken by the
        // whole document
        System.arraycopy(scScoredForDoc, 0, scScoredForDocumentLevel, 0, scScoredForDoc.length);

        /**
         * second pass: score the matching scopes in document order
         */
        if (uncommentEnabled) {
            System.err.println("Document Implicit Score = " + implicitDocScore);
        }
        int minStart, minEnd, scopeId;
        int currentScopeStart, currentScopeEnd;
        boolean currentScopeIsSentence, currentScopeIsTitle, currentScopeIsDocTitle;
        int sentenceBoostThisScope, sectionBoostThisScope;
        int titleBoostThisScope;

        boolean moreToProcess = true;
        // Second pass, a k-way merge over the slot matches: each round picks the leading range
        // with the smallest start and, among equal starts, the smallest end, finds its scope and
        // consumes the ranges that belong to it. Example: fronts (10, 20), (10, 15) and (30, 40)
        // pick (10, 15).
        while (moreToProcess) {
            // find the next scope ...
            minStart = Integer.MAX_VALUE;
            minEnd = Integer.MAX_VALUE;

            // establish where we are now ...
            for (int index = 0; index < slotCount; index++) {
                dsm = (DocumentSlotMatch) doc.slotMatches.get(index);
                RangeSetLite ranges = dsm.ranges;

                // if incremented off the end ...
                if (pos[index] == sizes[index]) {
                    pos[index] = -1;
                }

                if (pos[index] != -1) {
                    frontStarts[index] = ranges.getStart(pos[index]);
                    frontEnds[index] = ranges.getStop(pos[index]);

                    if (frontStarts[index] <= minStart) {
                        if (frontStarts[index] != minStart) {
                            minEnd = Integer.MAX_VALUE;
                        }
                        minStart = frontStarts[index];
                        if (frontEnds[index] <= minEnd) {
                            minEnd = frontEnds[index];
                        }
                    }

                }
            }

            // When every cursor is exhausted the scan ends.
            if (minStart != Integer.MAX_VALUE) {
                // The finder is left on the found scope; isSentence, isTitle and parentId below
                // read that position.
                scopeId = 0;
                try {
                    // find our scope
                    scopeId = finder.find(minStart, minEnd);

                    if (uncommentEnabled) {
                        System.err.println("Looking for " + minStart + ", " + minEnd + " in " + doc.doc + " returns "
                                + scopeId);
                    }

                    // The ranges equal to the unfound one are stepped past so the next round makes
                    // progress; this round scores nothing.
                    if (scopeId == -1) { // no scope found for the offsets;
                                         // skip these matches
                        Execution.context()
                                .log()
                                .event(0, "SKIPPING_DOC_OFFSET",
                                        new Object[] { new Integer(doc.doc), new Integer(minStart),
                                                new Integer(minEnd) });
                        System.err.println(ds.prettyPrint());

                        for (int slotView = 0; slotView < slotCount; slotView++) {
                            if (frontStarts[slotView] == minStart && frontEnds[slotView] == minEnd) {
                                pos[slotView]++;
                                if (pos[slotView] == sizes[slotView]) {
                                    pos[slotView] = -1;
                                }
                                dsm = (DocumentSlotMatch) doc.slotMatches.get(slotView);
                                sc = dsm.getSearchComponent();
                                Execution.context()
                                        .log()
                                        .event(0, "SKIPPING_DOC_OFFSET_DETAIL",
                                                new Object[] { new Integer(slotView),
                                                        dsm.toString() + " " + sc.toString() });
                            }
                        }
                        continue;
                    }

                    // more info for this round of scope processing
                    currentScopeStart = ds.start(scopeId);
                    currentScopeEnd = ds.end(scopeId);
                    currentScopeIsSentence = finder.isSentence();
                    currentScopeIsTitle = finder.isTitle();
                    // The document title is a title sentence starting at offset 0.
                    currentScopeIsDocTitle = currentScopeIsSentence && currentScopeIsTitle && currentScopeStart == 0;
                    titleBoostThisScope = 0;
                    sentenceBoostThisScope = 0;
                    sectionBoostThisScope = 0;

                    // determine if the scope starts a new section ...
                    if (sectionsEnabled && (currentScopeEnd > currentSectionEnd || currentScopeStart < currentSectionStart)) {
                        if (currentSectionStart != -1 && uncommentEnabled) {
                            System.err.println("DONE PROCESSING section " + sectionId + "(" + currentSectionStart
                                    + ", " + currentSectionEnd + ")" + " caused by (" + currentScopeStart + ", "
                                    + currentScopeEnd + ")");
                            System.err.println(doc.doc + " Section Answers: " + sectionAnswers.toString());
                        }
                        // the section is the parent of a sentence, or the
                        // scope itself otherwise
                        int candidateSectionId = 0;
                        if (currentScopeIsSentence) {
                            candidateSectionId = finder.parentId();
                        } else {
                            candidateSectionId = scopeId;
                        }

                        if (candidateSectionId > 0) {
                            sectionId = candidateSectionId;
                            currentSectionStart = ds.start(sectionId);
                            currentSectionEnd = ds.end(sectionId);
                            System.arraycopy(scScoredForDoc, 0, scScoredForSection, 0, scScoredForDoc.length);
                        }
                    }

                    // start this scope from the scores already taken by the
                    // document
                    System.arraycopy(scScoredForDoc, 0, scScored, 0, scScoredForDoc.length);

                    // Each scope starts from the document credits, so a component already credited
                    // to the whole document adds only its excess. A sentence consumes every slot
                    // range lying inside it.
                    if (currentScopeIsSentence) {
                        scoreCount_scopesFinal++;

                        // set up the answers for this scope ...
                        for (int index = 0; index < slotCount; index++) {
                            dsm = (DocumentSlotMatch) doc.slotMatches.get(index);
                            RangeSetLite ranges = dsm.ranges;

                            // process the matches contained in the sentence
                            while (pos[index] != -1 && frontStarts[index] >= currentScopeStart
                                    && frontEnds[index] <= currentScopeEnd) {

                                // score to the sentence level
                                if (sentenceWeight > 0) {
                                    // A component's first credit in this sentence adds its gain
                                    // over what it already has; in the document title a title
                                    // boost is added while the running title boost stays within
                                    // its cap. Example: boost 2 and cap 3: the first match gets 2,
                                    // the second would bring the total to 4 and gets none.
                                    if (scScored[dsm.sc.getScoringID()] < dsm.slotScore) {
                                        int adjustedScore = dsm.slotScore - scScored[dsm.sc.getScoringID()];
                                        // score with title boost if
                                        // appropriate
                                        if (currentScopeIsDocTitle) {
                                            titleBoostThisScope += boostOccurInTitle;
                                            if (titleBoostThisScope <= boostOccurInTitleMax) {
                                                adjustedScore += boostOccurInTitle;
                                            }
                                        }
                                        // Offsets are relative to the scope start and lengths
                                        // count both ends. The index returned by the last add in
                                        // the sentence is read below for the scope's score.
                                        currentAnswer = docAnswers.add(candidateIdx, scopeId, frontStarts[index] - currentScopeStart,
                                                frontEnds[index] - frontStarts[index] + 1, index, adjustedScore);
                                        scScored[dsm.sc.getScoringID()] = dsm.slotScore;

                                        // add to the list of implicit search components that contributed to the doc score
                                        if (testDriveVerbosity && currentScopeIsDocTitle) {
                                            // Title matches are kept as triples of slot match,
                                            // start and end, read back in pass3.
                                            implicitSCOffsets.add(dsm);
                                            implicitSCOffsets.add(new Integer(frontStarts[index]));
                                            implicitSCOffsets.add(new Integer(frontEnds[index]));
                                        }

                                    } else {
                                        // A repeat of an already credited component adds only the
                                        // reoccurrence boost, zero once the running boost passes
                                        // its cap; it is still added so the match can be
                                        // excerpted.
                                        sentenceBoostThisScope += boostReoccurInSentence;
                                        int boost = boostReoccurInSentence;
                                        if (sentenceBoostThisScope > boostReoccurInSentenceMax) {
                                            boost = 0;
                                        }

                                        // add even if not the top scoring
                                        // match, for excerpting
                                        currentAnswer = docAnswers.add(candidateIdx, scopeId, frontStarts[index] - currentScopeStart,
                                                frontEnds[index] - frontStarts[index] + 1, index, 0 + boost);
                                    }
                                }

                                // score the match to the section level
                                if (sectionsEnabled) {
                                    sectionAnswerValid = true;
                                    // Section scoring works like the sentence level, except
                                    // credits persist over the whole section so a component counts
                                    // once there; nothing is added before a scope has opened a
                                    // section.
                                    if (currentSectionStart != -1) {
                                        if (scScoredForSection[dsm.sc.getScoringID()] < dsm.slotScore) {
                                            sectionAnswers.add(candidateIdx, sectionId,
                                                    frontStarts[index] - currentSectionStart, frontEnds[index]
                                                            - frontStarts[index] + 1, index, dsm.slotScore
                                                            - scScoredForSection[dsm.sc.getScoringID()]);
                                            scScoredForSection[dsm.sc.getScoringID()] = dsm.slotScore;
                                        } else {
                                            sectionBoostThisScope += boostReoccurInSection;
                                            int boost = boostReoccurInSection;
                                            if (sectionBoostThisScope > boostReoccurInSectionMax) {
                                                boost = 0;
                                            }
                                            // add even if not the top scoring match, for excerpting
                                            sectionAnswers.add(candidateIdx, sectionId, frontStarts[index] - currentSectionStart,
                                                    frontEnds[index] - frontStarts[index] + 1, index, 0 + boost);
                                        }
                                    }
                                }

                                // score the match to the document answer
                                // level
                                if (documentAnswersEnabled) {
                                    // The document answer has scope 0 and absolute offsets; its
                                    // credits persist over the whole document.
                                    documentAnswerValid = true;
                                    if (scScoredForDocumentLevel[dsm.sc.getScoringID()] < dsm.slotScore) {
                                        documentLevelAnswer.add(candidateIdx, 0, frontStarts[index], frontEnds[index]
                                                - frontStarts[index] + 1, index, dsm.slotScore
                                                - scScoredForDocumentLevel[dsm.sc.getScoringID()]);
                                        scScoredForDocumentLevel[dsm.sc.getScoringID()] = dsm.slotScore;
                                    } else {
                                        documentLevelAnswer.add(candidateIdx, 0, frontStarts[index], frontEnds[index]
                                                - frontStarts[index] + 1, index, 0);
                                    }
                                }

                                // move on to the next match for this slot
                                pos[index]++;
                                if (pos[index] == sizes[index]) {
                                    pos[index] = -1;
                                } else {
                                    frontStarts[index] = ranges.getStart(pos[index]);
                                    frontEnds[index] = ranges.getStop(pos[index]);
                                }
                            }
                        }

                    } else {
                        // this scope is not a sentence, so only the section
                        // and document levels are scored
                        currentAnswer = -1;
                        // A non-sentence scope produces no sentence answer; only ranges equal to
                        // the picked one are scored at section and document level and advanced.
                        for (int index = 0; index < slotCount; index++) {
                            dsm = (DocumentSlotMatch) doc.slotMatches.get(index);

                            RangeSetLite ranges = dsm.ranges;

                            if (sectionsEnabled && frontStarts[index] == minStart && frontEnds[index] == minEnd) {
                                sectionAnswerValid = true;
                                if (currentSectionStart != -1) {
                                    if (scScoredForSection[dsm.sc.getScoringID()] < dsm.slotScore) {
                                        sectionAnswers.add(candidateIdx, sectionId, frontStarts[index] - currentSectionStart,
                                                frontEnds[index] - frontStarts[index] + 1, index, dsm.slotScore
                                                        - scScoredForSection[dsm.sc.getScoringID()]);
                                        scScoredForSection[dsm.sc.getScoringID()] = dsm.slotScore;
                                    } else {
                                        sectionBoostThisScope += boostReoccurInSection;
                                        int boost = boostReoccurInSection;
                                        if (sectionBoostThisScope > boostReoccurInSectionMax) {
                                            boost = 0;
                                        }
                                        sectionAnswers.add(candidateIdx, sectionId, frontStarts[index] - currentSectionStart,
                                                frontEnds[index] - frontStarts[index] + 1, index, 0 + boost);
                                    }
                                }
                            }

                            if (documentAnswersEnabled && frontStarts[index] == minStart && frontEnds[index] == minEnd) {
                                documentAnswerValid = true;
                                if (scScoredForDocumentLevel[dsm.sc.getScoringID()] < dsm.slotScore) {

                                    documentLevelAnswer.add(candidateIdx, 0, frontStarts[index], frontEnds[index]
                                            - frontStarts[index] + 1, index, dsm.slotScore
                                            - scScoredForDocumentLevel[dsm.sc.getScoringID()]);
                                    scScoredForDocumentLevel[dsm.sc.getScoringID()] = dsm.slotScore;
                                } else {
                                    documentLevelAnswer.add(candidateIdx, 0, frontStarts[index], frontEnds[index]
                                            - frontStarts[index] + 1, index, 0);
                                }
                            }

                            // advance only the slots whose match is this scope
                            if (pos[index] != -1 && frontStarts[index] == minStart && frontEnds[index] == minEnd) {
                                pos[index]++;
                                if (pos[index] == sizes[index]) {
                                    pos[index] = -1;
                                } else {
                                    frontStarts[index] = ranges.getStart(pos[index]);
                                    frontEnds[index] = ranges.getStop(pos[index]);
                                }
                            }
                        }
                    }

                    // -2 marks no sentence answer; it is below the lowest threshold of -1, so such
                    // a scope is not inserted.
                    if (currentAnswer != -1) {
                        currentScore = docAnswers.getScore(currentAnswer);
                    } else {
                        // no sentence answer for this scope
                        currentScore = -2;
                    }

                    // the document title score is inherited by the whole
                    // document
                    if (inheritDocTitleEnabled && currentScopeIsDocTitle) {
                        if (uncommentEnabled) {
                            System.err.println("Document Title - score = " + currentScore);
                        }
                        // The title's credits become the document's and its score joins
                        // implicitDocScore, which is added to every answer's total later; the
                        // title itself is then not kept as an answer.
                        System.arraycopy(scScored, 0, scScoredForDoc, 0, scScoredForDoc.length);
                        implicitDocScore += currentScore;
                        currentScore = -2;
                    }

                    if (inheritSubTitleEnabled && currentScopeIsTitle && !currentScopeIsDocTitle) {
                        addSubTitle(currentAnswer);
                    }

                    // Insert into the top candidates array for this document
                    boolean considerScore = currentScore > minMaxScore;
                    if (documentTieBreakingEnabled) {
                        // With tie-breaking on, a score equal to the threshold is still inserted
                        // so it can compete in the tie-break.
                        considerScore = currentScore >= minMaxScore;
                    }
                    if (!considerScore) {
                        continue;
                    }

                    // false means the tie arrays are full; the scan of this document stops with
                    // the answers found so far.
                    boolean notDone = insertAnswer(0, currentAnswer, currentScore);
                    if (!notDone) {
                        System.err.println("Terminating search of Document " + doc.doc
                                + " reached maximum scopes to consider as tied " + maxDocScores.length);
                        break;
                    }
                } catch (Throwable t) {
                    // Any failure while scoring a scope is logged and ends the scan; answers
                    // already kept are still used.
                    Execution.context()
                            .log()
                            .event(0, "SCOPE_SCORING_EXCEPTION",
                                    new Object[] { new Integer(doc.doc), new Integer(scopeId), new Integer(minStart),
                                            new Integer(minEnd), t });
                    moreToProcess = false;
                }
            } else {
                moreToProcess = false;
            }
        } // end of while more to process

        // A document with whole-document matches but no kept answer gets sentence answer 0 with
        // score 0.
        if (implicitDocScore != 0 && currMaxDocScoresCount == 0 && docAnswers.getEntryCount() != 0) {
            insertAnswer(0, 0, 0);
        }
        // no answers at all: answer with the first sentence of the document
        if (implicitDocScore != 0 && currMaxDocScoresCount == 0 && sectionAnswers.getEntryCount() == 0
                && documentLevelAnswer.getEntryCount() == 0) {
            // With no sentence, section or document answer at all, the first sentence of the
            // document becomes the answer.
            int totalCount = ds.totalCount();
            int i = 0;
            while (i < totalCount && !ds.isSentence(i)) {
                i++;
            }
            currentAnswer = docAnswers.add(candidateIdx, 0, ds.start(i), ds.end(i) - ds.start(i) + 1, 0, 0);
            insertAnswer(0, currentAnswer, 0);
        }

        // apply the sentence weight to the sentence level results
        for (int i1 = 0; i1 < currMaxDocScoresCount; i1++) {
            // Only sentence answers are held at this point; their scores are scaled by
            // sentenceWeight and truncated. Example: 7 * 0.8 = 5.6 becomes 5.
            maxDocScores[i1] = (int) (maxDocScores[i1] * sentenceWeight);
        }

        // intra-document tie-breaking: order equal scores by proximity, length
        // and position
        if (documentTieBreakingEnabled) {
            // Only the first maxScopesToTieBreak cells are reordered, unless it is -1.
            int numToTieBreak = currMaxDocScoresCount;
            if (maxScopesToTieBreak != -1) {
                numToTieBreak = Math.min(maxScopesToTieBreak, currMaxDocScoresCount);
            }

            // these maps cache values used by the comparator
            tiebreakProximities.clear();
            // The caches are cleared per document; tiebreakProximities is read again when answers
            // move into the overall list.
            tiebreakScores.clear();
            tiebreakLengths.clear();

            // pairs of score and answer
            Object[] docAndScores = new Object[numToTieBreak];
            // The start of the last scope serves as the document size for position scores.
            float docSize = ds.start(ds.totalCount() - 1);
            int maxLengthTemp = 0;
            for (int i1 = 0; i1 < numToTieBreak; i1++) {
                docAndScores[i1] = new int[] { maxDocScores[i1], maxDocAnswers[i1] };

                // Lengths are cached per answer and the longest kept for normalizing. Only
                // sentence answers are held here, so each encoded answer equals its docAnswers
                // index.
                if (intraDocSentenceSizeWeight != 0) {
                    int scopeId1 = docAnswers.getScopeId(maxDocAnswers[i1]);
                    float length = ds.end(scopeId1) - ds.start(scopeId1);
                    tiebreakLengths.put(maxDocAnswers[i1], length);
                    maxLengthTemp = Math.max(maxLengthTemp, (int) length);
                }
            }

            final float maxLength = maxLengthTemp;
            final Proximity.KWayDocMatches matches = new Proximity.KWayDocMatches(docAnswers, doc);
            Arrays.sort(docAndScores, new Comparator() {
                public float getProximity(int docAnswerIndex) throws IndexException {
                    float p;
                    // these are cached by the toplevel sort method
                    if (tiebreakProximities.containsKey(docAnswerIndex)) {
                        p = tiebreakProximities.get(docAnswerIndex);
                    } else {
                        p = Proximity.getProximity(matches, 1, true, proximityExponent);
                        p = Proximity.normalizeProximity(p, proximityExponent);
                        tiebreakProximities.put(docAnswerIndex, p);
                    }
                    return p;
                }

                public float getLength(int docAnswerIndex) {
                    // Shorter scopes score higher. Example: length 20 with a longest of 80 gives
                    // 0.75.
                    return 1.0f - (tiebreakLengths.get(docAnswerIndex) / maxLength);
                }

                public float getPosition(int docAnswerIndex) {
                    int scopeId = docAnswers.getScopeId(docAnswerIndex);
                    // Earlier scopes score higher. Example: start 100 in a document whose last
                    // scope starts at 400 gives 0.75.
                    return (1.0f - ((ds.start(scopeId)) / docSize));
                }

                // cached, as the comparator calls this repeatedly
                public float getScore(int docAnswerIndex) throws IndexException {
                    if (tiebreakScores.containsKey(docAnswerIndex)) {
                        return tiebreakScores.get(docAnswerIndex);
                    }
                    // Positions the shared matches on this answer before getProximity computes
                    // from them.
                    matches.setAnswerIndex(docAnswerIndex);
                    float proximity = intraDocProximityWeight == 0 ? 0 : getProximity(docAnswerIndex);
                    float length = intraDocSentenceSizeWeight == 0 ? 0 : getLength(docAnswerIndex);
                    float position = intraDocPositionWeight == 0 ? 0 : getPosition(docAnswerIndex);
                    // Example: proximity 0.5, length 0.75 and position 0.75 with weights 0.5, 0.3
                    // and 0.2 give 0.25 + 0.225 + 0.15 = 0.625.
                    double score = proximity * intraDocProximityWeight + length * intraDocSentenceSizeWeight
                            + position * intraDocPositionWeight;
                    tiebreakScores.put(docAnswerIndex, (float) score);
                    return (float) score;
                }

                public int compare(Object a, Object b) {
                    int s1 = ((int[]) a)[0], s2 = ((int[]) b)[0];
                    if (s1 != s2) {
                        // Higher int score first; only equal scores reach the tie-break score,
                        // higher first.
                        return s2 - s1;
                    }
                    try {
                        float p1 = getScore(((int[]) a)[1]), p2 = getScore(((int[]) b)[1]);
                        return p1 > p2 ? -1 : p1 < p2 ? 1 : 0;
                    } catch (IndexException e) {
                        // An IndexException is logged and the pair treated as equal.
                        Execution.context().log().logStackTrace(e);
                    }
                    return 0;
                }
            });
            for (int i1 = 0; i1 < numToTieBreak; i1++) {
                maxDocScores[i1] = ((int[]) docAndScores[i1])[0];
                maxDocAnswers[i1] = ((int[]) docAndScores[i1])[1];
            }
        }

        // add the section answers to the document's candidate answers
        if (sectionsEnabled && sectionAnswerValid) {
            // Each section answer is scaled by sectionWeight and inserted as type 1 under the same
            // threshold rule; a full array ends the loop.
            int sectionCount = sectionAnswers.getEntryCount();
            scoreCount_scopesFinal += sectionCount;
            for (int i1 = 0; i1 < sectionCount; i1++) {
                int sectionScore = sectionAnswers.getScore(i1);
                sectionScore = (int) (sectionScore * sectionWeight);
                boolean considerSectionScore = sectionScore > minMaxScore;
                if (documentTieBreakingEnabled) {
                    considerSectionScore = sectionScore >= minMaxScore;
                }
                if (!considerSectionScore) {
                    continue;
                }
                boolean notDone = insertAnswer(1, i1, sectionScore);
                if (!notDone) {
                    break;
                }
            }
        }

        // add the single document answer to the document's candidate answers
        if (documentAnswersEnabled && documentAnswerValid) {
            scoreCount_scopesFinal++;
            int i1 = 0;
            // Only entry 0 is read. Its score minus implicitDocScore is scaled by documentWeight
            // and truncated. Example: 12 with implicit 4 and weight 0.6 gives 8 * 0.6 = 4.8, so 4.
            int documentScore = documentLevelAnswer.getScore(i1);
            documentScore = (int) ((documentScore - implicitDocScore) * documentWeight);
            boolean considerDocumentScore = documentScore > minMaxScore;
            if (documentTieBreakingEnabled) {
                considerDocumentScore = documentScore >= minMaxScore;
            }
            if (considerDocumentScore) {
                insertAnswer(2, i1, documentScore);
            }
        }

        if (uncommentEnabled) {
            System.err.println("Best Answers For This Document = " + currMaxDocScoresCount);
            for (int i1 = 0; i1 < currMaxDocScoresCount; i1++) {
                int encodedAnswer = maxDocAnswers[i1];
                int answerType = (encodedAnswer >> 28);
                int answerNumber = (encodedAnswer & (0xfffffff));
                System.err.println("\tPosition " + i1 + ": Answer Type " + answerType + "Answer #" + answerNumber
                        + " Score=" + maxDocScores[i1]);

                switch (answerType) {
                case 0:
                    System.err.println("\t\t" + docAnswers.toString(answerNumber));
                    break;
                case 1:
                    System.err.println("\t\t" + sectionAnswers.toString(answerNumber));
                    break;
                case 2:
                    System.err.println("\t\t" + documentLevelAnswer.toString(answerNumber));
                    break;
                }

            }

            for (int i1 = 0; i1 < currentSubTitleIndex; i1++) {
                if (i1 == 0) {
                    System.err.println(doc.doc + " Subtitle Answers: ");
                }
                System.err.println("\tSentence Answer Index " + subTitles[i1]);
            }

            int colId = ContentStoreHelper.getUniqueIdCollection(doc.doc);
            int localDocId = ContentStoreHelper.getUniqueIdDocument(doc.doc);
            System.err.println(doc.doc + " Sentence Answers: " + docAnswers.printExcerpts(ds, colId, localDocId));
            System.err.println(doc.doc + " Section Answers: " + sectionAnswers.printExcerpts(ds, colId, localDocId));
            System.err
                    .println(doc.doc + " Document Answer: " + documentLevelAnswer.printExcerpts(ds, colId, localDocId));
            System.err.println("*********************************************************");

        }

        // consider at most the maximum results per document
        int loopCount = maxResultsPerDoc;
        // At most maxResultsPerDoc answers move into the overall list.
        if (currMaxDocScoresCount < maxResultsPerDoc) {
            loopCount = currMaxDocScoresCount;
        }

        // push the document's answers into the overall answers; at most one
        // answer per section, and a document answer only when nothing else
        // was added
        boolean haveAddedAnAnswer = false;
        // A sentence is taken only if its parent section has no answer yet, a section only if not
        // used, and the document answer only when nothing else was taken; once it is, nothing more
        // is taken.
        boolean haveAddedDocumentAnswer = false;
        TIntHashSet sectionsAdded = new TIntHashSet();
        for (int i1 = 0; i1 < loopCount; i1++) {
            boolean processThisAnswer = false;
            int currentOverallAnswer = -1;
            if (maxDocAnswers[i1] != -1) {
                if (uncommentEnabled) {
                    System.err.println("SCORING INPUTS for doc " + doc.doc);
                    System.err.println(maxDocScores[i1] + ", " + searchNormalizer + ", " + weights.getSearch() + ", "
                            + doc.recency + ", " + weights.getRecency() + ", " + doc.relevance + ", "
                            + weights.getRelevance());
                }
                // Total = (answer score + implicitDocScore) / normalizer * search weight + recency
                // and relevance terms; the 1.0 factor forces floating division. Example: 6 + 4
                // over normalizer 20 with search weight 0.5 gives 0.25 before the other terms.
                double totalScore = ((maxDocScores[i1] + implicitDocScore) * (1.0) / searchNormalizer)
                        * weights.getSearch() + doc.recency * weights.getRecency() + doc.relevance
                        * weights.getRelevance();

                // Answers below the overall threshold cannot enter the top maxResults.
                if (totalScore < minMaxTotalScore) {
                    continue;
                }

                int encodedAnswer = maxDocAnswers[i1];
                // Decoding inverts insertAnswer: type from the high bits, number from the low 28.
                int answerType = (encodedAnswer >> 28);
                int answerNumber = (encodedAnswer & (0xfffffff));
                int scopeId1 = 0;
                int offsetCount = 0;

                switch (answerType) {
                case 0:
                    scopeId1 = docAnswers.getScopeId(answerNumber);
                    finder.reset(scopeId1);
                    // The sentence's parent scope stands for its section.
                    int parentId = finder.parentId();
                    if (!sectionsAdded.contains(parentId) && !haveAddedDocumentAnswer) {
                        processThisAnswer = true;
                        haveAddedAnAnswer = true;
                        offsetCount = docAnswers.getOffsetCount(answerNumber);
                        sectionsAdded.add(parentId);
                    } else {
                        processThisAnswer = false;
                    }
                    break;
                case 1:
                    scopeId1 = sectionAnswers.getScopeId(answerNumber);
                    if (!sectionsAdded.contains(scopeId1) && !haveAddedDocumentAnswer) {
                        processThisAnswer = true;
                        haveAddedAnAnswer = true;
                        offsetCount = sectionAnswers.getOffsetCount(answerNumber);
                        sectionsAdded.add(scopeId1);
                    } else {
                        processThisAnswer = false;
                    }
                    break;
                case 2:
                    if (!haveAddedAnAnswer) {
                        scopeId1 = documentLevelAnswer.getScopeId(answerNumber);
                        offsetCount = documentLevelAnswer.getOffsetCount(answerNumber);
                        haveAddedDocumentAnswer = true;
                        processThisAnswer = true;
                    } else {
                        processThisAnswer = false;
                    }
                    break;
                default:
                    System.err.println("Bad answerType 1");
                }

                // When offsetCount is 0 or less the message is logged; if the answer is still
                // taken, no entry is added, currentOverallAnswer stays -1 and that -1 can reach
                // maxOverallAnswers, which is why pass3 skips -1 cells.
                if (offsetCount <= 0) {
                    Execution.context().log()
                            .event(0, "DEBUG_MESSAGE", "Bad Offset Count " + answerNumber + " type =" + answerType + " scope " + scopeId1);
                }

                if (processThisAnswer) {
                    // add the element
                    for (int k = 0; k < offsetCount; k++) {
                        switch (answerType) {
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
                        currentOverallAnswer = allAnswers.add(candidateIdx, doc.doc, scopeId1, info[0], info[1], info[2], info[3],
                                totalScore, maxDocScores[i1] + implicitDocScore);

                    }

                    // reuse the proximity computed during tie-breaking
                    if (documentTieBreakingEnabled) {
                        // The tie-break proximity is stored under the overall answer index so
                        // pass3 need not compute it again.
                        if (tiebreakProximities.containsKey(maxDocAnswers[i1])) {
                            computedProximities.put(currentOverallAnswer, tiebreakProximities.get(maxDocAnswers[i1]));
                        }
                    }

                    // insert the answer into the overall answers sorted by
                    // score
                    if (totalScore >= minMaxTotalScore) {
                        if (totalScore != minMaxTotalScore) {
                            int insertPoint = currMaxOverallScoresCount;
                            for (int k = 0; k < currMaxOverallScoresCount; k++) {
                                if (maxOverallScores[k] <= totalScore) {
                                    insertPoint = k;
                                    break;
                                }
                            }

                            double tieCutoffScore = maxOverallScores[insertPoint];
                            int shiftEndPoint = currMaxOverallScoresCount;
                            for (int k = insertPoint + 1; k < currMaxOverallScoresCount; k++) {
                                if (maxOverallScores[k] < tieCutoffScore && k + 1 >= maxResults) {
                                    double tcs = maxOverallScores[k == 0 ? 0 : k - 1];
                                    for (; k < currMaxOverallScoresCount && maxOverallScores[k] == tcs; k++)
                                        ;
                                    shiftEndPoint = k; // we use this as end point
                                    break;
                                }
                            }

                            if (shiftEndPoint >= maxOverallScores.length) {
                                shiftEndPoint = maxOverallScores.length - 1;
                            }

                            // shift down the answer arrays to make room
                            for (int k = shiftEndPoint - 1; k >= insertPoint; k--) {
                                maxOverallScores[k + 1] = maxOverallScores[k];
                                maxOverallAnswers[k + 1] = maxOverallAnswers[k];
                            }

                            maxOverallScores[insertPoint] = totalScore;
                            maxOverallAnswers[insertPoint] = currentOverallAnswer;
                            currMaxOverallScoresCount = shiftEndPoint + 1;
                            if (currMaxOverallScoresCount >= maxResults) {
                                minMaxTotalScore = maxOverallScores[currMaxOverallScoresCount - 1];
                            }
                        } else {
                            // A tie that would overflow the arrays ends this document's answer
                            // loop.
                            if (currMaxOverallScoresCount >= maxOverallScores.length) {
                                break; // terminate the current doc answers loop, go to next doc
                            }
                            maxOverallScores[currMaxOverallScoresCount] = totalScore;
                            maxOverallAnswers[currMaxOverallScoresCount] = currentOverallAnswer;
                            currMaxOverallScoresCount++;
                        }
                    }
                }
            }
        }

        if (uncommentEnabled) {
            System.err.println("currMaxOverallScoresCount= " + currMaxOverallScoresCount);
            StringBuffer buf = new StringBuffer();
            buf.append("==============================================================================\n");
            buf.append("=================== FINAL ANSWERS                          ===================\n");
            buf.append("==============================================================================\n");
            for (int i2 = 0; i2 < currMaxOverallScoresCount; i2++) {
                buf.append("Answer[").append(i2 + 1).append("] ");
                buf.append(allAnswers.toString(maxOverallAnswers[i2])).append("\n");
            }
            buf.append("==============================================================================\n");
            System.err.println(buf.toString());
        }

        // Reports whether any overall answer exists so far, not only from this document.
        if (currMaxOverallScoresCount == 0) {
            return false;
        }
        return true;
    }

    /** weight of proximity in intra-document tie-breaking */
    double intraDocProximityWeight;

    /** weight of the scope position in intra-document tie-breaking */
    double intraDocPositionWeight;

    /** weight of the sentence length in intra-document tie-breaking */
    double intraDocSentenceSizeWeight;

    /**
     * Tie-break proximity per doc answer index for the current document; read again when answers
     * move into the overall list.
     */
    TIntFloatHashMap tiebreakProximities = new TIntFloatHashMap();

    /**
     * Tie-break score per doc answer index, so the comparator computes each at most once per
     * document.
     */
    TIntFloatHashMap tiebreakScores = new TIntFloatHashMap();

    /**
     * Scope length per doc answer index, filled only when the length weight is non-zero.
     */
    TIntFloatHashMap tiebreakLengths = new TIntFloatHashMap();

    /**
     * Returns the field itself, null before evaluation and after release.
     */
    public TIntIntHashMap getSearchNormalizers() {
        return normalizers;
    }

    /**
     * Null before evaluation and after release.
     */
    public TIntObjectHashMap getDocumentResults() {
        return docResults;
    }

    public void setRuleID(String id) {
        this.ruleID = id;
    }

    public String getRuleID() {
        return ruleID;
    }

    public RelativeWeights getRelativeWeights() {
        return weights;
    }

    public WeightedTFIDFContributorSet getTFIDFContributors() {
        return tfidfContributors;
    }

    public int getMaximumResultCount() {
        return maxResults;
    }

    /**
     * Runs evaluation and scoring at most once; later calls return at once.
     */
    public void evaluate() throws IndexException {
        evaluateIfNecessary();
    }

    /**
     * Triggers evaluation if needed. Test drive mode wraps currentResults; otherwise the exported
     * k-way answers, at most maxResults of them.
     */
    public UnstructuredResultList getResultList() throws IndexException {
        evaluateIfNecessary();
        if (testDriveVerbosity) {
            return new ScoringResultList(currentResults);
        } else {
            return new KWayResultList(allAnswers, Math.min(maxResults, currMaxOverallScoresCount));
        }
    }

    public double getCurrentScore() throws IndexException {
        evaluateIfNecessary();
        // Double.MIN_VALUE is the smallest positive double, returned when currentResults is empty.
        double score = Double.MIN_VALUE;
        // Requires currentResults, which is null after release, for an empty component list, or
        // when only the SC cache was built.
        if (currentResults.size() > 0) {
            score = ((ScoringResult) currentResults.get(currentResult)).getScore();
        }
        return score;
    }

    public boolean hasNext() throws IndexException {
        evaluateIfNecessary();
        // Outside test drive mode currentResults is empty or null after scoring, so this returns
        // false and the answers are read through getResultList.
        return (currentResults != null && currentResults.size() > 0 && currentResult < currentResults.size());
    }

    public ScoringResult getNext() throws IndexException {
        evaluateIfNecessary();
        // Requires currentResults to be non-null; past the end the list throws
        // IndexOutOfBoundsException, so check hasNext first.
        if (currentResults.size() == 0) {
            currentResult = -1;
            return null;
        } else {
            // Returns the current result and moves the cursor on.
            return (ScoringResult) currentResults.get(currentResult++);
        }
    }
}
