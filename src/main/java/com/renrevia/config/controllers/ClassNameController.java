/*
 * Resolves a trimmed class name to its Class without instantiating it; a null or blank value
 * yields null.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

public class ClassNameController
  implements Controller
{
  @Override
  public Object get(Object value)
    throws ConfigControllerException
  {
    Class rc=null;
    try
    {
      // A non-String value fails this cast, and the exception is wrapped below.
      String name=(String) value;
      if (name!=null&&(name=name.trim()).length()>0)
      {
        rc=Class.forName(name.trim());
        if (rc==null) throw new ClassNotFoundException(name);
      }
      return rc;
    }
    catch (Exception e)
    {
      throw new ConfigControllerException(value, e);
    }
  }
}
