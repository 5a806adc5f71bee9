/*
 * German maximum-entropy sentence detector built on German.bin.gz. It replaces the library's
 * default scanner and context generator with ones that share eosChars, so guillemets, quotes and
 * ')' become break candidates next to ., ? and !. The two punctuation sets feed the inherited
 * break check.
 */
package com.renrevia.nlp.sentdetect;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import opennlp.tools.sentdetect.DefaultSDContextGenerator;

public class GermanSentenceDetectorME extends IQSentenceDetectorME {

    private static final String modelFile = "German.bin.gz";

    public static class GermanEndOfSentenceScanner extends
            IQEndOfSentenceScanner {
        public static char[] eosChars = { '«', '»', '.', '?', '!', '"', '\'',
                ')' };

        /**
         * Returns the index of every eosChars character in ascending order, boxed through
         * INT_POOL; "Ja. Nein!" gives 2 and 8.
         */
        public List getPositions(char[] cbuf) {
            List l = new ArrayList();
            for (int i = 0; i < cbuf.length; i++) {
                switch (cbuf[i]) {
                case '.':
                case '?':
                case '!':
                case '"':
                case '\'':
                case ')':
                case '«':
                case '»':
                    l.add(INT_POOL.get(i));

                default:
                    break;
                }
            }
            return l;
        }
    }

    public GermanSentenceDetectorME() {
        super(getModel(modelFile), new DefaultSDContextGenerator(
                GermanEndOfSentenceScanner.eosChars),
                new GermanEndOfSentenceScanner());
    }

    public GermanSentenceDetectorME(Map values) {
        super(getModel(modelFile), new DefaultSDContextGenerator(
                GermanEndOfSentenceScanner.eosChars),
                new GermanEndOfSentenceScanner(), values);
    }

    /**
     * Guillemets join the closing characters, so a candidate on « or » is kept only right after an
     * end mark.
     */
    protected String getPostEndOfSentencePunctuation() {
        return ")'\"«»";
    }

    protected String getEndOfSentencePunctuation() {
        return "!?.";
    }
}
