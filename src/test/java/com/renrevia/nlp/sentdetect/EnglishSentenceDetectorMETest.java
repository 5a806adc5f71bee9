/*
 * Builds EnglishSentenceDetectorME from a config map, empty by default, and checks that it splits
 * text into sentences with the shipped model. It also checks that configured exception tokens
 * never end a sentence. The last test checks the German end-of-sentence scanner's candidate
 * positions and its set of end characters.
 */
package com.renrevia.nlp.sentdetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** The English maximum-entropy detector with the model shipped next to it. */
public class EnglishSentenceDetectorMETest {

    @Test
    public void splitsQuestionsAndStatements() throws Exception {
        IQSentenceDetector sd = new EnglishSentenceDetectorME(new HashMap());
        String[] s = sd.detectSentences("How do I reset my password? The printer stopped working. It works now.");
        // Each sentence keeps its end punctuation, and the spaces between sentences are dropped.
        assertArrayEquals(new String[] {"How do I reset my password?", "The printer stopped working.", "It works now."}, s);
        // Empty input gives an empty array, not null.
        assertEquals(0, sd.detectSentences("").length);
    }

    @Test
    public void configuredExceptionNeverEndsASentence() throws Exception {
        Map config = new HashMap();
        config.put("exception", Arrays.asList("approx."));
        IQSentenceDetector sd = new EnglishSentenceDetectorME(config);
        // "approx." followed by the capitalized "Ten" would otherwise look like a sentence end.
        assertEquals(1, sd.detectSentences("It takes approx. Ten minutes to print.").length);
    }

    @Test
    public void scannerReportsItsCandidates() {
        IQEndOfSentenceScanner scanner = new GermanSentenceDetectorME.GermanEndOfSentenceScanner();
        // Positions are the indexes of the end characters: '.' at 2 and '!' at 8 in "Ja. Nein!".
        assertEquals(Arrays.asList(Integer.valueOf(2), Integer.valueOf(8)), scanner.getPositions("Ja. Nein!"));
        String chars = new String(scanner.getEndOfSentenceCharacters());
        // The closing guillemet counts as an end character, but the semicolon does not.
        assertTrue(chars, chars.indexOf('.') >= 0 && chars.indexOf('\u00bb') >= 0 && chars.indexOf(';') < 0);
    }
}
