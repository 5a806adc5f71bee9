/*
 * Runs SentenceMatcher on sentences built by the installation's language analysis. It covers a
 * quoted-word rule, a part-of-speech label bound to a variable over all results, and ISNT
 * expressions that RegexpSentenceMatcher declines, so the all-answers matcher must answer them.
 */
package com.renrevia.match;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.Sentence;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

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
        ExampleInstallation.use();
    }

    /**
     * Sentences come from the execution context's language analysis, so their stems and
     * annotations depend on the example installation booted in the class setup.
     */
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
    public void labelsThePartOfSpeechAnnotatorWritesAreMatched() throws Exception {
        // The * on each side of the labelled token lets it sit anywhere between BEGIN and END, and
        // topic binds that one token.
        IMLExpression nouns = IMLExpression.fromString("BEGIN (* (#POS_NOUN = topic) *) END");
        // a fresh sentence: nothing has read its POS annotations before the matcher
        VariableInstantiation vi = new SentenceMatcher(sentence("my printer prints blank pages")).match(nouns, Matcher.ALL_RESULTS);
        assertNotNull(vi);
        final Set<Integer> nounTokens = new TreeSet<Integer>();
        // ALL_RESULTS yields one binding per matching token; the procedure collects each topic
        // start index and the TreeSet sorts them for the string comparison.
        vi.forEach(new VariableInstantiation.Procedure() {
            public void execute(Map m) {
                nounTokens.add(((Range) m.get("topic")).start());
            }
        });
        assertEquals("[1, 3, 4]", nounTokens.toString()); // printer, blank, pages
    }

    @Test
    public void otherOperatorsAreAnsweredByTheAllAnswersMatcher() throws Exception {
        // The same sentence yields a result for a ISNT b and null for a ISNT a, which shows the
        // expression is evaluated rather than declined.
        assertNotNull(new SentenceMatcher(sentence("a b c")).match(IMLExpression.fromString("\"a\" ISNT \"b\""), Matcher.ONE_RESULT));
        assertNull(new SentenceMatcher(sentence("a b c")).match(IMLExpression.fromString("\"a\" ISNT \"a\""), Matcher.ONE_RESULT));
    }

    @Test
    public void anOpenRepeatOfAPhraseMatches() throws Exception {
        // The phrase hot dog occurs once, enough for a lower repeat bound of one.
        IMLExpression rule = IMLExpression.fromString("(\"hot\" \"dog\")(1-) ISNT \"cat\"");
        assertNotNull(new SentenceMatcher(sentence("hot dog and a cat")).match(rule, Matcher.ONE_RESULT));
    }
}
