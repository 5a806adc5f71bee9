/*
 * Checks that set on an IntHashList, whether it replaces the value or throws
 * UnsupportedOperationException, leaves get, contains, indexOf and size in agreement.
 */
package com.renrevia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class IntHashListTest {

    @Test
    public void setLeavesTheHashAndListInStep() {
        IntHashList l = new IntHashList();
        l.add(5);
        l.add(7);
        try {
            l.set(0, 9);
        } catch (UnsupportedOperationException e) {
        }
        assertEquals(l.get(0) == 9, l.contains(9));
        assertEquals(0, l.indexOf(l.get(0)));
        assertEquals(2, l.size());
    }
}
