/*
 * Declares the operations of a scheduler service that also follows the ServiceLifecycle contract:
 * initializing, ending a test collection, reading and setting suspended events, finalizing remote
 * preparation and index work, and exposing the work client manager.
 */
package com.renrevia.scheduler;

import com.renrevia.infra.trnsp.ServiceLifecycle;
import com.renrevia.retrieve.indexer.IndexRunMetrics;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.scheduler.workclient.WorkClientMgr;
import com.renrevia.util.MutableBoolean;
import com.renrevia.util.io.FileTransferWrapper;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface AsynchronousSchedulerService extends ServiceLifecycle {

    void endTestCollection(UUID ex, MutableBoolean tests)
            throws Exception;

    /**
     * Suspended events travel as a raw List and Map, so the compiler checks neither element nor
     * key types.
     */
    List getSuspendedEvents();

    void setSuspendedEventMap(Map suspendedEventMap);

    void initialize()
            throws Exception;

    /**
     * Among the throwing methods here, this finalize step is the only one that narrows its checked
     * failure to SchedulerException.
     */
    boolean finalizeRemotePrep(TaskStatus ts, String simMachine, boolean errorStatus, int project, int startService, int testCollection)
            throws SchedulerException;

    boolean finalizeRemoteIndex(TaskStatus ts, String simMachine, boolean errorStatus, int projectId, int taskId, int indexJobId, IndexRunMetrics reindexSrcCount, FileTransferWrapper reindexDestCount)
            throws Exception;

    void asynchTest();

    WorkClientMgr getWorkClientMgr();
}
