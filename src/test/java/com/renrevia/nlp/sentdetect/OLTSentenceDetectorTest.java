package com.renrevia.nlp.sentdetect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.renrevia.nlp.util.OLTEnvironmentManager;
import com.renrevia.nlp.util.OLTResultBuilder;
import com.renrevia.nlp.util.OLTResults;
import com.renrevia.util.i18n.Language;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The OLT sentence detector and result builder against the example installation (its
 * data/olt_lexer folder), as OLTSentenceDetector <file> english runs them.
 */
public class OLTSentenceDetectorTest {

    @BeforeClass
    public static void exampleInstallation() {
        File example = new File("example").getAbsoluteFile();
        if (System.getProperty("com.renrevia.infra.installDirectory") == null) {
            System.setProperty("com.renrevia.infra.installDirectory", example.getPath());
            System.setProperty("com.renrevia.infra.baseDirectory", example.getPath());
        }
    }

    private static Language english() throws Exception {
        return new Language("english", Arrays.asList("english"), null, "english", Boolean.TRUE, -1);
    }

    @Test
    public void splitsSentencesButNotAtAbbreviations() throws Exception {
        String[] s = new OLTSentenceDetector(english()).detectSentences(
            "How do I reset my password? Mr. Smith sent 3.5 pages to the U.S. office. It works!");
        assertArrayEquals(new String[] {"How do I reset my password?", "Mr. Smith sent 3.5 pages to the U.S. office.", "It works!"}, s);
    }

    @Test
    public void tokensStemsAndPartsOfSpeech() throws Exception {
        OLTResults r = new OLTResultBuilder(OLTEnvironmentManager.getOLTLanguageByOLTName("english"))
            .processSentence("The printers stopped working");
        assertArrayEquals(new String[] {"The", "printers", "stopped", "working"}, r.getTokens());
        assertArrayEquals(new String[] {"the", "printer", "stop", "work"}, r.getStems());
        assertEquals("NNS", r.getPOSes()[1]);
        // the example's english.lex overrides the rules: "reset" is a verb, not a noun
        assertEquals("VB", new OLTResultBuilder(OLTEnvironmentManager.getOLTLanguageByOLTName("english"))
            .processSentence("reset it").getPOSes()[0]);
    }

    @Test
    public void firstWordOfEachSentenceIsNoProperNoun() throws Exception {
        OLTResults r = new OLTResultBuilder(OLTEnvironmentManager.getOLTLanguageByOLTName("english"))
            .processSentence("It broke. \"Printers stopped,\" she said. Ask Smith.");
        assertEquals("Printers", r.getTokens()[4]);
        assertEquals("NNS", r.getPOSes()[4]);
        assertEquals("NNP", r.getPOSes()[12]);
    }
}
