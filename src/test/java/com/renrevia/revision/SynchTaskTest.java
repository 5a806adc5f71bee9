package com.renrevia.revision;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.prep.PrepTask;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.sql.DBInterface;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

/**
 * The synch task publishes the marked revision of the Tools instance (this JVM) to the Runtime
 * instance runtime1 of the example (a daemon of its own, its data folder and socket transport the
 * test's own: 127.0.0.1:8334) in a synch group of its own, then a second marked revision, and
 * rolls it back to the first with -b -r: each time the Runtime instance's revision state holds the
 * revision published or rolled back to.
 */
public class SynchTaskTest
{
    /**
     * must match both the socket transport written in isolate and the port awaited.
     */
    static final int PORT = 8334;

    private File work;
    private Process runtime;

    /**
     * runs even when the test fails. Either field is still null when the test failed before
     * setting it.
     */
    @After
    public void stop() {
        if (runtime != null)
            runtime.destroy();
        if (work != null)
            FileUtils.deleteRecursively(work);
    }

    /** The runtime revision in a revision store's state.xml. */
    public static int runtimeRevision(File dataDir) throws Exception {
        String state = new String(Files.readAllBytes(new File(dataDir, "data/revision/default/state.xml").toPath()), "UTF-8");
        // the number of the first runtimeRevision element; -1 when there is none.
        Matcher m = Pattern.compile("<runtimeRevision[^>]*>(\\d+)<").matcher(state);
        return m.find() ? Integer.parseInt(m.group(1)) : -1;
    }

    /**
     * This JVM's data, repository, content store and analytics tables, and runtime1's data and port, beside
     * java.io.tmpdir, and the synch group "test" of runtime1 alone (the settings file is
     * com.renrevia.infra.config.url of all the JVMs).
     */
    public static File isolate(File work, int port, String more) throws Exception {
        File example = ExampleInstallation.use();
        work.mkdirs();
        File override = new File(work, "override.xml");
        // everything lives under work, so nothing outside it changes. "more" is added inside root
        // for further settings.
        Files.write(override.toPath(), ("<root><repository><location>" + new File(work, "svn").getPath() + "</location></repository>"
            + "<database><datasource name=\"content\"><url>jdbc:derby:" + new File(work, "contentstore").getPath()
            + ";create=true</url></datasource><datasource name=\"analytics\"><url>jdbc:derby:" + new File(work, "analytics").getPath()
            + ";create=true</url></datasource></database>"
            + "<instance name=\"default\"><bootstrap><dataDirectory>" + new File(work, "data").getPath() + "</dataDirectory></bootstrap></instance>"
            + "<instance name=\"runtime1\"><bootstrap><dataDirectory>" + new File(work, "runtime1").getPath() + "</dataDirectory></bootstrap></instance>"
            + "<socketTransports name=\"runtime1\"><port>" + port + "</port></socketTransports>"
            + "<synchGroup name=\"test\"><synchInstance index=\"0\"><instance keyref=\"instance[runtime1]\"/></synchInstance></synchGroup>"
            + more + "</root>").getBytes("UTF-8"));
        // this JVM reads the override, and start passes the same URL to every JVM it launches.
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        return example;
    }

    /** A JVM of the instance, with the test's settings; its output goes to <work>/<instance>.out. */
    public static Process start(File work, String instance, String... args) throws Exception {
        // each JVM gets a tmpdir and Derby log of its own under work, so no two JVMs share these
        // files.
        File tmp = new File(work, "tmp-" + instance);
        tmp.mkdirs();
        // instances starting with "runtime" and not ending with "client" run in Production. For
        // example, "runtime1" runs in Production and "runtime1client" in Development.
        List cmd = new java.util.ArrayList(Arrays.asList(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.io.tmpdir=" + tmp.getPath(), "-Dderby.stream.error.file=" + tmp.getPath() + "/derby.log",
            "-Dcom.renrevia.infra.installDirectory=" + System.getProperty("com.renrevia.infra.installDirectory"),
            "-Dcom.renrevia.infra.baseDirectory=" + System.getProperty("com.renrevia.infra.baseDirectory"),
            "-Dcom.renrevia.infra.instance=" + instance, "-Dcom.renrevia.infra.environment=" + (instance.startsWith("runtime") && !instance.endsWith("client") ? "Production" : "Development"),
            "-Dcom.renrevia.infra.config.url=" + System.getProperty("com.renrevia.infra.config.url"),
            "-cp", System.getProperty("java.class.path") }));
        cmd.addAll(Arrays.asList(args));
        // stderr is merged into the output file.
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(new File(work, instance + ".out")).start();
    }

    /** Waits until the daemon serves its socket transport. */
    public static void await(Process daemon, int port) throws Exception {
        // up to 120 tries one second apart. The loop stops early if the daemon exits, and then
        // throws.
        for (int i = 0; i < 120 && daemon.isAlive(); i++) {
            try {
                // the connection only probes the port and is closed at once.
                new Socket("127.0.0.1", port).close();
                return;
            } catch (java.io.IOException notYet) {
                Thread.sleep(1000);
            }
        }
        throw new IllegalStateException("the Runtime instance does not serve 127.0.0.1:" + port);
    }

    private int synch(String... args) throws Exception {
        TaskStatus status = new TaskStatus();
        new SynchTask().run(status, args);
        assertFalse(String.valueOf(Arrays.asList(args)), status.isFailed());
        // the revision runtime1 holds after the synch.
        return runtimeRevision(new File(work, "runtime1"));
    }

    private int mark() throws Exception {
        TaskStatus status = new TaskStatus();
        new MarkTask().run(status, new String[] { "-s" });
        assertFalse("mark -s", status.isFailed());
        // mark acts on this JVM's store, so its state is read from work/data.
        return runtimeRevision(new File(work, "data"));
    }

    @Test
    public void publishesTheMarkedRevisionToTheRuntimeInstanceAndRollsItBack() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        // a sibling of java.io.tmpdir named by nanoTime, so runs do not collide and the stop hook
        // can delete it whole.
        work = new File(tmp.getParentFile(), tmp.getName() + "-synch-" + System.nanoTime());
        isolate(work, PORT, "");
        // the first revision as the README makes it, in a JVM of its own (the store's id is read
        // back from its files)
        Process tools = start(work, "default", "com.renrevia.scheduler.job.TaskRunner", "run", "mark", "-s");
        // the mark must exit with 0 before its revision is read and the Runtime instance started.
        assertEquals(0, tools.waitFor());
        int first = runtimeRevision(new File(work, "data"));
        runtime = start(work, "runtime1", "com.renrevia.infra.Instance", "-daemon");
        // synch needs the daemon to serve its port.
        await(runtime, PORT);

        assertEquals(first, synch("-G", "test"));
        // the second revision: the samples collection crawled and indexed
        assertTrue(DBInterface.adminContentSchema(false, true, true));
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        TaskStatus status = new TaskStatus();
        // one status is shared with the maintenance task, so the check below catches a failure of
        // either.
        new IndexerTask().run(status, new String[] { "-f", "true", "-c", "samples" });
        new IndexMaintenanceTask().run(status, new String[] { "-c", "samples", "-f", "true", "-cm", "-gm" });
        assertFalse("index samples", status.isFailed());
        int second = mark();
        assertEquals(second, synch("-G", "test"));
        // the rollback to the first revision shows in runtime1's state again.
        assertEquals(first, synch("-b", "-r", String.valueOf(first), "-G", "test"));
    }
}
