package com.renrevia.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.Sentence;

import java.io.File;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A rule's IML against analysed sentences: the regexp matcher answers the regular IML, the
 * all-answers matcher the rest. Boots the instance on the example installation (java.io.tmpdir
 * must be a folder of the test's own).
 */
public class SentenceMatcherTest {

    @BeforeClass
    public static void useExampleInstallation() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        assertTrue("java.io.tmpdir must be a folder of the test's own, not " + tmp,
                !tmp.equals(new File("/tmp").getCanonicalFile()) && tmp.getParentFile() != null);
        File example = new File("example").getCanonicalFile();
        System.setProperty("com.renrevia.infra.installDirectory", example.getPath());
        System.setProperty("com.renrevia.infra.baseDirectory", example.getPath());
    }

    private static Sentence sentence(String text) throws Exception {
        return Execution.context().languageanalysis().newSentence(text);
    }

    @Test
    public void ruleMatchesOnlySentencesWithItsWords() throws Exception {
        IMLExpression rule = IMLExpression.fromString("\"reset\" * \"password\"");
        assertNotNull(new SentenceMatcher(sentence("how do I reset my password")).match(rule, Matcher.ONE_RESULT));
        assertNull(new SentenceMatcher(sentence("how do I change my email address")).match(rule, Matcher.ONE_RESULT));
    }

    @Test
    public void regexpMatcherBindsAVariable() throws Exception {
        Sentence s = sentence("a b c d e f a b x y");
        RegexpSentenceMatcher m = new RegexpSentenceMatcher(s);
        VariableInstantiation vi = m.match(IMLExpression.fromString("\"c\" (\"d\" \"e\")=A"), Matcher.ONE_RESULT);
        assertTrue(m.matchAllowed());
        Set ranges = vi.find("A");
        assertEquals(1, ranges.size());
        Range r = (Range) ranges.iterator().next();
        assertEquals(3, r.start());
        assertEquals(4, r.end());
    }

    @Test
    public void regexpMatcherLeavesOtherOperatorsToTheNext() throws Exception {
        RegexpSentenceMatcher m = new RegexpSentenceMatcher(sentence("a b c"));
        m.match(IMLExpression.fromString("\"a\" ISNT \"b\""), Matcher.ONE_RESULT);
        assertFalse(m.matchAllowed());
        // and SentenceMatcher still answers it through the all-answers matcher
        assertNotNull(new SentenceMatcher(sentence("a b c")).match(IMLExpression.fromString("\"a\" ISNT \"b\""), Matcher.ONE_RESULT));
    }
}
