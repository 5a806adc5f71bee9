/*
 * Checks RegexpSentenceMatcher against hand-built sentences. GivenSentence fills tokens and stem
 * annotations straight from a space-split string, so no language analysis runs. The match helper
 * parses IML, asks for one result and asserts that the regexp matcher accepted the expression. The
 * tests check whether a result comes back for word, wildcard, anchor and OR patterns, the ranges
 * bound to plain and nested variables, label matching, and two expressions the matcher declines.
 */
package com.renrevia.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.Annotator;
import com.renrevia.nlp.Sentence;

import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The regexp matcher on a sentence whose tokens, stems and labels are given here (no language
 * analysis). Boots the instance on the example installation for the string tables
 * (java.io.tmpdir must be a folder of the test's own).
 */
public class RegexpSentenceMatcherTest {

    /** A sentence with the given tokens, each its own lower-case stem, and LABEL annotations. */
    static class GivenSentence extends Sentence {
        private static final long serialVersionUID = 1L;

        GivenSentence(String text) throws Exception {
            super();
            types = new String[] { "STEM", "LABEL", "SYNSET" };
            annotators = new Annotator[types.length];
            status = new boolean[types.length];
            sentence = originalSentence = text;
            tokens = original = text.split(" ");
            resetCache();
            // Each token gets its lower-cased form as a type-0 (STEM) annotation, which is what
            // lets the lower-case IML word how match the token How at index 0.
            for (int i = 0; i < tokens.length; i++)
                add(0, i, tokens[i].toLowerCase());
        }
    }

    @BeforeClass
    public static void useExampleInstallation() throws Exception {
        ExampleInstallation.use();
    }

    /**
     * Fails with the IML as message when the matcher declines the expression, so a null return
     * from here always means no match, never a declined expression.
     */
    private static VariableInstantiation match(Sentence s, String iml) throws Exception {
        RegexpSentenceMatcher m = new RegexpSentenceMatcher(s);
        VariableInstantiation vi = m.match(IMLExpression.fromString(iml), Matcher.ONE_RESULT);
        assertTrue(iml, m.matchAllowed());
        return vi;
    }

    @Test
    public void matchesOnlySentencesWithTheWords() throws Exception {
        Sentence s = new GivenSentence("How do I reset my password");
        assertNotNull(match(s, "reset * password"));
        assertNull(match(s, "change * password"));
        // BEGIN pins the next word to token 0: how is token 0 and matches, do is token 1 and does
        // not.
        assertNotNull(match(s, "BEGIN how"));
        assertNull(match(s, "BEGIN do"));
        // From do (1) to reset (3) the wildcard must cover the one token I, which WORD(1-2)
        // allows; WORD(0-0) from how (0) cannot bridge two tokens to reset.
        assertNotNull(match(s, "do WORD(1-2) reset"));
        assertNull(match(s, "how WORD(0-0) reset"));
        // END needs password, token 5, to be the last token of the sentence.
        assertNotNull(match(s, "(change OR reset) my(1-2) password END"));
    }

    @Test
    public void bindsVariablesAndLabels() throws Exception {
        Sentence s = new GivenSentence("How do I reset my password");
        // s.type("LABEL") resolves to index 1 of the types array; token 3, reset, gets ACTION.
        s.add(s.type("LABEL"), 3, "ACTION");
        Set ranges = match(s, "reset (my password)=A").find("A");
        assertEquals(1, ranges.size());
        Range r = (Range) ranges.iterator().next();
        // Ranges hold inclusive token indices: my password covers tokens 4 and 5.
        assertEquals(4, r.start());
        assertEquals(5, r.end());
        // #ACTION matches token 3, so my (4) follows it directly while password (5) does not.
        assertNotNull(match(s, "#ACTION my"));
        assertNull(match(s, "#ACTION password"));
    }

    @Test
    public void bindsNestedVariablesToTheirOwnSpans() throws Exception {
        Sentence s = new GivenSentence("How do I reset my password");
        VariableInstantiation vi = match(s, "reset (my=B password)=A");
        Range a = (Range) vi.find("A").iterator().next();
        Range b = (Range) vi.find("B").iterator().next();
        assertEquals(4, a.start());
        assertEquals(5, a.end());
        // B binds only my, so its range starts and ends at token 4, inside A's 4 to 5.
        assertEquals(4, b.start());
        assertEquals(4, b.end());
    }

    @Test
    public void leavesOtherOperatorsToTheNextMatcher() throws Exception {
        // One matcher is reused and matchAllowed is read after each call, reporting on the
        // expression just tried.
        RegexpSentenceMatcher m = new RegexpSentenceMatcher(new GivenSentence("a b c"));
        m.match(IMLExpression.fromString("a ISNT b"), Matcher.ONE_RESULT);
        assertFalse(m.matchAllowed());
        m.match(IMLExpression.fromString("(a b)=X"), Matcher.ALL_RESULTS);
        assertFalse(m.matchAllowed());
    }
}
