package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

public class LongController
  implements Controller
{

  /**
   * @see com.renrevia.config.Controller#get(java.lang.Object)
   */
  @Override
  public Object get(Object value)
          throws ConfigControllerException
  {
    // The trim is done because Long.valueOf rejects surrounding whitespace.
    return Long.valueOf(value.toString().trim());
  }
  
}
