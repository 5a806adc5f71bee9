package com.renrevia.nlp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.IsolatedInstance;

import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The analysed sentence of a question, as com.renrevia.nlp.Sentence prints it, on the example
 * installation (concepts of example/dictionary/ontology) with data of the test's own.
 */
public class SentenceTest {

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        // The instance boots on data of its own, and removeData deletes that data.
        IsolatedInstance.boot();
    }

    @AfterClass
    public static void removeData() {
        IsolatedInstance.remove();
    }

    /**
     * The value of the first annotation of the type at the token; this throws if the token has no
     * annotation of that type.
     */
    private static String first(Sentence s, String type, int token) throws Exception {
        List l = s.get(s.type(type), token);
        return String.valueOf(((Annotation) l.get(0)).value);
    }

    @Test
    public void tokensStemsAndPartsOfSpeech() throws Exception {
        LanguageAnalysis la = Execution.context().languageanalysis();
        Sentence s = la.newSentence("How do I reset the printers?", Execution.context().language(), "default");
        // The question mark is a token of its own: How(0) do(1) I(2) reset(3) the(4) printers(5)
        // ?(6).
        assertEquals(7, s.size());
        assertEquals("printers", s.token(5));
        assertEquals("printer", first(s, "STEM", 5));
        assertEquals("NNS", first(s, "POS", 5));
        assertEquals("VB", first(s, "POS", 3));
    }

    @Test
    public void conceptsOfTheOntology() throws Exception {
        LanguageAnalysis la = Execution.context().languageanalysis();
        // Tokens: My(0) laptop(1) battery(2) lost(3) the(4) password(5).
        Sentence s = la.newSentence("My laptop battery lost the password", Execution.context().language(), "default");
        assertEquals("password", first(s, "SYNSET", 5));
        // "laptop battery", a synonym of the concept battery, is one annotation over both tokens
        Annotation battery = (Annotation) s.get(s.type("SYNSET"), 1).get(0);
        assertEquals("battery", String.valueOf(battery.value));
        assertEquals(2, battery.tokens.length);
        // a word of no concept is annotated UNKNOWN
        assertTrue(s.get(s.type("UNKNOWN"), 3) != null && !s.get(s.type("UNKNOWN"), 3).isEmpty());
    }
}
