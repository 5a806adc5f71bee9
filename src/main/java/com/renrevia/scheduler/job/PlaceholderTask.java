/*
 * Task runner that does no real work: it logs a debug event and marks the passed TaskStatus
 * successful, and it declares no command-line options.
 */
package com.renrevia.scheduler.job;

import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;

import org.apache.commons.cli.Options;

public class PlaceholderTask implements ITaskRunner, ILogConstants {

  static {
    String versionString = "$Id: PlaceholderTask.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
    versionString = versionString; // to get rid of compiler warnings
  }

  private static final long serialVersionUID = 8100L;

  public PlaceholderTask() {
  }

  public void run(TaskStatus status, String[] args) throws Exception {
    Execution.context().log().event(LOG_EVENT, "DEBUG_MESSAGE", "PLACEHOLDER TASK ONLY");
    status.setSuccess();
  }

  public Options getTaskOptions() {
    // An empty Options set makes TaskOptions.formatAny produce an empty usage string for this
    // task.
    return new Options();
  }

}
