/*
 * Merges an ExclusionList that has no list text under one whose list is set, then checks that the
 * result is marked merged and holds the base's entries.
 */
package com.renrevia.nlp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ExclusionListTest {

    @Test
    public void mergeUnderAListWithoutTextKeepsThePassedEntries() {
        ExclusionList base = new ExclusionList();
        base.setList("run\truns,ran\n");
        ExclusionList list = new ExclusionList();
        list.mergeUnder(base);
        assertTrue(list.isMerged());
        // The forms come back sorted: "runs,ran" becomes "ran,runs".
        assertEquals("run\tran,runs\n", list.getList());
    }
}
