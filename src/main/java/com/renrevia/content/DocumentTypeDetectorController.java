/*
 * Passes through a configured value that is already a DocumentTypeDetector object, after checking
 * that it is non-null.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

public class DocumentTypeDetectorController implements Controller, 
                                                       IContentLogConstants,
                                                       IContentConfigConstants {
  
  static {
    String rc = new String("$Id: DocumentTypeDetectorController.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $"); 
  }
  
  @Override
  public Object get(Object value) throws ConfigControllerException {
    DocumentTypeDetector config = null;

    try {
      if(value == null) {
        throw new IncompleteConfigurationException("NULL_VALUE"); 
      }

      // No conversion happens here. An object of any other type fails this cast and the catch
      // rethrows it as ConfigControllerException with the value.
      config = (DocumentTypeDetector)value;
      return(config);

    } catch(Exception ex) {
      throw new ConfigControllerException(value, ex);
    }
  }
}
