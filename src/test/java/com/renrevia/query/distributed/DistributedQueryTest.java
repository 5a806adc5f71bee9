package com.renrevia.query.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.renrevia.content.ContentProcessorTask;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.query.QueryService;
import com.renrevia.query.SimpleQueryServiceImpl;
import com.renrevia.query.distributed.transport.DistributedQueryException;
import com.renrevia.request.Request;
import com.renrevia.request.RequestContext;
import com.renrevia.retrieve.index.DirectInput;
import com.renrevia.retrieve.index.DirectQuery;
import com.renrevia.retrieve.index.IndexMaintenanceTask;
import com.renrevia.retrieve.indexer.IndexerTask;
import com.renrevia.retrieve.structured.ProductsTableTest;
import com.renrevia.revision.MarkTask;
import com.renrevia.scheduler.job.TaskStatus;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

/**
 * Distributed query on 127.0.0.1 (example/distributed/distributed.xml): two query workers
 * (QueryWorkerImpl, instances worker1 and worker2, JVMs of their own) register by heartbeat with
 * the coordinator (QueryServiceImpl, instance coordinator, a JVM running main below); an IML query
 * of the "products" collection answered through the coordinator by both workers in turn gives
 * the results of the single instance.
 */
public class DistributedQueryTest {

    private static final String IML = "(jacket)";

    private static final String OVERLAY = "-Dcom.renrevia.infra.config.url=file:example/distributed/distributed.xml";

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
        Execution.context().rundown();
        System.exit(0);
    }

    private static Process start(String name, File out, String... args) throws Exception {
        String tmp = new File(System.getProperty("java.io.tmpdir")).getCanonicalPath() + "-" + name;
        new File(tmp).mkdirs();
        List cmd = new ArrayList(Arrays.asList(new String[] { new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.io.tmpdir=" + tmp, "-Dderby.stream.error.file=" + tmp + "/derby.log",
            "-Dcom.renrevia.infra.installDirectory=" + System.getProperty("com.renrevia.infra.installDirectory"),
            "-Dcom.renrevia.infra.baseDirectory=" + System.getProperty("com.renrevia.infra.baseDirectory"),
            "-Dcom.renrevia.infra.instance=" + name, OVERLAY, "-cp", System.getProperty("java.class.path") }));
        cmd.addAll(Arrays.asList(args));
        return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out).start();
    }

    @Test
    public void coordinatorWithTwoWorkersAnswersLikeTheSingleInstance() throws Exception {
        ExampleInstallation.use();
        // the products table crawled and indexed, the index enabled for the runtime instances
        ProductsTableTest.createTable();
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-r", "products" });
        new ContentProcessorTask().run(new TaskStatus(), new String[] { "-u", "products" });
        TaskStatus status = new TaskStatus();
        new IndexerTask().run(status, new String[] { "-f", "true", "-c", "products" });
        new IndexMaintenanceTask().run(status, new String[] { "-c", "products", "-f", "true", "-cm", "-gm", "-d" });
        new MarkTask().run(status, new String[0]);
        assertFalse(status.isFailed());
        List single = results(new SimpleQueryServiceImpl(null));
        assertEquals(single.toString(), 2, single.size());

        File dir = new File(new File(System.getProperty("java.io.tmpdir")).getCanonicalPath() + "-logs");
        dir.mkdirs();
        File[] logs = new File[] { new File(dir, "worker1.out"), new File(dir, "worker2.out"), new File(dir, "coordinator.out") };
        List workers = new ArrayList();
        try {
            for (int w = 1; w <= 2; w++) {
                workers.add(start("worker" + w, logs[w - 1], "-Dcom.renrevia.query.distributed.groupName=products",
                    "-Dcom.renrevia.query.distributed.workerName=worker" + w,
                    "-Dcom.renrevia.query.distributed.queryCoordinators=coordinator", "com.renrevia.infra.Instance", "-daemon"));
            }
            Process coordinator = start("coordinator", logs[2], DistributedQueryTest.class.getName());
            assertEquals(0, coordinator.waitFor());
            String out = new String(Files.readAllBytes(logs[2].toPath()), "UTF-8");
            String expected = "RESULTS " + single;
            assertTrue(out, out.indexOf(expected) >= 0 && out.indexOf(expected) != out.lastIndexOf(expected));
            for (int w = 0; w < 2; w++) {
                String log = new String(Files.readAllBytes(logs[w].toPath()), "UTF-8");
                assertTrue("worker" + (w + 1) + " answered no query", log.indexOf("RequestType=DistributedDirectQuery") >= 0);
            }
        } finally {
            for (Iterator it = workers.iterator(); it.hasNext();) {
                ((Process) it.next()).destroy();
            }
        }
    }
}
