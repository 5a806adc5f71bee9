package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

public class IntegerController
  implements Controller
{
  /**
   * @see com.renrevia.config.Controller#get(java.lang.Object)
   */
  @Override
  public Object get(Object value)
          throws ConfigControllerException
  {
    Integer i = null;
    
    if (value != null)
    {
      String s = value.toString().trim();
      
      try
      {
        // The trim is done because Integer.valueOf rejects surrounding whitespace.
        i = Integer.valueOf(s);
      }
      catch (NumberFormatException nfe)
      {
        // It could be that the number input was too large.
        // If Long can parse it, its too big for an int
        // so tell them what happened
        try 
        {
          // If Long can parse a value that Integer rejects, the value is out of int range.
          // Example: "3000000000".
          Long.parseLong(s);
          throw new ConfigControllerException("EXCEEDED_MAX_INTEGER", nfe);
        } 
        catch (NumberFormatException nfe1)
        {
          // Not a number at all, rethrow the original problem
          throw nfe;
        }
      }
    }
    
    // A null value returns null.
    return i;
  }
}
