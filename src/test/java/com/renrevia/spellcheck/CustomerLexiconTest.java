package com.renrevia.spellcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/** The customer lexicon's rules: correct words, their spelling variations, saving and loading. */
public class CustomerLexiconTest {

    @BeforeClass
    public static void exampleInstallation() {
        File example = new File("example").getAbsoluteFile();
        if (System.getProperty("com.renrevia.infra.installDirectory") == null) {
            System.setProperty("com.renrevia.infra.installDirectory", example.getPath());
            System.setProperty("com.renrevia.infra.baseDirectory", example.getPath());
        }
    }

    private static CustomerLexicon printer() throws Exception {
        CustomerLexicon lexicon = new CustomerLexicon();
        lexicon.addSpellingVariations("printer", Arrays.asList("printr", "pinter"));
        lexicon.addSpellingVariations("invoice", Arrays.asList("invoise"));
        return lexicon;
    }

    @Test
    public void variationsHangUnderTheirCorrectWord() throws Exception {
        CustomerLexicon lexicon = printer();
        assertEquals(Arrays.asList("printer", "invoice"), lexicon.getWords());
        assertEquals(Arrays.asList("printr", "pinter"), lexicon.getSpellingVariations("printer"));
        assertNull("a variation is no correct word", lexicon.getSpellingVariations("printr"));
        assertEquals(5, lexicon.getAllWords().size());
    }

    @Test
    public void removingAWordRemovesItsVariations() throws Exception {
        CustomerLexicon lexicon = printer();
        lexicon.removeSpellingVariations("printer");
        assertEquals(Arrays.asList("invoice"), lexicon.getWords());
        assertEquals(Arrays.asList("invoice", "invoise"), lexicon.getAllWords());
    }

    @Test
    public void savedLexiconLoadsBackTheSame() throws Exception {
        File dir = new File(System.getProperty("java.io.tmpdir"), "customer-lexicon-test");
        printer().commit(dir);
        assertTrue(new File(dir, "customer.tlx").isFile());
        CustomerLexicon loaded = new CustomerLexicon();
        loaded.load(dir);
        assertEquals(Arrays.asList("printr", "pinter"), loaded.getSpellingVariations("printer"));
        assertEquals(Arrays.asList("printer", "invoice"), loaded.getWords());
    }
}
