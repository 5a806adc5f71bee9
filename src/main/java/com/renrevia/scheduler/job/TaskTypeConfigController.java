/*
 * Builds a TaskTypeConfig from a configuration map: get casts its argument to a Map and reads the
 * name, description and allowed-task list stored under the three keys declared at the end of the
 * class.
 */
package com.renrevia.scheduler.job;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.log.ILogConstants;

import java.util.List;
import java.util.Map;

public class TaskTypeConfigController implements Controller, ILogConstants
{
    static
    {
        new String("$Id: TaskTypeConfigController.java 42649 2012-06-18 16:26:55Z dev.user@builds.example $");
    }
    
    @Override
    public Object get( Object value) throws ConfigControllerException
    {
        // A non-Map argument fails this cast with a ClassCastException. No defaults are applied,
        // so a missing key leaves the matching field null.
        Map values = (Map)value;
        String   name     = (String)values.get(  NAME_KEY );
        String   desc     = (String)values.get(  DESC_KEY );
        List allowedTasks = (List)values.get(ALLOWEDTASKS_KEY);
        TaskTypeConfig taskType = new TaskTypeConfig(name,desc,allowedTasks);
        return taskType;
    }
   
    public static final String NAME_KEY = "name";
    public static final String DESC_KEY = "desc";
    public static final String ALLOWEDTASKS_KEY = "allowedTasks";
}
