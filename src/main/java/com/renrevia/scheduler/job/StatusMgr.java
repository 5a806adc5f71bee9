package com.renrevia.scheduler.job;

import com.renrevia.log.ILogConstants;

import gnu.trove.TObjectLongHashMap;

import java.io.Serializable;
import java.util.HashMap;

/**
 * Holds the status of the tasks working on the various collections.
 */
public class StatusMgr implements ILogConstants, Serializable {

  private static final long serialVersionUID = 8100L;

  static {
    String versionString = "$Id: StatusMgr.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
    versionString = versionString; // to get rid of compiler warnings
  }

  /**
   * holds the status for each of the tasks working on various collections 
   *  e.g. <String taskName, HashMap< String collectionName, TaskStatus taskStatus>>
   */
  protected HashMap tskWCStatMap;

  /**
   * holds overall status (Success and fail) keyed by taskNames
   * e.g. <String taskName, TaskStatus overallStatus>
   */
  protected HashMap taskOverallStatus;

  /**
   *keeps track of the start time of the task 
   */
  protected TObjectLongHashMap taskStartTime;

  /**
   * how long a task/collections tasks should take to complete
   */
  protected TObjectLongHashMap taskDuration;

  /**
   * durations from the previous run
   */
  protected TObjectLongHashMap taskPreviousDuration;

  /**
   * True when running, false otherwise
   */
  protected boolean isRunning;
  
  /**
   * Start times and durations are keyed per task or collection, and the status maps start empty.
   */
  public StatusMgr() {
    tskWCStatMap = new HashMap();
    taskOverallStatus = new HashMap();
    taskStartTime = new TObjectLongHashMap();
    taskDuration = new TObjectLongHashMap();
    // Unlike the other maps, previous durations start as null, so readers must check for null
    // before use.
    taskPreviousDuration = null;
    isRunning = false;    
  }
  
}
