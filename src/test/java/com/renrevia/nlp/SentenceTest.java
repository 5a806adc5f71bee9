package com.renrevia.nlp;

import static org.junit.Assert.assertEquals;

import com.renrevia.infra.Execution;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Ignore;
import org.junit.Test;

/** The analysed sentence of a question, as com.renrevia.nlp.Sentence prints it. */
@Ignore("needs the domainDataService and revisionManager services, not configured in the example installation yet")
public class SentenceTest {

    @BeforeClass
    public static void exampleInstallation() {
        File example = new File("example").getAbsoluteFile();
        if (System.getProperty("com.renrevia.infra.installDirectory") == null) {
            System.setProperty("com.renrevia.infra.installDirectory", example.getPath());
            System.setProperty("com.renrevia.infra.baseDirectory", example.getPath());
        }
    }

    private static String first(Sentence s, String type, int token) throws Exception {
        List l = s.get(s.type(type), token);
        return String.valueOf(((Annotation) l.get(0)).value);
    }

    @Test
    public void tokensStemsAndPartsOfSpeech() throws Exception {
        LanguageAnalysis la = Execution.context().languageanalysis();
        Sentence s = la.newSentence("How do I reset the printers?", Execution.context().language(), "default");
        assertEquals(7, s.size());
        assertEquals("printers", s.token(5));
        assertEquals("printer", first(s, "STEM", 5));
        assertEquals("NNS", first(s, "POS", 5));
        assertEquals("VB", first(s, "POS", 3));
    }
}
