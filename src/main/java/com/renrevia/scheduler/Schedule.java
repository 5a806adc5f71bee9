/*
 * Keeps the scheduler's jobs in three collections: a map from UUID to Job, a map from name to Job,
 * and a list kept in JobComparator order. The whole object is saved to a file by Java
 * serialization so the jobs survive a restart. The constructor reloads that file or starts empty,
 * and initialize must then run once to refresh jobs from configuration, create the Notification
 * and give overdue jobs new start dates. A polling caller picks due jobs with getNextJobs, starts
 * one with setRunning and records its outcome with handleCompletedJob. Every public method except
 * the constructor synchronizes on the instance, and file access also takes one static lock.
 */
package com.renrevia.scheduler;

import com.renrevia.config.ConfigException;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.job.Job;
import com.renrevia.scheduler.job.JobComparator;
import com.renrevia.scheduler.job.JobDefinition;
import com.renrevia.scheduler.job.JobDisposition;
import com.renrevia.scheduler.job.JobStatus;
import com.renrevia.util.mail.EmailGroup;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class Schedule implements Serializable, ILogConstants
{
    private static final long serialVersionUID = 8100L;
    
    static {
        new String("$Id: Schedule.java 42649 2012-06-18 16:26:55Z dev.user@corp.example $");
    }
    
    /**
     * Transient, so it is never written to the file; it stays null until initialize creates it, so
     * setRunning and handleCompletedJob rely on initialize having run.
     */
    protected transient Notification notifier = null;
    
    /**
     * Kept in step with jobNameMap and jobList by addJob, removeJob and synchJobs; these three are
     * the only fields restoreFromDisk takes from the saved object.
     */
    protected HashMap jobIdMap;
    /**
     * synchJobs matches configured definitions to existing jobs only through this name key.
     */
    protected HashMap jobNameMap;
    /**
     * Re-sorted with the comparator on every setJobDisposition and persistToDisk call.
     */
    protected List jobList;
    protected File persistFile;
    /**
     * Milliseconds of the previous getNextJobs call, or of initialize; the gap sizes the look-back
     * window for jobs with no maximum delay.
     */
    protected long lastCheckTime = 0;
    protected EmailGroup sendToGroup;
    /**
     * Not carried over by restoreFromDisk, so every new Schedule starts with this false.
     */
    protected boolean initialized = false;
    
    /**
     * Static, so file reads and writes are serialized across all Schedule instances in the JVM,
     * not just this one.
     */
    private static final transient Object LOCK = new Object();
    private static final transient JobComparator comparator = new JobComparator();

    @SuppressWarnings("unchecked")
    public Schedule(File persistFile, EmailGroup sendToGroup)
    {
        this.persistFile = persistFile;
        this.sendToGroup = sendToGroup;
        // On a clean read the three collections come from the file; on any failure they start
        // empty.
        if ( !restoreFromDisk() ) {
            jobIdMap = new HashMap();
            jobNameMap = new HashMap();
            jobList = new ArrayList();
        }
        else {
        	//---- We restored from disk, so remove test jobs
        	Iterator itJobs = jobList.iterator();
        	// Test-mode jobs are not kept across restarts: each is dropped from the list through
        	// the iterator and from both maps by removeJob.
        	while ( itJobs.hasNext() ) {
        		Job job = (Job) itJobs.next();
        		if ( job.isTestMode() ) {
        			itJobs.remove();
        			removeJob(job);
        		}
        	}
        }
        // Writing back at once means the file no longer holds the removed test jobs.
        persistToDisk();
    }
    
    public synchronized void initialize() throws Exception
    {
        if ( initialized ) {
            return;
        }
        
        // Passing true rereads configuration for every non-test job, whatever its disposition,
        // before start dates are worked out.
        updateFromConfiguration(true);
        lastCheckTime = System.currentTimeMillis();
        notifier = new Notification(this.sendToGroup);
        Job job;
        
        Date nextScheduledStartDate;
        Date now = new Date();
        
        Iterator itJobs = getSchedulableJobs().iterator();
        while ( itJobs.hasNext() ) {
            job = (Job) itJobs.next();
            nextScheduledStartDate = job.getScheduledStartDate();
            // A job with no start date, or one already past, gets a new start date computed from
            // the current time. For example, a job due at 08:00 gets a new date if initialize runs
            // at 09:30.
            if ( nextScheduledStartDate == null || nextScheduledStartDate.before(now) ) {
                job.calculateNextStartDate(new Date(), job.getConfiguredStartDate(), null);
            }
        }
        
        initialized = true;
        persistToDisk();
    }
    
    public synchronized void setJobDisposition(Job job, JobDisposition disposition)
    {
        job.setJobDisposition(disposition);
        // Keeps jobList in comparator order after the change.
        Collections.sort(jobList, comparator);
    }
    
    @SuppressWarnings("unchecked")
    public synchronized List getAllJobs() {
        
        // A new list is returned, so callers can change it without touching jobList; test-mode
        // jobs are left out.
        List all = new ArrayList();
        
        Iterator itJobs = jobList.iterator();
        while ( itJobs.hasNext() ) {
        	Job job = (Job) itJobs.next();
        	if ( !job.isTestMode() ) {
        		all.add(job);
        	}
        }
        return all;
    }

    public synchronized void removeJob(Job job)
    {
        // Clears the job from all three collections; a job that is not present leaves them
        // unchanged.
        jobIdMap.remove(job.getJobId());
        jobNameMap.remove(job.getName());
        jobList.remove(job);
    }

    @SuppressWarnings("unchecked")
    private List getJobsByDispositions(HashSet dispositions)
    {
        List jobs = new ArrayList();
        
        Iterator itJobs = jobList.iterator();
        while( itJobs.hasNext() ) {
            Job job = (Job) itJobs.next();
            if ( dispositions.contains(job.getJobDisposition()) ) {
                jobs.add(job);
            }
        }
        
        return jobs;
    }
    
    @SuppressWarnings("unchecked")
    public synchronized List getUpdatableJobs()
    {
        List updatable = new ArrayList();
        // RUNNING, STOPPING and STOPPED are absent, so updateFromConfiguration(false) leaves jobs
        // in those states alone.
        HashSet dispositions = new HashSet();
        dispositions.add(JobDisposition.SCHEDULED);
        dispositions.add(JobDisposition.ONDEMAND);
        dispositions.add(JobDisposition.MISSED);
        dispositions.add(JobDisposition.COMPLETE_SUCCESS);
        dispositions.add(JobDisposition.COMPLETE_FAIL);
        dispositions.add(JobDisposition.DISABLED);
        dispositions.add(JobDisposition.ONCE);
        dispositions.add(JobDisposition.EXPIRED);
        dispositions.add(JobDisposition.EXTERNAL);
        updatable.addAll(getJobsByDispositions(dispositions));
        
        return updatable;
    }
    
    @SuppressWarnings("unchecked")
    public synchronized List getSchedulableJobs()
    {
        List schedulable = new ArrayList();
        // EXPIRED, DISABLED, ONDEMAND and EXTERNAL are absent, so jobs in those states get no
        // start date in initialize and are never picked by getNextJobs.
        HashSet dispositions = new HashSet();
        dispositions.add(JobDisposition.MISSED);
        dispositions.add(JobDisposition.COMPLETE_SUCCESS);
        dispositions.add(JobDisposition.COMPLETE_FAIL);
        dispositions.add(JobDisposition.SCHEDULED);
        dispositions.add(JobDisposition.STOPPED);
        dispositions.add(JobDisposition.ONCE);

        List temp = getJobsByDispositions(dispositions);
        Job job;
        Iterator itJobs = temp.iterator();
        while ( itJobs.hasNext() ) {
            job = (Job) itJobs.next();
            // A job with a one-time recurring type stays schedulable only while its disposition is
            // still ONCE; after it reaches COMPLETE_SUCCESS, for example, it drops out.
            if ( job.getRecurringType().isOnce() && !job.getJobDisposition().isOnce() ) {
                itJobs.remove();
            }
        }
        schedulable.addAll(temp);
        
        return schedulable;
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void haltStoppableJobs()
    {
        List runningJobs = getRunningJobs();
        Job job;
        Iterator itJobs = runningJobs.iterator();
        while ( itJobs.hasNext() ) {
            job = (Job) itJobs.next();
            // Only running or stopping jobs that report no assignment are interrupted; the rest
            // continue.
            if ( !job.hasAssigned() ) {
                job.interrupt();
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public synchronized List getNextJobs(HashSet candidateJobTypes)
    {
        HashMap candidateJobs = new HashMap();
        List scheduledJobs = null;
        Calendar calendar = null;
        Date windowBeginDate = null;
        Date windowEndDate = new Date();
        List finalJobList = new ArrayList();
        Job jobCheck = null;
        
        long now = System.currentTimeMillis();
        long elapsedTime = now - lastCheckTime;
        // Updated before the scan, so the next call measures its elapsed time from this moment.
        lastCheckTime = now;
        
        // An empty type set is handled exactly like null.
        if ( candidateJobTypes != null && candidateJobTypes.size() == 0) {
        	candidateJobTypes = null;
        }
        
        calendar = new GregorianCalendar();
        
        scheduledJobs = this.getSchedulableJobs();

        /*------------------------------------------------------------+
         | Build a List of jobs that should be run                    |
         +------------------------------------------------------------*/
        
        for ( int i = 0; i < scheduledJobs.size(); i++) {
            Job candidateJob = (Job) scheduledJobs.get(i);
            
            //---- Skip jobs that can't be run
            if( candidateJob.getJobDisposition().isExpired() ) {
                continue;
            }
            
            Date jobStartDate = candidateJob.getScheduledStartDate();
            
            //---- Without a start date, calculate one and use it
            if ( jobStartDate == null ) {
                // If no next start date can be found, the job is skipped for this call.
                if ( !candidateJob.calculateNextStartDate(windowEndDate, candidateJob.getConfiguredStartDate(), candidateJob.getScheduledStartDate()) ) {
                    continue;
                }
                jobStartDate = candidateJob.getScheduledStartDate();
            }
            
            //---- Look for a job that has a start date between window Start / Now
            if ( jobStartDate == null || jobStartDate.getTime() > windowEndDate.getTime() )
            {
                continue;
            }
                
            calendar.setTime(windowEndDate);
            
            //---- If we should only run a job within the last given minutes, calculate now from minutes.
            // If not, just subtracted the elapsed time since the last run
            int maxDelay = candidateJob.getMaxDelayMinutes();
            // With a maximum delay of 15 minutes at 10:00, the window begins at 09:45, and a job
            // due at 09:40 is too late. With no maximum and 60000 ms since the last call, the
            // window begins at 09:59:00.
            if ( maxDelay > -1 ) {
                calendar.add(Calendar.MINUTE, -maxDelay);
            }
            else {
                calendar.add(Calendar.MILLISECOND, (int) -elapsedTime);
            }
            windowBeginDate = calendar.getTime();
            
            // A late job is marked MISSED unless it is already complete. It then gets its next
            // start date and is not returned this time.
            if( jobStartDate.getTime() < windowBeginDate.getTime() ) {
                if ( !candidateJob.isComplete() ) { 
                    setJobDisposition(candidateJob, JobDisposition.MISSED);
                }
                candidateJob.calculateNextStartDate(windowEndDate, candidateJob.getConfiguredStartDate(), candidateJob.getScheduledStartDate());
            }
            else if ( candidateJobTypes == null ) {
            	if ( finalJobList.size() == 0 ) {
            		finalJobList.add(candidateJob);
            	}
            	else {
            		jobCheck = (Job) finalJobList.get(0);
            		if ( jobCheck.getScheduledStartDate().getTime() > candidateJob.getScheduledStartDate().getTime() ) {
            			finalJobList.clear();
            			finalJobList.add(candidateJob);
            		}
            		else if ( jobCheck.getScheduledStartDate().getTime() == candidateJob.getScheduledStartDate().getTime() ) {
            			finalJobList.add(candidateJob);
            		}
            	}
            }
        }
        
        // With a non-empty type set, the result comes from candidateJobs rather than from the
        // earliest-start jobs gathered above.
        if ( candidateJobTypes != null ) {
        	finalJobList.addAll(candidateJobs.values());
        }
        
        return finalJobList;
    }
    
    @SuppressWarnings("unchecked")
    public synchronized List getTestJobs()
    {
    	List tests = new ArrayList();
    	
        Iterator itTests = jobList.iterator();
        while ( itTests.hasNext() ) {
            Job job = (Job) itTests.next();
            if ( job.isTestMode() ) {
                tests.add(job);
            }
        }
        return tests;
    }
    
    @SuppressWarnings("unchecked")
    public synchronized List getRunningJobs()
    {
        List running = new ArrayList();
        // STOPPING counts as running, so haltStoppableJobs and cleanupJobs also reach jobs already
        // stopping.
        HashSet dispositions = new HashSet();
        dispositions.add(JobDisposition.RUNNING);
        dispositions.add(JobDisposition.STOPPING);
        running.addAll(getJobsByDispositions(dispositions));
        
        return running;
    }
    
    public synchronized Job getJob(String jobName)
    {
        // Returns null for an unknown name.
        return (Job) jobNameMap.get(jobName);
    }
    
    public synchronized Job getJob(UUID jobId)
    {
        return (Job) jobIdMap.get(jobId);
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void addJob(Job job) 
    {
        // A reused id or name replaces that map entry, but the list gains a second entry.
        jobIdMap.put(job.getJobId(), job);
        jobNameMap.put(job.getName(), job);
        jobList.add(job);
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void synchJobs(HashSet newJobs)
    {
        // Jobs are matched by name only. The changes stay in memory until persistToDisk runs.
        HashSet newJobNames = new HashSet();
        HashSet oldJobNames = new HashSet();
        
        Iterator itNewJobs = newJobs.iterator();
        JobDefinition definition;
        while ( itNewJobs.hasNext() ) {
            definition = (JobDefinition) itNewJobs.next();
            newJobNames.add(definition.getName());
        }
        
        Job old;
        Iterator itOldJobs = jobList.iterator();
        while ( itOldJobs.hasNext() ) {
            old = (Job) itOldJobs.next();
            oldJobNames.add(old.getName());
        }
        
        // With old names {A,B,C} and new names {B,D}, A and C are removed and D is created; B is
        // kept as it was.
        oldJobNames.removeAll(newJobNames); // Difference - What's in old but not new?
       
        if ( oldJobNames.size() > 0 ) {
            Job oldJob = null;
            Iterator itJobs = oldJobNames.iterator();
            while ( itJobs.hasNext() ) {
                String oldName = (String) itJobs.next();
                oldJob = (Job) jobNameMap.get(oldName);
                // Test-mode jobs survive even when the configuration no longer lists them.
                if ( oldJob == null || oldJob.isTestMode() ) { continue; }
                jobList.remove(oldJob);
                jobIdMap.remove(oldJob.getJobId());
                jobNameMap.remove(oldJob.getName());
            }
        }
        
        Job newJob = null;
        Iterator itJobs = newJobs.iterator();
        while ( itJobs.hasNext() ) {
            JobDefinition candidate = (JobDefinition) itJobs.next();
            // An existing job with the same name is not rebuilt from the new definition.
            if ( !jobNameMap.containsKey(candidate.getName()) ) {
                newJob = new Job(candidate);
                jobIdMap.put(newJob.getJobId(), newJob);
                jobNameMap.put(newJob.getName(), newJob);
                jobList.add(newJob);
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    public synchronized void updateFromConfiguration(boolean allJobs) throws ConfigException
    {
        List updatableJobs;
        Job job;
        
        // True updates every non-test job; false updates only the dispositions chosen by
        // getUpdatableJobs.
        if ( allJobs ) {
            updatableJobs = getAllJobs();
        }
        else {
            updatableJobs = getUpdatableJobs();
        }
        
        Iterator itJobs = updatableJobs.iterator();
        while ( itJobs.hasNext() ) {
            job = (Job) itJobs.next();
            if ( job.updateFromConfiguration() ) {
            }
        }
    }
    
    public synchronized void setRunning(Job job, int startMode, int subcollCount, int subcollSize) throws Exception 
    {
        // Throws before changing any state; the message is the job's current disposition.
        if ( !job.isStartable() ) {
            throw new InvalidStartExcpetion(job.getJobDisposition().toString());
        }

        try {
            job.setEdited(false);
            job.start(startMode, subcollCount, subcollSize);
            if ( job.shouldNotifyStart() ) {
                notifier.notifyJobStart(job);
            }
        }
        catch (Exception ex) {
            forceFailure(job);
            Execution.context().log().event(LOG_FATAL, "SCHEDULER_JOB_INITIALIAZTION_FAILURE", ex);
        }
    }

    public synchronized void forceFailure(Job job) throws Exception 
    {
        job.forceFailure();
        // Completion handling that follows proceeds only if the job now reports itself complete.
        setJobDisposition(job, JobDisposition.COMPLETE_FAIL);
        handleCompletedJob(job);
    }

    public synchronized void handleCompletedJob(Job job) 
    {
        // Running each job through at most once stops repeat calls from sending duplicate
        // notifications or recalculating the start date twice.
        if ( !job.isComplete() ) { return; }
        
        if ( job.isHandled() ) { return; }
        
        job.setHandled();
        job.setEndDate(new Date());
        // Overall success becomes COMPLETE_SUCCESS, a status still RUNNING becomes STOPPED, and
        // anything else becomes COMPLETE_FAIL. These are set on the job directly, without
        // re-sorting jobList.
        if ( job.getOverallStatus().isSuccess() ) {
            job.setJobDisposition(JobDisposition.COMPLETE_SUCCESS);
        }
        else if ( job.getOverallStatus().equals(JobStatus.RUNNING) ) {
            job.setJobDisposition(JobDisposition.STOPPED);
        }
        else {
            job.setJobDisposition(JobDisposition.COMPLETE_FAIL);
        }
        job.calculateNextStartDate(new Date(), job.getConfiguredStartDate(), job.getScheduledStartDate());
        
        // At most one of the failure and success notifications is sent.
        if ( job.shouldNotifyFailure() && job.isFailed() ) {
            notifier.notifyJobFail(job);
        }
        else if ( job.shouldNotifySucess() && job.isSuccess() ) {
            notifier.notifyJobSuccess(job);
        }
        
        // Holding the job's own monitor is required for notifyAll; this wakes any thread waiting
        // on that job.
        synchronized(job) {
            job.notifyAll(); // Blanket notify, thread should clean-up
        }
    }

    public synchronized void cleanupJobs() throws Exception 
    {
        List runningJobs = getRunningJobs();
        if ( runningJobs != null && runningJobs.size() > 0 ) {
            Iterator itJobs = runningJobs.iterator();
            while ( itJobs.hasNext() ) {
                Job job = (Job) itJobs.next();
                // Only the job's own forceFailure is called; there is no disposition change here
                // and no handleCompletedJob call.
                job.forceFailure();
            }
        }
    }
    
    @SuppressWarnings("unchecked")
    private boolean restoreFromDisk()
    {
        ObjectInputStream in = null;
        boolean success = false;
        
        synchronized ( LOCK ) {
            // A missing or unreadable file returns false, so the constructor starts empty.
            if ( persistFile.canRead() ) {
                try {
                    in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(persistFile)));
                    // Only the three job collections are copied; persistFile and sendToGroup keep
                    // the values the constructor set.
                    Schedule temp = (Schedule) in.readObject();
                    jobIdMap = temp.jobIdMap;
                    jobNameMap = temp.jobNameMap;
                    jobList = temp.jobList;
                    success = true;
                }
                catch (Exception ex) {
                    try {
                        // The variable in is null if opening the stream failed; the surrounding
                        // catch absorbs the resulting error.
                        in.close();
                    } catch (Exception cex ) {}
                    in = null;
                    
                    // Any read failure, such as a truncated file, deletes the file, so later
                    // starts also begin empty.
                    persistFile.delete();
                }
                finally {
                    if ( in != null ) {
                        try {
                            in.close();
                        } catch (Exception ex) {}
                    }
                }
            }
        }
        
        return success;
    }
    
    public synchronized void persistToDisk()
    {
        ObjectOutputStream out = null;
        
        // Sorting first makes the saved list follow comparator order.
        Collections.sort(jobList, comparator);
        
        synchronized( LOCK ) {
            // Writing to a .tmp file beside the target and then renaming leaves the previous file
            // in place if the write fails.
            File tempFile = new File(persistFile.getPath() + ".tmp");
            try {
                out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)));
                synchronized ( this ) {
                    out.writeObject(this);
                }
                out.close();
                out = null;
                // If the rename does not succeed, the old file is deleted and the rename is tried
                // again.
                if ( !tempFile.renameTo(persistFile) ) {
                    persistFile.delete();
                    tempFile.renameTo(persistFile);
                }
            } 
            catch (Exception ex) {
                try {
                    out.close();
                } catch (Exception cex) {}
                out = null;
                tempFile.delete();
            }
            finally {
                if ( out != null ) {
                    try {
                        out.close();
                    }
                    catch (Exception ex) {}
                }
            }
        }
    }
}
