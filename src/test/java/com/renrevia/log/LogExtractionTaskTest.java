/*
 * Runs one end-to-end path across separate processes. It sets up an isolated work folder, runs a
 * mark task in a child JVM, starts a runtime daemon and waits for its port, then runs SynchTask. A
 * replay client in another child JVM asks one question. LogExtractionTask then copies the
 * runtime's logs back into this JVM, the search schema is updated, and LoadLogFilesTask loads them
 * so the question text can be read from REP_QUESTION_INSTANCE. Each step needs the one before it,
 * and @After stops the daemon and deletes the work folder even when a step fails.
 */
package com.renrevia.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.analytics.LoadLogFilesTask;
import com.renrevia.analytics.UpdateDBSchema;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.revision.SynchTask;
import com.renrevia.revision.SynchTaskTest;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.Datasource;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A question asked on the Runtime instance runtime1 (a daemon of its own on 127.0.0.1:8335, given
 * the Tools instance's marked revision by synch; asked by instance runtime1client, a JVM of its own)
 * reaches the Tools instance (this JVM) through LogExtractionTask, which copies runtime1's log
 * files into binary/runtime1, and the ETL (loadLogFiles -i runtime1) loads it into
 * REP_QUESTION_INSTANCE.
 */
public class LogExtractionTaskTest
{
    private static final int PORT = 8335;

    private static final String QUESTION = "How do I reset my password?";

    private File work;
    private Process runtime;

    @After
    public void stop() {
        if (runtime != null)
            runtime.destroy();
        if (work != null)
            FileUtils.deleteRecursively(work);
    }

    @Test
    public void aQuestionAskedOnTheRuntimeInstanceReachesTheTables() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // The work folder is made beside the temp folder, not inside it, and its name carries
        // nanoTime. For example, a temp folder /tmp gives /tmp-logextraction-<nanos>.
        work = new File(tmp.getParentFile(), tmp.getName() + "-logextraction-" + System.nanoTime());
        SynchTaskTest.isolate(work, PORT, "<instance name=\"runtime1client\"><bootstrap><dataDirectory>"
            + new File(work, "client").getPath() + "</dataDirectory></bootstrap></instance>");
        // waitFor blocks until the child JVM exits. Any exit code other than 0 fails the test
        // before the daemon is started.
        assertEquals(0, SynchTaskTest.start(work, "default", "com.renrevia.scheduler.job.TaskRunner", "run", "mark", "-s").waitFor());
        runtime = SynchTaskTest.start(work, "runtime1", "com.renrevia.infra.Instance", "-daemon");
        SynchTaskTest.await(runtime, PORT);
        TaskStatus status = new TaskStatus();
        new SynchTask().run(status, new String[] { "-G", "test" });
        assertFalse("synch", status.isFailed());

        File questions = new File(work, "questions.xml");
        Files.write(questions.toPath(), ("<question id=\"1\">\n<message type=\"request\"><params><param name=\"type\">AnswerQuestion</param>"
            + "<param name=\"Question\">" + QUESTION + "</param><param name=\"TransactionId\">1</param></params></message>\n</question>\n").getBytes("UTF-8"));
        assertEquals(0, SynchTaskTest.start(work, "runtime1client", "com.renrevia.infra.client.XMLReplayClient",
            questions.getPath(), new File(work, "answers.xml").getPath()).waitFor());

        status = new TaskStatus();
        new LogExtractionTask().run(status, new String[] { "-G", "test" });
        assertFalse("log extraction", status.isFailed());
        // The search schema update runs between extraction and loading, which is the order this
        // test relies on.
        UpdateDBSchema.updateSearchODS();
        status = new TaskStatus();
        new LoadLogFilesTask().run(status, new String[] { "-i", "runtime1" });
        assertFalse("loadLogFiles -i runtime1", status.isFailed());

        Datasource ds = (Datasource) Execution.context().config().get(new Key("analytics.datasource"));
        Connection conn = ds.getConnection();
        try {
            List questionsLoaded = new ArrayList();
            ResultSet rs = conn.createStatement().executeQuery("select question from REP_QUESTION_INSTANCE");
            while (rs.next())
                questionsLoaded.add(rs.getString(1));
            assertTrue(String.valueOf(questionsLoaded), questionsLoaded.contains(QUESTION));
        } finally {
            // The rollback before close ends the transaction of a connection that has only read.
            conn.rollback();
            conn.close();
        }
    }
}
