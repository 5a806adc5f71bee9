/*
 * Creates an instance of a configured class. The class comes from a string value, or from a map's
 * `class` entry given as either a name or a Class object. For map values, a public constructor
 * taking a Map receives the whole map; otherwise the public no-argument constructor is used. Any
 * failure, including errors, is wrapped in ConfigControllerException with the value.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.lang.reflect.Constructor;
import java.util.Map;

public class ClassController
  implements Controller
{
  @Override
  public Object get(Object value)
    throws ConfigControllerException
  {
    Object rc=null;
    boolean mObj=false;
    try
    {
      String name;
      Class c=null;
      if (value==null)
      {
        // A null value, or a map without a `class` entry, yields null rather than an error.
        return null;
      }
      else if (value instanceof String)
      {
        name=((String) value).trim();
      }
      else
      {
        try
        {
          Object o=((Map) value).get("class");
          if (o==null)
          {
            return null;
          }
          if (o instanceof String)
          {
            name=(String) o;
            if (name!=null)
            {
              name=name.trim();
            }
            mObj=true;
          }
          else
          {
            // A non-String entry must be a Class; any other type raises ClassCastException and is
            // handled below.
            c=(Class) o;
            name=c.getName();
            mObj=true;
          }
        }
        catch (ClassCastException ex)
        {
          System.out.println(value.getClass());
          System.out.println(((Map) value).get("class").getClass());
          ex.printStackTrace();
          // With no name, `c` stays null and the code reaches `IncompleteConfigurationException`.
          name=null;
        }
      }
      // `Class.forName` is needed only when a name was given rather than a Class object.
      if (c==null&&name!=null)
      {
        c=Class.forName(name);
      }
      if (c!=null)
      {
        Constructor cstr=null;
        // Map-configured classes may take the whole map in their constructor
        if (mObj)
        {
          try
          {
            cstr=c.getConstructor(new Class[]
                                  { java.util.Map.class });
          }
          catch (NoSuchMethodException e)
          {
            cstr=null;
          }
        }
        if (cstr!=null)
        {
          rc=cstr.newInstance(new Object[]
                              { value });
          return rc;
        }
        // Reached for string values, and for maps whose class has no public Map constructor.
        rc=c.newInstance();
        return rc;
      }
      else
      {
        throw new IncompleteConfigurationException();
      }
    }
    catch (Throwable e)
    {
      // Catching Throwable also wraps errors such as `ExceptionInInitializerError` from class
      // loading.
      throw new ConfigControllerException(value, e);
    }
  }
}
