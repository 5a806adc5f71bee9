package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.regex.Pattern;

/**
 * A regular expression setting compiled to a java.util.regex.Pattern (e.g.
 * ui.pdfHighlighting.disabledUserAgents, read by request.UIConfigController).
 */
public class PatternController
  implements Controller
{
  @Override
  public Object get(Object value)
    throws ConfigControllerException
  {
    try
    {
      // The text is trimmed first, so leading or trailing blanks in the pattern are lost; a syntax
      // error is wrapped as a config error.
      return value == null ? null : Pattern.compile(value.toString().trim());
    }
    catch (RuntimeException ex)
    {
      throw new ConfigControllerException(value, ex);
    }
  }
}
