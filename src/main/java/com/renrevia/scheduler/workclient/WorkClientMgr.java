/*
 * Keeps the scheduler's record of each work client by mapping its definition to a status holding
 * the job, task summary, task and work unit it runs and when it was last seen. Clients get work
 * through updateWorkClient, have reported ids checked by validateWorkClient, and are freed by the
 * reset and cleanup calls, which hand back job ids to fail. checkForDeadWorkClients drops entries
 * not seen within timeToDie and fails their work unit on the schedule's job. The constructor
 * restores the map from persistFile and then writes the manager back. All public methods share
 * this object's lock, and file access is also serialized on a class-wide lock.
 */
package com.renrevia.scheduler.workclient;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.scheduler.Schedule;
import com.renrevia.scheduler.job.Job;
import com.renrevia.scheduler.job.JobStatus;
import com.renrevia.scheduler.job.Task;
import com.renrevia.scheduler.job.TaskDefinition;
import com.renrevia.scheduler.job.TaskSummary;
import com.renrevia.util.MutableBoolean;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;

public class WorkClientMgr implements Serializable, ILogConstants
{
  static
  {
    new String ("$Id: WorkClientMgr.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
  }

  private static final long serialVersionUID = 8100L;
  /**
   * Class-wide lock, so reading and writing the persist file never overlap, even between separate
   * manager instances.
   */
  private static final Object LOCK = new Object();

  /**
   * Maps each WorkClientDefinition to its WorkClientStatus, so lookups depend on the definition's
   * equals and hashCode. Only this map is taken over from a restored file.
   */
  private HashMap workClients;
  private File    persistFile;
  /**
   * Milliseconds a work client may go without an update before checkForDeadWorkClients removes it.
   */
  private long    timeToDie;

  /**
   * Shared with the local work clients started by this manager; notifyLocalWorkclients wakes any
   * thread waiting on its monitor.
   */
  protected MutableBoolean continueFlag;

  /**
   * Names of the task definitions the last canCoverJob call found uncovered, joined with " ,";
   * null until that method first runs.
   */
  private String taskListStr;

  public WorkClientMgr (File persistFile, long timeToDie)
  {
    Execution.context()
             .log()
             .event (2,
                     "WORKCLIENT_MGR_STARTUP");

    this.persistFile = persistFile;
    this.timeToDie   = timeToDie;
    this.continueFlag = new MutableBoolean (true);

    if (!restoreFromDisk ())
    {
      /******
       * We could not restore, so create an empty hashmap.
       */
      workClients = new HashMap ();
    }

    // Writes the state straight back, so a file deleted after a failed restore is replaced by one
    // holding the empty map.
    persistToDisk ();
  }

  /**
   * Resets every status assigned to the given definition, or every status when it is null, and
   * returns the job ids they held so the caller can fail those jobs. The entries stay in the map,
   * and a job run by two clients appears twice in the list.
   */
  public synchronized List cleanupWorkClient (WorkClientDefinition workClientDefinition)
    throws Exception
  {
    boolean        match = false;
    WorkClientStatus wcStatus;
    Iterator       itWorkClients;
    List           toFailList = new ArrayList ();

    for (itWorkClients = workClients.values().iterator ();
         itWorkClients.hasNext ();)
    {
      wcStatus = (WorkClientStatus) itWorkClients.next ();
      match    = false;
      // A null definition acts as a wildcard that matches every client.
      if (workClientDefinition == null)
      {
        match = true;
      }
      else if (wcStatus.isAssigned (workClientDefinition))
      {
        match = true;
      }
      if (match)
      {
        UUID jobId = wcStatus.getJobId ();
        if (jobId != null)
        {
          toFailList.add (jobId);
        }
        // reset also refreshes the last-seen time, so the freed client is not reaped as dead
        // straight afterwards.
        wcStatus.reset ();
      }
    }

    return (toFailList);
  }

  /**
   * True unless some status assigned to this definition holds a job id; a definition with no entry
   * at all counts as idle.
   */
  public synchronized boolean isWorkClientIdle (WorkClientDefinition workClientDefinition)
  {
    Iterator       itWorkClients;
    WorkClientStatus wcStatus;

    for (itWorkClients = workClients.values().iterator ();
         itWorkClients.hasNext ();)
    {
      wcStatus = (WorkClientStatus) itWorkClients.next ();
      if (wcStatus.isAssigned (workClientDefinition) && wcStatus.getJobId () != null)
      {
        return (false);
      }
    }

    return (true);
  }

  /**
   * Checks the job, task summary, task and work unit ids, in that order, against what this client
   * was last given; the first mismatch is logged with all five ids and returns false. A stored
   * null counts as a mismatch even when the caller also passes null.
   */
  public synchronized boolean validateWorkClient (WorkClientDefinition workClientDefinition, UUID jobId, UUID taskSummaryId, UUID taskId, UUID workUnitId)
  {
    WorkClientStatus wcStatus = (WorkClientStatus) workClients.get (workClientDefinition);

    if (wcStatus == null)
    {
      Execution.context ()
               .log ()
               .event (0,
                       "WORKCLIENT_INVALID_TASK_NULL_JOB",
                       new Object[]{workClientDefinition,
                                    jobId,
                                    taskSummaryId,
                                    taskId,
                                    workUnitId});

      return (false);
    }

    if (wcStatus.getJobId () == null || !wcStatus.getJobId ().equals (jobId))
    {
      Execution.context ()
               .log ()
               .event (0,
                       "WORKCLIENT_INVALID_TASK_MISMATCH_JOB",
                       new Object[]{workClientDefinition,
                                    jobId,
                                    taskSummaryId,
                                    taskId,
                                    workUnitId});

      return (false);
    }

    if (wcStatus.getTaskSummaryId () == null || !wcStatus.getTaskSummaryId ().equals (taskSummaryId))
    {
      Execution.context ()
               .log ()
               .event (0,
                       "WORKCLIENT_INVALID_TASK_MISMATCH_TASKSUMMARY",
                       new Object[]{workClientDefinition,
                                    jobId,
                                    taskSummaryId,
                                    taskId,
                                    workUnitId});

      return (false);
    }

    if (wcStatus.getTaskId () == null || !wcStatus.getTaskId ().equals (taskId))
    {
      Execution.context ()
               .log ()
               .event (0,
                       "WORKCLIENT_INVALID_TASK_MISMATCH_TASK",
                       new Object[]{workClientDefinition,
                                    jobId,
                                    taskSummaryId,
                                    taskId,
                                    workUnitId});

      return (false);
    }

    if (wcStatus.getWorkUnitId () == null || !wcStatus.getWorkUnitId ().equals (workUnitId))
    {
      Execution.context ()
               .log ()
               .event (0,
                       "WORKCLIENT_INVALID_TASK_MISMATCH_workUnit",
                       new Object[]{workClientDefinition,
                                    jobId,
                                    taskSummaryId,
                                    taskId,
                                    workUnitId});

      return (false);
    }

    return (true);
  }

  /**
   * Marks every known client as just seen, which restarts the timeToDie countdown for all of them.
   */
  public synchronized void updateAllWorkClients ()
  {
    Iterator       itWorkClients;
    WorkClientStatus wcStatus;

    for (itWorkClients = workClients.values().iterator ();
         itWorkClients.hasNext ();)
    {
      wcStatus = (WorkClientStatus) itWorkClients.next ();
      wcStatus.updateLastSeen ();
    }
  }

  /**
   * Records new work for a client, creating its entry if absent; all four ids are overwritten, so
   * passing nulls frees the client while still refreshing its last-seen time.
   */
  public synchronized WorkClientStatus updateWorkClient (WorkClientDefinition workClientDefinition, UUID jobId, UUID taskSummaryId, UUID taskId, UUID workUnitId)
  {
    WorkClientStatus wcStatus = (WorkClientStatus) workClients.get (workClientDefinition);

    if (wcStatus == null)
    {
      wcStatus = new WorkClientStatus (workClientDefinition,
                                       null,
                                       null,
                                       null,
                                       null);
      workClients.put (workClientDefinition,
                       wcStatus);
    }

    wcStatus.setJobId (jobId);
    wcStatus.setTaskSummaryId (taskSummaryId);
    wcStatus.setTaskId (taskId);
    wcStatus.setWorkUnitId (workUnitId);
    wcStatus.updateLastSeen ();

    return (wcStatus);
  }

  /**
   * Makes sure an entry exists for the definition and clears its work ids.
   */
  public synchronized void resetWorkClient (WorkClientDefinition workClientDefinition)
  {
    WorkClientStatus wcStatus = (WorkClientStatus) workClients.get (workClientDefinition);

    if (wcStatus == null)
    {
      wcStatus = new WorkClientStatus (workClientDefinition,
                                       null,
                                       null,
                                       null,
                                       null);
    }

    // Removing first makes the map keep the caller's definition object as key; a put on an
    // existing key alone keeps the old key object.
    workClients.remove (workClientDefinition);
    workClients.put (workClientDefinition,
                     wcStatus);

    wcStatus.reset ();
  }

  /**
   * Returns false when the job uses any task definition that no known client allows; e.g. clients
   * allowing {A, B} and a job using {A, C, D} leave {C, D}, giving false and "C ,D" or "D ,C",
   * since HashSet order is not fixed.
   */
  public synchronized boolean canCoverJob (Job job)
  {
    // Cleared on every call, so the names only ever describe the latest job checked.
    taskListStr = "";

    HashSet        allowedTasks      = new HashSet ();
    WorkClientDefinition workClientDefinition;

    for (Iterator it = workClients.keySet().iterator (); it.hasNext ();)
    {
      workClientDefinition = (WorkClientDefinition) it.next ();
      allowedTasks.addAll (workClientDefinition.getAllowedTasks ());
    }

    HashSet taskDefinitions = new HashSet ();
    job.populateDefinitions (taskDefinitions);
    taskDefinitions.removeAll (allowedTasks);

    if (taskDefinitions.size () > 0)
    {
      TaskDefinition current;

      for (Iterator taskDef = taskDefinitions.iterator (); taskDef.hasNext ();)
      {
        current     = (TaskDefinition) taskDef.next ();
        taskListStr = taskListStr + current.getName ();

        if (taskDef.hasNext ())
        {
          taskListStr = taskListStr + " ,";
        }
      }

      return (false);
    }

    return (true);
  }

  /**
   * Returns the names from the last canCoverJob call, or empty text before any call.
   */
  public synchronized String getUnconveredTasksNames ()
  {
    if (taskListStr != null)
    {
      return (taskListStr);
    }

    return ("");
  }

  /**
   * Removes clients not updated within timeToDie; e.g. with timeToDie 60000 a client last seen
   * 90000 ms ago is removed. If its job still exists on the schedule, the work unit it held is
   * failed; otherwise the status is only reset.
   */
  public synchronized void checkForDeadWorkClients (Schedule schedule)
  {
    WorkClientStatus wcStatus;
    Iterator       itWorkClients;
    long           now      = System.currentTimeMillis ();
    UUID taskSummaryId;
    UUID taskId;
    UUID workUnitId;

    for (itWorkClients = workClients.values().iterator ();
         itWorkClients.hasNext ();)
    {
      wcStatus = (WorkClientStatus) itWorkClients.next ();

      if ((now - wcStatus.getLastUpdateTime ()) > timeToDie)
      {
        Execution.context()
                 .log()
                 .event (0,
                         "DEBUG_MESSAGE",
                         "Removing dead workclient: "+wcStatus.getName ());
        UUID jobId = wcStatus.getJobId ();
        taskSummaryId = wcStatus.getTaskSummaryId ();
        taskId    = wcStatus.getTaskId ();
        workUnitId   = wcStatus.getWorkUnitId ();

        try
        {
          Job job = schedule.getJob (jobId);
          if (job != null)
          {
            TaskSummary taskSummary = job.getTaskSummary (taskSummaryId);
            Task task = taskSummary.getTask (taskId);
            /******
             * Force a failure of the work unit the dead workclient
             * was running, with all stat counts set to zero.
             */
            Execution.context ()
                     .log ()
                     .event (0,
                             "DEAD_WORKCLIENT_FORCE_FAILURE",
                             job.getName (),
                             task.getName (),
                             wcStatus.getName ());

            job.updateStatus (new Date (),
                              taskSummaryId,
                              taskId,
                              workUnitId,
                              JobStatus.FAIL,
                              true,
                              0,
                              0,
                              0,
                              0,
                              0,
                              0,
                              0,
                              0,
                              null,
                              0,
                              0,
                              0,
                              0);
          }
          else
          {
            wcStatus.reset ();
          }

          // Reached only when no exception was thrown; after an error the entry stays and is tried
          // again on the next call.
          itWorkClients.remove ();
        }
        catch (Exception ex)
        {
          Execution.context()
                   .log()
                   .event (0,
                           "DEAD_WORKCLIENT_ERROR",
                           ex);
        }
      }
    }
  }

  public synchronized void startLocalWorkclients (int priority)
  {
    // Passes the shared continueFlag, so the local clients can later be woken through
    // notifyLocalWorkclients.
    WorkClient.startLocalWorkclients (continueFlag, priority);
  }

  public synchronized void shutdownLocalWorkclients ()
  {
    WorkClient.shutdownLocalWorkClients ();
  }

  public synchronized void notifyLocalWorkclients ()
  {
    // notifyAll needs the flag's own monitor; without this block it throws
    // IllegalMonitorStateException.
    synchronized (continueFlag)
    {
      continueFlag.notifyAll ();
    }
  }

  /**
   * Reads a whole serialized manager from persistFile and keeps only its map; returns false,
   * leaving workClients unset, when the file cannot be read or restoring fails.
   */
  private boolean restoreFromDisk ()
  {
    ObjectInputStream in         = null;
    boolean           success  = false;

    synchronized (LOCK)
    {
      if (persistFile.canRead ())
      {
        try
        {
          in = new ObjectInputStream (new BufferedInputStream (new FileInputStream (persistFile)));

          WorkClientMgr temp = (WorkClientMgr) in.readObject ();

          workClients = temp.workClients;

          success = true;
        }
        catch (Exception ex)
        {
          // Any failure, including a file holding some other type, closes the stream and deletes
          // the file, so the caller starts empty.
          try
          {
            in.close ();
          }
          catch (Exception cex)
          {
            // Safe to ignore here since we are
            // already restoring to a default state
            // from exception anyway
          }

          in = null;

          /******
           * Something went wrong when trying to restore, so
           * we will delete the persist file.
           */
          persistFile.delete ();
        }
        finally
        {
          // in is nulled after a failure, so this close runs only after a successful read.
          if (in != null)
          {
            try
            {
              in.close ();
            }
            catch (Exception ex)
            {
              // Safe to ignore (already closing)
            }
          }
        }
      }
    }

    return (success);
  }

  public synchronized HashMap getWorkClients ()
  {
    // Returns the live map held by this manager, not a copy.
    return (workClients);
  }

  /**
   * Serializes this whole manager, map included, over the old file contents; errors are not
   * reported, and a file left unreadable is deleted by the next restore that fails on it.
   */
  public synchronized void persistToDisk ()
  {
    ObjectOutputStream out = null;

    synchronized (LOCK)
    {
      try
      {
        out = new ObjectOutputStream (new BufferedOutputStream (new FileOutputStream (persistFile)));

        // Re-enters the monitor this synchronized method already holds.
        synchronized (this)
        {
          out.writeObject (this);
        }
      }
      catch (Exception ex)
      {
        try
        {
          out.close ();
        }
        catch (Exception cex)
        {
          // Safe to ignore, since exception handling
          // will set out to null anyway
        }

        // Nulling the stream stops the finally block from closing it a second time.
        out = null;
      }
      finally
      {
        if (out != null)
        {
          try
          {
            out.close ();
          }
          catch (Exception ex)
          {
            // Safe to ignore (already closing)
          }
        }
      }
    }
  }
}
