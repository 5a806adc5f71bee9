/*
 * Builds a WorkClientDefinition bean from a configuration properties map, reading name, location,
 * status timer, distributed flag, instances and allowed tasks, and wraps any failure inside the
 * try, including a value of the wrong type, in a ConfigControllerException.
 */
package com.renrevia.scheduler.workclient;

import com.renrevia.config.AbstractController;
import com.renrevia.config.ConfigControllerException;

import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class WorkClientDefinitionController extends AbstractController
{
  static
  {
    new String ("$Id: WorkClientDefinitionController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $");
  }

  @Override
  public Object get (Object p)
    throws ConfigControllerException
  {
    WorkClientDefinition workClientDefinition = new WorkClientDefinition ();
    // The argument must be a Map; any other type fails here, outside the try, with a
    // ClassCastException that is not wrapped.
    Map properties = (Map) p;

    try
    {
      /******
       * Get the configuration from the properties object.
       */
      String  name = returnString ((String) properties.get ("name"));
      String  location = returnString ((String) properties.get ("location"));
      int     workclientStatusTimer = returnInt ((Integer) properties.get ("workclientStatusTimer"));
      boolean distributed = returnBoolean ((Boolean) properties.get ("distributed"));
      List    instances = returnList ((List) properties.get ("instances"));
      List    allowedTasks = returnList ((List) properties.get ("allowedTasks"));

      /******
       * Set the values on the WorkClientDefinition bean.
       */
      workClientDefinition.setName (name);
      workClientDefinition.setLocation (location);
      // A timer of zero or less is not passed on, so the bean keeps whatever timer it already has.
      if (workclientStatusTimer > 0) workClientDefinition.setWorkClientStatusTimer (new Integer (workclientStatusTimer));
      workClientDefinition.setDistributed (distributed);
      workClientDefinition.setInstances (instances);
      // The allowed tasks are copied into a HashSet, so duplicate entries in the list collapse to
      // one.
      workClientDefinition.setAllowedTasks (new HashSet (allowedTasks));
    }
    catch (Exception ex)
    {
      throw new ConfigControllerException (ex);
    }

    return workClientDefinition;
  }
}
