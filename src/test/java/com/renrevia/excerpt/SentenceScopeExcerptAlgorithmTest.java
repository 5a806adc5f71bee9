package com.renrevia.excerpt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The settings of the sentence scope algorithm: an algorithm configured without a "parameter"
 * map keeps its defaults, and a title window outside 0 to 5 is ignored.
 */
public class SentenceScopeExcerptAlgorithmTest {

    @Test
    public void noParametersKeepTheDefaults() {
        // The data map has no "parameter" entry, so every setting keeps its default.
        SentenceScopeExcerptAlgorithm a = new SentenceScopeExcerptAlgorithm(new HashMap());
        assertEquals(0, a.titleWindow);
        assertEquals(3, a._window);
        assertEquals(10, a.lookBackNumSentences);
        assertTrue(a.lookBackLastPhraseOnly);
    }

    @Test
    public void aTitleWindowOutOfRangeIsIgnored() {
        Map params = new HashMap();
        // "6" is one above the 0 to 5 range, so the title window stays 0. The valid "window" value
        // in the same map still applies, as strings.
        params.put("titleWindow", "6");
        params.put("window", "2");
        Map data = new HashMap();
        data.put("parameter", params);
        SentenceScopeExcerptAlgorithm a = new SentenceScopeExcerptAlgorithm(data);
        assertEquals(0, a.titleWindow);
        assertEquals(2, a._window);
    }
}
