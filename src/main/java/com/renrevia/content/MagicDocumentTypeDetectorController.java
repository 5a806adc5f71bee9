/*
 * Builds a MagicDocumentTypeDetector from a configuration Map. A null value, a value that is not a
 * Map, or any failure while building is rethrown as ConfigControllerException carrying the
 * original value.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 * Implementation of Controller for MagicDocumentTypeDetector instances.
 */
public class
MagicDocumentTypeDetectorController
  implements Controller, IContentLogConstants
{
  static { // "static initializer" block
    new String( "$Id: MagicDocumentTypeDetectorController.java 42649 2012-06-18 16:26:55Z dev@vendor.example $" );
  }

  public
  Object get( Object value )
    throws ConfigControllerException
  {
    MagicDocumentTypeDetector config = null;
    try
    {
      if( value == null ) {
        throw new IncompleteConfigurationException( "NULL_VALUE" );
      }
      Map values = (Map) value;
      config = new MagicDocumentTypeDetector( values );
      return config;
    }
    catch( Exception ex ) {
      throw new ConfigControllerException( value, ex );
    }
  }
}
