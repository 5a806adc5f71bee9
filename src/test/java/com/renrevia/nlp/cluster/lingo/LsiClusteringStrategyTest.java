/*
 * Drives ClusteringContext with a normalizer that splits on whitespace, so features and labels are
 * plain lower-cased words with no stemming. context() builds a context from an array of texts, and
 * each snippet's ID is its index. The tests check three things: two topic groups come out as
 * clusters with title-cased labels and the right snippets, words found in one snippet only give no
 * features and no clusters, and jacobi finds the eigenvalues of a 2x2 symmetric matrix.
 */
package com.renrevia.nlp.cluster.lingo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.stachoodev.carrot.filter.lingo.common.Cluster;
import com.stachoodev.carrot.filter.lingo.common.Snippet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;

/** Lingo feature extraction and latent semantic clustering over plain lower-cased words. */
public class LsiClusteringStrategyTest {

    /** Splits on spaces: the original and normalized forms are the word itself. */
    static class WordNormalizer implements Normalizer {
        /**
         * Returns two parallel lists of word forms, one original and one normalized, which here
         * are equal. Stop words stay in both lists and are also recorded on the context as STOP
         * features.
         */
        public List[] normalize(String text, ClusteringContext cc) {
            List words = new ArrayList();
            // A leading space makes split return an empty first element, which the length check
            // drops.
            for (String w : text.toLowerCase().split("\\s+")) {
                if (w.length() > 0) {
                    words.add(w);
                    if (cc.getStopWords().contains(w)) {
                        cc.addFeature(ClusteringContext.STOP, w);
                    }
                }
            }
            // The second list is a copy, so a change to one list does not show in the other.
            return new List[] {words, new ArrayList(words)};
        }

        public List[] normalize(Snippet snippet, ClusteringContext cc) {
            return normalize(snippet.getBody(), cc);
        }
    }

    private static ClusteringContext context(String[] docs) {
        ClusteringContext cc = new ClusteringContext();
        cc.setParameters(new HashMap());
        cc.setNormalizer(new WordNormalizer());
        for (int i = 0; i < docs.length; i++) {
            // The snippet ID is the array index as a string, which is why the printer texts are
            // "3", "4" and "5" below.
            cc.addSnippet(new Snippet(String.valueOf(i), "", docs[i]));
        }
        return cc;
    }

    @Test
    public void groupsSnippetsUnderTheirSharedPhrase() {
        ClusteringContext cc = context(new String[] {
            "reset my password please", "how to reset my password", "forgot password reset link",
            "printer paper jam", "the printer paper is stuck", "printer paper tray empty"});
        Cluster[] clusters = cc.cluster();
        assertTrue(clusters.length >= 2);
        List labels = new ArrayList();
        for (Cluster c : clusters) {
            // getLabel gives the display form of the first label, for example "Printer Paper", as
            // the checks at the end require.
            labels.add(LingoCluster.getLabel(c.getLabelsAsList().get(0).toString()));
            List ids = new ArrayList();
            for (Snippet s : c.getSnippets()) {
                ids.add(s.getSnippetId());
            }
            if (LingoCluster.getNormalizedLabel(c.getLabelsAsList().get(0).toString()).equals("printer paper")) {
                // The order of IDs is checked too: the cluster's snippets must come back in input
                // order.
                assertEquals(Arrays.asList("3", "4", "5"), ids);
            }
            if (LingoCluster.getNormalizedLabel(c.getLabelsAsList().get(0).toString()).equals("reset my password")) {
                // Snippet "2" lacks the exact phrase, so only "0" and "1" are required, and no
                // printer snippet may be present.
                assertTrue(ids.toString(), ids.containsAll(Arrays.asList("0", "1")) && !ids.contains("3"));
            }
        }
        assertTrue(labels.toString(), labels.contains("Printer Paper"));
        assertTrue(labels.toString(), labels.contains("Reset My Password"));
    }

    @Test
    public void wordsInOneSnippetOnlyAreNoFeatures() {
        ClusteringContext cc = context(new String[] {"alpha beta", "gamma delta"});
        // Every word occurs in just one of the two snippets, so feature computation yields none.
        cc.computeFeatureData();
        assertEquals(0, cc.getFeatures().length);
        // A fresh context is used, so cluster() starts from one whose features have not already
        // been computed.
        assertEquals(0, context(new String[] {"alpha beta", "gamma delta"}).cluster().length);
    }

    @Test
    public void jacobiFindsEigenvalues() {
        double[] values = new double[2];
        // For [[2,1],[1,2]] the eigenvalues are 2 ± 1, that is 1 and 3. jacobi fills values in no
        // order the test relies on, hence the sort.
        LsiClusteringStrategy.jacobi(new double[][] {{2, 1}, {1, 2}}, values);
        Arrays.sort(values);
        assertEquals(1.0, values[0], 1e-9);
        assertEquals(3.0, values[1], 1e-9);
    }
}
