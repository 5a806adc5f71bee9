/*
 * Declares the scheduler operations: job lookup, test collection start, job control and
 * work-client exchange. Stop, start, continue and restart each come in three overloads, taking a
 * string id, a UUID or a Job. In the manager, proxied calls to these methods run one at a time on
 * the worker thread.
 */
package com.renrevia.scheduler;

import com.renrevia.scheduler.job.Job;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.scheduler.workclient.WorkClientDefinition;
import com.renrevia.scheduler.workclient.WorkClientResponse;

import java.util.List;
import java.util.Map;
import java.util.UUID;

public interface SynchronousSchedulerService
{
    Job getJob(String jobName);
    Job getJob(UUID jobId);
    List getJobs();

    // test-mode methods
    boolean canStartTest();
    UUID startTestCollection(String jobName) throws Exception;

    // non-test-mode methods
    void stopJob(String jobId) throws Exception;
    void stopJob(UUID jobId) throws Exception;
    void stopJob(Job job) throws Exception;
    void startJob(String jobId) throws Exception;
    void startJob(UUID jobId) throws Exception;
    void startJob(Job job) throws Exception;
    void continueJob(String jobId) throws Exception;
    void continueJob(UUID jobId) throws Exception;
    void continueJob(Job job) throws Exception;
    void restartFailure(String jobId) throws Exception;
    void restartFailure(UUID jobId) throws Exception;
    void restartFailure(Job job) throws Exception;    
    void updateJobDefinitions();    
    /**
     * The worker calls initialize and then this method; if the list is non-empty, it passes the
     * event manager's remapping to setSuspendedEventMap before serving requests.
     */
    List getSuspendedEvents();
    void setSuspendedEventMap(Map mappings);
    
    void initialize()throws Exception;

    // worker-client methods
    WorkClientResponse requestWork(WorkClientDefinition def) throws Exception;

    WorkClientResponse updateStatus(TaskStatus status, List msgs) throws Exception;
    void forceFailure(Job origJob) throws Exception;
    boolean uploadLogs(List msgs);
    
	void synchTest();
}
