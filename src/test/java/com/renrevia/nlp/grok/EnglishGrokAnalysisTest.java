/*
 * Runs EnglishGrokAnalysis with its default models over a tokenized question. It checks one
 * Penn-style tag per token, then one chunk tag per token computed from tokens and tags together.
 * It also checks that a config whose enable key is false makes analyzePOS return null.
 */
package com.renrevia.nlp.grok;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/** Tagging and chunking with the small English models shipped next to the grok classes. */
public class EnglishGrokAnalysisTest {

    @Test
    public void tagsAndChunksAQuestion() throws Exception {
        EnglishGrokAnalysis grok = new EnglishGrokAnalysis();
        String[] tokens = {"How", "do", "I", "change", "the", "password", "on", "my", "phone", "?"};
        String[] pos = grok.analyzePOS(tokens);
        // The tag array is parallel to the tokens: one tag per token, in the same order.
        assertArrayEquals(new String[] {"WRB", "VBP", "PRP", "VB", "DT", "NN", "IN", "PRP$", "NN", "."}, pos);
        List chunks = grok.analyzeBracket(Arrays.asList(tokens), Arrays.asList(pos));
        // B- opens a chunk, I- continues it, and O is outside any chunk. So "the password" is one
        // two-token NP, and "?" belongs to none.
        assertEquals(Arrays.asList("B-ADVP", "B-VP", "B-NP", "B-VP", "B-NP", "I-NP", "B-PP", "B-NP", "I-NP", "O"), chunks);
    }

    @Test
    public void disabledAnalysisReturnsNothing() throws Exception {
        Map config = new HashMap();
        // Only the enable flag is set, to false. This alone is enough for analysis to return null
        // rather than tags.
        config.put(GrokAnalysis.eKey, Boolean.FALSE);
        assertNull(new EnglishGrokAnalysis(config).analyzePOS(new String[] {"printer"}));
    }
}
