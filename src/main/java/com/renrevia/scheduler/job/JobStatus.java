/*
 * Defines the scheduler's job states as named IQEnum values, with an is* predicate for each and a
 * static set* function that takes the current status and returns the next one. updateStatus is the
 * entry point: it picks the set* function matching the requested status, and each function either
 * returns the target, keeps the current status, or throws JobStatusRuntimeException. Callers must
 * store the returned value, since the statuses themselves are never changed.
 */
package com.renrevia.scheduler.job;

import com.renrevia.util.IQEnum;

import java.io.Serializable;

/**
 * Contains the scheduler's definition of a job state.
 */
public class JobStatus extends IQEnum implements Serializable {

  private static final long serialVersionUID = 8100L;

  static {
    String versionString = "$Id: JobStatus.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
    versionString = versionString; // to get rid of compiler warnings
  }

  public static final JobStatus NONE = add("None");
  public static final JobStatus PENDING = add("Pending");
  public static final JobStatus RUNNING = add("Running");
  public static final JobStatus SUCCESS = add("Success");
  public static final JobStatus INTERRUPTED_FAIL = add("Interrupted");
  public static final JobStatus FAIL = add("Fail");

  private static JobStatus add(String name) {
    return (JobStatus) add(JobStatus.class, name);
  }

  /**
   * Looks the name up first; an unregistered name is added as a new status and returned, so this
   * call never returns null.
   */
  public static JobStatus getJobStatus(String name) {
    JobStatus jobStatus = (JobStatus) decode(JobStatus.class, name);
    if (jobStatus == null) {
      return add(name);
    }
    else {
      return jobStatus;
    }
  }

  public boolean isNone() {
    return equals(NONE);
  }

  public static JobStatus setNone(JobStatus currentStatus) {
    return NONE;
  }

  public boolean isPending() {
    return equals(PENDING);
  }

  public static JobStatus setPending(JobStatus currentStatus) {
    // PENDING is reachable only from NONE or PENDING; from RUNNING, SUCCESS or either failure it
    // throws.
    if (!(currentStatus.isNone() || currentStatus.isPending())) {
      throw new JobStatusRuntimeException(currentStatus, PENDING);
    }
    else {
      return PENDING;
    }
  }

  public boolean isRunning() {
    return equals(RUNNING);
  }

  public static JobStatus setRunning(JobStatus currentStatus) {
    // Unlike setPending, a rejected move here does not throw: from SUCCESS, FAIL or
    // INTERRUPTED_FAIL the current status comes back unchanged.
    if (currentStatus.isNone() || currentStatus.isPending() || currentStatus.isRunning()) {
      return RUNNING;
    }
    else {
      return currentStatus;
    }
  }

  public boolean isSuccess() {
    return equals(SUCCESS);
  }

  public static JobStatus setSuccess(JobStatus currentStatus) {
    // Only the failed states are checked: INTERRUPTED_FAIL is kept, plain FAIL throws, and every
    // other status, including NONE and PENDING, becomes SUCCESS.
    if (currentStatus.isFailed() && !currentStatus.isSuccess()) {
      if (currentStatus.isInterrupted()) {
        return currentStatus;
      }
      else {
        throw new JobStatusRuntimeException(currentStatus, SUCCESS);
      }
    }
    else {
      return SUCCESS;
    }
  }

  public boolean isInterrupted() {
    return equals(INTERRUPTED_FAIL);
  }

  public static JobStatus setInterrupted(JobStatus currentStatus) {
    return INTERRUPTED_FAIL;
  }

  public boolean isFailed() {
    // Counting INTERRUPTED_FAIL as failed is what lets setSuccess keep an interruption instead of
    // overwriting it.
    return equals(FAIL) || equals(INTERRUPTED_FAIL);
  }

  public static JobStatus setFailed(JobStatus currentStatus) {
    return FAIL;
  }

  /**
   * Example: updateStatus(false, RUNNING, SUCCESS) returns RUNNING, updateStatus(true, RUNNING,
   * SUCCESS) returns SUCCESS, and updateStatus(true, FAIL, SUCCESS) throws; NONE, INTERRUPTED_FAIL
   * and FAIL are applied whatever the current status.
   */
  public static JobStatus updateStatus(boolean isComplete, JobStatus currentStatus, JobStatus newStatus) {
    if (newStatus.isNone()) {
      return JobStatus.setNone(currentStatus);
    }
    else if (newStatus.isPending()) {
      return JobStatus.setPending(currentStatus);
    }
    else if (newStatus.isRunning()) {
      return JobStatus.setRunning(currentStatus);
    }
    else if (newStatus.isSuccess()) {
      // SUCCESS is only applied once complete; otherwise the current status is kept
      if (isComplete) {
        return JobStatus.setSuccess(currentStatus);
      }
      else {
        return currentStatus;
      }
    }
    else if (newStatus.isInterrupted()) {
      // Interrupted is final for new status
      return JobStatus.setInterrupted(currentStatus);
    }
    else {
      // FAIL is final
      return JobStatus.setFailed(currentStatus);
    }
  }

  /**
   * Returning the registered name makes the printed form match the string getJobStatus accepts.
   */
  public String toString() {
    return getName();
  }
}
