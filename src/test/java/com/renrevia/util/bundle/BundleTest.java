/*
 * Makes an environment folder holding eleven empty binary logs with rising modification times,
 * runs the bundler's command line on it, and checks that the jar it writes holds the newest log
 * but not the oldest.
 */
package com.renrevia.util.bundle;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BundleTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void theTenNewestBinaryLogsAreBundled() throws Exception
    {
        File env = tmp.newFolder("env");
        File binary = new File(env, "tools/data/log/binary/default");
        binary.mkdirs();
        for (int i = 0; i < 11; i++)
        {
            File log = new File(binary, i + ".bin");
            log.createNewFile();
            // Each log is one minute newer than the one before, so 10.bin is the newest of the
            // eleven and 0.bin the oldest.
            log.setLastModified(1000000000000L + i * 60000L);
        }
        File jar = new File(tmp.getRoot(), "bundle.jar");

        // Only the names of the jar's entries are checked below, so the logs can stay empty.
        Bundle.main(new String[] { "-env", env.getPath(), "-role", "tools", "-f", jar.getPath(), "-norevision", "-noconfig", "-notext" });

        String names = "";
        ZipFile zip = new ZipFile(jar);
        for (Enumeration e = zip.entries(); e.hasMoreElements();)
        {
            names += " " + ((ZipEntry) e.nextElement()).getName();
        }
        zip.close();
        assertTrue(names, names.contains("/10.bin"));
        // The leading slash keeps 10.bin from matching, since "/10.bin" does not contain "/0.bin".
        assertFalse(names, names.contains("/0.bin"));
    }
}
