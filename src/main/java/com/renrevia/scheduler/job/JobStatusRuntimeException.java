/*
 * Unchecked error raised when a JobStatus transition is refused; its message names the current
 * status and the rejected target.
 */
package com.renrevia.scheduler.job;

import com.renrevia.infra.RenreviaRuntimeException;

public class JobStatusRuntimeException extends RenreviaRuntimeException {

  private static final long serialVersionUID = 8100L;

  public JobStatusRuntimeException(JobStatus current, JobStatus invalid) {
    super("INVALID JOBSTATUS FROM: " + current.getName() + " TO: " + invalid.getName ());
  }
}
