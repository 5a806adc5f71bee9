/*
 * Writes a config file next to the temp directory and points com.renrevia.infra.config.url at it
 * before any test runs, giving the samples file collection one documentFilter. The test reads that
 * collection's FileCrawlerConfig from the execution context's config. It then feeds two documents,
 * which differ only in fetch URL, to the single filter.
 */
package com.renrevia.content.file;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.config.Key;
import com.renrevia.content.Document;
import com.renrevia.content.DocumentFilter;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExampleInstallation;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A file collection's documentFilter (config of the test's own): a document whose fetch URL
 * matches the step's pattern is refused, the others pass.
 */
public class DocumentFilterTest {

    @BeforeClass
    public static void filterOfOurOwn() throws Exception {
        ExampleInstallation.use();
        // The canonical form resolves links, so getParentFile gives the real parent; the override
        // becomes a sibling of the temp directory, named after it.
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        File override = new File(tmp.getParentFile(), tmp.getName() + "-docfilter.xml");
        // The condition reads each document's value through getFetchURL and compares it with
        // operator !~ against the pattern .*-copy\.txt.
        Files.write(override.toPath(), ("<root><content><file-config name=\"samples\"><documentFilter index=\"0\">"
            + "<condition index=\"0\"><name>not the copy</name>"
            + "<filterItem><name>Fetch URL</name><method>getFetchURL</method></filterItem>"
            + "<comparator><name>NMA</name><operator>!~</operator></comparator>"
            + "<comparisonValue>.*-copy\\.txt</comparisonValue></condition>"
            + "</documentFilter></file-config></content></root>").getBytes("UTF-8"));
        // Deleted only when the JVM exits, not after the test.
        override.deleteOnExit();
        // Set in @BeforeClass so it is in place before the test first calls Execution.context().
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
    }

    @Test
    public void theFilterRefusesTheFileItNames() throws Exception {
        FileCrawlerConfig config = (FileCrawlerConfig) Execution.context().config()
            .get(new Key("content.file-config[samples]"));
        DocumentFilter[] filters = config.getDocumentFilters();
        assertEquals(1, filters.length);
        Document copy = new Document();
        copy.setFetchURL("file://localhost/data/kettle-copy.txt");
        Document original = new Document();
        original.setFetchURL("file://localhost/data/kettle.txt");
        // kettle-copy.txt matches the pattern and is refused; kettle.txt does not match and is
        // accepted.
        assertFalse(filters[0].accept(copy));
        assertTrue(filters[0].accept(original));
    }
}
