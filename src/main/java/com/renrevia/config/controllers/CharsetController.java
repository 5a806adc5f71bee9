/*
 * Turns a configured string into a `java.nio` Charset looked up by its trimmed name.
 */
package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;

import java.nio.charset.Charset;

public class CharsetController
  implements Controller, IContentLogConstants, IContentConfigConstants
{

  static
  {
    new String("$Id: CharsetController.java 42649 2012-06-18 16:26:55Z developer@build.example $");
  }

  /**
   * @see com.renrevia.config.Controller#get(java.lang.Object)
   */
  @Override
  public Object get(Object value)
          throws ConfigControllerException
  {
    Charset config = null;

    try
    {
      String tmp;

      // A null value raises `IncompleteConfigurationException`; the catch below wraps it like any
      // other failure.
      if (value == null)
      {
        throw new IncompleteConfigurationException("NULL_VALUE");
      }

      tmp = (String)value;

      config = Charset.forName(tmp.trim());

      return config;
    }
    catch (Exception ex)
    {
      // A non-String value (ClassCastException) and an illegal or unsupported charset name all end
      // up here, wrapped together with the offending value.
      throw new ConfigControllerException(value, ex);
    }
  }
}
