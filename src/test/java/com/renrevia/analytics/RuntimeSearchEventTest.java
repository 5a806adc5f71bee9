package com.renrevia.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.renrevia.util.io.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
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
 * in the Tools instance. Their data (revisions, repository, content store,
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

    private void run(String instance, String[] args) throws Exception {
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
        assertEquals(String.valueOf(command), 0, p.waitFor());
    }

    @Test
    public void aQuestionOfTheRuntimeInstanceReachesTheTables() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        work = new File(tmp.getParentFile(), tmp.getName() + "-runtime-" + System.nanoTime());
        work.mkdirs();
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
        run("default", new String[] { "com.renrevia.scheduler.job.TaskRunner", "run", "mark" });
        run("runtime", new String[] { "com.renrevia.infra.gateway.text.Gateway", "How do I reset my password?" });
        run("default", new String[] { "com.renrevia.scheduler.job.TaskRunner", "run", "loadLogFiles", "-i", "runtime" });

        Connection conn = DriverManager.getConnection("jdbc:derby:" + analytics, "analytics", "analytics");
        try {
            ResultSet rs = conn.createStatement().executeQuery(
                    "select q.question, a.text from REP_QUESTION_INSTANCE q, REP_ANSWERS a where a.request_id = q.request_id");
            assertTrue(rs.next());
            assertEquals("How do I reset my password?", rs.getString(1));
            assertEquals("Reset password answer", rs.getString(2));
        } finally {
            conn.close();
            try {
                DriverManager.getConnection("jdbc:derby:" + analytics + ";shutdown=true");
            } catch (java.sql.SQLException expected) {
                // a database that shut down reports it by an exception
            }
        }
    }
}
