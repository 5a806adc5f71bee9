package com.renrevia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/**
 * A question answered through the text Gateway by the Runtime instance of the example
 * (example/runtime/runtime.xml) logs its search events, which the ETL ("TaskRunner run loadLogFiles
 * -i runtime") loads into the analytics tables. An instance has one role a JVM, so the steps run as
 * the commands would, each in a JVM of its own: UpdateDBSchema and "TaskRunner run mark" (the
 * runtime revision) in the Tools instance, then the Gateway in the Runtime instance, then the ETL
 * in the Tools instance. The ETL labels the questions in the example's report dimension by their
 * concepts (example/data/analytics/report_labels.sql). Their data (revisions, repository, content store,
 * analytics tables) is kept in a folder beside java.io.tmpdir, removed afterwards.
 */
public class RuntimeSearchEventTest
{
    private File work;

    @After
    public void remove() {
        if (work != null)
            FileUtils.deleteRecursively(work);
    }

    /**
     * Each step runs in a JVM of its own, started in this test's working directory, so the
     * relative "example" paths resolve against it. override.xml is listed after runtime.xml.
     */
    private void run(String instance, String[] args) throws Exception {
        // The tmpdir and output file are named by the main class's hash: the two Gateway runs
        // share them, as do the two TaskRunner runs, and the later output overwrites the earlier.
        List command = new ArrayList(Arrays.asList(new String[] {
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.io.tmpdir=" + new File(work, "tmp-" + args[0].hashCode()).getPath(),
                "-Dcom.renrevia.infra.installDirectory=example", "-Dcom.renrevia.infra.baseDirectory=example",
                "-Dcom.renrevia.infra.instance=" + instance,
                "-Dcom.renrevia.infra.config.url=file:example/runtime/runtime.xml,"
                        + new File(work, "override.xml").toURI(),
                "-cp", System.getProperty("java.class.path") }));
        command.addAll(Arrays.asList(args));
        new File(work, "tmp-" + args[0].hashCode()).mkdirs();
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
                .redirectOutput(new File(work, instance + "-" + args[0].hashCode() + ".out")).start();
        // The command is the message, so a failure names the step; its output is in the .out file
        // under work.
        assertEquals(String.valueOf(command), 0, p.waitFor());
    }

    @Test
    public void aQuestionOfTheRuntimeInstanceReachesTheTables() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // Beside java.io.tmpdir, not in it; the canonical path gives the real parent folder.
        work = new File(tmp.getParentFile(), tmp.getName() + "-runtime-" + System.nanoTime());
        work.mkdirs();
        // Both instances share one data directory, so the ETL run in the default instance with -i
        // runtime finds the runtime's log.
        String data = new File(work, "data").getPath();
        String analytics = new File(work, "analytics").getPath();
        FileOutputStream out = new FileOutputStream(new File(work, "override.xml"));
        out.write(("<root><repository><location>" + new File(work, "svn").getPath() + "</location></repository>"
                + "<instance name=\"default\"><bootstrap><dataDirectory>" + data + "</dataDirectory></bootstrap></instance>"
                + "<instance name=\"runtime\"><bootstrap><dataDirectory>" + data + "</dataDirectory></bootstrap></instance>"
                + "<database><datasource name=\"content\"><url>jdbc:derby:" + new File(work, "contentstore").getPath()
                + ";create=true</url></datasource><datasource name=\"analytics\"><url>jdbc:derby:" + analytics
                + ";create=true</url></datasource></database></root>").getBytes("UTF-8"));
        out.close();

        run("default", new String[] { "com.renrevia.analytics.UpdateDBSchema" });
        Connection conn = DriverManager.getConnection("jdbc:derby:" + analytics, "analytics", "analytics");
        String script = new String(Files.readAllBytes(new File("example/data/analytics/report_labels.sql").toPath()), "UTF-8");
        // Comment lines are dropped, then statements split on every semicolon; a semicolon inside
        // a literal would split a statement too. Blank pieces are skipped.
        String[] statements = script.replaceAll("(?m)^--.*$", "").split(";");
        for (int i = 0; i < statements.length; i++)
            if (statements[i].trim().length() > 0)
                conn.createStatement().executeUpdate(statements[i]);
        conn.close();
        // An embedded Derby database is booted by one JVM at a time: it is shut down here so the
        // steps' JVMs can open it.
        shutdown(analytics);
        // Marks the runtime revision before the Runtime instance answers.
        run("default", new String[] { "com.renrevia.scheduler.job.TaskRunner", "run", "mark" });
        run("runtime", new String[] { "com.renrevia.infra.gateway.text.Gateway", "How do I reset my password?" });
        run("runtime", new String[] { "com.renrevia.infra.gateway.text.Gateway", "Where do you sell lemonade?" });
        run("default", new String[] { "com.renrevia.scheduler.job.TaskRunner", "run", "loadLogFiles", "-i", "runtime" });

        conn = DriverManager.getConnection("jdbc:derby:" + analytics, "analytics", "analytics");
        try {
            // Ordered by question_id, so the questions come in the order asked.
            ResultSet labels = conn.createStatement().executeQuery("select q.question, l.report_label from REP_QUESTION_INSTANCE q,"
                    + " REP_DIMENSION_LABEL l where l.question_id = q.question_id order by q.question_id");
            assertTrue(labels.next());
            assertEquals("How do I reset my password? Accounts", labels.getString(1) + " " + labels.getString(2));
            assertTrue(labels.next());
            assertEquals("Where do you sell lemonade? Other", labels.getString(1) + " " + labels.getString(2));
            ResultSet concepts = conn.createStatement().executeQuery(
                    "select concept_occurrences from REP_QUESTION_CONCEPTS where concept_name = 'password'");
            assertTrue(concepts.next());
            assertEquals(1, concepts.getInt(1));
            // The ETL leaves no work rows tied to a question.
            assertTrue(!conn.createStatement().executeQuery("select * from REP_REPORT_WORK where question_id is not null").next());
            ResultSet rs = conn.createStatement().executeQuery(
                    "select q.question, a.text from REP_QUESTION_INSTANCE q, REP_ANSWERS a where a.request_id = q.request_id");
            assertTrue(rs.next());
            assertEquals("How do I reset my password?", rs.getString(1));
            assertEquals("Reset password answer", rs.getString(2));
        } finally {
            conn.close();
            // Shut down even when an assertion fails, so the next test can open the database.
            shutdown(analytics);
        }
    }

    /** Shuts the embedded database down, so a JVM of the steps (or the next test) can open it. */
    private static void shutdown(String analytics) {
        try {
            DriverManager.getConnection("jdbc:derby:" + analytics + ";shutdown=true");
        } catch (java.sql.SQLException expected) {
            // a database that shut down reports it by an exception
        }
    }
}
