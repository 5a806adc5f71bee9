/*
 * Turns a configuration map into a registered document filter item. The "name" and "method"
 * entries must both be non-empty. A method with a dot past its first character is split at the
 * last dot into a class part and a method name for an external item; otherwise it names a plain
 * item. Every failure, a bad cast included, is rethrown as ConfigControllerException carrying the
 * raw value.
 */
package com.renrevia.content;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 * Converts configuration values into a <code>DocumentFilterItem</code> object.
 */
public class DocumentFilterItemController implements Controller,
                                                     IContentLogConstants,
                                                     IContentConfigConstants {

  static {
    String rc = new String("$Id: DocumentFilterItemController.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $"); 
  }
  
  @Override
  public Object get(Object value) throws ConfigControllerException {
    DocumentFilterItem config = null;

    try {
      if(value == null) {
        throw new IncompleteConfigurationException("NULL_VALUE"); 
      }

      Map values = (Map)value;
      String name = (String)values.get("name");
      String method = (String)values.get("method");

      if((name == null) || (name.length() == 0)) {
        throw new IncompleteConfigurationException("NO_CLASS_NAME");
      }

      if((method == null) || (method.length() == 0)) {
        throw new IncompleteConfigurationException("NO_METHOD_NAME");
      }

      // a qualified method name refers to a method of an external class
      int idx = method.lastIndexOf(".");
      // For example "pkg.Filters.check" yields "pkg.Filters" and "check". No dot gives -1 and a
      // leading dot gives 0, so both of those take the plain branch.
      if(idx > 0) {
        config = ExternalDocumentFilterItem.add(name, method.substring(0, idx), method.substring(idx + 1));
      } else {
        config = DocumentFilterItem.add(name, method);
      }

      return(config);

    } catch(Exception ex) {
      throw new ConfigControllerException(value, ex);
    }
  }
}
