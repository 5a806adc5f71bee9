/*
 * Turns the snippets' stream of word codes into label features. It counts every run of one to four
 * codes and keeps those found in enough distinct snippets. It then drops single stop or query
 * words and any phrase that a longer, equally spread phrase covers, and returns the rest in a
 * fixed order. Per key, the gram map holds the first position (used later to rebuild the text),
 * the occurrence count and the set of snippet indices. The frequent map is a filtered copy of it
 * that both the main loop and containedInLonger read.
 */
package com.renrevia.nlp.cluster.lingo;

import com.stachoodev.carrot.filter.lingo.common.AbstractClusteringContext;
import com.stachoodev.carrot.filter.lingo.common.Feature;

import gnu.trove.TIntHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds the words and phrases a cluster may be labelled with: words that are not stop or query
 * words, and phrases of up to four words that neither start nor end with a stop word, each
 * occurring in at least "feature.minDocumentFrequency" snippets (default 2). A phrase is dropped
 * when a longer phrase containing it occurs in as many snippets.
 */
public class FeatureExtractionStrategy
  implements com.stachoodev.carrot.filter.lingo.common.FeatureExtractionStrategy
{
    private static final int MAX_PHRASE_LENGTH = 4;

    public Feature[] extractFeatures(AbstractClusteringContext context)
    {
        ClusteringContext cc = (ClusteringContext) context;
        Snippets snippets = cc._snippets;
        int[] data = snippets.getIntData();
        int[] docs = snippets.getDocumentIndices();
        int words = snippets.getDistinctWordCount();
        int minDf = (int) cc.getParameter("feature.minDocumentFrequency", 2);

        // key: word codes joined by ',' -> {first position, tf, documents}
        Map<String, Object[]> grams = new HashMap<String, Object[]>();
        // The data array must end with -1; a gram starts at every position before it and grows by
        // one code at a time up to MAX_PHRASE_LENGTH.
        for (int i = 0; data[i] != -1; i++) {
            for (int n = 1; n <= MAX_PHRASE_LENGTH; n++) {
                int end = i + n - 1;
                // A negative code, or one not below the distinct word count, ends every gram
                // starting at i, so no phrase spans it; e.g. codes 4, 7, -2 give only the grams
                // "4" and "4,7".
                if (data[end] == -1 || data[end] < 0 || data[end] >= words) {
                    break;
                }
                // This is continue, not break, so a longer gram may still end on a non-stop word:
                // a stop word may sit inside a phrase but never at either end.
                if (n > 1 && (cc.hasFeature(ClusteringContext.STOP, data[i]) || cc.hasFeature(ClusteringContext.STOP, data[end]))) {
                    continue;
                }
                StringBuffer key = new StringBuffer();
                for (int j = i; j <= end; j++) {
                    key.append(j == i ? "" : ",").append(data[j]);
                }
                Object[] g = grams.get(key.toString());
                if (g == null) {
                    // The count sits in a one-element array so it can be incremented in place; the
                    // first position i is kept so the text can be rebuilt from it later.
                    grams.put(key.toString(), g = new Object[] {Integer.valueOf(i), new int[1], new TIntHashSet()});
                }
                ((int[]) g[1])[0]++;
                ((TIntHashSet) g[2]).add(docs[i]);
            }
        }

        Map<String, Object[]> frequent = new HashMap<String, Object[]>();
        for (Iterator<Map.Entry<String, Object[]>> it = grams.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object[]> e = it.next();
            // This is document frequency: a gram repeated five times in one snippet still counts
            // as 1 against minDf.
            if (((TIntHashSet) e.getValue()[2]).size() >= minDf) {
                frequent.put(e.getKey(), e.getValue());
            }
        }
        List<Feature> features = new ArrayList<Feature>();
        for (Iterator<Map.Entry<String, Object[]>> it = frequent.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object[]> e = it.next();
            String[] parts = e.getKey().split(",");
            TIntHashSet inDocs = (TIntHashSet) e.getValue()[2];
            int[] codes = new int[parts.length];
            for (int j = 0; j < parts.length; j++) {
                codes[j] = Integer.parseInt(parts[j]);
            }
            if (codes.length == 1 && (cc.hasFeature(ClusteringContext.STOP, codes[0]) || cc.hasFeature(ClusteringContext.QUERY, codes[0]))) {
                continue;
            }
            // Checked against all frequent grams, including single stop words; e.g. "3,9" found in
            // 4 snippets is dropped when "3,9,2" is also found in 4 or more.
            if (codes.length > 1 && containedInLonger(e.getKey(), inDocs.size(), frequent)) {
                continue;
            }
            int first = ((Integer) e.getValue()[0]).intValue();
            StringBuffer text = new StringBuffer();
            for (int j = 0; j < codes.length; j++) {
                // The text is the surface words at the gram's first occurrence, so its spelling
                // follows that one snippet.
                text.append(j == 0 ? "" : " ").append(snippets.getWord(first + j));
            }
            int[] docList = inDocs.toArray();
            java.util.Arrays.sort(docList);
            features.add(new Feature(codes, text.toString(), ((int[]) e.getValue()[1])[0], docList));
        }
        // single words first, then by frequency, so the order does not depend on hashing
        java.util.Collections.sort(features, new java.util.Comparator<Feature>() {
            // Shorter features first, then higher tf, then text, so equal features never depend on
            // the map's iteration order.
            public int compare(Feature a, Feature b)
            {
                if (a.getWordCodes().length != b.getWordCodes().length) {
                    return a.getWordCodes().length - b.getWordCodes().length;
                }
                if (a.getTf() != b.getTf()) {
                    return b.getTf() - a.getTf();
                }
                return a.getText().compareTo(b.getText());
            }
        });
        return features.toArray(new Feature[features.size()]);
    }

    /** True when a longer phrase holding this one occurs in as many snippets. */
    private static boolean containedInLonger(String key, int df, Map<String, Object[]> grams)
    {
        for (Iterator<Map.Entry<String, Object[]>> it = grams.entrySet().iterator(); it.hasNext();) {
            Map.Entry<String, Object[]> e = it.next();
            String other = e.getKey();
            // Wrapping both keys in commas makes "1,2" match inside "5,1,2" but not inside "11,2";
            // a longer key that holds the key between commas always has more codes.
            if (other.length() > key.length() && ((TIntHashSet) e.getValue()[2]).size() >= df
                && ("," + other + ",").indexOf("," + key + ",") >= 0) {
                return true;
            }
        }
        return false;
    }
}
