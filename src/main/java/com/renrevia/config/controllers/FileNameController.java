package com.renrevia.config.controllers;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.ConfigValidationException;
import com.renrevia.config.ValidatingController;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * The file name controller takes a file name from the configuration.
 * Validation checks that the file exists and returns a File object for it;
 * get returns the raw file name as a string.
 */
public class FileNameController
  implements ValidatingController
{

  /**
   * @see com.renrevia.config.Controller#get(java.lang.Object)
   */
  @Override
  public Object get(Object value)
          throws ConfigControllerException
  {
    // get only turns the value into a string and does not check that the file exists.
    return (value==null)? null : value.toString();
  }

  /**
   * @see com.renrevia.config.ValidatingController#validate(java.lang.Object)
   */
  @Override
  public Object validate(Object value)
                  throws ConfigValidationException
  {
    File f = null;
    
    try
    {
      // The name is trimmed first. Both a null value and a value that is not a String end up
      // inside ConfigValidationException.
      f = new File(((String)value).trim());
      
      if (!f.exists())
      {
        throw new FileNotFoundException("File "+f.getPath()+" does not exist.");
      }
      
      // The validated result is a File, while get returns the name as a String.
      return f;
    }
    catch (Exception ex)
    {
      throw new ConfigValidationException(value, ex);
    }
  }
}
