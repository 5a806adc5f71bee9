/*
 * Checks CustomerLexicon on lexicons built in memory by printer(): two correct words, each with
 * its misspellings. The class boots an isolated instance before the tests and removes its data
 * after them. commit(dir) and load(dir) work on a folder they are given, while
 * commitCustomerLexicon and loadCustomerLexicon take none. Since all tests share the one instance,
 * a fresh lexicon loads whatever was stored last.
 */
package com.renrevia.spellcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.userdata.IsolatedInstance;

import java.io.File;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The customer lexicon's rules: correct words, their spelling variations, saving and loading. */
public class CustomerLexiconTest {

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        IsolatedInstance.boot();
    }

    @AfterClass
    public static void removeData() {
        IsolatedInstance.remove();
    }

    /**
     * Words are expected back in the order they were added, and variations in the order of their
     * list. The assertions compare Lists, so that order is part of what is checked.
     */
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
        // 5 is the 2 correct words plus the 3 variations printr, pinter and invoise.
        assertEquals(5, lexicon.getAllWords().size());
    }

    @Test
    public void removingAWordRemovesItsVariations() throws Exception {
        CustomerLexicon lexicon = printer();
        // Removing by the correct word drops the word and both its variations. getAllWords then
        // lists invoice before its own variation invoise.
        lexicon.removeSpellingVariations("printer");
        assertEquals(Arrays.asList("invoice"), lexicon.getWords());
        assertEquals(Arrays.asList("invoice", "invoise"), lexicon.getAllWords());
    }

    @Test
    public void savedLexiconLoadsBackTheSame() throws Exception {
        // A fixed folder under java.io.tmpdir. The save must produce customer.tlx there, and a
        // fresh lexicon reading the folder must see the same words and variations in the same
        // order.
        File dir = new File(System.getProperty("java.io.tmpdir"), "customer-lexicon-test");
        printer().commit(dir);
        assertTrue(new File(dir, "customer.tlx").isFile());
        CustomerLexicon loaded = new CustomerLexicon();
        loaded.load(dir);
        assertEquals(Arrays.asList("printr", "pinter"), loaded.getSpellingVariations("printer"));
        assertEquals(Arrays.asList("printer", "invoice"), loaded.getWords());
    }

    @Test
    public void clearedLexiconIsCommittedEmpty() throws Exception {
        CustomerLexicon lexicon = printer();
        // Each commit must return true. The commit after clearCustomerLexicon must store the empty
        // state, so a fresh lexicon loads no words at all.
        assertTrue(lexicon.commitCustomerLexicon());
        lexicon.clearCustomerLexicon();
        assertTrue("the reset is saved", lexicon.commitCustomerLexicon());
        CustomerLexicon saved = new CustomerLexicon();
        saved.loadCustomerLexicon();
        assertTrue(saved.getAllWords().isEmpty());
    }

    /** What CustomerLexicon -i does: the misspellings of correct.tlx become a revision of the customer lexicon. */
    @Test
    public void importedCorrectTlxIsCommittedAsARevision() throws Exception {
        CustomerLexicon correct = new CustomerLexicon();
        // With no path prefix and correct.tlx as file name, the lexicon to import is read from
        // example/data/lexicons.
        correct.setPathPrefix("");
        correct.setFileName("correct.tlx");
        correct.load(new File("example/data/lexicons"));
        CustomerLexicon lexicon = new CustomerLexicon();
        lexicon.setPathPrefix("");
        // Nothing is committed after importFile, yet a fresh lexicon loaded afterwards must see
        // pasword under password and the word they.
        lexicon.importFile(correct);
        CustomerLexicon saved = new CustomerLexicon();
        saved.loadCustomerLexicon();
        assertEquals(Arrays.asList("pasword"), saved.getSpellingVariations("password"));
        assertTrue(saved.getWords().contains("they"));
    }
}
