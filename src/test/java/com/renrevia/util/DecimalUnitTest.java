/*
 * Checks that a dollar unit given the range 19.5 to 19.5, whose ends are equal, formats 19.5 as
 * $19.5.
 */
package com.renrevia.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DecimalUnitTest {

    @Test
    public void unitWithoutSigFigsFormatsEqualRangeEnds() {
        DecimalUnit du = new DecimalUnit("$", null, 1L, -1);
        du.setAtLeastEnoughSigFigs(19.5, 19.5);
        assertEquals("$19.5", du.format(Double.valueOf(19.5)));
    }
}
