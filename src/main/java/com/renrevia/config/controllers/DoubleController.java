/*
 * Parses the value's trimmed string form into a Double. Null or non-numeric input throws
 * unwrapped.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

public class DoubleController
  implements Controller
{

  /**
   * @see com.renrevia.config.Controller#get(java.lang.Object)
   */
  @Override
  public Object get(Object value)
          throws ConfigControllerException
  {
    return Double.valueOf(value.toString().trim());
  }
  
}
