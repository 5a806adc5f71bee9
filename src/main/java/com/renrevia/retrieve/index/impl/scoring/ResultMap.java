/*
 * Keeps one Result per scope of a scored document, so repeated lookups for the same scope return
 * the same instance to collect matches into. Lookups reuse one mutable probe key set from a
 * DocumentStructure index or explicit range, type and document id. Parent scopes are found through
 * the structure's parent ids and created on demand, which lets the inheritance checks, the
 * implicit-score total and the implicit-match merge walk a result's ancestors.
 */
package com.renrevia.retrieve.index.impl.scoring;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.DocumentType;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.retrieve.index.DocumentStructure;
import com.renrevia.retrieve.index.IndexLog;
import com.renrevia.retrieve.index.ScopeType;
import com.renrevia.util.i18n.Language;

import gnu.trove.THashSet;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class ResultMap implements Serializable
{
    private static final long serialVersionUID = 8100L;

    /**
     * Each Result is both key and value, so a lookup with an equal probe returns the stored
     * instance.
     */
    Map map = new HashMap();
    /**
     * Shared probe overwritten by every lookup, so calls on one map must not overlap and the probe
     * itself is never stored.
     */
    Result testKey = new Result();
    boolean debug = false;

    static
    {
        new String("$Id: ResultMap.java 42649 2012-06-18 16:26:55Z dev@build.example $");
    }

    public ResultMap(boolean debug)
    {
        this.debug = debug;
    }

    /**
     * Takes range and type from the structure index and returns null instead of creating a result.
     */
    Result getNoCreate(DocumentStructure ds, int idx, int uniqueID)
    {
        testKey.setRange(ds.start(idx), ds.end(idx));
        testKey.uniqueID = uniqueID;
        testKey.type = ds.getType(idx);
        testKey.idx = idx;
        return (Result)map.get(testKey);
    }

    Result get(DocumentStructure ds, int idx, ScopeType type, int start, int end, DocumentResult doc)
    {
        return this.get(ds, idx, type, start, end, doc.doc, doc.docType, doc.csType, doc.lang, doc.charEnc);
    }

    /**
     * Finds or creates; a new Result gets this map's debug flag and becomes its own key.
     */
    Result get(DocumentStructure ds, int idx, ScopeType type, int start, int end, int uniqueID, DocumentType docType,
            ContentSourceType csType, Language lang, CharacterEncoding charEnc)
    {
        testKey.setRange(start, end);
        testKey.uniqueID = uniqueID;
        testKey.type = type;
        testKey.idx = idx;
        Result result = (Result)map.get(testKey);
        if (result == null)
        {
            result = new Result(ds, idx, type, start, end, uniqueID, docType, csType, lang, charEnc, debug);
            map.put(result, result);
        }
        return result;
    }

    /**
     * Returns null for a root scope (negative parent id); otherwise creates the parent if absent,
     * so walking ancestors adds entries to the map.
     */
    public Result getParentResult(Result result)
    {
        DocumentStructure ds = result.getDocumentStructure();
        int parentIdx = ds.parentId(result.getDocumentStructureId());
        if (parentIdx < 0)
            return null;
        testKey.setRange(ds.start(parentIdx), ds.end(parentIdx));
        testKey.uniqueID = result.uniqueID;
        testKey.type = ds.getType(parentIdx);
        testKey.idx = parentIdx;
        Result parent = (Result)map.get(testKey);
        if (parent == null)
        {
            parent = new Result(ds, parentIdx, testKey.getScopeType(), testKey.start(), testKey.end(), result.uniqueID,
                    result.docType, result.csType, result.lang, result.charEnc, debug);
            map.put(parent, parent);
        }
        return parent;
    }

    /**
     * Checks direct and implicit components on the result itself but only implicit ones on its
     * ancestors.
     */
    public boolean inheritsOrContains(Result result, SearchComponent sc)
    {
        Result parent = getParentResult(result);
        if (parent == null)
        {
            return result.contains(sc);
        }
        else
        {
            return result.contains(sc) || inherits(parent, sc);
        }
    }

    public boolean inherits(Result result, SearchComponent sc)
    {
        Result parent = getParentResult(result);
        if (parent == null)
        {
            return result.containsImplicit(sc);
        }
        else
        {
            return result.containsImplicit(sc) || inherits(parent, sc);
        }
    }

    /**
     * Adds the implicit raw scores up the parent chain: 2 here, 3 in the parent and 0 in a root
     * give 5.
     */
    public int getTotalImplicitScore(Result result)
    {
        int score = result.getImplicitRawScore();
        Result parent = getParentResult(result);
        if (parent == null)
        {
            return score;
        }
        else
        {
            return score + getTotalImplicitScore(parent);
        }
    }

    /**
     * Copies every ancestor's implicit matches into this result's set, creating it if needed; the
     * set keeps repeated matches once and contributor flags are unchanged.
     */
    public void mergeImplicitMatches(Result result)
    {
        IndexLog.traceEnterMethod(this, "mergeImplicitMatches");
        Result parent = getParentResult(result);
        while (parent != null)
        {
            if (parent.implicitMatches != null)
            {
                if (result.implicitMatches == null)
                {
                    result.implicitMatches = new THashSet();
                }
                IndexLog.trace(this, "Merging " + parent.implicitMatches.size() + " inherited matches.");
                result.implicitMatches.addAll(parent.implicitMatches);
            }
            parent = getParentResult(parent);
        }
        IndexLog.traceExitMethod(this, "mergeImplicitMatches");
    }

    public int size()
    {
        return map.size();
    }

    Iterator keys()
    {
        return map.keySet().iterator();
    }

    Iterator values()
    {
        return map.values().iterator();
    }

    void clear()
    {
        map.clear();
    }

    /**
     * Returns a new list of the stored results, so sorting or changing it leaves the map alone.
     */
    List results()
    {
        return new ArrayList(map.keySet());
    }

    List results(Comparator comparator)
    {
        List results = new ArrayList(map.keySet());
        Collections.sort(results, comparator);
        return results;
    }
}
