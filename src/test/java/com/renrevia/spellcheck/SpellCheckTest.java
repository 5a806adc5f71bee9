package com.renrevia.spellcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.IsolatedInstance;
import com.renrevia.util.i18n.Language;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The spellcheck service of the example installation (lexicons under example/data/lexicons):
 * what com.renrevia.spellcheck.Test prints; data of the test's own.
 */
public class SpellCheckTest {

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        IsolatedInstance.boot();
    }

    @AfterClass
    public static void removeData() {
        IsolatedInstance.remove();
    }

    @Test
    public void correctsMisspeltWordsOnly() throws Exception {
        // The service comes from the context booted on the isolated instance.
        SpellCheck sc = Execution.context().spellcheck();
        // a known misspelling of correct.tlx
        assertEquals("they", sc.spellWord(Language.EN_US(), "tehy"));
        // an unknown word: the closest lexicon word by edit distance
        Correction c = sc.getCorrection(Language.EN_US(), "printr", 0);
        assertTrue(c.isCorrected());
        assertEquals("printer", c.getCorrection());
        // A word already in the lexicon is left as typed.
        assertFalse(sc.getCorrection(Language.EN_US(), "printer", 0).isCorrected());
    }

    /** The main lexicon holds the common English words; a swap of letters is the likeliest slip. */
    @Test
    public void leavesCommonWordsAndUndoesSwappedLetters() throws Exception {
        SpellCheck sc = Execution.context().spellcheck();
        // Common words and short names are not corrected.
        assertFalse(sc.getCorrection(Language.EN_US(), "reach", 70).isCorrected());
        assertFalse(sc.getCorrection(Language.EN_US(), "bob", 70).isCorrected());
        assertEquals("time", sc.getCorrection(Language.EN_US(), "tiem", 70).getCorrection());
    }

    @Test
    public void correctsTheMisspeltWordsOfAQuestion() throws Exception {
        SpellCheck sc = Execution.context().spellcheck();
        // Only the misspelt word changes; the case, spacing and question mark are kept.
        assertEquals("How do I reset my password?", sc.spellString(Language.EN_US(), "How do I reset my pasword?"));
        // The best candidate comes first.
        List candidates = sc.getCandidates(Language.EN_US(), "accont");
        assertEquals("account", candidates.get(0));
    }
}
