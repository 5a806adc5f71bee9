/*
 * Holds one scored search hit as a text range: the start and end come from SimpleRange, and the
 * document's identity, metadata, final score, raw score and raw matches are stored alongside. Two
 * constructors fill the same fields. When the debug flag is set, each also builds a DebugInfo that
 * splits the score into search, relevance and recency parts, dividing the raw score by a
 * per-collection normalizer. One constructor takes the normalizers as a map and the other as an
 * array. logAnswerInfo logs the scope and range, and adds a full score breakdown only when that
 * DebugInfo exists. Proximity is computed from the raw matches on first request and cached in a
 * field that getProximity and normalizeProximity share.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.match.ScoredRange;
import com.renrevia.match.SimpleRange;
import com.renrevia.match.SimpleScoredRange;
import com.renrevia.retrieve.index.IndexLog;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.util.i18n.Language;

import gnu.trove.TIntIntHashMap;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class ScoringResultLite
    extends SimpleRange
    implements ScoringResult {

    public ScoringResultLite() {
    }

    /**
     * Debug variant that looks up the search normalizer in a trove map keyed by collection ID.
     */
    public ScoringResultLite(int uniqueID, String collectionName, DocumentType documentType,
                             ContentSourceType contentSourceType, Language language,
                             CharacterEncoding characterEncoding, Timestamp timestamp,
                             ScopeType scopeType, int scopeID, int start, int end,
                             double score, int rawScore, List rawMatches,
                             DocumentResult docResult, RelativeWeights weights,
                             TIntIntHashMap normalizers, double proximity, boolean debugFlag) {
        super(start, end);
        this.uniqueID = uniqueID;
        this.collectionName = collectionName;
        this.documentType = documentType;
        this.contentSourceType = contentSourceType;
        this.language = language;
        this.characterEncoding = characterEncoding;
        this.timestamp = timestamp;
        this.scopeType = scopeType;
        this.scopeID = scopeID;
        this.score = score;
        this.rawScore = rawScore;
        this.rawMatches = rawMatches;
        if (debugFlag) {
            double searchScore;
            debug = new DebugInfo();
            // The collection ID is decoded from the unique ID and keys the normalizer lookup.
            int collectionID = ContentStoreHelper.getUniqueIdCollection(uniqueID);
            int searchNormalizer = normalizers.get(collectionID);
            // A trove int map returns 0 for a missing key, so both an absent and a zero normalizer
            // end here. The error is logged and debug stays a DebugInfo whose fields are all 0,
            // not null.
            if (searchNormalizer == 0)
                IndexLog.errorNormalizerNotFound(this);
            else {
                // Multiplying by 1.0 forces floating-point division. For example, rawScore 30 with
                // normalizer 120 gives 0.25, where integer division would give 0.
                searchScore = rawScore * 1.0 / searchNormalizer;

                debug.relevanceScore = docResult.relevance;
                debug.recencyScore = docResult.recency;
                debug.searchScore = searchScore;
                // Each weighted part is the raw component times its weight from RelativeWeights;
                // logAnswerInfo later scales these by the non-proximity share.
                debug.weightedRelevanceScore = docResult.relevance * weights.getRelevance();
                debug.weightedRecencyScore = docResult.recency * weights.getRecency();
                debug.weightedSearchScore = searchScore * weights.getSearch();
                debug.ranking = docResult.ranking;
                debug.tokenTFIDFSum = docResult.tokenTFIDFSum;
                debug.stemTFIDFSum = docResult.stemTFIDFSum;
                debug.conceptTFIDFSum = docResult.conceptTFIDFSum;
                debug.proximityWeighting = proximity;
            }
        }
    }

    /**
     * Variant that indexes the normalizer directly from a CollectionScoring array, so the decoded
     * collection ID must be a valid index into cs.
     */
    public ScoringResultLite(int uniqueID, String collectionName, DocumentType documentType,
                             ContentSourceType contentSourceType, Language language,
                             CharacterEncoding characterEncoding, Timestamp timestamp,
                             ScopeType scopeType, int scopeID, int start, int end,
                             double score, int rawScore, List rawMatches,
                             DocumentResultNew docResult, RelativeWeights weights,
                             CollectionScoring[] cs, double proximity, boolean debugFlag) {
        super(start, end);
        this.uniqueID = uniqueID;
        this.collectionName = collectionName;
        this.documentType = documentType;
        this.contentSourceType = contentSourceType;
        this.language = language;
        this.characterEncoding = characterEncoding;
        this.timestamp = timestamp;
        this.scopeType = scopeType;
        this.scopeID = scopeID;
        this.score = score;
        this.rawScore = rawScore;
        this.rawMatches = rawMatches;
        if (debugFlag) {
            double searchScore;
            debug = new DebugInfo();
            int collectionID = ContentStoreHelper.getUniqueIdCollection(uniqueID);
            int searchNormalizer = cs[collectionID].normalizer;
            if (searchNormalizer == 0)
                IndexLog.errorNormalizerNotFound(this);
            else {
                searchScore = rawScore * 1.0 / searchNormalizer;

                debug.relevanceScore = docResult.relevance;
                debug.recencyScore = docResult.recency;
                debug.searchScore = searchScore;
                debug.weightedRelevanceScore = docResult.relevance * weights.getRelevance();
                debug.weightedRecencyScore = docResult.recency * weights.getRecency();
                debug.weightedSearchScore = searchScore * weights.getSearch();
                debug.ranking = docResult.ranking;
                debug.tokenTFIDFSum = docResult.tokenTFIDFSum;
                // This variant records no stem or concept TF-IDF sums; both are stored as 0.
                debug.stemTFIDFSum = 0;
                debug.conceptTFIDFSum = 0;
                debug.proximityWeighting = proximity;
            }
        }
    }

    public ScopeType getScopeType() {
        return scopeType;
    }

    public int getScopeID() {
        return scopeID;
    }

    public int getUniqueID() {
        return uniqueID;
    }

    /**
     * The collection ID is not stored; it is decoded from uniqueID each time, as the document ID
     * is below.
     */
    public int getCollectionID() {
        return ContentStoreHelper.getUniqueIdCollection(uniqueID);
    }

    public String getCollectionName() {
        return collectionName;
    }

    public int getDocumentID() {
        return ContentStoreHelper.getUniqueIdDocument(uniqueID);
    }

    public DocumentType getDocumentType() {
        return documentType;
    }

    public ContentSourceType getContentSourceType() {
        return contentSourceType;
    }

    public Language getLanguage() {
        return language;
    }

    public com.renrevia.content.CharacterEncoding getCharacterEncoding() {
        return characterEncoding;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public double getScore() {
        return score;
    }

    public int getRawScore() {
        return rawScore;
    }

    /**
     * The implicit-match list is created on the first add, so getImplicitMatches returns null
     * until then.
     */
    public void addImplicitMatch(ScoredRange r) {
        if (implicitMatches == null)
            implicitMatches = new ArrayList();
        implicitMatches.add(r);
    }

    public Collection getImplicitMatches() {
        return implicitMatches;
    }

    /**
     * Always returns null; search components are not kept by this class.
     */
    public Collection getSearchComponents() {
        return null;
    }

    public Collection getRawMatches() {
        return rawMatches;
    }

    /**
     * Always returns null; there are no additional results.
     */
    public List getAdditionalResults() {
        return null;
    }

    /**
     * Writes level-3 events through the execution context's log. The per-part breakdown is logged
     * only if the debug constructor path ran, while scopeType must be non-null in every case.
     */
    public void logAnswerInfo() {
        Log log = Execution.context().log();
        log.event(3, "RESPONSE_SCOPE", "" + scopeType.getName());
        log.event(3, "RESPONSE_RANGE", super.toString());

        if (debug != null) {
            // The weighted search, relevance and recency parts are scaled by the share left after
            // proximity. With proximityWeighting 0.2 the factor is 0.8, so a weighted search score
            // of 0.5 is logged as 0.4, and the last value logged is proximity times 0.2.
            double nonProximityWeighting = 1.0 - debug.proximityWeighting;

            // Both getProximity(0, 1.0) calls fill the cache if it is empty. If proximity was
            // already computed with other arguments, that cached value is what gets logged.
            log.event(3, "SCORED_RESULT",
                      new Object[] { collectionName, new Integer(uniqueID),
                                     documentType.getName(),
                                     scopeType.getName(), super.toString(),
                                     new Double(score),
                                     new Double(debug.weightedSearchScore *
                                                nonProximityWeighting),
                                     new Double(debug.weightedRelevanceScore *
                                                nonProximityWeighting),
                                     new Double(debug.weightedRecencyScore *
                                                nonProximityWeighting),
                                     new Double(debug.ranking),
                                     new Double(getProximity(0, 1.0)),
                                     new Double(debug.searchScore),
                                     new Double(debug.relevanceScore),
                                     new Double(debug.recencyScore),
                                     new Double(getProximity(0, 1.0) *
                                                debug.proximityWeighting) });
        }
    }

    public String toString() {
        StringBuffer buf = new StringBuffer();
        buf.append("ScoringResultLite(").append(uniqueID).append(", ").append(collectionName).
            append(")");
        buf.append("<").append(start()).append(", ").append(end());
        buf.append(", ").append(scopeType.getName()).append(", ").append(score).append(">");
        // Each raw match is cast to SimpleScoredRange, so rawMatches must be non-null and hold
        // only that type.
        for (int i = 0; i < rawMatches.size(); i++) {
            buf.append(((SimpleScoredRange)rawMatches.get(i)).toString());
        }
        return buf.toString();
    }

    /**
     * The sentinel -1 marks "not computed". Only the first call's maxNumOfMatch and exponent
     * affect the result; every later call returns the cached float.
     */
    public float getProximity(int maxNumOfMatch, double exponent) {
        if (proximity == -1) {
            // The raw matches are copied into a new ArrayList before being wrapped for the
            // proximity calculation.
            Proximity.Matches matches = new Proximity.ScoredRangeMatches(new ArrayList(getRawMatches()));
            proximity = Proximity.getProximity(matches, maxNumOfMatch, true, exponent);
        }
        return proximity;
    }

    /**
     * This goes through getProximity and stores the returned value back, so once proximity is
     * cached, the arguments given here do not change it.
     */
    public float normalizeProximity(double exponent, int maxNumOfMatch) {
        float p = getProximity(maxNumOfMatch, exponent);
        proximity = p;
        return proximity;
    }


    public String getCustomTitle() {
        return customTitle;
    }

    public void setCustomTitle(String title) {
        this.customTitle = title;
    }


    /**
     * Score breakdown filled only by the debug constructors. Its fields are package-private and
     * are read by logAnswerInfo.
     */
    public static class DebugInfo implements Serializable {
        private static final long serialVersionUID = 8100L;
        double relevanceScore;
        double searchScore;
        double recencyScore;
        double ranking;
        double weightedRelevanceScore;
        double weightedSearchScore;
        double weightedRecencyScore;
        double conceptTFIDFSum;
        double stemTFIDFSum;
        double tokenTFIDFSum;
        double proximityWeighting;

        public String toString() {
            StringBuffer sb = new StringBuffer();
            sb.append("Relevance: ").append(relevanceScore).append(", ");
            sb.append("Search: ").append(searchScore).append(", ");
            sb.append("Recency: ").append(recencyScore).append(", ");
            sb.append("Ranking: ").append(ranking).append(", ");
            sb.append("Weighted Relevance: ").append(weightedRelevanceScore).append(", ");
            sb.append("Weighted Search: ").append(weightedSearchScore).append(", ");
            sb.append("Weighted Recency: ").append(weightedRecencyScore).append(", ");
            sb.append("Concept TFIDF: ").append(conceptTFIDFSum).append(", ");
            sb.append("Stem TFIDF: ").append(stemTFIDFSum).append(", ");
            sb.append("Token TFIDF: ").append(tokenTFIDFSum).append(", ");
            sb.append("Proximity: ").append(proximityWeighting);
            return sb.toString();
        }
    }

    private static final long serialVersionUID = 8100L;

    int uniqueID;
    String collectionName;
    DocumentType documentType;
    ContentSourceType contentSourceType;
    Language language;
    CharacterEncoding characterEncoding;
    Timestamp timestamp;

    /**
     * Public so that ScoringResultLiteComparator can read the score directly when sorting results
     * in descending order.
     */
    public double score;
    int rawScore;
    List rawMatches;
    List implicitMatches;

    // -1 means not yet computed
    float proximity = -1;

    ScopeType scopeType;
    int scopeID;

    /**
     * Stays null unless a constructor was called with debugFlag true, and logAnswerInfo tests this
     * to decide whether to log the breakdown.
     */
    DebugInfo debug = null;

    String customTitle;

}
