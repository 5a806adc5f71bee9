/*
 * Turns one configuration map into a JobType, reading the name, description, default task list and
 * disabled flag under the key constants below.
 */
package com.renrevia.scheduler.job;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.log.ILogConstants;

import java.util.List;
import java.util.Map;

/**
 * @see JobType
 */
public class JobTypeController implements Controller,
                                          ILogConstants {

  public final static String NAME_KEY = "name";
  public final static String DESC_KEY = "desc";
  public final static String DEFAULT_TASKS_KEY = "defaultTasks";
  public final static String DISABLED ="disabled";

  static {
    String versionString = "$Id: JobTypeController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $";
    versionString = versionString; // to get rid of compiler warnings
  }

  public Object get(Object value ) throws ConfigControllerException {
    Map values = (Map)value;
    
    //Extract the elements from the map supplied for each JobType    
    String name =( String)values.get( NAME_KEY );                      
    String desc = (String)values.get( DESC_KEY );                   
    List defaultTasks = (List)values.get( DEFAULT_TASKS_KEY ); 
    Object disabledBoolean = values.get( DISABLED);
    boolean disabled = false;
    // A missing disabled entry leaves the type enabled; a present value must be a Boolean, or the
    // cast throws ClassCastException.
    if (disabledBoolean != null) {
      disabled = ((Boolean)disabledBoolean).booleanValue();
    }
    
    // JobType resolves its JobTypeEnum from the name and registers a new one for an unknown name,
    // so any name string is accepted here.
    JobType tasks = new JobType( name, desc, defaultTasks, disabled );
     
    return tasks;
  }
}
