/*
 * Turns the ranges matched in an index into a ranked list of scope-level hits and hands them out
 * one at a time. The index-results constructor runs evaluate(Index) at once. For each matched
 * document it loads the document structure, maps each range to the scopes overlapping it (or to a
 * raw range when there are none), and accumulates scores in Result objects through ResultMap. It
 * then sorts by raw score and limits hits per document according to maxResultsPerDoc. The list
 * constructor instead takes results already built. getNext and hasNext walk the list with
 * currentResult as a cursor, capped by maxResults when it is positive.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.match.ScoredRange;
import com.renrevia.match.SimpleScoredRange;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.DocumentStructureFinder;
import com.renrevia.retrieve.index.Index;
import com.renrevia.retrieve.index.IndexException;
import com.renrevia.retrieve.index.IndexLog;
import com.renrevia.retrieve.index.IndexParameters;
import com.renrevia.retrieve.index.IndexQueryResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.retrieve.index.UnstructuredResultList;
import com.renrevia.retrieve.index.WeightedRanges;
import com.renrevia.retrieve.newIndex.CollectionDataStoreFinder;
import com.renrevia.retrieve.newIndex.UnstructuredDataException;
import com.renrevia.retrieve.newIndex.UnstructuredDataService;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntIntHashMap;
import gnu.trove.TIntObjectHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Class that represents a directly evaluated Query Expression
 *
 * 
 */
public class DirectIMLQuery implements DirectQuery, Serializable {

    private static final long serialVersionUID = 8100L;

    static {
        String dummy = new String("$Id: DirectIMLQuery.java 42649 2012-06-18 16:26:55Z developer@company.example $");
    }
    /**
     * Input for evaluate(Index); set to null once evaluation finishes.
     */
    IndexQueryResult indexResults;
    /**
     * Null before evaluation and again after getNext reaches the end. Both getNext and hasNext
     * then report no more results.
     */
    List results = null;
    /**
     * Index of the next result getNext returns.
     */
    int currentResult = -1;
    /**
     * Added to a Result's raw score for every matched range assigned to it during evaluation.
     */
    int rawScore = SearchComponent.Importance.maxScore();
    /**
     * Copied into each Result, both during evaluation and by setScore.
     */
    double score = 1.0;
    /**
     * A value of 0 or less means no cap. The index-results constructor leaves it at -1.
     */
    int maxResults = -1;
    String ruleID = null;
    int maxResultsPerDoc = -1;

    /**
     * Uses the given list as it is, with the cursor at its start; no index evaluation happens on
     * this path.
     */
    public DirectIMLQuery(List r, int m, int maxResultsPerDoc) {
        results = r;
        maxResults = m;
        this.maxResultsPerDoc = maxResultsPerDoc;
        currentResult = 0;
    }

    /**
     * Leaves results null, so getNext returns null and hasNext returns false until results is set.
     */
    protected DirectIMLQuery() {
    }

    public DirectIMLQuery(IndexQueryResult indexResults, Index index, int maxResultsPerDoc) throws IndexException {
        this.indexResults = indexResults;
        this.maxResultsPerDoc = maxResultsPerDoc;
        // Evaluation happens here, using the field defaults for rawScore and score. A later
        // setRawScore therefore does not change the raw scores already added to each Result.
        evaluate(index);
    }

    /**
     * Return the maximum number of results produced by this query, irrespective
     * of whether or not it has yet been evaluated.
     */
    @Override
    public int getMaximumResultCount() throws IndexException {
        // Index-constructed queries return -1, meaning no cap.
        return maxResults;
    }

    /**
     * Set the raw score to use for this query
     */
    @Override
    public void setRawScore(int score) {
        this.rawScore = score;
    }

    /**
     * Return the raw score of this query
     */
    @Override
    public int getRawScore() {
        return rawScore;
    }

    /**
     * Set the score to use for this query
     */
    @Override
    public void setScore(double score) {
        this.score = score;
        // Pushes the new score into every Result. results must be non-null, so call this before
        // getNext has run past the end.
        for (int i = 0; i < results.size(); i++) {
            ((Result) results.get(i)).setScore(score);
        }
    }

    /**
     * Return the score of this query
     */
    @Override
    public double getScore() {
        return score;
    }

    /**
     * Set the rule ID for this query
     */
    @Override
    public void setRuleID(String id) {
        this.ruleID = id;
    }

    /**
     * Return the rule ID associated with this query
     */
    @Override
    public String getRuleID() {
        return ruleID;
    }

    /**
     * Does nothing; the query is evaluated when it is constructed from index
     * results.
     */
    @Override
    public void evaluate() throws IndexException {
    }

    /**
     * Evaluate the index results against the given index and prepare to
     * deliver them in order of score.
     */
    private void evaluate(Index index) throws IndexException {

        // Keeps an already-built list, so the work below runs at most once per instance.
        if (results != null) {
            return;
        }

        if (indexResults.getQuery() != null) {
            IndexLog.logInfoDirectIML(indexResults.getQuery().toString(), index.getCollectionName());
        }

        // ResultMap receives true when the context log severity is 3 or higher.
        boolean debuggingOn = Execution.context().log().severity() >= 3;
        ResultMap map = new ResultMap(debuggingOn);

        MatchLite data = indexResults.getData();
        UnstructuredDataService uds = Execution.context().getUDS();

        if (!data.isEmpty()) {
            // Read once for all documents; getOverlappingScopes needs it to pick the scopes around
            // each range.
            IndexParameters params = Execution.context().index().getParams();

            // Walks the match positions starting at 0 until getNextPos returns a negative value.
            // The isEmpty check above guarantees that position 0 is valid.
            for (int mpos = 0; mpos >= 0; mpos = data.getNextPos(mpos)) {
                int doc = data.getDocId(mpos);
                int rsize = data.getRangeCount(mpos);
                CollectionDataStoreFinder cdsf = null;

                // A failed document lookup is logged and the document skipped, whereas a failed
                // structure lookup below aborts the whole evaluation.
                try {
                    cdsf = Execution.context().getUDS().getCDSFinder(doc);
                } catch (Exception ex) {
                    System.err.println("Missing Document " + doc);
                    Execution.context().log().logStackTrace(ex);
                }

                // skip documents that could not be found
                if (cdsf == null) {
                    continue;
                }

                // These document attributes are copied into every Result created for this
                // document.
                DocumentType docType = cdsf.getDocType();
                ContentSourceType csType = cdsf.getContentSourceType();
                Language lang = cdsf.getDocLanguage();
                CharacterEncoding charEnc = cdsf.getDocCharacterEncoding();

                DocumentStructure ds = null;
                try {
                    // doc is a unique id already (collection and document); its document part is re-encoded
                    ds = uds.getDocumentStructure(ContentStoreHelper.encodeUniqueId(index.getCollectionId(), ContentStoreHelper.getUniqueIdDocument(doc)));
                } catch (UnstructuredDataException ex) {
                    throw new IndexException(ex);
                }

                // A document without a stored structure adds no results.
                if (ds != null) {
                    DocumentStructureFinder finder = ds.finder();

                    for (int rpos = 0; rpos < rsize; rpos++) {
                        int start = data.getRangeStart(mpos, rpos);
                        int stop = data.getRangeStop(mpos, rpos);

                        // Ranges with a negative start or stop are ignored.
                        if (start < 0 || stop < 0) {
                            continue;
                        }

                        // The element found here becomes the id of a RAW result when no scope
                        // contains the range.
                        int idx = finder.find(start, stop);

                        // A fresh collection for each range, so scopes from earlier ranges do not
                        // carry over.
                        WeightedRanges containingScopes = new WeightedRanges();
                        finder.getOverlappingScopes(params, start, stop, containingScopes);

                        ScoredRange match = new SimpleScoredRange(start, stop, rawScore);
                        if (containingScopes.size() == 0) {
                            // text not wrapped by any scope is treated as a raw result
                            Result result = map.get(ds, idx, ScopeType.RAW,
                                    start, stop, doc, docType, csType, lang, charEnc);
                            // Raw scores add up over every range assigned to the same Result. For
                            // example, two ranges at a raw score of 100 each give 200.
                            result.setRawScore(result.getRawScore() + rawScore);
                            // The score is overwritten rather than summed, so it always equals the
                            // query's score.
                            result.setScore(score);
                            result.addUnscored(match);
                            result.collectionName = index.getCollectionName();

                        } else {
                            for (int n = 0; n < containingScopes.size(); n++) {
                                Result result = map.get(ds, containingScopes.getId(n), containingScopes.getScopeType(n),
                                        containingScopes.getStart(n), containingScopes.getStop(n), doc, docType, csType, lang, charEnc);
                                result.setRawScore(result.getRawScore() + rawScore);
                                result.setScore(score);
                                result.addUnscored(match);
                                // Each scope's weight is stored on its Result and later decides
                                // which hits survive the per-document limit. RAW results keep
                                // whatever weight ResultMap gives them.
                                result.weight = containingScopes.getWeight(n);
                                result.collectionName = index.getCollectionName();
                            }
                        }
                    }
                }
            }
        }
        // sort the intermediary results

        results = map.results(new Comparator() {

            // Orders by raw score, highest first, and falls back to Result's natural order on
            // ties. A result with 300 therefore precedes one with 200.
            public int compare(Object o1, Object o2) {
                Result r1 = ((Result) o1);
                Result r2 = ((Result) o2);

                if (r1.getRawScore() > r2.getRawScore()) {
                    return -1;
                } else if (r1.getRawScore() == r2.getRawScore()) {
                    return r1.compareTo(r2);
                } else {
                    return 1;
                }
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        });


        // A value of 1 or less, including the default -1, keeps one result per unique id.
        if (maxResultsPerDoc <= 1) {

            // remove multiple hits on same result doc, keeping the one with highest weight
            TIntObjectHashMap docResults = new TIntObjectHashMap(results.size());

            for (int i = 0; i < results.size(); i++) {
                Result r = (Result) results.get(i);
                Result old = (Result) docResults.get(r.getUniqueID());

                if (old == null) {
                    docResults.put(r.getUniqueID(), r);
                } else if (r.getWeight() > old.getWeight()) {
                    docResults.put(r.getUniqueID(), r);
                }
            }

            results.clear();
            // Values come out of a hash map in no fixed order, so they are sorted again below with
            // Result's natural ordering rather than by raw score.
            Object vals[] = docResults.getValues();
            for (int i = 0; i < vals.length; i++) {
                results.add(vals[i]);
            }
            Collections.sort(results);
        } else {
            getResultsWithMaxResultPerDocGT1(maxResultsPerDoc);
        }
        // Releases the input; together with the non-null results check above, this prevents a
        // second evaluation.
        indexResults = null; //release memory
        currentResult = 0;
    }

    /**
     * Sorts a copy of the results by document id and then by weight, highest first. It keeps up to
     * maxResultsPerDoc hits per unique id and at most maxResults in total, then restores raw-score
     * order.
     */
    private void getResultsWithMaxResultPerDocGT1(int maxResultsPerDoc) {
        // A copy is needed because results is cleared before the filtering pass reads the sorted
        // entries.
        List allResults = new ArrayList();
        for (int i = 0; i < results.size(); i++) {
            allResults.add(results.get(i));
        }

        Comparator weightIdComparator = new Comparator() {

            // we need to sort the results based on document id first and weight later
            public int compare(Object o1, Object o2) {
                Result r1 = ((Result) o1);
                Result r2 = ((Result) o2);

                if (r1.getDocumentID() < r2.getDocumentID()) {
                    return -1;
                } else if (r1.getDocumentID() == r2.getDocumentID()) {
                    if (r1.getWeight() > r2.getWeight()) {
                        return -1;
                    } else if (r1.getWeight() == r2.getWeight()) {
                        return r1.compareTo(r2);
                    } else {
                        return 1;
                    }
                } else {
                    return 1;
                }
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        };

        // After this sort each document's heaviest results come first, so the per-document cap
        // keeps the best ones. For example, weights 9, 5 and 2 with a limit of 2 keep 9 and 5.
        Collections.sort(allResults, weightIdComparator);

        results.clear();
        ArrayList newResults = new ArrayList();

        TIntIntHashMap docCountMap = new TIntIntHashMap();
        int numResults = 0;
        // Stops once maxResults results are kept; 0 or less (not given) means no limit, as in getNext.
        for (int i = 0; i < allResults.size() && (maxResults <= 0 || numResults < maxResults); i++) {
            Result r = (Result) allResults.get(i);
            // Trove returns 0 for an absent key, so a document's first hit starts counting from 0.
            int count = docCountMap.get(r.uniqueID);
            if (count < maxResultsPerDoc) {
                // increment the count for this document
                count++;
                docCountMap.put(r.uniqueID, count);
                newResults.add(r);
                numResults++;
            }
        }

        // The filtered list replaces the old one.
        results = newResults;

        Comparator scoreComparator = new Comparator() {

            // we need to sort back the results based on score only
            public int compare(Object o1, Object o2) {
                Result r1 = ((Result) o1);
                Result r2 = ((Result) o2);

                if (r1.getRawScore() > r2.getRawScore()) {
                    return -1;
                } else if (r1.getRawScore() == r2.getRawScore()) {
                    return r1.compareTo(r2);
                } else {
                    return 1;
                }
            }

            @Override
            public boolean equals(Object obj) {
                return true;
            }
        };

        // Final order matches the raw-score ordering used in evaluate.
        Collections.sort(results, scoreComparator);
    }

    /**
     * Return the score of this query.
     */
    @Override
    public double getCurrentScore() throws IndexException {
        // Returns the query-level score, not the score of the result last returned.
        return score;
    }

    /**
     * Return the next search result.
     */
    @Override
    public ScoringResult getNext() throws IndexException {
        if (results == null) {
            return null;
        }

        // Enforces the cap. With maxResults 10, the eleventh call returns null and clears results,
        // so hasNext is false from then on.
        if (maxResults > 0 && (currentResult + 1) > maxResults) {
            results = null;
            return null;
        }

        // End of the list is reported the same way, by clearing results.
        if (currentResult >= results.size()) {
            results = null;
            return null;
        }

        ScoringResult result = (ScoringResult) results.get(currentResult);
        currentResult++;
        return result;
    }

    /**
     * Check for presence of more results
     */
    public boolean hasNext() throws IndexException {
        if (results == null) {
            return false;
        }

        // Applies the same cap as getNext but leaves results untouched.
        if (maxResults > 0 && (currentResult + 1) > maxResults) {
            return false;
        }

        return currentResult < results.size();
    }

    /**
     * Release all resources associated with this query
     */
    public void release() {
    }

    /**
     * Return the result list resulting from this query.
     */
    @Override
    public UnstructuredResultList getResultList() {
        List newResults = results;
        // Truncates to the first maxResults entries when a positive cap is exceeded. For example,
        // 25 results with a cap of 10 yield the top 10. results must be non-null here.
        if (maxResults > 0 && results.size() > maxResults) {
            newResults = new ArrayList();
            for (int i = 0; i < maxResults; i++) {
                newResults.add(results.get(i));
            }
        }

        return new ScoringResultList(newResults);
    }

    /**
     * Return the list of results for this query.
     */
    @Override
    public List getResults() {
        // Returns the live list without the maxResults cap, or null once getNext has run past the
        // end.
        return results;
    }
}
