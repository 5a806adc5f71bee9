package com.renrevia.scheduler.job;

import com.renrevia.scheduler.SchedulerRuntimeException;

import java.io.Serializable;
import java.util.List;

/**
 * Represents a job class or category from the caller's perspective.  
 * This class also defines the default set of tasks that a job of this class will run.
 * A job class may be disabled because:
 * 1) It has no tasks associated in the job class definition
 * 2) It has tasks, but none of those tasks are defined elsewhere
 */
public class JobType implements Serializable {

  private static final long serialVersionUID = 8100L;

  static {
    String versionString = "$Id: JobType.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
    versionString = versionString; // to get rid of compiler warnings
  }

  private String name;
  private String desc;
  /**
   * Stored as given, not copied, so the caller and this object share the list.
   */
  private List defaultTasks;
  private JobTypeEnum type;
  private boolean disabled = false;  // disabled or not (if no tasks are defined for the class)
  
  /**
   * The name also selects the JobTypeEnum. getJobTypeEnum registers unknown names, so the check
   * below only fires if that lookup returns null.
   */
  public JobType(String name, String desc, List defaultTasks, boolean disabled ) {
    this.name = name;                      
    this.desc = desc;                   
    this.defaultTasks = defaultTasks; 
    this.disabled = disabled;
    this.type = JobTypeEnum.getJobTypeEnum(name);
        
    if (this.type == null) {
        throw new SchedulerRuntimeException("INVALID_JOB_TYPE_ENUM");
    }
  }

  public List getDefaultTasks() {
    return defaultTasks;
  }

  public String getName() {
    return name;
  }

  public String getDesc() {
    return desc;
  }

  public boolean isDisabled() {
    return disabled;
  }
  
  public JobTypeEnum getType() {
    return type;
  }

}
