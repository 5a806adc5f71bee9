/*
 * Checks EnglishMorphGen three ways. generate lists a base and its inflected forms for a
 * part-of-speech constant. determineHead returns the start and end character offsets of a phrase's
 * head word. The lexer form returns a word's stem once after yyreset, then null.
 */
package com.renrevia.nlp.morph;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

/** The English generator the config names for GeneratorImpl, and its lexer form. */
public class EnglishMorphGenTest {

    @Test
    public void generatesVerbNounAndAdjectiveForms() throws Exception {
        EnglishMorphGen g = new EnglishMorphGen();
        // Verb forms come in the order base, third person, past, -ing. "stop" doubles its final
        // consonant, and "make" has an irregular past and drops its e before -ing.
        assertArrayEquals(new String[] {"walk", "walks", "walked", "walking"}, g.generate("walk", Generator.POS_VERB));
        assertArrayEquals(new String[] {"stop", "stops", "stopped", "stopping"}, g.generate("stop", Generator.POS_VERB));
        assertArrayEquals(new String[] {"make", "makes", "made", "making"}, g.generate("make", Generator.POS_VERB));
        // Nouns give base then plural, with y→ies for "copy" and an irregular plural for "child".
        assertArrayEquals(new String[] {"copy", "copies"}, g.generate("copy", Generator.POS_NOUN));
        assertArrayEquals(new String[] {"child", "children"}, g.generate("child", Generator.POS_NOUN));
        // "big" doubles its g for the comparative and superlative, while "expensive" gets its base
        // form only.
        assertArrayEquals(new String[] {"big", "bigger", "biggest"}, g.generate("big", Generator.POS_ADJ));
        assertArrayEquals(new String[] {"expensive"}, g.generate("expensive", Generator.POS_ADJ));
    }

    @Test
    public void phraseHeadIsLastNounOrFirstVerb() throws Exception {
        EnglishMorphGen g = new EnglishMorphGen();
        // For a noun phrase the head is the last word. "car" starts at 8 and ends at 11, which is
        // exclusive and equals the phrase length.
        assertArrayEquals(new int[] {8, 11}, g.determineHead("big red car", Generator.POS_NOUN));
        // For a verb phrase the head is the first word, "log" at offsets 0 to 3.
        assertArrayEquals(new int[] {0, 3}, g.determineHead("log in", Generator.POS_VERB));
    }

    @Test
    public void lexerReturnsTheStemOnce() throws Exception {
        EnglishMorphGen g = new EnglishMorphGen();
        g.yyreset(new StringReader("printers"));
        assertEquals("printer", g.yylex());
        assertNull(g.yylex());
    }
}
