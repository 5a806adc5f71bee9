/*
 * Builds small matches from rows of a document id followed by start/stop pairs, runs each
 * MatchLite set operation on them and prints the result with show for comparison with an expected
 * string. The dog and cat fixtures share documents 2 and 4 and differ in documents 1 and 3. Each
 * result therefore shows how an operation treats common and separate documents. The last tests do
 * the same for encoded entries and for merged range and token entries.
 */
package com.renrevia.retrieve.index;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The set operations of MatchLite that the IML evaluator runs, document by document.
 */
public class MatchLiteTest {

    /** A match from {doc, start, stop, start, stop...} rows, docs ascending. */
    private static MatchLite match(int[][] rows) {
        ComputedMatchLite m = new ComputedMatchLite();
        for (int i = 0; i < rows.length; i++) {
            ComputedRangesLite r = new ComputedRangesLite();
            // j starts after the document id and steps by two, so each row after its id must hold
            // an even count of numbers.
            for (int j = 1; j < rows[i].length; j += 2)
                r.append(rows[i][j], rows[i][j + 1]);
            m.addDocument(rows[i][0], r);
        }
        return m;
    }

    /** "doc:[s,e][s,e] doc:..." */
    private static String show(MatchLite m) {
        StringBuffer sb = new StringBuffer();
        // Positions are walked from getStartPos through getNextPos until a negative position comes
        // back, so an empty match prints as the empty string.
        for (int pos = m.getStartPos(); pos >= 0; pos = m.getNextPos(pos)) {
            if (sb.length() > 0)
                sb.append(' ');
            sb.append(m.getDocId(pos)).append(':');
            for (int r = 0; r < m.getRangeCount(pos); r++)
                sb.append('[').append(m.getRangeStart(pos, r)).append(',').append(m.getRangeStop(pos, r)).append(']');
        }
        return sb.toString();
    }

    private static List list(MatchLite a, MatchLite b) {
        return Arrays.asList(new MatchLite[] { a, b });
    }

    /**
     * Both fixtures are built once per test instance and are only read, so tests can share them.
     */
    private final MatchLite dog = match(new int[][] { { 1, 0, 0, 5, 5 }, { 2, 3, 3 }, { 4, 7, 7 } });
    private final MatchLite cat = match(new int[][] { { 2, 4, 4 }, { 3, 1, 1 }, { 4, 7, 7 } });

    @Test
    public void unionKeepsEveryDocument() {
        // Document 2 merges dog's [3,3] with cat's [4,4], and document 4's [7,7] from both sides
        // appears once.
        assertEquals("1:[0,0][5,5] 2:[3,3][4,4] 3:[1,1] 4:[7,7]", show(MatchLite.union(list(dog, cat))));
    }

    @Test
    public void intersectKeepsCommonRanges() {
        // Document 2 is dropped because [3,3] and [4,4] share no position, and documents 1 and 3
        // each appear on one side only.
        assertEquals("4:[7,7]", show(MatchLite.intersect(list(dog, cat))));
    }

    @Test
    public void subtractDropsRangesOfTheOthers() {
        // Document 4 goes because its only range is cat's too, while document 2 keeps [3,3] since
        // cat's [4,4] does not cover it.
        assertEquals("1:[0,0][5,5] 2:[3,3]", show(MatchLite.subtract(list(dog, cat))));
    }

    @Test
    public void overlapKeepsTheOverlappingParts() {
        MatchLite phrase = match(new int[][] { { 2, 2, 4 }, { 3, 0, 0 } });
        // In document 2 the phrase [2,4] cut to dog's [3,3] leaves [3,3], and document 3 has no
        // dog match, so it is dropped.
        assertEquals("2:[3,3]", show(MatchLite.overlap(list(phrase, dog))));
    }

    @Test
    public void sequenceChainsAdjacentRanges() {
        // "dog cat": dog at 3 then cat at 4 in document 2 only
        assertEquals("2:[3,4]", show(MatchLite.sequential(list(dog, cat), null)));
        // "dog WORD cat": one word between them
        MatchLite far = match(new int[][] { { 1, 2, 2 } });
        // The wildcard fills one word, so dog at 0, any word at 1 and far at 2 chain to [0,2] in
        // document 1.
        List l = Arrays.asList(new MatchLite[] { dog, new WildCardMatchLite(1, 1), far });
        assertEquals("1:[0,2]", show(MatchLite.sequential(l, null)));
    }

    @Test
    public void withoutKeepsThePartBeforeTheCut() {
        // [2,5] without [5,8]: the cut starts on the last word, so [2,4] is left
        MatchLite left = match(new int[][] { { 1, 2, 5 } });
        MatchLite right = match(new int[][] { { 1, 5, 8 } });
        // The cut [5,8] starts on the left range's last word 5, so only [2,4] of [2,5] remains.
        assertEquals("1:[2,4]", show(MatchLite.without(list(left, right))));
    }

    @Test
    public void noOverlapDropsOverlappingRanges() {
        // Only document 4's [7,7] overlaps a cat range, so the result equals the subtract result
        // above.
        assertEquals("1:[0,0][5,5] 2:[3,3]", show(dog.noOverlap(cat)));
    }

    @Test
    public void blurPicksTheBlocksHoldingAMatch() {
        MatchLite sentences = match(new int[][] { { 1, 0, 2, 3, 6 }, { 2, 0, 9 }, { 3, 0, 4 } });
        // Document 1 keeps [0,2], holding dog's 0, and [3,6], holding 5, and document 2's [0,9]
        // holds 3. Document 3 has no dog match and is dropped.
        assertEquals("1:[0,2][3,6] 2:[0,9]", show(sentences.blur(dog, ScopeType.SENTENCE)));
    }

    @Test(timeout = 10000)
    public void unionOfEntriesPassesDocumentsWithoutLocations() {
        // documents 2, 5 and 6 hold the word with no location data; document 3 holds it at 10
        EncodedEntry noLocations = new EncodedEntry(1, new int[] { 2, 5, 6 }, 3);
        EncodedEntry located = new EncodedEntry(2, new int[] { (1 << 24) | 3, 1, 10 << 4 }, 1);
        // The timeout fails the test if the union does not finish. Only document 3's range is
        // asserted, so documents without locations may print with any ranges.
        String union = show(EncodedEntry.unionEE(list(noLocations, located), 0));
        assertTrue(union, union.contains("3:[10,10]"));
    }

    @Test
    public void emptyArgumentsGiveEmptyResults() {
        // An empty argument empties an intersection but leaves a union equal to its other
        // argument.
        assertTrue(MatchLite.intersect(list(dog, ComputedMatchLite.EMPTY_MANDATORY)).isEmpty());
        assertEquals(show(dog), show(MatchLite.union(list(dog, ComputedMatchLite.EMPTY_MANDATORY))));
        assertEquals(-1, ComputedMatchLite.EMPTY_MANDATORY.getStartPos());
    }

    /**
     * A one-document map from the document id to a list holding a single start/stop pair, the
     * input form of the entry constructors and of mergeAndCompile.
     */
    private static gnu.trove.TIntObjectHashMap docs(int doc, int start, int stop) {
        gnu.trove.TIntObjectHashMap m = new gnu.trove.TIntObjectHashMap();
        m.put(doc, new gnu.trove.TIntArrayList(new int[] { start, stop }));
        return m;
    }

    @Test
    public void mergeAndCompileCountsTheMergedDocuments() {
        // Document 1 [0,2] merged with document 2 [3,3] gives two documents, counted by
        // getDocumentCount.
        EntryLite ranges = new RangeEntryLite(docs(1, 0, 2)).mergeAndCompile(docs(2, 3, 3));
        assertEquals("1:[0,2] 2:[3,3]", show(ranges));
        assertEquals(2, ranges.getDocumentCount());
        // For the token entry only the document count is checked, not its ranges.
        EntryLite tokens = new TokenEntryLite(docs(1, 5, 5)).mergeAndCompile(docs(2, 3, 3));
        assertEquals(2, tokens.getDocumentCount());
    }
}
