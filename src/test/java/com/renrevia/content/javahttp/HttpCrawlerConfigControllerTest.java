/*
 * Writes an override config that sets requiresSecurity on the http collection named site and
 * points com.renrevia.infra.config.url at it. The test then reads that collection's
 * HttpCrawlerConfig from the execution context and checks isForcedPublic.
 */
package com.renrevia.content.javahttp;

import static org.junit.Assert.assertFalse;

import com.renrevia.config.Key;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * An http collection's requiresSecurity (config of the test's own): a collection that requires
 * security is not forced public.
 */
public class HttpCrawlerConfigControllerTest {

    @BeforeClass
    public static void configOfOurOwn() throws Exception {
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // A sibling of the temp directory, named after it; the distinct suffix keeps it apart from
        // other tests' override files.
        File override = new File(tmp.getParentFile(), tmp.getName() + "-httpsecurity.xml");
        Files.write(override.toPath(), ("<root><content><http-config name=\"site\">"
            + "<requiresSecurity>true</requiresSecurity>"
            + "</http-config></content></root>").getBytes("UTF-8"));
        override.deleteOnExit();
        // Set in @BeforeClass so it is in place before the test reads the config through
        // Execution.context().
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
    }

    @Test
    public void requiresSecurityIsNotForcedPublic() throws Exception {
        HttpCrawlerConfig config = (HttpCrawlerConfig) Execution.context().config()
            .get(new Key("content.http-config[site]"));
        assertFalse(config.isForcedPublic());
    }
}
