/*
 * Holds one work client's definition, the ids of the work it is running and the time it was last
 * heard from, so WorkClientMgr can track it and age it out.
 */
package com.renrevia.scheduler.workclient;

import java.io.Serializable;
import java.util.Set;
import java.util.UUID;

public class WorkClientStatus
  implements Serializable
{
  private static final long serialVersionUID = 8100L;

  private WorkClientDefinition definition;
  private UUID              jobId;
  private UUID              taskSummaryId;
  private UUID              taskId;
  private UUID              workUnitId;
  /**
   * Milliseconds since the epoch, as returned by System.currentTimeMillis.
   */
  private long              lastUpdateTime   = 0l;

  public WorkClientStatus (WorkClientDefinition definition, UUID jobId, UUID taskSummaryId, UUID taskId, UUID workUnitId)
  {
    this.definition     = definition;
    this.jobId          = jobId;
    this.taskSummaryId  = taskSummaryId;
    this.taskId         = taskId;
    this.workUnitId     = workUnitId;
    // A new status counts as just seen, so it gets a full timeToDie period before being treated as
    // dead.
    this.lastUpdateTime = System.currentTimeMillis ();
  }

  public WorkClientDefinition getDefinition ()
  {
    return (definition);
  }

  /**
   * Compares the stored definition with the argument using the stored definition's equals.
   */
  public boolean isAssigned (WorkClientDefinition definition)
  {
    return (this.definition.equals (definition));
  }

  public Set getAllowedTasks ()
  {
    return (definition.getAllowedTasks ());
  }

  public String getName ()
  {
    return (definition.getName ());
  }

  public UUID getJobId ()
  {
    return (jobId);
  }

  public void setJobId (UUID jobId)
  {
    this.jobId = jobId;
  }

  public UUID getTaskSummaryId ()
  {
    return (taskSummaryId);
  }

  public void setTaskSummaryId (UUID taskSummaryId)
  {
    this.taskSummaryId = taskSummaryId;
  }

  public UUID getTaskId ()
  {
    return (taskId);
  }

  public void setTaskId (UUID taskId)
  {
    this.taskId = taskId;
  }

  public UUID getWorkUnitId ()
  {
    return (workUnitId);
  }

  public void setWorkUnitId (UUID workUnitId)
  {
    this.workUnitId = workUnitId;
  }

  public synchronized long getLastUpdateTime ()
  {
    return (lastUpdateTime);
  }

  public synchronized void updateLastSeen ()
  {
    this.lastUpdateTime = System.currentTimeMillis ();
  }

  /**
   * Reset the job, task, and work unit id's.
   */
  public synchronized void reset ()
  {
    setJobId (null);
    setTaskId (null);
    setWorkUnitId (null);

    // Resetting also refreshes the last-seen time, so a freed client starts a fresh countdown.
    updateLastSeen ();
  }
}
