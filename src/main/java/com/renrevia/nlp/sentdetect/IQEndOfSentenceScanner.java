package com.renrevia.nlp.sentdetect;

import java.util.List;

import opennlp.maxent.IntegerPool;
import opennlp.tools.sentdetect.EndOfSentenceScanner;

/**
 * Base of the language scanners that find the candidate sentence ends of a text: a subclass
 * says which chars are candidates in getPositions(char[]); the String and StringBuffer forms and
 * the candidate characters follow from it.
 */
public abstract class IQEndOfSentenceScanner implements EndOfSentenceScanner {

    /** Shared Integer instances for the positions found. */
    protected static final IntegerPool INT_POOL = new IntegerPool(500);

    /** Characters tried when the scanner is asked which characters it stops at. */
    private static final String PUNCTUATION = ".?!;:\"')]}\u00ab\u00bb\u201c\u201d\u2018\u2019\u3002\uff01\uff1f";

    public IQEndOfSentenceScanner() {
    }

    /**
     * Returns the Integer indices of the candidate sentence ends in cbuf.
     */
    public abstract List getPositions(char[] cbuf);

    public List getPositions(String s) {
        return getPositions(s.toCharArray());
    }

    public List getPositions(StringBuffer buf) {
        return getPositions(buf.toString().toCharArray());
    }

    /** The punctuation characters getPositions reports as candidates. */
    public char[] getEndOfSentenceCharacters() {
        // The candidate string is scanned as a text. Each reported Integer position indexes back
        // into it, so the result holds only the characters the subclass picks in this string.
        List positions = getPositions(PUNCTUATION.toCharArray());
        char[] chars = new char[positions.size()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = PUNCTUATION.charAt(((Integer) positions.get(i)).intValue());
        }
        return chars;
    }
}
