/*
 * Converts a trimmed config string into a java.net.URL, and any failure leaves as a
 * ConfigControllerException holding the untrimmed input value.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.net.URL;

public class URLController
  implements Controller
{
  @Override
  public Object get(Object value)
    throws ConfigControllerException
  {
    try
    {
      String spec=(String) value;
      if (spec==null || (spec=spec.trim()).length()==0)
      {
        // This is thrown inside the try, so the catch below wraps a null or blank value too.
        throw new IncompleteConfigurationException(spec);
      }
      // A malformed URL is wrapped by the catch.
      return new URL(spec);
    }
    catch (Exception e)
    {
      throw new ConfigControllerException(value, e);
    }
  }
}
