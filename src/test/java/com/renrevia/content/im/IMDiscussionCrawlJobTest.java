/*
 * Crawls the forums collection with the content processor against an IMStandInServer on port 8226,
 * after preparing the content schema. Exactly one document must be stored, with fetch URL
 * im-discussion:REP/SUPPORT/GENERAL/P1, and its IQXML must hold the post's title. A second run
 * with a fresh TaskStatus must add no documents.
 */
package com.renrevia.content.im;

import static org.junit.Assert.assertEquals;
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
import java.util.Collection;

import org.junit.Test;

/**
 * The IM discussion crawler of the example installation ("forums": board SUPPORT of repository
 * REP) against the IM stand-in on 127.0.0.1:8226: each post of the board's forums becomes a
 * document; the next crawl asks only for newer posts and adds nothing.
 */
public class IMDiscussionCrawlJobTest {

    @Test
    public void crawlsTheForumPosts() throws Exception {
        File example = ExampleInstallation.use();
        // The schema must be ready before the crawl stores anything; the test stops if preparing
        // it fails.
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        HttpServer server = IMStandInServer.start(8226, new File(example.getParentFile(),
                "stubs/infomanager/standin/imdata.xml"));
        try {
            new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "forums" });
            ContentStore cs = Execution.context().content();
            Collection docs = cs.getAllDocuments("forums");
            assertEquals(1, docs.size());
            String url = ((Document) docs.iterator().next()).getFetchURL();
            assertEquals("im-discussion:REP/SUPPORT/GENERAL/P1", url);
            BufferedReader r = cs.getDocumentData("forums", url).getIQXMLReader();
            StringBuffer sb = new StringBuffer();
            // Lines are joined with newlines so the title tag is searched in the whole text.
            for (String line; (line = r.readLine()) != null;) {
                sb.append(line).append('\n');
            }
            assertTrue(sb.toString(), sb.indexOf("<title>Printer does not wake up from sleep</title>") >= 0);

            TaskStatus incremental = new TaskStatus();
            new ContentProcessorTask().run(incremental, new String[] { "-u", "forums" });
            // No post is newer than the first run, so this run's added count is zero.
            assertEquals(0, incremental.getAddedDocCount());
        } finally {
            // Stopped in finally so port 8226 is free for the next test that binds it.
            server.stop(0);
        }
    }
}
