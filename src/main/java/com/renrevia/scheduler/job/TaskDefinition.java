/*
 * Holds the configured description of one task: its names, runner class, parameter list and
 * behaviour flags, all set once in the constructor. Identity is the task name alone, which is what
 * lets lists of definitions, such as the configured task-dependency list, find an entry by name
 * with indexOf or contains.
 */
package com.renrevia.scheduler.job;

import java.io.Serializable;
import java.util.List;

/**
* Defines a task that can be loaded within the core task manager
*/
public class TaskDefinition implements Serializable {


  static {
    String versionString = "$Id: TaskDefinition.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
    versionString = versionString;
  }

  private static final long serialVersionUID = 8100L;

  private String name;
  private String shortName;
  private String description;  
  private Class taskClass;  
  private List paramList;
  private boolean distributable;
  private boolean needsCollection;
  private boolean isCollectionMaintWCAllowed;
  private boolean isCustomTask;
  private boolean isSubcollection;
  private boolean resetOnFail;

  /**
   * The boolean arguments come in a different order from the fields: isCollectionMaintWCAllowed
   * precedes customTask and isSubcollection, with needsCollection second to last, so callers must
   * follow this signature exactly.
   */
  public TaskDefinition( String taskName, String shortName, String description, Class taskClass, List paramList,
                         boolean distributable, boolean isCollectionMaintWCAllowed, boolean customTask, 
                         boolean isSubcollection, boolean needsCollection, boolean resetOnFail  ) {
    this.name = taskName;
    this.shortName = shortName;
    this.description = description;
    this.taskClass = taskClass;
    this.paramList = paramList;
    this.distributable = distributable;  
    this.needsCollection = needsCollection;
    this.isCollectionMaintWCAllowed = isCollectionMaintWCAllowed;
    this.isCustomTask = customTask;
    this.isSubcollection = isSubcollection;
    this.resetOnFail = resetOnFail;
  }

  public String getName() {
    return name;
  } 
  
  public String getShortName() {
    return shortName;
  }
  
  public String getDescription() {
    // The field is replaced with an empty string on first read, so this getter never returns null
    // even when none was configured.
    if (description == null) {
      description = "";
    }
    return description;
  }  
  
  public Class getTaskClass() {
    return taskClass;
  }
  
  public List getParamList() {
    return paramList;
  }
  
  public boolean isDistributable() {
    return distributable;
  }
    
  public boolean needsCollection() {
    return needsCollection;
  }
  
  public boolean isCollectionMaintWCAllowed() {
    return isCollectionMaintWCAllowed;
  }
  
  public boolean isCustomTask() {
    return isCustomTask;
  }  
  
  public boolean isSubcollection() {
    return isSubcollection;
  }
  
  public boolean resetOnFail() {
    return resetOnFail;
  }
  
  /**
   * Hashing on the name alone matches equals; a null name makes both methods throw
   * NullPointerException, so every definition needs a name.
   */
  public int hashCode() {
    return this.getName().hashCode();
  }

  /**
   * Two definitions with the same name are equal even if their classes, parameters or flags
   * differ.
   */
  public boolean equals(Object r) {
    boolean equalCheck = false;
    
    if (!(r instanceof TaskDefinition)) {
      return equalCheck;
    }
    
    TaskDefinition right = (TaskDefinition) r;
    
    return this.getName().equals( right.getName() );    
        
  }
  
}
