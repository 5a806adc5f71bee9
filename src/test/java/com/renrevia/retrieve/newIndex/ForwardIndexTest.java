/*
 * Encodes scope 0 with range 100 to 103 and decodes it into info, checking only the range values
 * in info[1] and info[2].
 */
package com.renrevia.retrieve.newIndex;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ForwardIndexTest {

    @Test
    public void scopeStartEndDecodesToTheEncodedRange() {
        int[] info = new int[3];
        ForwardIndex.decodeScopeStartEnd(ForwardIndex.encodeScopeStartEnd(0, 100, 103), info);
        assertEquals(100, info[1]);
        assertEquals(103, info[2]);
    }
}
