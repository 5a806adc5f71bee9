/*
 * Builds NormalizerImpl from a map of characters to replacements under "normalizeChar", plus a
 * maximum token size. It checks that mapped characters are replaced and that input needing no
 * change comes back as the very same array.
 */
package com.renrevia.nlp.normalizer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Character normalization as configured for English (curly quotes to straight ones). */
public class NormalizerImplTest {

    private static NormalizerImpl normalizer() {
        Map chars = new HashMap();
        // Only the right single quote and the left double quote are mapped, so a right double
        // quote stays.
        chars.put("\u2019", "'");
        chars.put("\u201c", "\"");
        Map config = new HashMap();
        config.put("normalizeChar", chars);
        config.put("maxTokenSize", Integer.valueOf(128));
        return new NormalizerImpl(config);
    }

    @Test
    public void replacesConfiguredCharacters() throws Exception {
        assertArrayEquals(new String[] {"It's", "\"new\u201d"}, normalizer().normalize(new String[] {"It\u2019s", "\u201cnew\u201d"}));
    }

    @Test
    public void unchangedWordsComeBackAsTheSameArray() throws Exception {
        String[] words = {"plain", "words"};
        // assertSame checks identity, so when nothing is replaced no new array is built.
        assertSame(words, normalizer().normalize(words));
    }
}
