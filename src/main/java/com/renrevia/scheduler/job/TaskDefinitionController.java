/*
 * Builds a TaskDefinition from the configuration map for one task, reading each value under the
 * key constants below. Strings and flags pass through the inherited returnString and returnBoolean
 * helpers; the task class must already be a Class object, and the parameter list is copied before
 * the definition is built.
 */
package com.renrevia.scheduler.job;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.log.ILogConstants;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Controls a Task definition bean
 */
public class TaskDefinitionController extends AggregateIdAwareController 
                                      implements Controller, ILogConstants {

  /**
   * Some keys differ from the matching getters: distributable is read from "distribute",
   * collection maintenance from "collectionMaintWC" and resetOnFail from "resetOnFailure".
   */
  public final static String NAME_KEY = "name";
  public final static String SHORT_NAME_KEY = "shortName";
  public final static String DESCRIPTION_KEY = "description";
  public final static String TASK_CLASS_KEY = "taskClass";  
  public final static String PARAMETERS_KEY = "parameters";
  public final static String DISTRIBUTABLE_KEY = "distribute";
  public final static String COLLECTION_KEY = "needsCollection";
  public final static String COLLECTION_MAINT_KEY = "collectionMaintWC";
  public final static String CUSTOM_TASK_KEY = "customTask";
  public final static String SUBCOLLECTION_KEY = "subcollection";
  public final static String RESETONFAIL_KEY = "resetOnFailure";

 
  static {
    String versionString = "$Id: TaskDefinitionController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
    versionString = versionString;
  }

  /* (non-Javadoc)
   * @see com.renrevia.config.AggregateIdAwareController#get(java.lang.String, java.lang.Object)
   */
  public Object get(String keyName,Object value) throws ConfigControllerException {
    
    //Extract the elements from the map supplied for that configured task
    Map values = (Map)value;
    
    String name = returnString( (String)values.get(NAME_KEY) );   
    String shortName = returnString( (String)values.get(SHORT_NAME_KEY ));
    String description = returnString( (String)values.get(DESCRIPTION_KEY ));
    // The map must hold a Class instance here, not a class name; any other type makes this cast
    // throw ClassCastException.
    Class taskClass = (Class)values.get(TASK_CLASS_KEY);
    List parameters = (List)values.get(PARAMETERS_KEY);
    boolean distribute = returnBoolean((Boolean)values.get(DISTRIBUTABLE_KEY));
    boolean needsCollection = returnBoolean((Boolean)values.get(COLLECTION_KEY));
    boolean collMaintWC = returnBoolean((Boolean)values.get(COLLECTION_MAINT_KEY));
    boolean customTask = returnBoolean( (Boolean)values.get(CUSTOM_TASK_KEY) );
    boolean subcollection = returnBoolean( (Boolean) values.get(SUBCOLLECTION_KEY) );
    boolean resetOnFailure = returnBoolean( (Boolean) values.get(RESETONFAIL_KEY) );
    
    // A missing parameters entry becomes the shared immutable empty list; otherwise a new
    // ArrayList copy is taken, so later changes to the configured list do not reach the
    // definition.
    List params = null;
    if (parameters == null) {
      params = Collections.EMPTY_LIST;
    }
    else {
      params = new ArrayList( parameters );
    }
    
    // Arguments follow the constructor's order, with collMaintWC before customTask and
    // needsCollection after subcollection; swapping any two booleans would compile but set the
    // wrong flags.
    TaskDefinition task = new TaskDefinition( name, shortName, description, 
                                              taskClass, params, distribute, 
                                              collMaintWC, customTask, 
                                              subcollection, needsCollection, 
                                              resetOnFailure);
     
    return task;
  }
}
