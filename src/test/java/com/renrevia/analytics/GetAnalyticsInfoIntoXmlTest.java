/*
 * Checks that GetAnalyticsInfoIntoXml, run as a separate process in a temporary folder that holds
 * one copied update script, writes an AnalyticsVersion.xml equal to the one on the class path. The
 * helper reads a class path resource as UTF-8 text for that comparison.
 */
package com.renrevia.analytics;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GetAnalyticsInfoIntoXmlTest
{
    private static final String SCRIPTS = "com/renrevia/util/sql/updateScripts/";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The slash is added here, so names resolve from the class path root and not from this class's
     * package; a missing resource gives a null stream and the read fails.
     */
    private static String resource(String name) throws Exception {
        InputStream in = GetAnalyticsInfoIntoXmlTest.class.getResourceAsStream("/" + name);
        try {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The tool lists the update scripts of the folder it runs in: it makes the shipped list. */
    @Test
    public void theShippedVersionFileIsTheOneTheToolWrites() throws Exception {
        File root = folder.getRoot();
        String script = SCRIPTS + "search/ods/derby/update_8102.sql";
        File copy = new File(root, script);
        // The nested script folders must exist under the root before the copy, keeping the same
        // relative layout as on the class path.
        copy.getParentFile().mkdirs();
        Files.copy(GetAnalyticsInfoIntoXmlTest.class.getResourceAsStream("/" + script), copy.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
        File tmp = folder.newFolder("tmp");

        // The child JVM uses the test's class path, a private java.io.tmpdir and the temporary
        // root as its working directory, so relative output lands there; inheritIO shows its
        // output with the test's.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.io.tmpdir=" + tmp.getPath(), "-cp", System.getProperty("java.class.path"),
                GetAnalyticsInfoIntoXml.class.getName()).directory(root).inheritIO().start();
        assertEquals(0, p.waitFor());

        String written = new String(Files.readAllBytes(new File(root, SCRIPTS + "AnalyticsVersion.xml").toPath()),
                StandardCharsets.UTF_8);
        assertEquals(resource(SCRIPTS + "AnalyticsVersion.xml"), written);
    }
}
