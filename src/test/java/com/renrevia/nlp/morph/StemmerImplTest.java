/*
 * Builds StemmerImpl the way the English config does, with an EnglishMorph lexer under
 * "jflexClass". It checks the stems of regular inflections and of irregular forms, words left as
 * they are, and empty input. Each test builds its own stemmer and passes null as the second
 * argument of stem.
 */
package com.renrevia.nlp.morph;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The English stemmer as the config builds it: StemmerImpl over EnglishMorph. */
public class StemmerImplTest {

    private static StemmerImpl stemmer() throws Exception {
        Map config = new HashMap();
        // The lexer is passed as an instance, not as a class name.
        config.put("jflexClass", new EnglishMorph());
        return new StemmerImpl(config);
    }

    @Test
    public void stemsInflectedForms() throws Exception {
        StemmerImpl s = stemmer();
        // The stem comes back lower-cased as well as uninflected.
        assertEquals("printer", s.stem("Printers", null));
        assertEquals("copy", s.stem("copies", null));
        // "boxes" loses "es", not just "s". "stopped" undoubles its p, "making" gets its e back,
        // and "visited" keeps its t.
        assertEquals("box", s.stem("boxes", null));
        assertEquals("stop", s.stem("stopped", null));
        assertEquals("make", s.stem("making", null));
        assertEquals("configure", s.stem("configured", null));
        assertEquals("visit", s.stem("visited", null));
    }

    @Test
    public void irregularAndUninflectedWordsKeepTheirBase() throws Exception {
        StemmerImpl s = stemmer();
        assertEquals("go", s.stem("went", null));
        assertEquals("child", s.stem("children", null));
        // Words that only look inflected stay as they are: "status" ends in s, "during" ends in
        // -ing, and a number is unchanged.
        assertEquals("status", s.stem("status", null));
        assertEquals("during", s.stem("during", null));
        assertEquals("3.5", s.stem("3.5", null));
    }

    @Test
    public void irregularThirdPersonFormsGiveTheBase() throws Exception {
        StemmerImpl s = stemmer();
        // Irregular third-person forms map to the base ("do", not "doe"), and the same goes for
        // "has" and "is".
        assertEquals("do", s.stem("does", null));
        assertEquals("go", s.stem("goes", null));
        assertEquals("have", s.stem("has", null));
        assertEquals("be", s.stem("is", null));
    }

    @Test
    public void emptyInputIsReturnedAsIs() throws Exception {
        // Empty input gives the empty string back, not null.
        assertEquals("", stemmer().stem("", null));
    }
}
