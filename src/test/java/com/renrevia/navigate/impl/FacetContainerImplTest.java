package com.renrevia.navigate.impl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;

import java.io.ByteArrayOutputStream;
import java.io.FileReader;
import java.io.PrintStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * FacetContainerImpl -f &lt;file&gt; reads a taxonomy file and reports on a facet of it; facet
 * names resolve level by level, a missing level through the taxonomy searcher the config names
 * for it (navigationService.taxonomySearcher[ANY]).
 */
public class FacetContainerImplTest {

    @BeforeClass
    public static void exampleInstallation() throws Exception {
        ExampleInstallation.use();
    }

    @Test
    public void dashFReadsTheFileAndReportsTheFacet() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream old = System.out;
        // Output is captured with autoflush; the old stream comes back in finally, so a failing
        // main doesn't leave later output in the buffer.
        System.setOut(new PrintStream(out, true));
        try {
            FacetContainerImpl.main(new String[] { "-f", "example/navigation/taxonomy.xml" });
        } finally {
            System.setOut(old);
        }
        // the facet -f looks at is not one of the example's
        assertTrue(out.toString(), out.toString().contains("CMS-CATEGORY_REF.EXAMPLE_SUPPORT.PRODUCTS.PRODUCTSAUTOMATION.MOTIONSOLUTIONS is unknown"));
    }

    @Test
    public void namesResolveThroughTheSearcherOfAMissingLevel() throws Exception {
        FacetContainerImpl fc = new FacetContainerImpl("default", new FileReader("example/navigation/taxonomy.xml"));
        assertEquals("TOPICS.POWER", fc.getFacet("TOPICS.POWER").getFullName());
        // An ANY level resolves through the searcher to the level that holds POWER; a level that
        // is neither present nor ANY gives null.
        assertEquals("TOPICS.POWER", fc.getFacet("TOPICS.ANY.POWER").getFullName());
        assertNull(fc.getFacet("TOPICS.NONE.POWER"));
        // An unknown top-level facet gives null, not an exception.
        assertNull(fc.getFacet("GARDENING.ROSES"));
    }

    @Test
    public void theXmlOfAContainerReadsBackTheSame() throws Exception {
        FacetContainerImpl fc = new FacetContainerImpl("default", new FileReader("example/navigation/taxonomy.xml"));
        String xml = fc.toXml();
        // XML is compared with XML written from it, not with the file, so the file's own
        // formatting doesn't matter.
        assertEquals(xml, new FacetContainerImpl("default", xml).toXml());
    }
}
