package com.renrevia.nlp.morph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The English stemmer as the config builds it: StemmerImpl over EnglishMorph. */
public class StemmerImplTest {

    private static StemmerImpl stemmer() throws Exception {
        Map config = new HashMap();
        config.put("jflexClass", new EnglishMorph());
        return new StemmerImpl(config);
    }

    @Test
    public void stemsInflectedForms() throws Exception {
        StemmerImpl s = stemmer();
        assertEquals("printer", s.stem("Printers", null));
        assertEquals("copy", s.stem("copies", null));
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
        assertEquals("status", s.stem("status", null));
        assertEquals("during", s.stem("during", null));
        assertEquals("3.5", s.stem("3.5", null));
    }

    @Test
    public void emptyInputIsReturnedAsIs() throws Exception {
        assertEquals("", stemmer().stem("", null));
    }

    @Test
    public void generatesVerbNounAndAdjectiveForms() throws Exception {
        EnglishMorphGen g = new EnglishMorphGen();
        assertArrayEquals(new String[] {"walk", "walks", "walked", "walking"}, g.generate("walk", Generator.POS_VERB));
        assertArrayEquals(new String[] {"stop", "stops", "stopped", "stopping"}, g.generate("stop", Generator.POS_VERB));
        assertArrayEquals(new String[] {"make", "makes", "made", "making"}, g.generate("make", Generator.POS_VERB));
        assertArrayEquals(new String[] {"copy", "copies"}, g.generate("copy", Generator.POS_NOUN));
        assertArrayEquals(new String[] {"child", "children"}, g.generate("child", Generator.POS_NOUN));
        assertArrayEquals(new String[] {"big", "bigger", "biggest"}, g.generate("big", Generator.POS_ADJ));
        assertArrayEquals(new String[] {"expensive"}, g.generate("expensive", Generator.POS_ADJ));
    }

    @Test
    public void phraseHeadIsLastNounOrFirstVerb() throws Exception {
        EnglishMorphGen g = new EnglishMorphGen();
        assertArrayEquals(new int[] {8, 11}, g.determineHead("big red car", Generator.POS_NOUN));
        assertArrayEquals(new int[] {0, 3}, g.determineHead("log in", Generator.POS_VERB));
    }
}
