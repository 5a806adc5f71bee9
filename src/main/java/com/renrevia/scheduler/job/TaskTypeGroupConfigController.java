/*
 * Builds a TaskTypeGroupConfig from a configuration map: get reads the name, description, allowed
 * task types and disabled flag stored under the four keys declared at the end of the class,
 * filling defaults for the last two.
 */
package com.renrevia.scheduler.job;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.log.ILogConstants;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TaskTypeGroupConfigController implements Controller, ILogConstants 
{
    static
    {
        new String("$Id: TaskTypeGroupConfigController.java 42649 2012-06-18 16:26:55Z dev.user@builds.example $");
    }
    
    @Override
    public Object get( Object value) throws ConfigControllerException
    {
        Map values = (Map)value;
        String   name     = (String)values.get( NAME_KEY );
        String   desc     = (String)values.get( DESC_KEY );
        List allowedTaskTypes = (List)values.get( ALLOWED_TASK_TYPES_KEY );
        Object disabledBoolean = values.get(DISABLED);
        boolean disabled = false;
        // An absent disabled entry means the group is enabled. A present entry must be a Boolean,
        // because it is cast and unboxed, so any other type fails here.
        if(disabledBoolean != null)
            disabled = (Boolean)disabledBoolean;
        // A missing allowed-types list becomes an empty list, so groups built here never carry a
        // null list, unlike the allowed list of TaskTypeConfig.
        if( allowedTaskTypes == null )
            allowedTaskTypes = new ArrayList();
        TaskTypeGroupConfig group = new TaskTypeGroupConfig(name, desc, allowedTaskTypes, disabled);
        
        return group;
    }
   
    public static final String NAME_KEY = "name";
    public static final String DESC_KEY = "desc";
    public static final String ALLOWED_TASK_TYPES_KEY = "allowedTaskTypes";
    public static final String DISABLED = "disabled";
    
}
