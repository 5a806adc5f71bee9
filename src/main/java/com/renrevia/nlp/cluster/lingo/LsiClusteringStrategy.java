/*
 * Builds a term-by-snippet matrix from the single-word features and finds its leading singular
 * vectors through an eigen-decomposition of A'A by Jacobi rotations. Each kept topic becomes one
 * cluster, labelled by the closest unused feature. getCandidateClusters reads the features already
 * stored on the context and the snippets' word-code stream, and returns clusters sorted by score.
 * cluster only trims that list to non-empty clusters and the configured maximum.
 */
package com.renrevia.nlp.cluster.lingo;

import com.stachoodev.carrot.filter.lingo.common.AbstractClusteringContext;
import com.stachoodev.carrot.filter.lingo.common.Cluster;
import com.stachoodev.carrot.filter.lingo.common.Feature;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lingo's latent semantic clustering: the snippets become a term-document matrix (tf-idf, words
 * of titles weighted up), whose leading left singular vectors are the abstract topics; each topic
 * takes as label the feature (word or phrase) closest to it, and the snippets close enough to the
 * label join its cluster.
 * <p>
 * Parameters: "lsi.threshold.candidateCluster" (share of the matrix norm the topics must cover,
 * default 0.775), "lsi.threshold.clusterAssignment" (least cosine of a snippet to a label,
 * default 0.15), "lsi.maxClusters" (default 15).
 */
public class LsiClusteringStrategy
  implements com.stachoodev.carrot.filter.lingo.common.ClusteringStrategy
{
    private static final double TITLE_BOOST = 2.5;

    /** The candidate clusters, best first, capped at lsi.maxClusters. */
    public Cluster[] cluster(AbstractClusteringContext context)
    {
        ClusteringContext cc = (ClusteringContext) context;
        Cluster[] candidates = getCandidateClusters(cc);
        int max = (int) cc.getParameter("lsi.maxClusters", 15);
        List<Cluster> kept = new ArrayList<Cluster>();
        // Empty candidates are skipped and do not count against max; the order set by
        // getCandidateClusters is kept.
        for (int i = 0; i < candidates.length && kept.size() < max; i++) {
            if (candidates[i].getSnippets().length > 0) {
                kept.add(candidates[i]);
            }
        }
        return kept.toArray(new Cluster[kept.size()]);
    }

    /** One cluster per topic, best score first; the features must have been extracted. */
    public Cluster[] getCandidateClusters(ClusteringContext cc)
    {
        Feature[] features = cc.getFeatures();
        Snippets snippets = cc._snippets;
        int docCount = snippets.getDocumentCount();
        if (features == null || features.length == 0 || docCount == 0) {
            return new Cluster[0];
        }
        // the single-word features are the terms (rows)
        List<Feature> terms = new ArrayList<Feature>();
        for (int i = 0; i < features.length; i++) {
            if (!features[i].isPhraseFeature()) {
                terms.add(features[i]);
            }
        }
        int t = terms.size();
        if (t == 0) {
            return new Cluster[0];
        }
        gnu.trove.TIntIntHashMap row = new gnu.trove.TIntIntHashMap();
        double[] idf = new double[t];
        for (int i = 0; i < t; i++) {
            row.put(terms.get(i).getWordCodes()[0], i);
            // Example: with 100 snippets, a term found in 10 of them gets 1 + ln 10 ≈ 3.30; a term
            // found in every snippet gets 1, not 0, so it still counts.
            idf[i] = 1 + Math.log((double) docCount / terms.get(i).getDf());
        }
        double[][] a = new double[t][docCount];
        int[] data = snippets.getIntData();
        int[] docs = snippets.getDocumentIndices();
        // Each occurrence adds the term's idf, or 2.5 times that when the word code is flagged
        // TITLE, so an entry is a weighted term count; codes with no term row are skipped.
        for (int i = 0; data[i] != -1; i++) {
            if (row.containsKey(data[i])) {
                int r = row.get(data[i]);
                a[r][docs[i]] += idf[r] * (cc.hasFeature(ClusteringContext.TITLE, data[i]) ? TITLE_BOOST : 1);
            }
        }
        // With unit columns, the entries of A'A are cosines between snippets, and its trace (the
        // total below) equals the number of snippets holding at least one term.
        normalizeColumns(a);

        // topics: left singular vectors u = A v / s from the eigenvectors v of A'A
        double[][] ata = new double[docCount][docCount];
        // Only the upper triangle is computed and then mirrored; the cost grows with the square of
        // the snippet count times the term count.
        for (int i = 0; i < docCount; i++) {
            for (int j = i; j < docCount; j++) {
                double s = 0;
                for (int r = 0; r < t; r++) {
                    s += a[r][i] * a[r][j];
                }
                ata[i][j] = ata[j][i] = s;
            }
        }
        double[] eigen = new double[docCount];
        // jacobi overwrites ata; eigen[i] pairs with column i of v, and each eigenvalue is a
        // squared singular value of A.
        double[][] v = jacobi(ata, eigen);
        Integer[] order = new Integer[docCount];
        for (int i = 0; i < docCount; i++) {
            order[i] = Integer.valueOf(i);
        }
        final double[] ev = eigen;
        // This sorts indices by eigenvalue, largest first; the eigen array itself stays in matrix
        // order.
        Arrays.sort(order, new Comparator<Integer>() {
            public int compare(Integer x, Integer y)
            {
                return Double.compare(ev[y.intValue()], ev[x.intValue()]);
            }
        });
        double total = 0;
        for (int i = 0; i < docCount; i++) {
            // Small negative eigenvalues from rounding are clamped so they cannot shrink the
            // total.
            total += Math.max(ev[i], 0);
        }
        double quality = cc.getParameter("lsi.threshold.candidateCluster", 0.775);
        int k = 0;
        double covered = 0;
        // The first topic is taken whenever its eigenvalue exceeds 1e-9, and the k == 0 test
        // avoids dividing before anything is covered; more topics are added while the covered
        // share is below quality. Example: eigenvalues 3, 1, 0.5, 0.5 (total 5) give sqrt(0.6) ≈
        // 0.7746 < 0.775 after one topic, so a second is added; sqrt(0.8) ≈ 0.894 then stops at k
        // = 2.
        while (k < Math.min(docCount, t) && ev[order[k].intValue()] > 1e-9
               && (k == 0 || Math.sqrt(covered / total) < quality)) {
            covered += ev[order[k].intValue()];
            k++;
        }

        // every feature as a unit vector over the terms
        double[][] p = new double[features.length][t];
        // Each word of a feature that has a term row gets that term's idf, and repeated words
        // overwrite rather than add; a feature with no term word stays a zero vector, which can
        // never beat a score of 0.
        for (int f = 0; f < features.length; f++) {
            int[] codes = features[f].getWordCodes();
            for (int j = 0; j < codes.length; j++) {
                if (row.containsKey(codes[j])) {
                    p[f][row.get(codes[j])] = idf[row.get(codes[j])];
                }
            }
            normalize(p[f]);
        }

        double assign = cc.getParameter("lsi.threshold.clusterAssignment", 0.15);
        List<Cluster> clusters = new ArrayList<Cluster>();
        boolean[] used = new boolean[features.length];
        for (int c = 0; c < k; c++) {
            int col = order[c].intValue();
            // s is the singular value; it is positive because only eigenvalues above 1e-9 were
            // taken, and dividing by it makes u a unit vector.
            double s = Math.sqrt(ev[col]);
            double[] u = new double[t];
            for (int r = 0; r < t; r++) {
                for (int d = 0; d < docCount; d++) {
                    u[r] += a[r][d] * v[d][col];
                }
                u[r] /= s;
            }
            int best = -1;
            double bestScore = 0;
            for (int f = 0; f < features.length; f++) {
                // The absolute value is used because the sign of a singular vector is arbitrary;
                // used features are skipped so no label serves two topics.
                double score = Math.abs(dot(p[f], u));
                if (!used[f] && score > bestScore) {
                    best = f;
                    bestScore = score;
                }
            }
            // a phrase is preferred to a single word when nearly as close
            if (best >= 0 && !features[best].isPhraseFeature()) {
                // Any unused phrase scoring at least 90% of the word replaces it, and the bar
                // rises to each phrase accepted. Example: word 0.50 and phrases 0.46 then 0.48 end
                // with the 0.48 phrase.
                double phraseScore = 0.9 * bestScore;
                for (int f = 0; f < features.length; f++) {
                    double score = Math.abs(dot(p[f], u));
                    if (!used[f] && features[f].isPhraseFeature() && score >= phraseScore) {
                        best = f;
                        phraseScore = score;
                    }
                }
                // The cluster score then uses the chosen phrase's own closeness, not the word's.
                bestScore = Math.abs(dot(p[best], u));
            }
            // No unused feature has a nonzero score for this topic, so it yields no cluster.
            if (best < 0) {
                continue;
            }
            used[best] = true;
            Cluster cluster = new Cluster();
            cluster.addLabel(features[best].getText());
            // p[best] and every column of A are unit vectors, so sim is their cosine; column d
            // must match index d of the context's snippet list.
            for (int d = 0; d < docCount; d++) {
                double sim = 0;
                for (int r = 0; r < t; r++) {
                    sim += p[best][r] * a[r][d];
                }
                if (sim >= assign) {
                    cluster.addSnippet(cc.getSnippets().get(d));
                }
            }
            // The score is label closeness times cluster size; a cluster with no snippets scores 0
            // and is dropped in cluster.
            cluster.setScore(bestScore * cluster.getSnippets().length);
            clusters.add(cluster);
        }
        Collections.sort(clusters, new Comparator<Cluster>() {
            public int compare(Cluster x, Cluster y)
            {
                return Double.compare(y.getScore(), x.getScore());
            }
        });
        return clusters.toArray(new Cluster[clusters.size()]);
    }

    private static double dot(double[] x, double[] y)
    {
        double s = 0;
        for (int i = 0; i < x.length; i++) {
            s += x[i] * y[i];
        }
        return s;
    }

    private static void normalize(double[] x)
    {
        double n = Math.sqrt(dot(x, x));
        // A zero vector is left as it is rather than divided by zero.
        if (n > 0) {
            for (int i = 0; i < x.length; i++) {
                x[i] /= n;
            }
        }
    }

    private static void normalizeColumns(double[][] a)
    {
        if (a.length == 0) {
            return;
        }
        for (int d = 0; d < a[0].length; d++) {
            double n = 0;
            for (int r = 0; r < a.length; r++) {
                n += a[r][d] * a[r][d];
            }
            n = Math.sqrt(n);
            // A snippet with no term keeps its zero column.
            if (n > 0) {
                for (int r = 0; r < a.length; r++) {
                    a[r][d] /= n;
                }
            }
        }
    }

    /**
     * Eigenvalues (into values) and eigenvectors (the columns returned) of a symmetric matrix by
     * cyclic Jacobi rotations; the matrix is overwritten.
     */
    static double[][] jacobi(double[][] m, double[] values)
    {
        int n = m.length;
        double[][] v = new double[n][n];
        for (int i = 0; i < n; i++) {
            v[i][i] = 1;
        }
        // There are at most 100 sweeps, ending early once the squared off-diagonal sum drops below
        // 1e-18.
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int i = 0; i < n; i++) {
                for (int j = i + 1; j < n; j++) {
                    off += m[i][j] * m[i][j];
                }
            }
            if (off < 1e-18) {
                break;
            }
            for (int pi = 0; pi < n; pi++) {
                for (int q = pi + 1; q < n; q++) {
                    if (Math.abs(m[pi][q]) < 1e-15) {
                        continue;
                    }
                    // theta gives the tangent tt of the rotation that zeroes m[pi][q], using the
                    // smaller root; when theta is 0, signum makes tt 0, so it is set to 1, a 45
                    // degree turn.
                    double theta = (m[q][q] - m[pi][pi]) / (2 * m[pi][q]);
                    double tt = Math.signum(theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    if (theta == 0) {
                        tt = 1;
                    }
                    double c = 1 / Math.sqrt(tt * tt + 1);
                    double s = tt * c;
                    // Columns, then rows, are rotated, giving m = J'mJ for the rotation J.
                    for (int k = 0; k < n; k++) {
                        double mkp = m[k][pi];
                        double mkq = m[k][q];
                        m[k][pi] = c * mkp - s * mkq;
                        m[k][q] = s * mkp + c * mkq;
                    }
                    for (int k = 0; k < n; k++) {
                        double mpk = m[pi][k];
                        double mqk = m[q][k];
                        m[pi][k] = c * mpk - s * mqk;
                        m[q][k] = s * mpk + c * mqk;
                    }
                    // Applying the same column rotation to v accumulates the product of all
                    // rotations, whose columns are the eigenvectors.
                    for (int k = 0; k < n; k++) {
                        double vkp = v[k][pi];
                        double vkq = v[k][q];
                        v[k][pi] = c * vkp - s * vkq;
                        v[k][q] = s * vkp + c * vkq;
                    }
                }
            }
        }
        // The eigenvalues come out in matrix order, unsorted, each matching the same-numbered
        // column of v.
        for (int i = 0; i < n; i++) {
            values[i] = m[i][i];
        }
        return v;
    }
}
