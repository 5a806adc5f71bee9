/*
 * Adds one entry, then 300 offsets for a second entry, then a third entry to KWayOverallResults.
 * It checks that the second entry's offsets stop at 255 and that the third entry's first offset
 * still reads back as written.
 */
package com.renrevia.retrieve.index.impl.scoring;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class KWayOverallResultsTest {

    @Test
    public void manyMatchesOfOneScopeKeepTheOffsetsOfTheNextEntry() {
        KWayOverallResults results = new KWayOverallResults(5);
        results.add(0, 1, 1, 0, 1, 1, 100, 0.9, 100);
        for (int k = 0; k < 300; k++) {
            results.add(0, 2, 1, k, 1, 1, 100, 0.8, 100);
        }
        results.add(0, 3, 1, 7, 2, 1, 100, 0.7, 100);

        int[] info = new int[4];
        // 300 adds but a count of 255, and the offset at index 254 holds k = 254, so the earliest
        // offsets are the ones kept.
        assertEquals(255, results.getOffsetCount(1));
        results.getOffsetInfo(1, 254, info);
        assertEquals(254, info[0]);
        results.getOffsetInfo(2, 0, info);
        // Entry 2 still reads 7 and 2, so the offsets dropped from entry 1 did not spill into it.
        assertEquals(7, info[0]);
        assertEquals(2, info[1]);
    }
}
