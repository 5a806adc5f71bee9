/*
 * Resolves a configured document type name to its registered DocumentType by name lookup. Reading
 * DocumentType.UNKNOWN in the static block forces DocumentType's class initialisation. That
 * registers the built-in types and loads any optional custom types before the first lookup.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

/**
 * Converts configuration values into a <code>DocumentType</code> object.
 */


public class DocumentTypeController implements Controller, 
                                               IContentLogConstants,
                                               IContentConfigConstants {
  
  static {
    String rc = new String("$Id: DocumentTypeController.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $"); 
    // ensure the built-in document types are registered
    DocumentType.UNKNOWN.getName();
  }

  @Override
  public Object get(Object value) throws ConfigControllerException {
    DocumentType config = null;

    try {
      if(value == null) {
        throw new IncompleteConfigurationException("NULL_VALUE"); 
      }

      // A non-string value fails this cast, and the catch below wraps the failure.
      String tmp = (String)value;
      config = DocumentType.decode(tmp);
      
      return(config);   

    } catch(Exception ex) {
      throw new ConfigControllerException(value, ex);
    }
  }
}
