package com.renrevia.contentmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.prep.PrepTask;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.sql.DBInterface;
import com.renrevia.workbench.ThreadTask;

import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.SwingUtilities;

import org.junit.Test;

/**
 * The Content map's load path: ContentFrame.main, then "Map Selected Collections" starts a
 * ThreadTask from the event thread, which reads the collection's documents and their index status
 * (as ContentFrame.loadCollections does). Headless, main builds no frame; the crawled, prepared
 * and indexed samples collection of the example installation is mapped.
 */
public class ContentMapLoadTest {

    @Test
    public void mapsIndexedSamplesOnTheWorkerThread() throws Exception {
        ExampleInstallation.use();
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        // Crawl, prep, index and maintenance run in this order; each step works on what the one
        // before stored.
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        TaskStatus status = new TaskStatus();
        new IndexerTask().run(status, new String[] { "-f", "true", "-c", "samples" });
        // -d redeploys the application, so that the index service reads the new index
        new IndexMaintenanceTask().run(status, new String[] { "-c", "samples", "-f", "true", "-cm", "-gm", "-d" });
        // status is shared by the indexer and maintenance runs, so this catches a failure in
        // either.
        assertFalse(status.isFailed());

        // Headless, main builds no frame, so only the load path below is exercised.
        ContentFrame.main(new String[0]);
        // The result crosses from the worker thread through this array; countDown happens-before
        // await returns, so loaded[0] is visible here.
        final Object[] loaded = new Object[1];
        final CountDownLatch done = new CountDownLatch(1);
        // The ThreadTask is started from the event thread, as the menu action does.
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                new ThreadTask() {
                    public void task() {
                        try {
                            CollectionIdCard samples = (CollectionIdCard) IdCard.getIdCardInListByName(DBKit.getCollections(), "samples");
                            List docs = DBKit.getDocsForCollection(samples.getID());
                            DBKit.setIndexStatusForCollection(samples.getID(), docs);
                            loaded[0] = docs;
                        } finally {
                            // Counted down in finally, so a failed load ends the wait at once
                            // instead of running into the timeout.
                            done.countDown();
                        }
                    }
                }.go();
            }
        });
        // Fails rather than hangs if the worker does not finish within 60 seconds.
        assertTrue(done.await(60, TimeUnit.SECONDS));
        List docs = (List) loaded[0];
        assertNotNull(docs);
        // The samples collection holds four documents, and setIndexStatusForCollection must mark
        // every one indexed.
        assertEquals(4, docs.size());
        for (Iterator it = docs.iterator(); it.hasNext();) {
            ContentDoc doc = (ContentDoc) it.next();
            assertTrue(doc.getFetchURL(), doc.isIndexed());
        }
    }
}
