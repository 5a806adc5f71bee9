package com.renrevia.query.distributed.transport;

import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;

/**
 * A pooled <code>Thread</code> that runs <code>QueryWorkerThread</code> requests one after another.
 * This Thread is managed by a {@link PooledGroupDispatcherImpl}.
 */
public class PooledQueryWorkerThreadImpl extends Thread implements ILogConstants {
    static {
        new String("$Id: PooledQueryWorkerThreadImpl.java 42649 2012-06-18 16:26:55Z builder@vendor.example $");
    }

    protected PooledGroupDispatcherImpl dispatcher;
    protected QueryWorkerThread qwt = null;
    protected Object lock = new Object();
    /**
     * Once set, the thread leaves its loop and never returns to the pool.
     */
    protected boolean shouldExit = false;

    /**
     * Constructs and starts a new daemon PooledQueryWorkerThreadImpl for a given search thread.
     *
     * @param tg         the thread group of this thread
     * @param name       the name of this thread
     * @param dispatcher the current GroupDispatcher
     * @param qwt      the current QueryWorkerThread
     */
    public PooledQueryWorkerThreadImpl(ThreadGroup tg, String name, PooledGroupDispatcherImpl dispatcher, QueryWorkerThread qwt) {
        super(tg, name);
        this.dispatcher = dispatcher;
        this.qwt = qwt;
        // Daemon, so idle pooled threads never keep the JVM alive.
        setDaemon(true);
        // Starting inside the constructor lets the first request begin without a call to
        // execute().
        start();
    }

    /** {@inheritDoc} */
    @Override
    public void run() {
        Log log = Execution.context().log();
        log.event(3, "POOLED_QUERY_WORKER_THREAD_START", getName());
        try {
            while (!shouldExit) {
                synchronized (lock) {
                    if (null == qwt) {
                        try {
                            log.event(4, "POOLED_QUERY_WORKER_THREAD_WAITING", getName());
                            // Woken by execute(), which sets qwt before calling notify.
                            lock.wait();
                        } catch (InterruptedException ex) {
                            // An interrupt while idle ends the thread. continue re-tests the loop
                            // condition, which is now false.
                            shouldExit = true;
                            continue;
                        }
                    }
                }
                try {
                    log.event(4, "POOLED_QUERY_WORKER_THREAD_RUNNING", getName(), qwt);
                    qwt.run();
                } catch (ThreadDeath td) {
                    throw td;
                } catch (Throwable t) {
                    log.event(0, "POOLED_QUERY_WORKER_THREAD_ERROR", getName(), qwt, t);
                }
                log.event(4, "POOLED_QUERY_WORKER_THREAD_COMPLETE", getName(), qwt);
                // Cleared before the thread returns to the pool, so the next pass waits for a new
                // request.
                qwt = null;
                // A thread interrupted while running exits instead of rejoining the pool.
                if (isInterrupted() || shouldExit) {
                    shouldExit = true;
                } else {
                    log.event(4, "POOLED_QUERY_WORKER_THREAD_RETURNING", getName());
                    dispatcher.returnThread(this);
                }
            }
        } finally {
            // make sure qwt can't get stuffed in at same time
            synchronized (lock) {
                // Done under lock so execute() cannot hand over a request while the thread is
                // being torn down.
                shouldExit = true;
                log.event(3, "POOLED_QUERY_WORKER_THREAD_EXIT", getName());
                log.rundown();
                log = null;
                qwt = null;
                dispatcher = null;
                // Clears the execution context held by this thread before it exits.
                ArchExecution.resetContext();
            }
        }
    }

    /**
     * Submits a qwt to be executed by this Thread
     *
     * @param qwt the current qwt
     */
    public void execute(QueryWorkerThread qwt) {
        synchronized (lock) {
            Execution.context().log().event(4, "POOLED_QUERY_WORKER_THREAD_EXECUTING", getName(), qwt);
            this.qwt = qwt;
            lock.notify();
        }
    }
}
