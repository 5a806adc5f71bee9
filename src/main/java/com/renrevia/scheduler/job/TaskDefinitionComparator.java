package com.renrevia.scheduler.job;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 *  Used for sorted collections so that the tasks can be sorted based
 *  on their order in the task manager configuration.
 */
public class TaskDefinitionComparator implements Comparator {

  /*
   *  The task-dependency config entry to find the list of configured tasks so that the 
   *  tasks can be sorted appropriately.
   */
  private final static Key TASK_DEPENDENCY_KEY = new Key("task-dependency");
  
  /**
   * All instances compare equal because the ordering comes only from the shared config.
   */
  public boolean equals(Object other) {
    return (other instanceof TaskDefinitionComparator);
  }
  

  /*
   * The comparison is done according to the place the task appears in the configuration list.
   */
  public int compare(Object l, Object r) {    
    if ((l instanceof TaskDefinition) && (r instanceof TaskDefinition)) {
      TaskDefinition left = (TaskDefinition)l;
      TaskDefinition right = (TaskDefinition)r;
      List taskDependencyList;
      try {
        // The config is read again on every comparison, so a sort reads the order in force at that
        // moment.
        taskDependencyList = (List)Execution.context().config().get( TASK_DEPENDENCY_KEY );
      }
      catch( Exception ex) {
        // If the config cannot be read, every index is -1 and all tasks compare as equal.
        taskDependencyList = Collections.EMPTY_LIST;
      }
      
      // indexOf uses TaskDefinition.equals, so entries match by name. A task missing from the list
      // gets -1 and sorts before every listed task.
      int leftIndex = taskDependencyList.indexOf( left );
      int rightIndex = taskDependencyList.indexOf( right );
      
      if (leftIndex > rightIndex) {
        return 1;
      }
      else if (leftIndex == rightIndex) {
        return 0;
      }
      else if (leftIndex < rightIndex) {
        return -1;
      }
    }
    return -1;
  }
}
