package com.renrevia.scheduler.job;

import java.util.List;

/*
 * Class for holding the group info
 *    with name, description, allowed task types and disabled flag
 */
public class TaskTypeGroupConfig 
{
    static
    {
        new String("$Id: TaskTypeGroupConfig.java 42649 2012-06-18 16:26:55Z dev.user@builds.example $");
    }
    
    /**
     * The disabled flag passed in overrides the field's default of false.
     */
    public TaskTypeGroupConfig(String name, String desc, List allowedTaskTypes, boolean disabled)
    {
        _name = name;
        _desc = desc;
        _allowedTaskTypes = allowedTaskTypes;
        this.disabled = disabled;
    }
    
    public List getAllowedTaskTypes()
    {
        return _allowedTaskTypes;
    }
    
    /**
     * the name of group assoc w/ this group config 
     * @return the group name
     */
    public String getName()
    {
        return _name;
    }
   
    /**
     * the desc of group assoc w/ this group config 
     * @return the group desc
     */
    public String getDesc()
    {
        return _desc;
    }
    
    public boolean isDisabled()
    {
        return disabled;
    }
    
    String _name;
    String _desc;
    List _allowedTaskTypes;
    private boolean disabled = false;
    
}
