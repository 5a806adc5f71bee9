/*
 * Builds query workers as dynamic proxies and drives RoundRobinBalancer directly: registering,
 * selecting, failing and removing workers, and probing disabled ones. The last test goes through
 * GroupDispatcherImpl, whose dispatchSearch reports on the completed list. It checks that a query
 * failing on one worker is retried on another.
 */
package com.renrevia.query.distributed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.renrevia.infra.ExampleInstallation;
import com.renrevia.infra.Execution;
import com.renrevia.query.QueryWorker;
import com.renrevia.query.distributed.transport.DistributedQueryException;
import com.renrevia.query.distributed.transport.GroupDispatcherImpl;
import com.renrevia.query.distributed.transport.QueryWorkerThread;
import com.renrevia.query.distributed.transport.QueryWorkerReference;
import com.renrevia.query.distributed.transport.RoundRobinBalancer;
import com.renrevia.retrieve.index.DirectInput;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * How the coordinator's default balancer spreads the queries of a collection group over the query
 * workers that registered by heartbeat: in turn, a heartbeat of a known worker adds none, a worker
 * failing more than three times leaves the rotation, and with no worker left a query fails.
 */
public class RoundRobinBalancerTest {

    @BeforeClass
    public static void useExample() throws Exception {
        ExampleInstallation.use();
    }

    /** A worker registered by the coordinator; the balancer only hands it out. */
    private static QueryWorker worker(final String name) {
        // name and toString return the given name and every other call returns null, so a worker
        // prints as its name.
        return (QueryWorker) Proxy.newProxyInstance(QueryWorker.class.getClassLoader(), new Class[] { QueryWorker.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    return m.getName().equals("name") ? name : m.getName().equals("toString") ? name : null;
                }
            });
    }

    @Test
    public void aWorkerBackAfterAFailedProbeReturnsToTheRotation() throws Exception {
        RoundRobinBalancer balancer = new RoundRobinBalancer("products");
        // Every call on this worker throws, so any probe of it fails.
        QueryWorker down = (QueryWorker) Proxy.newProxyInstance(QueryWorker.class.getClassLoader(), new Class[] { QueryWorker.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method m, Object[] args) {
                    throw new IllegalStateException("worker1 is unreachable");
                }
            });
        balancer.addQueryWorker("app-1", down, 0);
        QueryWorkerReference ref = balancer.selectNextWorker();
        // Four failures, one more than three, take the worker out of the rotation.
        for (int i = 0; i < 4; i++) {
            balancer.failQueryWorker(ref);
        }
        // A few milliseconds pass before checkToEnableQueryWorkers(0) probes the disabled worker.
        Thread.sleep(5);
        balancer.checkToEnableQueryWorkers(0); // its probe fails too

        // the worker is up again and registers by heartbeat
        QueryWorker w1 = worker("worker1");
        // A new registration for app-1 by heartbeat must bring the worker back despite the failed
        // probe.
        balancer.addQueryWorker("app-1", w1, 0);
        assertSame(w1, balancer.selectNextWorker().getQueryWorker());
    }

    @Test
    public void workersTakeTurnsUntilTheyFail() throws Exception {
        RoundRobinBalancer balancer = new RoundRobinBalancer("products");
        QueryWorker w1 = worker("worker1");
        QueryWorker w2 = worker("worker2");
        balancer.addQueryWorker("app-1", w1, 0);
        balancer.addQueryWorker("app-2", w2, 0);
        // The repeated registration of app-1 adds no entry, so the turns below alternate between
        // two workers only.
        balancer.addQueryWorker("app-1", w1, 0); // heartbeat of a known worker

        // Selection starts with w2 and alternates: w2, w1, w2.
        assertSame(w2, balancer.selectNextWorker().getQueryWorker());
        assertSame(w1, balancer.selectNextWorker().getQueryWorker());
        assertSame(w2, balancer.selectNextWorker().getQueryWorker());
        // Asking for 5 returns only the 2 workers there are.
        assertEquals(2, balancer.selectNextWorkers(5).length);

        // asking for more workers than there are leaves the turn where it was
        QueryWorkerReference ref1 = balancer.selectNextWorker();
        assertSame(w1, ref1.getQueryWorker());
        for (int i = 0; i < 4; i++) {
            balancer.failQueryWorker(ref1);
        }
        // With w1 out of the rotation, w2 is chosen every time.
        for (int i = 0; i < 3; i++) {
            assertSame(w2, balancer.selectNextWorker().getQueryWorker());
        }

        // Removing app-2 leaves no worker in the rotation, since w1 is still failed.
        balancer.removeQueryWorker("app-2");
        try {
            balancer.selectNextWorker();
            fail("no worker is left in the group");
        } catch (DistributedQueryException expected) {
            // The error code NO_QUERY_WORKER_AVAILABLE must appear in getFullMessage.
            assertTrue(expected.getFullMessage(), expected.getFullMessage().indexOf("NO_QUERY_WORKER_AVAILABLE") >= 0);
        }
    }

    @Test
    public void aQueryFailingOnOneWorkerIsRetriedOnTheNext() throws Exception {
        Properties props = new Properties();
        // retryCount 1 allows the query one more worker after the first one fails.
        props.setProperty("retryCount", "1");
        GroupDispatcherImpl dispatcher = new GroupDispatcherImpl("products", new ArrayList(), Collections.singletonMap("properties", props));
        final ArrayList asked = new ArrayList();
        InvocationHandler answer = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                if (m.getName().equals("process")) {
                    asked.add(args[0]);
                    // Both proxies share this handler, so asked records process calls on either; a
                    // call whose first argument is 2 throws, and every other call returns null.
                    if (((Integer) args[0]).intValue() == 2) {
                        throw new IllegalStateException("worker2 is down");
                    }
                }
                return null;
            }
        };
        dispatcher.addQueryWorker("app-1", (QueryWorker) Proxy.newProxyInstance(QueryWorker.class.getClassLoader(), new Class[] { QueryWorker.class }, answer), 1);
        dispatcher.addQueryWorker("app-2", (QueryWorker) Proxy.newProxyInstance(QueryWorker.class.getClassLoader(), new Class[] { QueryWorker.class }, answer), 2);
        ArrayList completed = new ArrayList();
        // Dispatching inside the lock means a notify on completed can only take effect once wait
        // has released the lock, so it isn't lost; wait returns after 10 seconds at most.
        synchronized (completed) {
            dispatcher.dispatchSearch(1, new DirectInput("(jacket)", Execution.context().language(), null, null, 10, -1, 0),
                new ArrayList(Collections.singletonList("products")), new ArrayList(), completed, null);
            completed.wait(10000);
        }
        assertEquals("[2, 1]", asked.toString()); // worker2 first in turn, then worker1
        // The retried query must report no error.
        assertFalse(((QueryWorkerThread) completed.get(0)).error());
    }
}
