/*
 * Carries the scheduler's answer to a work client: the job, task summary, task and work unit ids
 * with the job name and task to run, plus flags for new configuration, interruption, progress,
 * test mode and collection, and an optional delegate event. Every accessor is synchronized on the
 * response, so one thread can fill it in while another reads it.
 */
package com.renrevia.scheduler.workclient;

import com.renrevia.event.EventInstance;
import com.renrevia.scheduler.job.Task;

import java.io.Serializable;
import java.util.UUID;

public class WorkClientResponse implements Serializable
{
  static
  {
    new String ("$Id: WorkClientResponse.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
  }

  private static final long serialVersionUID = 8100L;

  /**
   * All ids start null and are changed only through their setters.
   */
  private UUID              jobId            = null;
  private UUID              taskSummaryId    = null;
  private UUID              taskId           = null;
  private UUID              workUnitId       = null;
  private String               jobName          = null;
  private Task                 task             = null;
  private boolean              hasNewConfig     = false;
  private String               configId         = null;
  private String               newConfig        = null;
  private boolean              interruptTask    = false;
  private boolean              inProgress       = false;
  private boolean              isTestMode       = false;
  /**
   * Stays 0 unless setTestModeCount is called; it is kept apart from the isTestMode flag.
   */
  private int                  testModeCount    = 0;
  private boolean              needsCollection  = false;
  private EventInstance            taskDelegateEvent = null;

  public synchronized UUID getJobId ()
  {
    return (jobId);
  }

  public synchronized void setJobId (UUID jobId)
  {
    this.jobId = jobId;
  }

  public synchronized UUID getTaskSummaryId ()
  {
    return (taskSummaryId);
  }

  public synchronized void setTaskSummaryId (UUID taskSummaryId)
  {
    this.taskSummaryId = taskSummaryId;
  }

  public synchronized UUID getTaskId ()
  {
    return (taskId);
  }

  public synchronized void setTaskId (UUID taskId)
  {
    this.taskId = taskId;
  }

  public synchronized UUID getWorkUnitId ()
  {
    return (workUnitId);
  }

  public synchronized void setWorkUnitId (UUID workUnitId)
  {
    this.workUnitId = workUnitId;
  }

  public synchronized String getJobName ()
  {
    return (jobName);
  }

  public synchronized void setJobName (String jobName)
  {
    this.jobName = jobName;
  }

  public synchronized Task getTask ()
  {
    return (task);
  }

  public synchronized void setTask (Task task)
  {
    this.task = task;
  }

  /**
   * A response counts as carrying work only once a task is set; the ids alone do not count.
   */
  public synchronized boolean hasWork ()
  {
    return (task != null);
  }

  public synchronized boolean hasNewConfig ()
  {
    return (hasNewConfig);
  }

  public synchronized String getConfigId ()
  {
    return (configId);
  }

  public synchronized void setConfigId (String configId)
  {
    this.configId = configId;
  }

  public synchronized String getConfig ()
  {
    return (newConfig);
  }

  /**
   * Setting a config, even a null one, also raises hasNewConfig, and nothing here lowers it again.
   */
  public synchronized void setConfig (String newConfig)
  {
    this.hasNewConfig = true;
    this.newConfig    = newConfig;
  }

  public synchronized boolean shouldInterrupt ()
  {
    return (interruptTask);
  }

  /**
   * One-way flag: once raised it stays true for the life of this response.
   */
  public synchronized void setInterrupt ()
  {
    this.interruptTask = true;
  }

  public synchronized boolean inProgress ()
  {
    return (inProgress);
  }

  /**
   * Like the interrupt flag, this can only be raised, never cleared.
   */
  public synchronized void setInProgress ()
  {
    this.inProgress = true;
  }

  public synchronized boolean isTestMode ()
  {
    return (isTestMode);
  }
  public synchronized void setTestMode (boolean flag)
  {
    this.isTestMode = flag;
  }

  public synchronized int getTestModeCount ()
  {
    return (testModeCount);
  }
  public synchronized void setTestModeCount (int count)
  {
    this.testModeCount = count;
  }

  public synchronized boolean needsCollection ()
  {
    return (needsCollection);
  }
  public synchronized void setNeedsCollection (boolean flag)
  {
    this.needsCollection = flag;
  }

  public synchronized EventInstance getTaskDelegateEvent ()
  {
    return (taskDelegateEvent);
  }

  public synchronized void setTaskDelegateEvent (EventInstance taskDelegateEvent)
  {
    this.taskDelegateEvent = taskDelegateEvent;
  }
}
