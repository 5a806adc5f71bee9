package com.renrevia.navigate.impl;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.navigate.FacetContainer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * NavigationUtil -init and -lang on the example installation: the taxonomy "default" (seeded
 * from example/dictionary/navigation, or created empty) gets the system facets and the facets of
 * the enabled languages, next to the example's own TOPICS and DATES facets.
 */
public class NavigationUtilTest {

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        ExampleInstallation.use();
    }

    /**
     * The stored definition of the default collection, as -init and -lang write it.
     */
    private static FacetContainer definition() throws Exception {
        return Execution.context().navigation().getFacetContainerDefinition(
                Execution.context().navigation().getDefaultFacetCollectionID());
    }

    @Test
    public void initAddsTheSystemFacets() throws Exception {
        // -init keeps the example's TOPICS facets and adds the system facets, but adds nothing
        // under TOPICS that the taxonomy lacks.
        NavigationUtil.main(new String[] { "-init" });
        FacetContainer fc = definition();
        assertNotNull("no taxonomy after -init", fc);
        assertNotNull(fc.getFacet("DOC_TYPES.HTML"));
        assertNotNull(fc.getFacet("COLLECTIONS"));
        assertNotNull(fc.getFacet("TOPICS.NETWORKING"));
        assertNull(fc.getFacet("TOPICS.GARDENING"));
    }

    @Test
    public void langAddsTheEnabledLanguages() throws Exception {
        NavigationUtil.main(new String[] { "-lang" });
        assertNotNull(definition().getFacet("LANGUAGES.en"));
    }
}
