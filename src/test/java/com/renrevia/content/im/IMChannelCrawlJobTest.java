/*
 * Runs the content processor twice for the faq collection against an IMStandInServer on a fixed
 * port, after preparing the content schema. Between the runs it lists the fetch URLs stored for
 * faq and reads one document's IQXML text. After the second run it checks that nothing was added
 * and that the store still holds two documents.
 */
package com.renrevia.content.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.common.ContentStore;
import com.renrevia.content.ContentProcessorTask;
import com.renrevia.content.Document;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.DBInterface;
import com.sun.net.httpserver.HttpServer;

import infomanager.standin.IMStandInServer;

import java.io.BufferedReader;
import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

import org.junit.Test;

/**
 * The IM channel crawler of the example installation ("faq": channel FAQ of repository REP)
 * against the IM stand-in on 127.0.0.1:8226: a full crawl stores the published records of the
 * channel, their replacement tokens replaced; the next crawl is incremental and adds nothing.
 */
public class IMChannelCrawlJobTest {

    @Test
    public void fullThenIncrementalCrawl() throws Exception {
        File example = ExampleInstallation.use();
        // The schema must be ready before any crawl stores documents; the test stops here if
        // preparing it fails.
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        // A fixed port rather than 0: nothing in the test passes the port to the crawl, so the
        // server must listen on the port the crawl already uses.
        HttpServer server = IMStandInServer.start(8226, new File(example.getParentFile(),
                "stubs/infomanager/standin/imdata.xml"));
        try {
            TaskStatus full = new TaskStatus();
            new ContentProcessorTask().run(full, new String[] { "-u", "faq" });
            ContentStore cs = Execution.context().content();
            // A TreeSet sorts the URLs, so the expected string does not depend on the order the
            // store returns them.
            TreeSet urls = new TreeSet();
            for (Iterator it = cs.getAllDocuments("faq").iterator(); it.hasNext();) {
                urls.add(((Document) it.next()).getFetchURL());
            }
            // Each URL is im: followed by repository, channel, live and the content id.
            assertEquals("[im:REP/FAQ/live/0010004f42dd84011a5e8a7511007f89, "
                    + "im:REP/FAQ/live/0010004f42dd84011a5e8a7511007f90]", urls.toString());
            String text = iqxml(cs, "im:REP/FAQ/live/0010004f42dd84011a5e8a7511007f89");
            assertTrue(text, text.indexOf("How do I reset the Widget Pro?") >= 0);

            // A new TaskStatus, so its added count covers this second run alone.
            TaskStatus incremental = new TaskStatus();
            new ContentProcessorTask().run(incremental, new String[] { "-u", "faq" });
            assertEquals(0, incremental.getAddedDocCount());
            assertEquals(2, cs.getAllDocuments("faq").size());
        } finally {
            server.stop(0);
        }
    }

    /**
     * Reads the stored document's IQXML line by line into one string with a newline after each
     * line; fails when the document has no IQXML reader.
     */
    private static String iqxml(ContentStore cs, String url) throws Exception {
        Document full = cs.getDocumentData("faq", url);
        BufferedReader r = full.getIQXMLReader();
        assertNotNull("no IQXML for " + url, r);
        StringBuffer sb = new StringBuffer();
        String line;
        while ((line = r.readLine()) != null) {
            sb.append(line).append('\n');
        }
        return sb.toString();
    }
}
