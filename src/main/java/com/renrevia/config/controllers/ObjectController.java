/*
 * Passes the node's value through unchanged, null included.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

/**
 * Simply returns the object itself.
 */
public class ObjectController
  implements Controller
{
  @Override
  public Object get(Object value)
    throws ConfigControllerException
  {
    return value;
  }
}
