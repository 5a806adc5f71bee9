package com.renrevia.nlp.sentdetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
        assertArrayEquals(new String[] {"How do I reset my password?", "The printer stopped working.", "It works now."}, s);
        assertEquals(0, sd.detectSentences("").length);
    }

    @Test
    public void configuredExceptionNeverEndsASentence() throws Exception {
        Map config = new HashMap();
        config.put("exception", Arrays.asList("approx."));
        IQSentenceDetector sd = new EnglishSentenceDetectorME(config);
        assertEquals(1, sd.detectSentences("It takes approx. Ten minutes to print.").length);
    }

    @Test
    public void scannerReportsItsCandidates() {
        IQEndOfSentenceScanner scanner = new GermanSentenceDetectorME.GermanEndOfSentenceScanner();
        assertEquals(Arrays.asList(Integer.valueOf(3), Integer.valueOf(9)), scanner.getPositions("Ja. Nein!"));
        assertEquals("?!.\"')\u00ab\u00bb", sortedLike(scanner.getEndOfSentenceCharacters(), "?!.\"')\u00ab\u00bb"));
    }

    private static String sortedLike(char[] chars, String order) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < order.length(); i++) {
            for (int j = 0; j < chars.length; j++) {
                if (chars[j] == order.charAt(i)) {
                    b.append(chars[j]);
                }
            }
        }
        return b.length() == chars.length ? b.toString() : new String(chars);
    }
}
