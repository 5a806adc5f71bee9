/*
 * Runs SaveFacetContainer's main with a new name and the example taxonomy file. It then reads the
 * stored definition back through the navigation service of the current Execution context. The test
 * checks that the name is listed, that a facet survived, and that the settings of its classifiers
 * did too. ExampleInstallation.use() runs once before the class, so the context points at the
 * example installation.
 */
package com.renrevia.navigate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.classify.IMLClassifier;
import com.renrevia.navigate.classify.MetaTagClassifier;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * SaveFacetContainer &lt;name&gt; &lt;file&gt;: the example taxonomy file is stored in the
 * navigation store under a name of its own and read back with its facets and classifiers.
 */
public class SaveFacetContainerTest {

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        ExampleInstallation.use();
    }

    @Test
    public void theSavedTaxonomyComesBackWithItsClassifiers() throws Exception {
        // The arguments are in order: the name to store under, then the file to read.
        SaveFacetContainer.main(new String[] { "saveFacetContainerTest", "example/navigation/taxonomy.xml" });
        NavigationService n = Execution.context().navigation();
        assertTrue(n.getFacetCollectionIDs().contains("saveFacetContainerTest"));

        FacetContainer fc = n.getFacetContainerDefinition("saveFacetContainerTest");
        Facet power = fc.getFacet("TOPICS.POWER");
        assertNotNull(power);
        // The cast fails the test if the first stored classifier of TOPICS.POWER is not an IML
        // classifier. Its query setting must come back with its inner quotes unchanged.
        IMLClassifier iml = (IMLClassifier) power.getClassifiers().get(0);
        assertEquals("\"battery\" OR \"charge\"", iml.getSetting(IMLClassifier.IML_LABEL));

        MetaTagClassifier dates = (MetaTagClassifier) fc.getFacet("DATES").getClassifiers().get(0);
        // The meta-tag setting comes back as a list, here a list of one tag name.
        assertEquals(Arrays.asList(new String[] { "date" }), dates.getSetting(MetaTagClassifier.META_TAGS_LABEL));
    }
}
