/*
 * Loads the example installation once for the class, then checks that a case-sensitive and a
 * case-insensitive IMLWordForm of the same word are equal and count as one HashSet member, which
 * needs their hash codes to agree as well.
 */
package com.renrevia.match.expression;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;

import java.util.HashSet;
import java.util.Set;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Word forms on the example installation's string table (java.io.tmpdir must be a folder of the
 * test's own).
 */
public class IMLWordFormTest {

    @BeforeClass
    public static void useExampleInstallation() throws Exception {
        ExampleInstallation.use();
    }

    @Test
    public void sameWordCaseSensitiveAndNotIsOneSetMember() throws Exception {
        // The one-argument constructor gives a case-sensitive form, as the assertion below checks.
        IMLWordForm sensitive = new IMLWordForm("Linux");
        IMLWordForm insensitive = new IMLWordForm("Linux", false);
        assertTrue(sensitive.isCaseSensitive());
        assertFalse(insensitive.isCaseSensitive());
        assertEquals(sensitive, insensitive);
        Set set = new HashSet();
        set.add(sensitive);
        assertTrue(set.contains(insensitive));
        // add returns false because an equal element is already present.
        assertFalse(set.add(insensitive));
    }
}
