/*
 * Fills an SCResultLite document by document, with addDoc, then offsets, then endDoc, and compacts
 * it. It then checks that the packed data array alone rebuilds the same content.
 */
package com.renrevia.retrieve.index;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The packed doc and offset array of SCResultLite. */
public class SCResultLiteTest {

    @Test
    public void aPackedArrayReadsBackTheSameDocsAndOffsets() {
        SCResultLite packed = new SCResultLite(2, 100);
        packed.addDoc(2000);
        packed.addOffset(1, 0, 1, 0);
        packed.addOffset(2, 4, 2, 3);
        packed.endDoc();
        packed.addDoc(2001);
        packed.addOffset(3, 5, 2, 1);
        packed.endDoc();
        packed.compactData();
        // compactData runs before data is read, so the second constructor gets the compacted
        // array, and the two results are compared by toString.
        assertEquals(packed.toString(), new SCResultLite(packed.data).toString());
    }
}
