/*
 * Runs one robot download worker on a one-task list with an HTTP tool whose download always throws
 * a retryable error. It waits until the task is marked complete, then checks that the download was
 * tried exactly MAX_RETRIES times.
 */
package net.lanbebex.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.util.MutableBoolean;

import java.net.URL;
import java.util.ArrayList;

import net.lanbebex.http.HttpDoc;
import net.lanbebex.http.HttpRetryException;
import net.lanbebex.http.HttpTool;

import org.junit.Test;

/**
 * A download worker of the web robot takes the tasks of its list and retries a failed download.
 */
public class RobotTaskThreadTest {

    @Test
    public void aRecoverableErrorOnEveryTryEndsTheRetries() throws Exception {
        ExampleInstallation.use();
        // A one-element array, so the anonymous tool below can count its calls.
        final int[] tries = new int[1];
        ArrayList list = new ArrayList();
        RobotTask task = new RobotTask("http://127.0.0.1:19140/index.html", 0, null, 0);
        list.add(task);
        MutableBoolean go = new MutableBoolean(true);
        RobotTaskThread thread = new RobotTaskThread(list, go, new MutableBoolean(false),
                new HttpTool(new WebRobot()), "site", 0, new BlockedThreads(1));
        // Replaced after construction but before start, so the worker only ever uses this tool,
        // whose every call counts and throws.
        thread.httpTool = new HttpTool(new WebRobot()) {
            public HttpDoc retrieveDocument(RobotTask t, URL u, int method, String params) throws Throwable {
                tries[0]++;
                throw new HttpRetryException("Address already in use");
            }
        };
        // Makes the worker a daemon so that a worker that never stops cannot keep the test JVM
        // alive.
        thread.setDaemon(true);
        thread.start();
        // Polls up to 200 times at 100 ms, which allows about 20 seconds for the retries to run
        // out.
        for (int i = 0; i < 200 && !task.isDownloadComplete(); i++)
            Thread.sleep(100);
        // The go flag given to the worker is cleared once the wait ends, whether or not the task
        // completed.
        go.set(false);
        assertTrue("the task is still retried after " + tries[0] + " tries", task.isDownloadComplete());
        // Each try makes one call to retrieveDocument, so the count must equal MAX_RETRIES
        // exactly.
        assertEquals(RobotTaskThread.MAX_RETRIES, tries[0]);
    }
}
