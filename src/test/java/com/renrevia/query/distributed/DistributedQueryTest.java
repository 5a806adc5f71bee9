package com.renrevia.query.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.infra.requestprocessor.Processor;
import com.renrevia.prep.PrepTask;
import com.renrevia.query.QueryService;
import com.renrevia.query.SimpleQueryServiceImpl;
import com.renrevia.query.distributed.transport.DistributedQueryException;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.retrieve.structured.ExtractKeyMapTask;
import com.renrevia.retrieve.structured.ProductsTableTest;
import com.renrevia.revision.MarkTask;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.util.io.FileUtils;
import com.renrevia.util.xml.NodeBuilder;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Distributed query on 127.0.0.1 (example/distributed/distributed.xml): two query workers
 * (QueryWorkerImpl, instances worker1 and worker2, JVMs of their own) register by heartbeat with
 * the coordinator (QueryServiceImpl, instance coordinator, a JVM running main below); their group
 * "example" holds both indexed collections, "products" and "samples". An IML query of "products"
 * answered through the coordinator by both workers in turn gives the results of the single
 * instance, and so does a question that another JVM (instance "client", XMLReplayClient) sends to
 * the coordinator's gateway, with no uncaught exception in the coordinator.
 */
public class DistributedQueryTest {

    private static final String IML = "(jacket)";

    private static final String QUESTION = "<message type=\"request\"><params><param name=\"type\">AnswerQuestion</param>"
        + "<param name=\"Question\">Which jackets do you sell?</param><param name=\"TransactionId\">0</param></params></message>";

    /** -Dcom.renrevia.infra.config.url of the other JVMs: example/distributed/distributed.xml on the test's data. */
    private static String overlay;

    /** The results of the IML query over "products", one string each. */
    static List results(QueryService service) throws Exception {
        ArchExecution.context().setRequestContext(
            new RequestContext(new Request("DistributedQueryTest", new HashMap(java.util.Collections.singletonMap("TransactionId", "1")))));
        DirectInput di = new DirectInput(IML, Execution.context().language(), null, null, 10, -1, 0);
        List rc = new ArrayList();
        for (Iterator it = service.performQuery(di, Arrays.asList(new String[] { "products" })).iterator(); it.hasNext();) {
            DirectQuery q = (DirectQuery) it.next();
            if (q != null) {
                for (Iterator r = q.getResults().iterator(); r.hasNext();) {
                    rc.add(String.valueOf(r.next()));
                }
            }
        }
        return rc;
    }

    /** In the coordinator: the query through its query service, once the workers are registered. */
    public static void main(String[] args) throws Exception {
        QueryService coordinator = ArchExecution.context().queryService();
        for (int tries = 0; tries < 30; tries++) {
            try {
                results(coordinator);
                break;
            } catch (DistributedQueryException noWorkerYet) {
                Thread.sleep(2000);
            }
        }
        Thread.sleep(4000); // the second worker's heartbeat
        for (int i = 0; i < 2; i++) {
            System.out.println("RESULTS " + results(coordinator));
        }
        // then serves its gateway to the "client" instance until it is stopped
        System.out.println("COORDINATOR READY");
        Thread.sleep(Long.MAX_VALUE);
    }

    /** The answers of a response: the documents' ids and the table's fields, in order. */
    static List answers(String response) {
        List rc = new ArrayList();
        Matcher m = Pattern.compile("docId=\"(\\d+)\"|<field type=\"[a-z]+\">([^<]*)</field>").matcher(response);
        while (m.find()) {
            rc.add(m.group(1) != null ? m.group(1) : m.group(2));
        }
        return rc;
    }

    private static Process start(String name, File out, String... args) throws Exception {
        String tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath() + "-" + name;
        new File(tmp).mkdirs();
        List cmd = new ArrayList(Arrays.asList(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.io.tmpdir=" + tmp, "-Dderby.stream.error.file=" + tmp + "/derby.log",
            "-Dcom.renrevia.infra.installDirectory=" + System.getProperty("com.renrevia.infra.installDirectory"),
            "-Dcom.renrevia.infra.baseDirectory=" + System.getProperty("com.renrevia.infra.baseDirectory"),
            "-Dcom.renrevia.infra.instance=" + name, overlay, "-cp", System.getProperty("java.class.path") }));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    }

    /**
     * The data folder, repository (seeded from the example dictionary) and content store of all the
     * JVMs are the test's own, beside java.io.tmpdir.
     */
    private static File isolate() throws Exception {
        ExampleInstallation.use();
        File tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalFile();
        File work = new File(tmp.getParentFile(), tmp.getName() + "-distributed-" + System.nanoTime());
        String data = new File(work, "data").getPath();
        String own = "<repository><location>" + new File(work, "svn").getPath() + "</location></repository>"
            + "<database><datasource name=\"content\"><url>jdbc:derby:" + new File(work, "contentstore").getPath()
            + ";create=true</url></datasource></database>";
        work.mkdirs();
        File override = new File(work, "override.xml");
        Files.write(override.toPath(), ("<root>" + own + "<instance name=\"default\"><bootstrap><dataDirectory>" + data
            + "</dataDirectory></bootstrap></instance></root>").getBytes("UTF-8"));
        System.setProperty("com.renrevia.infra.config.url", override.toURI().toURL().toString());
        File distributed = new File(work, "distributed.xml");
        Files.write(distributed.toPath(), new String(Files.readAllBytes(new File("example/distributed/distributed.xml").toPath()), "UTF-8")
            .replace("<dataDirectory>example/development/content</dataDirectory>", "<dataDirectory>" + data + "</dataDirectory>")
            .replace("</root>", own + "</root>").getBytes("UTF-8"));
        overlay = "-Dcom.renrevia.infra.config.url=" + distributed.toURI().toURL();
        return work;
    }

    @Test
    public void coordinatorWithTwoWorkersAnswersLikeTheSingleInstance() throws Exception {
        File work = isolate();
        // the samples and the products table crawled and indexed, the index enabled for the
        // runtime instances
        ProductsTableTest.createTable();
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-r", "products" });
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "products" });
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "samples" });
        new PrepTask().run(new TaskStatus(), new String[] { "-f", "true", "-c", "samples" });
        TaskStatus status = new TaskStatus();
        new IndexerTask().run(status, new String[] { "-f", "true", "-c", "products" });
        new IndexMaintenanceTask().run(status, new String[] { "-c", "products", "-f", "true", "-cm", "-gm", "-d" });
        new IndexerTask().run(status, new String[] { "-f", "true", "-c", "samples" });
        new IndexMaintenanceTask().run(status, new String[] { "-c", "samples", "-f", "true", "-cm", "-gm", "-d" });
        new MarkTask().run(status, new String[0]);
        assertFalse(status.isFailed());
        List single = results(new SimpleQueryServiceImpl(null));
        assertEquals(single.toString(), 2, single.size());
        new ExtractKeyMapTask().run(status, new String[] { "-d", "products" });
        String local = new Processor().process((Request) new NodeBuilder(Request.instantiator).process(new StringReader(QUESTION))).toString();
        assertTrue(local, answers(local).containsAll(Arrays.asList(new String[] { "Storm Jacket", "Fleece Vest" })));
        assertTrue(local, local.indexOf("type=\"unstructured\"") > 0);
        // the products database (embedded Derby, one JVM at a time) is the coordinator's from now on
        try {
            DriverManager.getConnection("jdbc:derby:example/development/content/products;shutdown=true", "products", "products");
        } catch (SQLException shutDown) {
            assertEquals("08006", shutDown.getSQLState());
        }

        File dir = new File(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath() + "-logs");
        dir.mkdirs();
        File[] logs = new File[] { new File(dir, "worker1.out"), new File(dir, "worker2.out"), new File(dir, "coordinator.out") };
        List workers = new ArrayList();
        try {
            for (int w = 1; w <= 2; w++) {
                workers.add(start("worker" + w, logs[w - 1], "-Dcom.renrevia.query.distributed.groupName=example",
                    "-Dcom.renrevia.query.distributed.workerName=worker" + w,
                    "-Dcom.renrevia.query.distributed.queryCoordinators=coordinator", "com.renrevia.infra.Instance", "-daemon"));
            }
            Process coordinator = start("coordinator", logs[2], DistributedQueryTest.class.getName());
            workers.add(coordinator);
            String out = "";
            for (int i = 0; i < 120 && coordinator.isAlive() && out.indexOf("COORDINATOR READY") < 0; i++) {
                Thread.sleep(1000);
                out = new String(Files.readAllBytes(logs[2].toPath()), "UTF-8");
            }
            String expected = "RESULTS " + single;
            assertTrue(out, out.indexOf(expected) >= 0 && out.indexOf(expected) != out.lastIndexOf(expected));

            // the question from another JVM (instance "client") to the coordinator's gateway gets
            // the single instance's answers: the "Products" documents and the "Jackets" table
            File questions = new File(dir, "questions.xml");
            File answers = new File(dir, "answers.xml");
            Files.write(questions.toPath(), ("<question id=\"1\">\n" + QUESTION + "\n</question>\n").getBytes("UTF-8"));
            Process client = start("client", new File(dir, "client.out"), "com.renrevia.infra.client.XMLReplayClient",
                questions.getPath(), answers.getPath());
            assertEquals(0, client.waitFor());
            String remote = new String(Files.readAllBytes(answers.toPath()), "UTF-8");
            assertTrue(remote, remote.startsWith("<message type=\"response\">"));
            assertEquals(remote, answers(local), answers(remote));
            Thread.sleep(1000); // the coordinator's handler of the question ends its events
            out = new String(Files.readAllBytes(logs[2].toPath()), "UTF-8");
            assertTrue(out, out.indexOf("Exception in thread") < 0 && out.indexOf("COLLECTION_NOT_IN_GROUP") < 0);
            for (int w = 0; w < 2; w++) {
                String log = new String(Files.readAllBytes(logs[w].toPath()), "UTF-8");
                assertTrue("worker" + (w + 1) + " answered no query", log.indexOf("RequestType=DistributedDirectQuery") >= 0);
            }
        } finally {
            for (Iterator it = workers.iterator(); it.hasNext();) {
                Process p = (Process) it.next();
                p.destroy();
                p.waitFor();
            }
            FileUtils.deleteRecursively(work);
        }
    }
}
