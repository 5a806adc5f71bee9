package com.renrevia.scheduler.job;

import java.util.List;

/*
 * Class for holding the task type
 *    with name, description, and allowed tasks
 */
public class TaskTypeConfig 
{
    /**
     * The string is built and thrown away; loading the class has no other effect.
     */
    static
    {
        new String("$Id: TaskTypeConfig.java 42649 2012-06-18 16:26:55Z dev.user@builds.example $");
    }
    
    /**
     * The allowed tasks list is stored as given, without copying, so later changes by the caller
     * show through here.
     */
    public TaskTypeConfig(String name, String desc, List allowedTasks)
    {
        _name = name;
        _desc = desc;
        _allowedTasks = allowedTasks;
    }
    
    public List getAllowedTasks()
    {
        return _allowedTasks;
    }
    
    /**
     * the name of type assoc w/ this type config 
     * @return the type name
     */
    public String getName()
    {
        return _name;
    }
   
    /**
     * the desc of type assoc w/ this type config 
     * @return the type desc
     */
    public String getDesc()
    {
        return _desc;
    }
    
    String _name;
    String _desc;
    List _allowedTasks;
}
