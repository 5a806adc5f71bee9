package com.renrevia.config;

import com.renrevia.common.ILogConstants;

import java.util.Map;

/**
  * Controller for with a <EM>Map</EM> valued configuration entry intended to hold a single
  * ASCII <String,String> name pair combination.
  *
  */
public class NamePairsController
  implements Controller, ILogConstants
{

  /** SCCS ID */
  static
  {
    new String("$Id: NamePairsController.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
  }

  //
  //------------ public methods ------------
  //


  /**
     Instantiate an single name value pair.

     @param value Object as a Map with the name stores as a String
        in <CODE>"field-name"</CODE> and
        the value stored as a String in <CODE>"field-value"</CODE>
  */
  public Object get(Object value)
      throws ConfigControllerException
  {
    /* Return value */
    NamePairs namePair = null;

    try
    {
      // Check for a complete configuration

      if (value != null)
      {
        Map values = (Map) value;
        String fieldName = (String)values.get("field-name");
        String fieldValue = (String)values.get("field-value");
        // Missing fields are passed through as null; the "field-name" and "field-value" strings
        // are not checked here.
        namePair = new NamePairs(fieldName, fieldValue);
      }
      else
      {
        throw new IncompleteConfigurationException("NULL_VALUE");
      }

      return namePair;
    }
    catch (Exception ex)
    {
      // The null-value case is wrapped too, so callers only see ConfigControllerException.
      throw new ConfigControllerException(value, ex);
    }
  }

}
