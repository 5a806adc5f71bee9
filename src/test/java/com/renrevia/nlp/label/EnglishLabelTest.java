/*
 * Feeds single tokens to the EnglishLabel lexer and checks the shape label that yylex returns. A
 * plain lower-case word gets null. yyreset must come before yylex, and the helper builds a new
 * lexer for each token so no state carries over.
 */
package com.renrevia.nlp.label;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.StringReader;

import org.junit.Test;

public class EnglishLabelTest {

    private static String lex(String token) throws Exception {
        EnglishLabel l = new EnglishLabel();
        l.yyreset(new StringReader(token));
        return l.yylex();
    }

    @Test
    public void labelsTokenShapes() throws Exception {
        assertEquals("NUMBER", lex("3.5"));
        assertEquals("PUNCTUATION", lex("?"));
        assertEquals("ALLCAPS", lex("USB"));
        assertEquals("MULTICAPS", lex("iPhone"));
        assertEquals("CAPITALIZED", lex("Windows"));
        // Characters from the katakana block are labelled JAPANESE.
        assertEquals("JAPANESE", lex("\u30d7\u30ea\u30f3\u30bf"));
        assertNull(lex("printer"));
    }

    @Test
    public void lexerGivesOneLabelPerReset() throws Exception {
        EnglishLabel l = new EnglishLabel();
        l.yyreset(new StringReader("42"));
        assertEquals("NUMBER", l.yylex());
        // After its one token the input is at its end, so the next call gives null.
        assertNull(l.yylex());
    }
}
