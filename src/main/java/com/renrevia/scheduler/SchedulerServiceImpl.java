/*
 * Coordinates scheduled jobs and the work clients that run their tasks. A background updater
 * thread reloads job definitions from configuration about every 15 seconds, or at once on request,
 * and checks for dead clients. Clients call requestWork to be handed the next task of the running
 * job and updateStatus to report progress; these paths resume the job's and task's log events on
 * entry and suspend them again before returning, then persist schedule and client state to disk.
 * Starting a job locks the application, and completing, stalling or force-failing it unlocks the
 * application and wakes a second thread that rebuilds the log catalog. Remote preprocessing
 * results and forward index slices are committed as new revisions through the revision manager.
 */
package com.renrevia.scheduler;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.config.sources.RootNodeWriter;
import com.renrevia.event.EventInstance;
import com.renrevia.infra.ArchExecution;
import com.renrevia.infra.Context;
import com.renrevia.infra.Execution;
import com.renrevia.infra.ExecutionMode;
import com.renrevia.infra.ExecutionOperation;
import com.renrevia.infra.RenreviaRuntimeException;
import com.renrevia.infra.trnsp.TransportException;
import com.renrevia.log.ILogConstants;
import com.renrevia.prep.PreprocessorHelper;
import com.renrevia.retrieve.indexer.IndexRunMetrics;
import com.renrevia.retrieve.indexer.Indexer;
import com.renrevia.retrieve.indexer.IndexerLogEvents;
import com.renrevia.retrieve.newIndex.ContentFileStorage;
import com.renrevia.revision.RevisionException;
import com.renrevia.revision.RevisionManager;
import com.renrevia.scheduler.job.Job;
import com.renrevia.scheduler.job.JobDefinition;
import com.renrevia.scheduler.job.JobDisposition;
import com.renrevia.scheduler.job.Task;
import com.renrevia.scheduler.job.TaskStatus;
import com.renrevia.scheduler.job.TaskSummary;
import com.renrevia.scheduler.workclient.WorkClientDefinition;
import com.renrevia.scheduler.workclient.WorkClientMgr;
import com.renrevia.scheduler.workclient.WorkClientResponse;
import com.renrevia.util.MutableBoolean;
import com.renrevia.util.Zip;
import com.renrevia.util.io.FileTransferWrapper;
import com.renrevia.util.mail.EmailGroup;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * Most public entry points are synchronized on this instance, so status updates, work requests and
 * job commands run one at a time. initialize, endTestCollection, the two finalize methods and
 * uploadLogs are not synchronized, so they can run alongside those calls.
 */
public class SchedulerServiceImpl
   implements SchedulerService, ILogConstants
   {
      
    static { new String("$Id: SchedulerServiceImpl.java 42649 2012-06-18 16:26:55Z build.user@vcs.example $"); }  

   
   //how often in milliseconds the scheduler will wake up to launch new jobs
   private static final int UPDATE_TIME_WAIT = 15000;
   
   /**
    * Number of one-second waits shutdown grants the updater thread before it interrupts it, which
    * bounds that wait to about three seconds.
    */
   private static final int MAX_CHECKS = 3;
   //key for getting to the job definitions
   private static final Key JOB_DEFINITION_KEY = new Key("job-definition");
   //key for getting to the implicit test collection job
   private static final Key IMPLICIT_TEST_COLLECTION_KEY = 
      new Key("implicit-jobs[Test Collection]");
   //key for getting to the implicit test collection cleanup job
   private static final Key IMPLICIT_TEST_COLLECTION_CLEANUP_KEY = 
      new Key("implicit-jobs[Test Collection Cleanup]");
   
   /**
    * Check types for isValidEvent. RESUME_CHECK accepts only a suspended event that has not ended.
    */
   private static final int RESUME_CHECK = 1;
   /**
    * SUSPEND_CHECK accepts only an active event, meaning one that is neither suspended nor ended.
    */
   private static final int SUSPEND_CHECK = 2;
   /**
    * END_CHECK uses the same test as SUSPEND_CHECK, so a suspended event is never ended directly
    * and must be resumed first.
    */
   private static final int END_CHECK = 3;
   
   //flag that is shared with the updater thread telling it to continue
   private MutableBoolean continueFlag = new MutableBoolean(true);
   /**
    * The updater thread sets this true and notifies it as its last step. shutdown waits on it and
    * interrupts the thread only when it still reads false.
    */
   private MutableBoolean updaterExitFlag = new MutableBoolean(true);

   
   //flag that allows WorkClients to directly cause a configuration update
   private MutableBoolean configUpdates = new MutableBoolean(false);
      
   //manages the current state of each job
   private Schedule schedule;
   
   //thread that checks for jobs to start at specified intervals
   private UpdaterThread updaterThread;
   
   //manages connnected WorkClient's
   private WorkClientMgr workClientMgr;
   
   //variables that control test mode
   private int testModeCount;
   /**
    * subcollCount and subcollSize are passed unchanged to every schedule.setRunning call in this
    * class.
    */
   private int subcollCount;
   private int subcollSize;
   
   /**
    * Guards shutdown, so any call after the first does nothing.
    */
   private boolean isShutdown;
      
   /**
    * Maps an event's old suspend key to a replacement key. resumeEvents looks up each suspended
    * event's key here before resuming it. The map is replaced as a whole by setSuspendedEventMap
    * and reset to empty by initialize, so a map set before initialize has no effect.
    */
   private Map remappedEvents;
   
   private SchedulerServiceManager svcManager;
   
   /**
    * Created and started in initialize. buildLogCatalog locks this object and notifies it to
    * request a catalog rebuild.
    */
   private LogCatalogBuilderThread logCatalogBuilder;
   
   /**
    * Queue of candidate jobs from schedule.getNextJobs(null). requestWork consumes it from the
    * front across calls and refills it only when it is empty, so jobs left over from one call are
    * tried first by the next.
    */
   private List candidateJobList = new ArrayList();
   
   /**
    * Places the two persistence files, jobs-persist.dat and wc-persist.dat, in the given
    * directory. Schedule reloads and writes the first and WorkClientMgr the second. testModeCount
    * is copied into every work response that carries a task.
    */
   public SchedulerServiceImpl(
      File directory,
      EmailGroup sendToGroup,
      long timeToDie,
      int testModeCount,
      int subcollCount,
      int subcollSize,
      SchedulerServiceManager svcManager)
      {
         this.testModeCount = testModeCount;
         this.subcollCount = subcollCount;
         this.subcollSize = subcollSize;  
         this.svcManager = svcManager;
         File jobsPersistFile = new File(directory, "jobs-persist.dat");
         File wcPersistFile = new File(directory, "wc-persist.dat");
         schedule = new Schedule(jobsPersistFile, sendToGroup);
         workClientMgr = new WorkClientMgr(wcPersistFile, timeToDie);         
      }
   
   /**
    * Gathers the job-level event of each job whose event exists and has not ended, whether that
    * event is suspended or active. Task events are not included, and jobs without an event are
    * skipped.
    */
   public List getSuspendedEvents()
      {
         List events = new ArrayList();
         List jobs = schedule.getAllJobs();
         Iterator itJobs = jobs.iterator();
         while(itJobs.hasNext())
            {
               Job job = (Job)itJobs.next();
               EventInstance event = job.getJobEvent();
               if(event != null && !event.hasEnded())
                  {
                     events.add(event);
                  }
            }
         return events;
      }
   
   /**
    * Copies the map, so later changes made by the caller do not reach resumeEvents.
    */
   public void setSuspendedEventMap(Map events)
      {
         remappedEvents = new HashMap(events);
      }
   
   /**
    * Steps run in a fixed order. Stoppable jobs are halted, then the updater thread runs its first
    * configuration pass and this method waits for it. Only after that are work clients updated,
    * the schedule initialized, the catalog builder started and local work clients launched.
    */
   public void initialize()
      {
         MutableBoolean initialized = new MutableBoolean(false);
         schedule.haltStoppableJobs();
         
         // run scheduler service threads one priority step below the
         // current thread, if possible
         int priority = Thread.currentThread().getPriority();
         if ((priority - 1) >= Thread.MIN_PRIORITY)
         {
           priority--;
         }
                  
         updaterThread = new UpdaterThread(initialized, continueFlag, updaterExitFlag);
         updaterThread.setName("Scheduler-updater");
         // Marked as a daemon, so the updater thread alone does not keep the JVM running.
         updaterThread.setDaemon(true);
         updaterThread.setPriority(priority);
         updaterThread.start();
         // Blocks until the updater thread finishes its first pass. That thread sets the flag in a
         // finally block, so this wait also ends when the first pass throws. The schedule has
         // therefore been synchronized with the configuration before work clients are touched.
         synchronized(initialized)
            {
               while(!initialized.value())
                  {
                     try
                        {
                           initialized.wait();
                        }
                     catch(Exception ex)
                        {
                           //ignore and keep waiting
                        }
                  }
            }  
         
         try
         {
            // A failure here is logged as fatal, but startup still continues.
            workClientMgr.updateAllWorkClients();
         }
         catch (Exception ex)
         {
           Execution.context().log().event(LOG_FATAL, "SCHEDULER_SERVICE_CLEANUP_ERROR", ex);
         }
         
         try
         {
           schedule.initialize();
         }
         catch (Exception ex)
         {
           //ignored, startup continues without the schedule initialization
         }
             
        remappedEvents = new HashMap();
        logCatalogBuilder = new LogCatalogBuilderThread();
        logCatalogBuilder.start();
        
        // Local work clients are started with the same lowered priority as the updater thread.
        workClientMgr.startLocalWorkclients(priority);
      }
      
   /**
    * Stops the service manager, tells the updater to stop, shuts down local work clients, waits
    * briefly for the updater to exit and finally interrupts both background threads as needed.
    * Because isShutdown is checked under the instance lock, only the first call does any of this.
    */
   public synchronized void shutdown(Context context)
      {
         if(!isShutdown)
            {
               isShutdown = true;
               svcManager.shutdown();
               synchronized(continueFlag)
                  {
                     // Clearing the flag and calling notifyAll wakes the updater from its timed
                     // wait. The updater then sees the false value and leaves its loop.
                     continueFlag.set(false);
                     continueFlag.notifyAll();
                  }
               workClientMgr.shutdownLocalWorkclients();
               
               //allow updater thread to exit for a while
               int checks = 0;
               synchronized(updaterExitFlag)
                  {
                     // Waits up to MAX_CHECKS times, one second each, for the updater to report
                     // that it has exited.
                     while(!updaterExitFlag.value() && checks != MAX_CHECKS)
                        {
                           try
                              {
                                 updaterExitFlag.wait(1000);
                              }
                           catch(Exception ex)
                              {
                                 //do nothing
                              }
                           ++checks;
                        }   
                  }
               
               synchronized(updaterExitFlag)
                  {
                     if(!updaterExitFlag.value())
                        {
                           // Interrupting makes the updater's timed wait throw
                           // InterruptedException, and the updater then breaks out of its loop.
                           updaterThread.interrupt();
                        }
                     
                  }     
               
               if(logCatalogBuilder!=null)
               {
                 // Interrupting the catalog builder ends its wait, and its finally block then
                 // releases its thread context.
                 logCatalogBuilder.interrupt();
               }
            }
      }
   
   public synchronized boolean isShutdown()
      {
         return isShutdown;
      }
         
   /**
    * Validates the client, resumes events, applies the reported status to the job, ends the task
    * event if the task finished, frees the client when it reports completion, handles a stalled or
    * completed job, suspends events and persists. Any exception while applying the status
    * force-fails the whole job rather than propagating.
    */
   public synchronized WorkClientResponse updateStatus(TaskStatus taskStatus, List testModeDetails)
   throws Exception
      {

         WorkClientResponse response = new WorkClientResponse();
         
         Date currentTime = new Date();
         
         UUID jobId = taskStatus.getJobId();
         UUID taskSummaryId = taskStatus.getTaskSummaryId();
         UUID taskId = taskStatus.getTaskId();
         UUID workUnitId = taskStatus.getWorkUnitId();
         
         // The job is looked up before validation. After validation, the job is used without a
         // null check.
         Job job = schedule.getJob(jobId);
         // When the client manager rejects the client's job, task summary, task and work unit
         // identifiers, the client is cleaned up with forceFailure true, which force-fails each
         // job the manager returns. An empty response is then sent, and nothing is persisted.
         if(!workClientMgr.validateWorkClient(
               taskStatus.getWorkClientDefinition(),
               jobId,
               taskSummaryId,
               taskId,
               workUnitId))
            {
               
               //get rid of the problem workclient
               cleanupWorkClients(taskStatus.getWorkClientDefinition(), true);
               return response;
            }
         
         // Resumes the job and task events that were suspended at the end of the previous call. It
         // also starts a job event if the job has none yet.
         resumeEvents(job, taskSummaryId, taskId);
         
         // The interrupt request travels back to the client in the response. It is set before the
         // update is applied, so it is sent even if the update then fails.
         if(job.shouldInterrupt())
            {
               response.setInterrupt();
            }
         
         try
            {
               job.updateStatus(
                  currentTime,
                  taskSummaryId,
                  taskId,
                  workUnitId,
                  taskStatus.getStatus(),
                  taskStatus.isComplete(),
                  taskStatus.getWarningCount(),
                  taskStatus.getErrorCount(),
                  taskStatus.getProgress(),
                  taskStatus.getDocCount(),
                  taskStatus.getCrawlDocSizeK(), 
                  taskStatus.getPrepDocSizkeK(), 
                  taskStatus.getPrepIqxmlSizeK(), 
                  taskStatus.getIndexDocSizeK(), 
                  testModeDetails, 
                  taskStatus.getUpdatedDocCount(),
                  taskStatus.getAddedDocCount(),
                  taskStatus.getModifiedDocCount(),
                  taskStatus.getDeletedDocCount());
         
               workClientMgr.updateWorkClient(
                     taskStatus.getWorkClientDefinition(),
                     jobId,
                     taskSummaryId,
                     taskId,
                     workUnitId);
               
               TaskSummary taskSummary = job.getTaskSummary(taskSummaryId);
               Task task = taskSummary.getTask(taskId);
               // The task's own completion state decides whether its event is ended. The reported
               // status is passed along so that errors or warnings are recorded before the event
               // ends.
               if(task.isComplete())
                  {
                     //end the event
                     endTaskEvent(job, taskStatus, taskSummaryId, taskId);
                  }
               
               // The client is released when its reported status is complete, without
               // force-failing any of its jobs.
               if (taskStatus.isComplete())
                 {
                   cleanupWorkClients(taskStatus.getWorkClientDefinition(), false);
                 }
               
               //check for job stall
               if(job.isStalled())
                  {
                     handleStalledJob(job);
                  }
               else if(job.isComplete())
                  {
                     handleCompletedJob(job);
                  }
            }
         catch(Exception ex)
            {
               Execution.context().log().event(LOG_FATAL, "SCHEDULER_STATUS_UPDATE_ERROR", ex);
               Execution.context().log().event(LOG_FATAL, "SCHEDULER_STATUS_FORCE_FAILURE", job.getName());
               SchedulerLogEvents.recordSchedulerJobForceFailure(job.getName());
               //and fail job, so we don't get stuck
               forceFailure(job);
            }
         
         //suspend any events
         suspendEvents(job, taskSummaryId, taskId);
         
         persistToDisk();
         return response;         
      }
   
   /**
    * Frees a client that still holds work, then serves the first running job or, when none is
    * running, starts the next eligible candidate. It checks that the clients can cover the job and
    * hands out the job's next task, along with its event and any changed configuration. Failures
    * force-fail the job, and state is persisted before returning.
    */
   public synchronized WorkClientResponse requestWork(WorkClientDefinition workClientDefinition)
   throws Exception
      {
        Job job = null;
        EventInstance taskEvent = null;
        Task.TaskInfo taskInfo = null;
        Calendar calendar = new GregorianCalendar();
        
        Boolean updatable = true;
        
        // A client asking for work while still holding a unit has that assignment cleaned up, and
        // the jobs it returns are force-failed.
        if(!workClientMgr.isWorkClientIdle(workClientDefinition))
          {
            //reset active job, task, etc. on this bean and leave it failed 
            cleanupWorkClients(workClientDefinition, true);
          }
        
        workClientMgr.resetWorkClient(workClientDefinition);
        
        WorkClientResponse response = new WorkClientResponse();
        
        // Only the first running job is served. If it has stalled, it is handled here and then
        // still goes through the coverage check below.
        List runningJobs = schedule.getRunningJobs();
       
        if(runningJobs != null && runningJobs.size() > 0)
          {
            job = (Job)runningJobs.get(0);
            if(job.isStalled())
              {
                handleStalledJob(job);
              }
          }
        else
          {
            //attempt to start the next candidate job
            ArchExecution.context().getApplication().lock();
            try
              {
                if (candidateJobList.size() < 1)
                {
                  candidateJobList = schedule.getNextJobs(null);
                }
                Date currentDate = new Date();
                calendar.setTime(currentDate);
                // Candidates are tried in order until one is started. For example, with maxDelay
                // 30 and a current time of 10:00, the cutoff is 9:30: a job scheduled for 9:20 is
                // skipped, while a job scheduled for 9:45 is started. A maxDelay of -1 means no
                // limit.
                while ((candidateJobList != null) && (candidateJobList.size() > 0))
                  {
                    job = (Job)candidateJobList.remove(0);
                    //confirm no maxdelay violations
                    int maxDelay = job.getMaxDelayMinutes();
                    if (maxDelay > -1) //test for default
                    {
                      calendar.setTime(currentDate);
                      calendar.add(Calendar.MINUTE, -maxDelay);
                      if (job.getScheduledStartDate().getTime() < calendar.getTime().getTime())
                        {
                          if (!job.isComplete())
                          {
                            // A skipped job is marked MISSED only if it is not already complete.
                            // Its next start date is computed either way.
                            schedule.setJobDisposition(job, JobDisposition.MISSED);
                          }
                          job.calculateNextStartDate(currentDate, job.getConfiguredStartDate(), job.getScheduledStartDate());
                          //window is past, add back to schedule and attempt to pick different job
                          //must reset candidate joblist here in case job needs to be rescheduled to run again
                          if (candidateJobList.size() < 1)
                          {
                            candidateJobList = schedule.getNextJobs(null);
                          }
                          // If the loop ends on a skipped job, job still refers to it with
                          // updatable false. Coverage is then still checked for it below, but no
                          // task is handed out.
                          updatable = false; //tell post step not to perform certain updates
                          continue;
                        }
                    }
                    //valid job, proceed normally
                    startJob(job);
                    updatable = true;
                    break;
                  }
                
              }
            finally
            {
              ArchExecution.context().getApplication().unlock();
            }
          }
        // checkJobCoverage returns false for a null job and for a job the clients cannot cover. It
        // force-fails the uncoverable job before returning false.
        if (!checkJobCoverage(job))
          {
            job = null;
          }
        if(job != null && updatable)
          {
            // Resumes only the job event here, because the task is not known until getNextTask
            // returns.
            resumeEvents(job, null, null);              
            try
              {

                //we've got a valid active job
                taskInfo = job.getNextTask(workClientDefinition);

                if(taskInfo != null)
                  {              
                    // Tasks that need a collection get an event that also names the collection.
                    if(taskInfo.pseudoTask.needsCollection())
                      {
                        taskEvent = SchedulerLogEvents.startSchedulerRunCollectionTask(
                            job.getName(), 
                            taskInfo.pseudoTask.getName(), 
                            taskInfo.pseudoTask.getCollectionName(),
                            workClientDefinition.getName());
                      }
                    else
                      {
                        taskEvent = SchedulerLogEvents.startSchedulerRunTask(job.getName(), 
                            taskInfo.pseudoTask.getName(), 
                            workClientDefinition.getName());
                      }
                    job.setTaskEvent(taskInfo.taskSummaryId, taskInfo.taskId, taskEvent);
                    response.setJobName(job.getName());
                    response.setJobId(job.getJobId());
                    response.setTaskSummaryId(taskInfo.taskSummaryId);
                    response.setTaskId(taskInfo.pseudoTask.getTaskId());
                    response.setWorkUnitId(taskInfo.workUnitId);
                    response.setTask(taskInfo.pseudoTask);
                    response.setTestMode(job.isTestMode());
                    response.setTestModeCount(testModeCount);
                    response.setNeedsCollection(taskInfo.pseudoTask.needsCollection());
                    // Attaches a delegate event for this client to the response, so the client can
                    // log under it.
                    delegateEvent(response, taskEvent, workClientDefinition);
                    workClientMgr.updateWorkClient(
                          workClientDefinition,
                          response.getJobId(),
                          response.getTaskSummaryId(),
                          response.getTaskId(),
                          response.getWorkUnitId());
                    // A distributed client receives the full configuration XML only when its
                    // stored config id differs from the current CRC32 id. Otherwise both fields
                    // are left unset.
                    if(workClientDefinition.isDistributed())
                      {
                        String configId = getConfigId();
                        if(!configId.equals(workClientDefinition.getConfigId()))
                          {
                            response.setConfigId(configId);
                            response.setConfig(
                                Execution.context().config().getSource().getXML());                  
                          }
                      }
                    // Suspends the new task's event and the job event, so both stay suspended
                    // until this client reports status.
                    suspendEvents(job, taskInfo);
                  }
                else
                  {
                    suspendEvents(job, taskInfo);
                    // With no task to hand out, a stalled job is force-failed so the scheduler
                    // does not keep offering it.
                    if(job.isStalled())
                      {
                        //fail job so we don't get stuck
                        SchedulerLogEvents.recordSchedulerJobStalled(job.getName());
                        forceFailure(job);
                      }
                  }
              }
            catch(Exception ex)
              {
                //suspend events and fail job so we don't get stuck
                Execution.context().log().event(LOG_FATAL, "SCHEDULER_INTERNAL_ERROR", ex);
                // Events are suspended before failure, and forceFailure then resumes and ends them
                // through ensureEndEvents.
                suspendEvents(job, taskInfo);
                SchedulerLogEvents.recordSchedulerJobForceFailure(job.getName());
                forceFailure(job);
              }
          }
        persistToDisk();
        return response;
      }
   
   public synchronized List getJobs()
      {
         return schedule.getAllJobs();
      }
   
   public synchronized Job getJob(String jobName)
      {
         return schedule.getJob(jobName);
      }

   public synchronized Job getJob(UUID jobId)
      {
         return schedule.getJob(jobId);
      }
   
   public synchronized void stopJob(String jobName)
   throws Exception
      {
         Job job = schedule.getJob(jobName);
         if(job != null)
            {
               stopJob(job);
            }
      }

   public synchronized void stopJob(UUID jobId)
   throws Exception
      {
         Job job = schedule.getJob(jobId);
         if(job != null)
            {
               stopJob(job);
            }
      }
   
   /**
    * Only a RUNNING job may be stopped, and any other disposition raises SchedulerException. The
    * stop is only requested through job.interrupt, and the job ends through the normal status
    * path.
    */
   public synchronized void stopJob(Job job)
   throws Exception
      {
         if(!job.getJobDisposition().equals(JobDisposition.RUNNING))
            {
               throw new SchedulerException("INVALID STATE FOR STOPPING JOB");
            }
         job.interrupt();
      }
   
   /**
    * Ends the test job for each named collection. Each call waits for nothing and releases one
    * application lock hold through endTestCollection.
    */
   private void cleanupTestJobs(List collections)
      throws Exception
      {
         Iterator itCollections = collections.iterator();
         while(itCollections.hasNext())
            {
               String collectionName = (String)itCollections.next();
               cleanupTestJob(collectionName);
            }
      }
   
   /**
    * Any test job whose collection matches is ended with shouldWait false. It is ended
    * immediately, without waiting for its cleanup job, because the caller holds the instance lock.
    * A fresh flag is passed because nobody waits on it.
    */
   private void cleanupTestJob(String collectionName)
   throws Exception
      {
         //look for a test job and clean it up if it exists
         Iterator itTestJobs = schedule.getTestJobs().iterator();
         while(itTestJobs.hasNext())
            {
               Job testJob = (Job)itTestJobs.next();
               if(testJob.getTestCollection().equals(collectionName))
                  {
                     //need to end collection without waiting for the cleanup job
                     Execution.context().log().event(
                           LOG_EVENT, 
                           "CLEANUP_TEST_JOB", 
                           testJob.getJobId(),
                           collectionName);
                     endTestCollection(testJob.getJobId(), new MutableBoolean(false), false);
                  }
            }
      }
   
   /**
    * True only when no job is running.
    */
   public synchronized boolean canStartTest()
      {
         return schedule.getRunningJobs().size() == 0;
      }
   
   /**
    * Builds an on-demand test job from a copy of the implicit test-collection definition, named
    * with the collection in brackets, for example the base name followed by [news]. It removes any
    * older test job for the collection, starts the new job and locks the application. The lock
    * stays held until endTestCollection releases it.
    */
   public synchronized UUID startTestCollection(String collectionName)
   throws Exception
      {
         UUID jobId = null;

         JobDefinition definition = 
            (JobDefinition)Execution.context().config().get(IMPLICIT_TEST_COLLECTION_KEY);
         if(definition == null)
            {
               throw new SchedulerException("INVALID_TEST_COLLECTION_DEFINITION");
            }
         
         //make sure no previous test job exists for this collection
         cleanupTestJob(collectionName);
         
         // The copy keeps the configured definition unchanged when its name and disposition are
         // altered.
         definition = new JobDefinition(definition);
         definition.setName(definition.getName() + "[" + collectionName + "]");
         definition.setConfiguredDisposition(JobDisposition.ONDEMAND);

         Job job = new Job(definition, true, collectionName);
         jobId = job.getJobId();
         schedule.addJob(job);
         // The run mode argument is 1 here, as in startJob; restartFailure passes 2 and
         // continueJob passes 3.
         schedule.setRunning(job, 1, subcollCount, subcollSize);
         workClientMgr.notifyLocalWorkclients();
         // lock the application
         ArchExecution.context().getApplication().lock();
         return jobId;
      }
   
   public void endTestCollection(UUID testRunJobId, MutableBoolean checkFlag)
   throws Exception
      {
         endTestCollection(testRunJobId, checkFlag, true);
      }
   
   /**
    * Removes the test job and, if a cleanup definition exists, starts a cleanup job and optionally
    * waits for it. The finally block always unlocks the application and sets checkFlag true with
    * notifyAll, including on the early returns. This method is not synchronized on the instance,
    * so while it waits, client status updates can proceed and complete the cleanup job.
    */
   public void endTestCollection(UUID testRunJobId, MutableBoolean checkFlag, boolean shouldWait)
   throws Exception
      {
         synchronized(checkFlag)
            {
               // Callers watching checkFlag see false for as long as the test collection is being
               // ended.
               checkFlag.set(false);
            }
         try
            {
               //get the test collections test job record
               Job job = schedule.getJob(testRunJobId);
               if(job == null)
                  {
                     Execution.context().log().event(LOG_FATAL, "INVALID_JOB_ID", testRunJobId);
                     return;
                  }
               String collectionName = job.getTestCollection();
               //remove test job
               schedule.removeJob(job);
               
               //try to execute cleanup job
               JobDefinition definition= null;
               try
                  {
                     definition = 
                        (JobDefinition)Execution.context().config().
                        get(IMPLICIT_TEST_COLLECTION_CLEANUP_KEY);
                     // A missing or unreadable cleanup definition ends the method quietly. The
                     // finally block still unlocks the application.
                     if(definition == null)
                        {
                           return;
                        }
                  }
               catch(Exception ex)
                  {
                     return;
                  }
               try
                  {
                     definition = new JobDefinition(definition);
                     definition.setName(definition.getName() + "[" + collectionName + "]");
                     definition.setConfiguredDisposition(JobDisposition.ONDEMAND);              
                     job = new Job(definition, true, collectionName);
                     schedule.addJob(job);
                     schedule.setRunning(job, 1,subcollCount, subcollSize);
                     workClientMgr.notifyLocalWorkclients();
                     //only wait if told to
                     if(shouldWait)
                        {
                           //wait until job completes
                           synchronized(job)
                              {
                                 // The 10-second timeout makes the loop recheck completion even if
                                 // no notification arrives on the job.
                                 while(!job.isComplete())
                                    {
                                       job.wait(10000);
                                    }
                              }
                           //need to remove job, since it cannot be part of persistence
                           schedule.removeJob(job);
                        }
                  }
               catch(Exception ex)
                  {
                     //do nothing, cleanup does not need to happen
                     return;
                  }
            }
         finally
            {
               //release the application lock
               ArchExecution.context().getApplication().unlock();
               synchronized(checkFlag)
                  {
                     checkFlag.set(true);
                     checkFlag.notifyAll();
                  }
            }
      }
   
   /**
    * Unlike the stop, restart and continue variants, an unknown name here raises
    * SchedulerException instead of being ignored.
    */
   public synchronized void startJob(String jobName)
   throws Exception
      {
         Job job = schedule.getJob(jobName);
         if(job == null)
            {
               throw new SchedulerException("INVALID JOB");
            }
         startJob(job);
      }
   
   public synchronized void startJob(UUID jobId)
   throws Exception
      {
         Job job = schedule.getJob(jobId);
         if(job == null)
            {
               throw new SchedulerException("INVALID JOB");
            }
         startJob(job);
      }
   
   /**
    * Ends test jobs on any collection this job is configured for, marks the job running with mode
    * 1, wakes local clients and takes an application lock hold. handleCompletedJob,
    * handleStalledJob or forceFailure later releases that hold.
    */
   public synchronized void startJob(Job job)
   throws Exception
      {
         if(job == null)
            {
               throw new SchedulerException("INVALID JOB");
            }
         //perform test collection cleanup
         cleanupTestJobs(job.getConfiguredCollections());
         //set up job to run
         schedule.setRunning(job, 1, subcollCount, subcollSize);
         workClientMgr.notifyLocalWorkclients();    
         //lock the application
         ArchExecution.context().getApplication().lock();
      }
   
   public synchronized void restartFailure(String jobName)
   throws Exception
      {
         Job job = schedule.getJob(jobName);
         if(job != null)
            {
               restartFailure(job);
            }
      }

   public synchronized void restartFailure(UUID jobId)
   throws Exception
      {
         Job job = schedule.getJob(jobId);
         if(job != null)
            {
               restartFailure(job);
            }
      }
   
   /**
    * Same sequence as startJob with run mode 2. There is no null check, so callers pass an
    * existing job.
    */
   public synchronized void restartFailure(Job job)
   throws Exception
      {
         //perform test collection cleanup
         cleanupTestJobs(job.getConfiguredCollections());
         //set up job to run
         schedule.setRunning(job, 2, subcollCount, subcollSize);
         workClientMgr.notifyLocalWorkclients();
         //lock the application
         ArchExecution.context().getApplication().lock();
      }
   
   public synchronized void continueJob(String jobName)
   throws Exception
      {
         Job job = schedule.getJob(jobName);
         if(job != null)
            {
               continueJob(job);
            }
      }
   
   public synchronized void continueJob(UUID jobId)
   throws Exception
      {
         Job job = schedule.getJob(jobId);
         if(job != null)
            {
               continueJob(job);
            }
      }
   
   /**
    * Same sequence as startJob with run mode 3.
    */
   public synchronized void continueJob(Job job)
   throws Exception
      {
           //perform test collection cleanup
           cleanupTestJobs(job.getConfiguredCollections());
           //set up job to run
           schedule.setRunning(job, 3, subcollCount, subcollSize);
           workClientMgr.notifyLocalWorkclients();
           //lock the application
           ArchExecution.context().getApplication().lock();
      }
   
   /**
    * Unknown job ids are ignored.
    */
   private void forceFailure(UUID jobId)
   throws Exception
      {
         Job job = schedule.getJob(jobId);
         if(job != null)
            {
               forceFailure(job);
            }
      }

  /**
   * A notify sent while the builder is still building, rather than waiting, is not queued. The
   * thread starts its next build only on a notify that arrives after it begins waiting.
   */
  private void buildLogCatalog()  
  {
    synchronized (logCatalogBuilder)
    {
      SchedulerLogEvents.logSchedulerTriggerLogCatalogUpdate();
      //wake the catalog builder thread
      logCatalogBuilder.notify();
    }
  }

  /**
   * Ends all task events and the job event, marks the job failed, releases the application lock
   * hold taken when the job started and requests a log catalog rebuild.
   */
  public synchronized void forceFailure(Job job)
   throws Exception
      {
         ensureEndEvents(job);
         schedule.forceFailure(job);
        //release the application lock
        ArchExecution.context().getApplication().unlock();
        buildLogCatalog();
      }
   
   /**
    * Same order as forceFailure: events are ended first, then the schedule records completion,
    * then the lock is released and the catalog is rebuilt.
    */
   private void handleCompletedJob(Job job)
   throws Exception
      {
         ensureEndEvents(job);
         schedule.handleCompletedJob(job);
         //release the application lock
         ArchExecution.context().getApplication().unlock();
         buildLogCatalog();
      }
   
   /**
    * An interrupted job that did not stop by itself becomes STOPPED so it can restart; any other
    * stall is force-failed. In either branch the application unlock runs once, here.
    */
   private void handleStalledJob(Job job)
   throws Exception
      {
         // Ends every task event before the job's disposition changes.
         ensureEndEvents(job);
         Execution.context().log().event(LOG_FATAL, "SCHEDULER_STALLED_JOB", job.getName());
         endJobEvent(job);
         
         if(job.shouldInterrupt() && !job.isForceFailed())
            {
               //job was suppose to interrupt, so it just didn't stop on it's own.
               //treat this as a stop and allow a restart
               job.setJobDisposition(JobDisposition.STOPPED);
            }
         else
            {
               //fail job as usual allow a continuation.
               SchedulerLogEvents.recordSchedulerJobStalled(job.getName());
               schedule.forceFailure(job);
            }
         
         // Both branches finish through handleCompletedJob, so a stopped job and a failed job are
         // both moved out of the running state.
         schedule.handleCompletedJob(job);
         //release the application lock
         ArchExecution.context().getApplication().unlock();
         buildLogCatalog();
      }
   
   /**
    * Each task event is resumed before it is ended, because END_CHECK rejects suspended events.
    * resumeEvents also starts a job event when none exists, so a job that has at least one task
    * always ends with an ended job event. A null status makes endTaskEvent log a forced failure
    * for each task event it ends.
    */
   private void ensureEndEvents(Job job)
   throws Exception
      {
         Iterator itTaskSummaries = job.getTaskSummaries().iterator();
         while(itTaskSummaries.hasNext())
            {
               TaskSummary taskSummary = (TaskSummary)itTaskSummaries.next();
               Iterator itTasks = taskSummary.getTasks().iterator();
               while (itTasks.hasNext())
                  {
                     Task task = (Task)itTasks.next();
                     resumeEvents(job, taskSummary.getTaskSummaryId(), task.getTaskId());
                     endTaskEvent(job, null, taskSummary.getTaskSummaryId(), task.getTaskId());
                  }
            }
         endJobEvent(job);
      }

   /**
    * Sets the update request, wakes the updater, then blocks until the updater clears the request
    * after a pass that started with it set. The instance lock is held throughout, so other
    * synchronized calls wait for that pass. continueFlag is taken before configUpdates, the same
    * order the updater uses when it checks before waiting.
    */
   public synchronized void updateJobDefinitions()
      {
         synchronized(continueFlag)
            {
               synchronized(configUpdates)
                  {
                     configUpdates.set(true);
                  }
               continueFlag.notify();
            }
            
         synchronized (configUpdates)
           {
             // If the request arrives while a pass is already running, that pass read false at its
             // start. The updater then skips its wait and clears the flag after the following
             // pass.
             while (configUpdates.value())
               {
                 try
                 {
                 configUpdates.wait();
                 }
                 catch (Exception ex)
                 {
                   //do nothing
                 }
               }
           }
      }
   
   /**
    * Validates the client, then creates and completes a preprocessor revision for the collection
    * covering the given id range and deleted count. It returns false only when validation fails.
    * Transport and revision errors are wrapped in SchedulerException, and the execution mode is
    * restored in all cases.
    */
   public boolean finalizeRemotePrep(TaskStatus taskStatus, String collectionName, boolean isFull, int begId, int endId, int deletedDocumentCount)
   throws SchedulerException
      {
         boolean success = true;
         
         if(!workClientMgr.validateWorkClient(
               taskStatus.getWorkClientDefinition(),
               taskStatus.getJobId(),
               taskStatus.getTaskSummaryId(),
               taskStatus.getTaskId(),
               taskStatus.getWorkUnitId()))
          {
            //there was a problem with the active workunit on this
            //workclient, which is presented anytime there is a timeout,
            //causing the workunits to be invalidated to prevent data
            //conflict. this doesn't cause any exceptions
            
            //get rid of the problem workclient
            try
               {
                  // Stale work units are expected after a timeout. The client is cleaned up and
                  // its jobs force-failed, and false tells the caller the result was not stored.
                  cleanupWorkClients(taskStatus.getWorkClientDefinition(), true);
                  return false;
               }
            catch(Exception ex)
               {
                  throw new SchedulerException(ex);
               }
          }
         
         ArchExecution context = ArchExecution.context();
         ExecutionMode priorMode = null;
         try
            {
               //switch to preprocessing mode if the revision manager may not be modified
               if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER))
                  {
                     // The mode switches only when the current mode forbids revision changes.
                     // priorMode stays null otherwise, so the finally block restores nothing.
                     priorMode = context.setExecutionMode(ExecutionMode.PREPROCESSING);
                  }
               RevisionManager rm = context.revisionManager();
               rm.createRevision("Preprocessing collection " + collectionName);
               String collectionNamePath = PreprocessorHelper.buildRevisionedPath(collectionName);
               rm.create("preprocessor",collectionNamePath, "Preprocessing collection " + collectionName, isFull, begId, endId, deletedDocumentCount);
               rm.markComplete("Finalized remote preprocessing revision.");
            }
            catch(TransportException ex)
               {
                  throw new SchedulerException(ex);
               }
            catch(RevisionException ex)
               {
                 throw new SchedulerException(ex);
               }
            finally
               {
                  //restore the prior execution mode
                  if(priorMode != null)
                     {
                        try
                           {
                              context.setExecutionMode(priorMode);
                           }
                        catch(TransportException ex)
                           {
                              ex.printStackTrace();
                           }
                     }                  
               }
         return success;
      } 
   
   /**
    * Validates the client, creates an indexing revision, unpacks the uploaded forward index slice
    * into the directory the revision returns, records throughput comments and marks the revision
    * complete. Any failure after validation marks the revision failed, or only logs when no
    * revision manager was obtained, and returns false instead of throwing.
    */
   public boolean finalizeRemoteIndex(TaskStatus taskStatus, String collectionName, boolean isFull, int begId, int endId, int deletedDocumentCount, IndexRunMetrics runStats, FileTransferWrapper ftw)
   throws Exception
    {
      ArchExecution context = ArchExecution.context();
  
      ExecutionMode priorMode = null;
      RevisionManager revMgr = null;
      boolean success = false;
      InputStream is = null;
      File baseDir = null;
      
      if(!workClientMgr.validateWorkClient(
          taskStatus.getWorkClientDefinition(),
          taskStatus.getJobId(),
          taskStatus.getTaskSummaryId(),
          taskStatus.getTaskId(),
          taskStatus.getWorkUnitId()))
       {
         //there was a problem with the active workunit on this
         //workclient, which is presented anytime there is a timeout,
         //causing the workunits to be invalidated to prevent data
         //conflict. this doesn't cause any exceptions

         //get rid of the problem workclient
         cleanupWorkClients(taskStatus.getWorkClientDefinition(), true);
         return false;
       }
      
      try
        {
          
          //switch to indexing mode unless both revision manager changes and indexing are allowed

          if(!context.isOperationAllowed(ExecutionOperation.MODIFY_REVISION_MANAGER) ||
              !context.isOperationAllowed(ExecutionOperation.INDEXING))
          {
            priorMode = context.setExecutionMode(ExecutionMode.INDEXING);
          }
          revMgr = context.revisionManager();
          revMgr.createRevision("Indexing collection " + collectionName);
          String collectionNamePath = ContentFileStorage.buildRevisionForwardIndexPath(collectionName);
          // revMgr.create returns the base directory of the new revision, and the uploaded zip is
          // expanded into it.
          baseDir = 
            revMgr.create
            (
              "unstructuredDataService", 
              collectionNamePath, 
              "Storing forward index slice for collection " + collectionName, 
              isFull, 
              begId, 
              endId, 
              deletedDocumentCount
            );

          if(ftw != null)
            {
              try
              {
                is = ftw.getInputStream();
                Zip.unzip(is, baseDir, null);  
              }
              finally 
              {
                if(is != null)
                  {
                    try
                    {
                      is.close();
                    }
                    catch (IOException ex){}
                  }
              }
            }
          else if ((begId != -1) || (endId != -1) || (deletedDocumentCount != 0))
          {
            throw new SchedulerException
            (
              "FINALIZE_DIST_INDEX_NO_DATA", 
              new Object[] 
              {
                collectionName,
                new Integer(begId),
                new Integer(endId),
                new Integer(deletedDocumentCount)
              }
            );
          }
          
          ArrayList messages = Indexer.formatThroughPut(runStats);
          
          StringBuffer sb = new StringBuffer();
          
          // Each throughput message becomes a revision comment, and the messages are also joined
          // by newlines for the success log. For example, messages a, b, c give the text a,
          // newline, b, newline, c.
          for(int i = 0; i < messages.size(); i++)
          {
            String message = (String)messages.get(i);
            revMgr.addComment(message);  
            if(i != 0)
            {
              sb.append("\n");  
            }
            sb.append(message); 
          }
          
          revMgr.markComplete("Successfully saved forward index slice for " + collectionName);
          IndexerLogEvents.logFwdIndexSuccess(collectionName, sb.toString());
          success = true;
        }
        catch(Exception e)
          {
            if(revMgr == null)
              {
                Execution.context().log().event(LOG_FATAL, "SCHEDULER_SEND_FORWARD_INDEX_ERROR",e);
              }
            else
              {
                try{
                   revMgr.markFailed("Failed to save forward index slice for " + collectionName,e);
                  }catch(Exception ex){
                    Execution.context().log().event(LOG_FATAL, "SCHEDULER_SEND_FORWARD_INDEX_ERROR",e);
                    context.log().event(LOG_FATAL, "SEND_FORWARD_INDEX_FAILED", ex);
                  }
              }
            success = false;
          }
        finally
          {
            
            if(is != null)
            {
              try
              {
                is.close();
              }
              catch (IOException ex)
              {
                ex.printStackTrace();
                // A failure to close the stream turns an otherwise successful result into false.
                success = false;
              }
            }
            
            //restore the prior execution mode

            if(priorMode != null && revMgr != null)
            {
              try
              {
                context.setExecutionMode(priorMode);
              }
              catch (TransportException ex)
              {
                  context.log().event(LOG_FATAL, "SEND_FORWARD_INDEX_FAILED", ex);
                  success = false;
              }
            }                  
          }
        return success;       
      }
   

   /**
    * Adds each uploaded file to the log store and then requests a catalog rebuild. The first
    * failure stops processing the rest and returns false, while an empty list returns true.
    */
   public boolean uploadLogs(List fileTransferWrappers)
      {
         boolean success = false;
         try
            {
               Iterator itFiles = fileTransferWrappers.iterator();
               while(itFiles.hasNext())
                  {
                     FileTransferWrapper ftw = (FileTransferWrapper)itFiles.next();
                     Execution.context().log().getLogStore().addRemote(ftw);
                  }
               success = true;
               buildLogCatalog();
            }
         catch(Exception ex)
            {
               Execution.context().log().event(LOG_FATAL, "SCHEDULER_UPLOAD_FAILURE", ex);
               success = false;
            }
         return success;
      }
   
   /**
    * The client manager returns the ids of jobs the client was working on. When forceFailure is
    * true, each of those jobs that still exists is force-failed; otherwise the ids are ignored.
    */
   private void cleanupWorkClients(WorkClientDefinition workClientDefinition, boolean forceFailure)
   throws Exception
      {
         List toFailList = workClientMgr.cleanupWorkClient(workClientDefinition);
         if(forceFailure)
            {
               Iterator itToFail = toFailList.iterator();
               while(itToFail.hasNext())
                  {
                     UUID failJobId = (UUID)itToFail.next();
                     Job failedJob = schedule.getJob(failJobId);
                     if(failedJob != null)
                        {
                           Execution.context().log().event(LOG_FATAL, "SCHEDULER_WORKCLIENT_STALE_JOB", failedJob.getName());
                           SchedulerLogEvents.recordSchedulerJobForceFailure(failedJob.getName());
                           forceFailure(failJobId);
                        }
                  }
            }
      }
   
   /**
    * A job that already has a job event counts as started and is not checked again. A new job that
    * the clients cannot cover gets its job event started through resumeEvents, so the coverage
    * error is logged under that event before the job is force-failed.
    */
   private boolean checkJobCoverage(Job job)
   throws Exception
      {
         boolean cover = true;
         
         if(job == null)
            {
               //no job to cover
               cover = false;
            }
         else if(job != null && job.getJobEvent() != null)
            {
               //the job already started, so this is good
               cover = true;
            }
         else
            {
               if(!workClientMgr.canCoverJob(job))
                  {
                     resumeEvents(job, null, null);
                     Execution.context().log().event(LOG_FATAL, "SCHEDULER_WORKCLIENT_COVERAGE_ERROR", job.getName());
                     SchedulerLogEvents.recordSchedulerJobCoverage(job.getName(), workClientMgr.getUnconveredTasksNames());
                     forceFailure(job);
                     cover = false;
                  }
            }
         return cover;
      }
   
   /**
    * Returns true for a suspended, unended event when checkType is RESUME_CHECK, and for an
    * active, unended event when checkType is SUSPEND_CHECK or END_CHECK. It returns false for
    * null, ended and every other combination.
    */
   private boolean isValidEvent(EventInstance event, int checkType)
      {
         if(event == null)
            {
               //event does not exist
               return false;
            }
         else if(event.hasEnded())
            {
               //event is ended
               return false;
            }
         else if(checkType == RESUME_CHECK && event.isSuspended())
            {
               //event is suspended and can be resumed
               return true;
            }
         else if (((checkType == END_CHECK) || (checkType == SUSPEND_CHECK)) && !event.isSuspended())
            {
               //event is active and can be suspended or ended
               return true;
            }
         else
            {
               return false;
            }
      }
   
   /**
    * Starts the job event if the job has none; otherwise it resumes the suspended job event. It
    * then does the same for the task event when both task ids are given. Resume failures are
    * logged and not rethrown, so a broken event does not block the job.
    */
   private void resumeEvents(Job job, UUID taskSummaryId, UUID taskId)
   throws Exception   
      {
         Serializable suspendEventKey = null;
         Serializable checkKey = null;
         boolean remapped = false;
         
         EventInstance event;
         
         if(job.getJobEvent() == null)
            {
               // Externally maintained services are reloaded before the first job event of a run
               // is started.
               ArchExecution.context().reloadExternallyMaintainedServices();
               event = SchedulerLogEvents.startSchedulerRunJob(job.getName());
               job.setJobEvent(event);
            }
         else
            {
               event = job.getJobEvent();
               if(isValidEvent(event, RESUME_CHECK))
                  {
                     //see if this suspend key has been remapped to a new event instance
                     checkKey = job.getJobEvent().getSuspendKey();
                     // If the suspend key K was remapped to K2, K2 is resumed and the resulting
                     // event replaces the job's stored event. An unmapped K is resumed as is, and
                     // the stored event is kept.
                     suspendEventKey = (Serializable)remappedEvents.get(checkKey);
                     if(suspendEventKey != null)
                        {
                           //this event has been remapped
                           remapped = true;
                        }
                     else
                        {
                           //this event is still good
                           suspendEventKey = checkKey;
                        }
                     try
                        {
                           event = Execution.context().eventManager().resume(suspendEventKey);
                           if(remapped)
                           {
                             job.setJobEvent(event);
                           }
                        }
                     catch(Exception ex)
                        {
                           //just log the exception and back away slowly
                           Execution.context().log().event(LOG_FATAL, "SCHEDULER_RESUME_JOB_EVENT_ERROR_DETAILS", job.getName());
                           Execution.context().log().event(LOG_FATAL, "SCHEDULER_RESUME_JOB_EVENT_ERROR", ex);
                        }
                  }
            }
         
         // Task events are resumed only when both ids are known. requestWork passes nulls because
         // it has not yet chosen a task.
         if(taskSummaryId != null && taskId != null)
            {
               remapped = false;
               event = job.getTaskEvent(taskSummaryId, taskId);
               if(isValidEvent(event, RESUME_CHECK))
                  {
                     //see if this suspend key has been remapped to a new event instance
                     checkKey = event.getSuspendKey();
                     suspendEventKey = (Serializable)remappedEvents.get(checkKey);
                     if(suspendEventKey != null)
                        {
                           //this event has been remapped
                           remapped = true;
                        }
                     else
                        {
                           //this event is still good
                           suspendEventKey = checkKey;
                        }
     
                     try
                        {
                           event = Execution.context().eventManager().resume(suspendEventKey);
                           if(remapped)
                           {
                             job.setTaskEvent(taskSummaryId, taskId, event);
                           }
                        }
                     catch(Exception ex)
                        {
                           //just log the exception and back away slowly
                           Task task = job.getTaskSummary(taskSummaryId).getTask(taskId);
                           Execution.context().log().event(LOG_FATAL, "SCHEDULER_RESUME_TASK_EVENT_ERROR_DETAILS", job.getName(), task.getName());
                           Execution.context().log().event(LOG_FATAL, "SCHEDULER_RESUME_TASK_EVENT_ERROR", ex);
                        }
                  }
            }
      }
   
   private void suspendEvents(Job job, Task.TaskInfo taskInfo)
   throws Exception
      {
         // A null taskInfo, meaning no task was assigned, suspends only the job event.
         if(taskInfo == null)
            {
               //no task, so only the job event applies
               suspendEvents(job, null, null);
            }
         else
            {
               suspendEvents(job, taskInfo.taskSummaryId, taskInfo.taskId);
            }
      }
   
   private void suspendEvents(Job job, UUID taskSummaryId, UUID taskId)
   throws Exception
      {         
         // The task event is suspended before the job event. An event that is missing, ended or
         // already suspended is skipped.
         if(taskSummaryId != null && taskId != null)
         {
           //get current task event (may not exist or still in suspended state)
            EventInstance taskEvent = job.getTaskEvent(taskSummaryId, taskId);
            if(isValidEvent(taskEvent, SUSPEND_CHECK))
               {
                  try
                  {
                     Execution.context().eventManager().suspend(taskEvent);
                  }
                  catch(Exception ex)
                  {
                     //just log the exception and back away slowly
                     Task task = job.getTaskSummary(taskSummaryId).getTask(taskId);
                     Execution.context().log().event(LOG_FATAL, "SCHEDULER_SUSPEND_TASK_EVENT_ERROR_DETAILS", job.getName(), task.getName());
                     Execution.context().log().event(LOG_FATAL, "SCHEDULER_SUSPEND_TASK_EVENT_ERROR", ex);
                  }
               }
         }
         
         if(job != null)
         {
           //get current job event (may not exist or still in suspended state)
            EventInstance jobEvent = job.getJobEvent();
            if(isValidEvent(jobEvent, SUSPEND_CHECK))
               {
                  try
                     {
                        Execution.context().eventManager().suspend(jobEvent);
                     }
                  catch(Exception ex)
                     {
                        //just log the exception and back away slowly
                        Execution.context().log().event(LOG_FATAL, "SCHEDULER_SUSPEND_JOB_EVENT_ERROR_DETAILS", job.getName());
                        Execution.context().log().event(LOG_FATAL, "SCHEDULER_SUSPEND_JOB_EVENT_ERROR", ex);
                     }
               }
         }
      }
   
   /**
    * Creates a delegate event from the scheduler to the named client and places it in the response
    * for the client to use.
    */
   private void delegateEvent(WorkClientResponse response, EventInstance taskEvent, WorkClientDefinition workClientDefinition)
      {
         EventInstance delegateEvent = Execution.context().eventManager().
         delegate("scheduler", workClientDefinition.getName());
         response.setTaskDelegateEvent(delegateEvent); 
      }
   
   /**
    * Only an active, unended job event is ended. A suspended job event is left as it is.
    */
   private void endJobEvent(Job job)
   throws Exception
      {
         EventInstance event = job.getJobEvent();
         if(isValidEvent(event, END_CHECK))
            {
               Execution.context().eventManager().end(event);
            }
      }
   
   /**
    * Ends an active task event after recording its outcome. Errors or a failed status count as a
    * task failure; otherwise warnings count as a task warning. A null status, as passed by
    * ensureEndEvents, logs a forced failure instead. Each ended event triggers a log catalog
    * rebuild.
    */
   private void endTaskEvent(
         Job job,
         TaskStatus taskStatus,
         UUID taskSummaryId,
         UUID taskId)
   throws Exception
      {
         EventInstance event = job.getTaskEvent(taskSummaryId, taskId);
         if(isValidEvent(event, END_CHECK))
            {
               if(taskStatus != null)
               {          
                 if(taskStatus.getErrorCount() > 0 || taskStatus.isFailed())
                  {
                    SchedulerLogEvents.recordSchedulerTaskFailure(job.getName(), taskStatus.getTaskName());
                  }
                 else if(taskStatus.getWarningCount() > 0)
                  {
                    SchedulerLogEvents.recordSchedulerTaskWarning(job.getName(), taskStatus.getTaskName());
                  }
               }
               else
               {
                 Execution.context().log().event(LOG_FATAL, "SCHEDULER_FORCE_FAILURE", job.getName());
               }
               Execution.context().eventManager().end(event);
               Execution.context().log().event(
                  4, 
                  "SCHEDULER_END_TASK_EVENT",
                  "Ending task event: " + taskSummaryId + " " + taskId);
               
               buildLogCatalog();
            }
      }
     
   /**
    * Background loop that synchronizes the schedule with configuration, checks for dead clients,
    * answers update requests, signals initialize after its first pass and sleeps up to
    * UPDATE_TIME_WAIT between passes. It exits when continueFlag is false or when its wait is
    * interrupted, and then sets updaterExitFlag.
    */
   private class UpdaterThread extends Thread
      {
         private MutableBoolean continueFlag;
         private MutableBoolean initialized;
         private MutableBoolean updaterExitFlag;
         
         public UpdaterThread(MutableBoolean initialized, MutableBoolean continueFlag, MutableBoolean updaterExitFlag)
            {
               this.initialized = initialized;
               this.continueFlag = continueFlag;
               this.updaterExitFlag = updaterExitFlag;
            }
         
         public void run()
            {
               boolean explicitUpdate = false;
               while(true)
                  {
                     // The request is read at the start of the pass, so only a pass that began
                     // after updateJobDefinitions set the flag clears it.
                     synchronized(configUpdates)
                     {
                       explicitUpdate = configUpdates.value();
                     }
                     //enter application code
                     ArchExecution.setContext(ArchExecution.context().enterApplicationCode());
                     try
                        {
                           //update the schedule in memory from the configuration file
                           schedule.updateFromConfiguration(false);
                
                           //load the current job definitions into collections so we can easily sort
                           //running from waiting and finished.
                           HashSet fullJobSet = new HashSet();
                           // Absent or empty job definitions leave the set empty, and an empty set
                           // is then passed to synchJobs.
                           Map configuredJobs = (Map)Execution.context().config().get(JOB_DEFINITION_KEY);
                           if(configuredJobs != null && configuredJobs.size() > 0)
                              {
                                 fullJobSet.addAll(configuredJobs.values());
                              }
                           schedule.synchJobs(fullJobSet);
                           //detect dead workclients
                           workClientMgr.checkForDeadWorkClients(schedule);
                           

                        }
                     catch(ConfigException ex)
                        {
                           ex.printStackTrace();
                        }
                     catch(Throwable th)
                        {
                           th.printStackTrace();
                        }
                     finally
                        {
                           //leave the context
                           ArchExecution.context().leaveApplicationCode();
                           if(explicitUpdate)
                              {
                                 synchronized(configUpdates)
                                    {
                                       configUpdates.set(false);
                                       configUpdates.notify();
                                    }
                              }
                           // Signals initialize after the first pass only; later passes find the
                           // flag already true.
                           synchronized(initialized)
                              {
                                 if(!initialized.value())
                                    {
                                       initialized.set(true);
                                       initialized.notify();
                                    }
                              }
                        }  
                     
                   //wait for the next scheduled update time or for continue flag
                    synchronized(continueFlag)
                       {
                          if(continueFlag.value())
                             {
                                try
                                   {
                                      boolean shouldSkipWait = false;
                                      synchronized(configUpdates)
                                      {
                                        // A pending update request skips the 15-second wait, so
                                        // the next pass starts at once.
                                        shouldSkipWait = configUpdates.value();
                                      }
                                      if(!shouldSkipWait)
                                      {
                                        continueFlag.wait(UPDATE_TIME_WAIT);
                                      }
                                      
                                   }
                                catch(InterruptedException ex)
                                   {
                                      Execution.context().log().event(LOG_FATAL, "DEBUG_MESSAGE", "Scheduler updater thread interrupted.");
                                      break;
                                   }
                             }
                          else
                             {
                                //told to stop, exit
                                break;
                             }
                       }

                  }
               synchronized(updaterExitFlag)
                  {
                     updaterExitFlag.set(true);
                     updaterExitFlag.notify();
                  } 
            }
       }
   
   /**
    * Builds the log catalog once at start, then rebuilds it each time buildLogCatalog notifies it.
    * An interrupt during the wait makes it return, and the finally block then releases its
    * context.
    */
   private class LogCatalogBuilderThread extends Thread
   {
       LogCatalogBuilderThread()
      {
        super("LogCatalogBuilder");
      }

      public void run()
      {
        EventInstance eventInstance = SchedulerLogEvents.startSchedulerLogCatalogBuilder();
        try
        {
          while(!isInterrupted())
          {

            try
            {
              ArchExecution.setContext(ArchExecution.context().synchronizeApplication());
              Execution.context().log().getLogStore().buildCatalog(0,true);
            }
            catch (Exception ex)
            {
              //drop the catalog and rebuild it from scratch
              Execution.context().log().getLogStore().deleteCatalog(0);
              try
              {
                Execution.context().log().getLogStore().buildCatalog(0,false);
              }
              catch (Exception newex)
              {
                Execution.context().log().event(LOG_FATAL, "LOG_STORE_FAILED_CATALOG_BUILD", newex);
              }
            }

            synchronized(this)
            {
              try
              {
                wait();
                }
                catch (InterruptedException ex)
               {
                return;
                }
            }
          }
        }
        finally
        {
          //synchronize application state before releasing the thread context

          try
          {
            ArchExecution.setContext(ArchExecution.context().synchronizeApplication());
          }
          catch (RuntimeException ex)
          {
            //error synchronizing application state, log if possible
            ex.printStackTrace();
          }
          
          if(eventInstance!=null)
            {
              SchedulerLogEvents.endEvent(eventInstance);
          }

          ArchExecution.context().endThreadEvent();
          
          try
          {
            Execution.context().rundown();
          }
          catch (TransportException ex)
          {
            ex.printStackTrace();
           }
          ArchExecution.resetContext();
        }
      }
   }
   
   /**
    * The id is the CRC32 of the whole configuration XML as a decimal string, so it ranges from 0
    * to 4294967295. Any change to the XML normally changes it, and requestWork compares it with
    * the client's id. The bytes come from the platform default charset.
    */
   public static String getConfigId() throws Exception
      {
      String xml = RootNodeWriter.getXML(Execution.context().config(), "");
      CRC32 crc32 = new CRC32();
      byte[] bytes = xml.getBytes();
      crc32.update(xml.getBytes(), 0, bytes.length);
      return(crc32.getValue() + "");
      }
   
   /**
    * Writes the schedule first and then the client state, each to its own file given in the
    * constructor.
    */
   private void persistToDisk()
   {
     schedule.persistToDisk();
     workClientMgr.persistToDisk();
   }

  /**
   * Prints a stack trace with the marker text to show the calling thread's stack. It has no other
   * effect.
   */
  public void asynchTest()
  {
    new RenreviaRuntimeException("asynchTest: where").printStackTrace();
    
  }

  public void synchTest()
  {
    new RenreviaRuntimeException("synchTest: where").printStackTrace();
    
  }
  
  public synchronized WorkClientMgr getWorkClientMgr()
  {
    return workClientMgr;
  }
   }
