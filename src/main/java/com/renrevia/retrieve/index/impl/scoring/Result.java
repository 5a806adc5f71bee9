/*
 * Holds one scored scope of a document (a sentence, section or other scope in a DocumentStructure)
 * together with the search-component matches found in it. Matches arrive through addMatch,
 * addUnscored and addImplicitMatch, or as bare components through addSearchComponent and
 * addImplicitSearchComponent; the direct and implicit sets are kept apart so a component counts
 * only once. A result's identity is its range, scope type, unique document id and structure index,
 * and equals, hashCode and compareTo all use these, so instances can be map keys and be sorted.
 * getProximity derives how tightly the matched components cluster from the midpoints of the
 * contributing matches and caches it; normalizeProximity then turns it into a weight.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.ContentStoreHelper;
import com.renrevia.content.DocumentType;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.log.Log;
import com.renrevia.match.ScoredRange;
import com.renrevia.match.SimpleRange;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.RangesLite;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.retrieve.index.ScoringResult;
import com.renrevia.util.HashUtil;
import com.renrevia.util.i18n.Language;

import gnu.trove.TFloatArrayList;
import gnu.trove.THashMap;
import gnu.trove.THashSet;
import gnu.trove.TObjectProcedure;

import java.io.PrintStream;
import java.io.Serializable;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Extends SimpleRange, so start and end are this scope's character range and take part in
 * identity.
 */
public class Result extends SimpleRange implements ScoringResult, Serializable, Comparable
{
    private static final long   serialVersionUID     = 8100L;
    /**
     * Sum of the scores passed to addSearchComponent for newly added direct components; addMatch
     * does not change it.
     */
    int                         rawScore             = 0;
    int                         uniqueID;
    // Score per the scoring algorithm
    double                      score                = 0;
    /**
     * Only read through getOriginalScore in this class.
     */
    double                      originalScore        = 0;
    /**
     * Direct search components, each held once; created only by the full constructor, so the
     * no-argument constructors leave it null.
     */
    Set                         searchComponents;
    /**
     * Components counted implicitly; created on first use and kept apart from searchComponents by
     * the add methods.
     */
    Set                         implicitSearchComponents;
    String                      collectionName;
    /**
     * Every direct match, whether it contributes or not; created on the first addMatch or
     * addUnscored.
     */
    Set                         rawMatches;
    Collection                  implicitMatches;
    double                      weight;
    Timestamp                   timestamp;
    DocumentType                docType;
    ContentSourceType           csType;
    DocumentStructure           docStructure;
    /**
     * Index of this scope inside docStructure; part of the identity used by equals, hashCode and
     * compareTo.
     */
    int                         idx;
    ScopeType                   type;
    Language                    lang;
    CharacterEncoding           charEnc;
    /**
     * Sum of scores for newly added implicit components, from addImplicitMatch and
     * addImplicitSearchComponent.
     */
    int                         implicitScore        = 0;
    /**
     * -1 means not yet computed; getProximity caches its result here and normalizeProximity
     * replaces it with the normalized weight.
     */
    float                       proximity            = -1;
    String                      customTitle;

    public Result()
    {
        this(false);
    }

    /**
     * Builds an empty sentence-scope result with no component set; ResultMap uses one as a
     * reusable lookup key.
     */
    public Result(boolean debugFlag)
    {
        super(0, 0);
        rawScore = 0;
        uniqueID = 0;
        type = ScopeType.SENTENCE;
        if (debugFlag)
        {
            this.debug = new DebugInfo();
        }
    }

    /**
     * Takes the document id and metadata from the DocumentResult; its doc field becomes uniqueID.
     */
    public Result(DocumentStructure docStructure, int idx, ScopeType type, int start, int end, DocumentResult doc, boolean debugFlag)
    {
        this(docStructure, idx, type, start, end, doc.doc, doc.docType, doc.csType, doc.lang, doc.charEnc, debugFlag);
    }

    public Result(DocumentStructure docStructure, int idx, ScopeType type, int start, int end, int uniqueID,
                  DocumentType docType, ContentSourceType csType,
                  Language lang, CharacterEncoding charEnc, boolean debugFlag)
    {
        super(start, end);
        this.uniqueID = uniqueID;
        this.docType = docType;
        this.csType = csType;
        this.lang = lang;
        this.charEnc = charEnc;

        this.type = type;
        this.rawScore = 0;
        this.searchComponents = new THashSet();
        this.docStructure = docStructure;
        this.idx = idx;
        if (debugFlag)
        {
            this.debug = new DebugInfo();
        }
    }

    /**
     * Two results are equal when range, scope type, document id and structure index match; scores,
     * matches and debug data are ignored.
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj instanceof Result)
        {
            Result other = (Result) obj;
            return (start == other.start) && (end == other.end) && type.equalsType(other.type) && uniqueID == other.uniqueID && idx == other.idx;
        }
        return false;
    }

    /**
     * Recomputes only when the inherited calculateHash flag is set, then folds scope type,
     * document id and structure index into the range hash, the same fields equals compares.
     */
    @Override
    public int hashCode()
    {
        if (calculateHash)
        {
            hashCode = super.hashCode();
            hashCode = HashUtil.hash(hashCode, type);
            hashCode = HashUtil.hash(hashCode, uniqueID);
            hashCode = HashUtil.hash(hashCode, idx);
        }
        return hashCode;
    }

    /**
     * Orders by document id, then scope type id, then range via RangesLite.compare; the casts mean
     * a non-Result argument throws ClassCastException.
     */
    public int compareTo(Object other)
    {
        Result r = (Result) other;
        if (this.equals(r))
        {
            return 0;
        }
        else
        {
            if (uniqueID == r.uniqueID)
            {
                if (type.getId() == r.type.getId())
                {
                    return RangesLite.compare(start, end, r.start, r.end);
                }
                else
                {
                    return type.getId() - r.type.getId();
                }
            }
            else
            {
                return uniqueID - r.uniqueID;
            }
        }

    }

    /**
     * The count getters return 0 while their collection has not been created yet.
     */
    public int getSearchComponentCount()
    {
        return (searchComponents == null) ? 0 : searchComponents.size();
    }

    public int getMatchCount()
    {
        return (rawMatches == null) ? 0 : rawMatches.size();
    }

    public int getImplicitSearchComponentCount()
    {
        return (implicitSearchComponents == null) ? 0 : implicitSearchComponents.size();

    }

    public int getImplicitMatchCount()
    {
        return (implicitMatches == null) ? 0 : implicitMatches.size();

    }

    /**
     * Always throws; this class keeps no additional results.
     */
    public List getAdditionalResults()
    {
        throw new UnsupportedOperationException();
    }

    public DocumentType getDocumentType()
    {
        return docType;
    }

    public ContentSourceType getContentSourceType()
    {
        return csType;
    }

    public Language getLanguage()
    {
        return lang;
    }

    public CharacterEncoding getCharacterEncoding()
    {
        return charEnc;
    }

    public ScopeType getScopeType()
    {
        return type;
    }

    public int getScopeID()
    {
        return idx;
    }

    public double getScore()
    {
        return score;
    }

    public double getOriginalScore()
    {
        return originalScore;
    }

    public int getRawScore()
    {
        return rawScore;
    }

    void setRawScore(int score)
    {
        rawScore = score;
    }

    public int getImplicitRawScore()
    {
        return implicitScore;
    }

    void setImplicitRawScore(int score)
    {
        implicitScore = score;
    }

    void setScore(double score)
    {
        this.score = score;
    }

    public double getWeight()
    {
        return weight;
    }

    public int getUniqueID()
    {
        return uniqueID;
    }

    /**
     * Both the collection id and the document id are decoded from uniqueID by ContentStoreHelper.
     */
    public int getCollectionID()
    {
        return ContentStoreHelper.getUniqueIdCollection(uniqueID);
    }

    public int getDocumentID()
    {
        return ContentStoreHelper.getUniqueIdDocument(uniqueID);
    }

    public Collection getSearchComponents()
    {
        return searchComponents;
    }

    public Collection getRawMatches()
    {
        return rawMatches;
    }

    public Collection getImplicitMatches()
    {
        return implicitMatches;
    }

    public DocumentStructure getDocumentStructure()
    {
        return docStructure;
    }

    public int getDocumentStructureId()
    {
        return idx;
    }
    
    /**
     * Groups the midpoints of contributing raw matches by search component, sorts each group, and
     * returns the groups ordered from fewest to most entries; requires rawMatches to be non-null.
     */
    private TFloatArrayList[] getProximityLists()
    {
        THashMap map = new THashMap();
        Iterator i = rawMatches.iterator();
        while (i.hasNext())
        {
            ScoredRange match = (ScoredRange)i.next();
            if (match.isScoringContributor())
            {
                SearchComponent sc = match.getSearchComponent();
                // A match from 10 to 15 gives the midpoint 12.5.
                float value = (match.start()+match.end())/2f;
                TFloatArrayList values = (TFloatArrayList)map.get(sc);
                if (values == null)
                {
                    // MyFloatList is used so the HashSet below hashes each list by its end values.
                    values = new MyFloatList();
                    map.put(sc, values);
                }
                values.add(value);
            }
        }
        // A HashSet keeps lists that compare equal only once; each list is sorted before it is
        // added, so its hash is taken from its sorted ends.
        final HashSet set = new HashSet();
        map.forEachValue(new TObjectProcedure()
        {
            public boolean execute(Object o)
            {
                ((TFloatArrayList)o).sort();
                set.add(o);
                return true;
            }
        });
        TFloatArrayList[] lists = (TFloatArrayList[])set.toArray(new TFloatArrayList[set.size()]);
        // Shortest list first, so the outer loop in getProximity() walks the fewest anchors.
        Arrays.sort(lists, new Comparator()
        {
            public int compare(Object o1, Object o2)
            {
                return ((TFloatArrayList)o1).size() - ((TFloatArrayList)o2).size();
            }
            
            public boolean equals(Object obj)
            {
                return true;
            }
        });
        return lists;
    }

    /**
     * Recursively finds the narrowest window that starts as [start, end] and is widened to take in
     * one value from each list from listIndex onward; the result is the window width.
     */
    public float getProximity(float start, float end, int listIndex, TFloatArrayList[] proximityLists)
    {
        // Every list has been covered, so the window width is the answer.
        if (listIndex >= proximityLists.length)
        {
            return end-start;
        }
        float proximity;
        TFloatArrayList list = proximityLists[listIndex];
        // binarySearch returns an index holding start, or minus the insertion point minus one when
        // start is absent.
        int pos = list.binarySearch(start);
        // A negative result encodes the insertion point.
        if (pos < 0)
        {
            // After this, pos is the index of a value equal to start or of the first value greater
            // than it.
            pos = -pos-1;
        }
        if (pos == list.size())
        {
            // Anchor is beyond the last possible anchor!  Ew!
            proximity = getProximity(list.get(pos-1), end, listIndex+1, proximityLists);
        }
        else if (list.get(pos) <= end)
        {
            // Anchor falls within the range -- match it.
            proximity = getProximity(start, end, listIndex+1, proximityLists);
        }
        else if (pos == 0)
        {
            // No preceding anchors, so try only with the upcoming one.
            proximity = getProximity(start, list.get(pos), listIndex+1, proximityLists);
        }
        else
        {
            // Try both the preceding and upcoming anchors and return the best.
            proximity = Math.min(getProximity(start, list.get(pos), listIndex+1, proximityLists), 
                    getProximity(list.get(pos-1), end, listIndex+1, proximityLists));
        }
        // With lists A=[10] and B=[4, 20], the call (10, 10, 1) finds pos 1 in B; 20 is beyond 10,
        // so it takes min(20-10, 10-4) = 6.
        return proximity;
    }

    /**
     * Computes once and caches: 1 when there are no raw matches, 0.1 when none contribute,
     * otherwise the smallest window anchored on each value of the shortest list.
     */
    public float getProximity()
    {
        if (proximity == -1)
        {
            if (rawMatches == null)
            {
                proximity = 1;
            }
            else
            {
                TFloatArrayList[] proximityLists = getProximityLists();
                proximity = Float.MAX_VALUE;
                if (proximityLists.length == 0)
                {
                    // Returns at once; the cached 0.1 skips the adjustment below.
                    proximity = 0.1f;
                    return proximity;
                }
                TFloatArrayList first = proximityLists[0];
                
                // Each anchor of the shortest list starts a zero-width window that the recursion
                // widens over the remaining lists.
                for (int i = 0; i < first.size(); i++)
                {
                    float f = getProximity(first.get(i), first.get(i), 1, proximityLists);
                    if (f < proximity)
                    {
                        proximity = f;
                    }
                }
                // Remove the worse-case gap between concepts, normalizing the best score to 1.0.
                proximity = Math.max(1, proximity-(proximityLists.length-2));
            }
        }
        return proximity;
    }

    /**
     * Raises the proximity to the exponent and inverts it, so a proximity of 4 with exponent 0.5
     * becomes 0.5; the result overwrites the cache, and a second call starts from that value.
     */
    public float normalizeProximity(double exponent)
    {
        float p = getProximity();
        p = (float)(1.0/Math.pow(p, exponent));
        proximity = p;
        return proximity;
    }

    /**
     * Marks implicit matches whose component is already matched directly as non-contributors;
     * implicitScore is left unchanged.
     */
    void scrubMatches()
    {
        if (implicitMatches != null)
        {
            Iterator i = implicitMatches.iterator();
            while (i.hasNext())
            {
                ScoredRange match = (ScoredRange)i.next();
                // remove duplicate search components
                if (searchComponents.contains(match.getSearchComponent()))
                {
                    match.setIsScoringContributor(false);
                }
            }            
        }
    }
    
    /**
     * This method is used to include matches that DO NOT contribute to the score.
     */
    void addUnscored(ScoredRange match)
    {
        // Only records the match; searchComponents and the match's contributor flag are not
        // touched.
        if (rawMatches == null)
        {
            rawMatches = new THashSet();
        }
        rawMatches.add(match);
    }
    
    /**
     * The first match for a component becomes a contributor and later ones are kept only as
     * non-contributors; requires searchComponents, which only the full constructor creates.
     */
    void addMatch(ScoredRange match)
    {
        if (rawMatches == null)
        {
            rawMatches = new THashSet();
        }
        if (searchComponents.add(match.getSearchComponent()))
        {
            match.setIsScoringContributor(true);
            // rangeEqual compares the match range with this scope's range, so only a match
            // covering the whole section qualifies.
            if (this.rangeEqual(match) && type.equalsType(ScopeType.SECTION))
            {
                // A unique match spanning this whole section is also an implicit match.
                addImplicitMatch(match);
            }
        }
        else
        {
            match.setIsScoringContributor(false);
        }
        rawMatches.add(match);
        // The collection name comes from the first match added and is never replaced.
        if (collectionName == null)
        {
            collectionName = match.getSearchComponent().getCollectionName();
        }
    }

    /**
     * Same first-wins rule as addMatch but for the implicit set; each newly added component adds
     * the match's raw score to implicitScore.
     */
    void addImplicitMatch(ScoredRange match)
    {
        if (implicitSearchComponents == null)
        {
            implicitSearchComponents = new THashSet();
        }
        if (implicitMatches == null)
        {
            implicitMatches = new THashSet();
        }
        if (implicitSearchComponents.add(match.getSearchComponent()))
        {
            match.setIsScoringContributor(true);
            implicitScore += match.getRawScore();
        }
        else
        {
            // Mark this false -- it doesn't contribute.
            match.setIsScoringContributor(false);
        }
        
        implicitMatches.add(match);
    }

    /**
     * True when the component is held either directly or implicitly.
     */
    final boolean contains(SearchComponent sc)
    {
        return (implicitSearchComponents != null && implicitSearchComponents.contains(sc)) ||
                (searchComponents != null && searchComponents.contains(sc));
    }

    /**
     * Returns true if this search component is contained, but implicitly.
     */
    final boolean containsImplicit(SearchComponent sc)
    {
        return (implicitSearchComponents != null && implicitSearchComponents.contains(sc));
    }

    /**
     * Refuses a component already held directly, and one already held implicitly; only a new one
     * adds its score, returning true.
     */
    final boolean addImplicitSearchComponent(SearchComponent sc, int score)
    {
        if (searchComponents != null && searchComponents.contains(sc))
        {
            // We have a direct match already.  No point in adding this one!
            return false;
        }
        if (implicitSearchComponents == null)
        {
            implicitSearchComponents = new THashSet();
        }
        if (implicitSearchComponents.add(sc))
        {
            implicitScore += score;
            return true;
        }
        return false;
    }

    /**
     * The mirror of addImplicitSearchComponent: refuses components held implicitly and adds the
     * score only for a new direct component.
     */
    final boolean addSearchComponent(SearchComponent sc, int score)
    {
        if (implicitSearchComponents != null && implicitSearchComponents.contains(sc))
        {
            // Already contained implicitly.
            return false;
        }
        if (searchComponents.add(sc))
        {
            rawScore += score;
            return true;
        }
        return false;
    }

    public String getCollectionName()
    {
        return collectionName;
    }
    
    /**
     * One-line summary with document and collection ids decoded from uniqueID.
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append("#<ScoringResult doc: ").append(getDocumentID()).append(" collection: ").append(getCollectionID());
        sb.append("  range: [").append(start).append(", ").append(end).append("] ");
        sb.append("raw score: ").append(getRawScore()).append(" score: ").append(score);
        sb.append("  scope type: ").append(type.getName()).append(" scope weight: ").append(weight);
        sb.append(">");
        return sb.toString();
    }

    /**
     * Logs scope and range at level 3; with debug data it also logs the weighted scores scaled by
     * 1 minus the proximity weighting, and the proximity share, which reads the normalized value
     * if normalizeProximity has run.
     */
    public void logAnswerInfo()
    {
        Log log = Execution.context().log();
        log.event(3, "RESPONSE_SCOPE", type.getId()+"", type.getName());
        log.event(3, "RESPONSE_RANGE", super.toString());
        if (debug != null)
        {
            double nonProximityWeighting = 1.0 - debug.proximityWeighting;
            log.event(3, "SCORED_RESULT", new Object[] {collectionName, new Integer(uniqueID), docType.getName(), type.getName(),
                    super.toString(),
                    new Double(score), new Double(debug.weightedSearchScore * nonProximityWeighting), new Double(debug.weightedRelevanceScore * nonProximityWeighting), new Double(debug.weightedRecencyScore * nonProximityWeighting),
                    new Double(debug.ranking), new Double(getProximity()), new Double(debug.searchScore), new Double(debug.relevanceScore),
                    new Double(debug.recencyScore), new Double(getProximity() * debug.proximityWeighting) });
        }
    }

    public Timestamp getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp)
    {
        this.timestamp = timestamp;
    }
    
    public String getCustomTitle()
    {
        return customTitle;
    }
    
    public void setCustomTitle(String title)
    {
        customTitle = title;
    }
    
    /**
     * Non-null only when a constructor was given debugFlag true.
     */
    DebugInfo debug = null;
    
    static 
    {
        new String("$Id: Result.java 42649 2012-06-18 16:26:55Z dev@build.example $");
    }
    
    /**
     * Score components kept only in debug mode; logAnswerInfo, dump and toString read them.
     */
    static public class DebugInfo implements Serializable
    {
        private static final long serialVersionUID = 8100L;

        double proximityWeighting;
        
        double    searchScore;
        double    relevanceScore;
        double    recencyScore;
        double    ranking;
        double conceptTFIDFSum;
        double stemTFIDFSum;
        double tokenTFIDFSum;
        
        
        double     weightedRelevanceScore;
        double weightedSearchScore;
        double weightedRecencyScore;
        
        public String toString()
        {
            StringBuffer sb = new StringBuffer();
            sb.append("Relevance: ").append(this.relevanceScore).append(", ");
            sb.append("Search: ").append(this.searchScore).append(", ");
            sb.append("Recency: ").append(this.recencyScore).append(", ");
            sb.append("Ranking: ").append(this.ranking).append(", ");
            sb.append("Concept TFIDF: ").append(this.conceptTFIDFSum).append(", ");
            sb.append("Stem TFIDF: ").append(this.stemTFIDFSum).append(", ");
            sb.append("Token TFIDF: ").append(this.tokenTFIDFSum);
            return sb.toString();
        }
    }
    
    /**
     * Formats a match as [scoring id: raw score, contributor flag, start-end].
     */
    private String toString(ScoredRange match)
    {
        StringBuffer sb = new StringBuffer();
        sb.append('[').append(match.getSearchComponent().getScoringID()).append(": ").append(match.getRawScore());
        sb.append(", ").append(match.isScoringContributor());
        sb.append(", ").append(match.start()).append("-").append(match.end()).append(']');
        return sb.toString();
    }
    
    /**
     * Prints the scoring ids comma-separated on one indented line, or [None] when the collection
     * is null or empty.
     */
    private void dumpSCIds(Collection scs)
    {
        if (scs != null && scs.size() > 0)
        {
            System.out.print("       ");
            Iterator i = scs.iterator();
            while (i.hasNext())
            {
                SearchComponent sc = (SearchComponent)i.next();
                System.out.print(sc.getScoringID());
                if (i.hasNext())
                {
                    System.out.print(", ");
                }
            }
            System.out.println();
        }
        else
        {
            System.out.println("       [None]");
        }
    }
    
    /**
     * Prints only matches whose contributor flag equals scored, so dump calls it twice per
     * collection to list contributors and then non-contributors.
     */
    private void dumpMatches(Collection matches, boolean scored)
    {
        
        if (matches != null && matches.size() > 0)
        {
            System.out.print("       ");
            Iterator i = matches.iterator();
            while (i.hasNext())
            {
                ScoredRange match = (ScoredRange)i.next();
                if (match.isScoringContributor() == scored)
                {
                    System.out.print(toString(match));
                    if (i.hasNext())
                    {
                        System.out.print(", ");
                    }
                }
            }
            System.out.println();
        }
        else
        {
            System.out.println("       [None]");
        }
    }
    
    /**
     * Prints depth spaces and returns System.out so a caller can continue the line.
     */
    private PrintStream indent(int depth)
    {
        for (int i = 0; i < depth; i++)
        {
            System.out.print(" ");
        }
        return System.out;
    }

    /**
     * Prints the document structure through prettyPrint under a heading.
     */
    private void dumpTree(IncrementalScoringQuery query)
    {
        System.out.println();
        System.out.println( "  Tree Dump");
        System.out.println( "  ----------");
        System.out.println(docStructure.prettyPrint());
    }
    
    /**
     * Writes a full report to standard output; requires docType and searchComponents to be
     * non-null.
     */
    public void dump(int n, IncrementalScoringQuery query)
    {
        System.out.println("Scoring Result "+n);
        System.out.println("------------------------");
        System.out.println("   UniqueID:         " + uniqueID);
        System.out.println("   Collection:       " + collectionName);
        System.out.println("   Collection ID:    " + ContentStoreHelper.getUniqueIdCollection(uniqueID));
        System.out.println("   DocID:            " + ContentStoreHelper.getUniqueIdDocument(uniqueID));
        System.out.println("   Doc Type:         " + docType.getName());
        System.out.println("   CS Type:          " + (csType != null ? csType.getName() : "null"));
        System.out.println();
        System.out.println("   Range:            [" + this.start() + "," + this.end() + "]");
        System.out.println("   Scope Type:       " + type.getName());
        System.out.println("   Scope Weight:     " + weight);
        System.out.println("   SC Count:         " + searchComponents.size());
        System.out.println("   Implicit SC Count:" + ((implicitSearchComponents == null) ? 0 : implicitSearchComponents.size()));
        System.out.println("   Matches:          " + ((rawMatches == null) ? 0 : rawMatches.size()));
        System.out.println("   Implicit Matches: " + ((implicitMatches == null) ? 0 : implicitMatches.size()));
        System.out.println("   Raw Score:        " + rawScore);
        System.out.println("   Matches");
        System.out.println("     Implicit Search Components (by ID)");
        dumpSCIds(implicitSearchComponents);
        System.out.println("     Direct Search Components (by ID)");
        dumpSCIds(searchComponents);
        if (rawMatches != null)
        {
            System.out.println("     Direct");
            dumpMatches(rawMatches, true);
            dumpMatches(rawMatches, false);
        }
        if (implicitMatches != null)
        {
            System.out.println("     Implicit");
            dumpMatches(implicitMatches, true);
            dumpMatches(implicitMatches, false);
        }
        System.out.println();
        System.out.println("   Score:            " + score);
        if (debug != null)
        {
            System.out.println("     Search:         " + debug.searchScore);
            System.out.println("     Recency:        " + debug.recencyScore);
            System.out.println("     Relevance:      " + debug.relevanceScore);
            System.out.println("      Ranking:       " + debug.ranking);
            System.out.println("      Concept TFIDF: " + debug.conceptTFIDFSum);
            System.out.println("      Stem TFIDF:    " + debug.stemTFIDFSum);
            System.out.println("      Token TFIDF:   " + debug.tokenTFIDFSum);
        }
        dumpTree(query);
        System.out.println();
        System.out.println();
    }
    
    /**
     * Float list whose hash uses only its first and last values.
     */
    static class MyFloatList extends TFloatArrayList
    {
        private static final long serialVersionUID = 8100L;
        
        /**
         * Hashes only the first and last values, cast to int; sorted lists [2.5, 7.0, 9.5] hash
         * from 2 and 9.
         */
        @Override
        public int hashCode()
        {
            if (size() == 0)
            {
                return 0;
            }
            else if (size() == 1)
            {
                return HashUtil.hashCode((int)get(0));
            }
            else
            {
                return HashUtil.combine(HashUtil.hashCode((int)get(0)), HashUtil.hashCode((int)get(size()-1)));
            }
        }
    }
}
