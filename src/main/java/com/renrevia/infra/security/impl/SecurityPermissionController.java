package com.renrevia.infra.security.impl;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.security.ContentPermission;
import com.renrevia.infra.security.IAASLogConstants;

import java.security.Permission;
import java.util.Map;

/**
* This controller provides a get method that can be called to get a permission instance.
* The value of the method parameter expected is a Map holding the permission name
* under the key "name".
*/
public class SecurityPermissionController implements Controller, IAASConfigConstants, IAASLogConstants {
  
  // versioning monitor
  static {
    String versionMonitor = new String("$Id: SecurityPermissionController.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
  }

  public Object get(Object value) throws ConfigControllerException {
    Permission rc = null;
    try {
      if ( value == null ) {
        // A null value fails early; the exception is then wrapped along with everything else in
        // the catch below.
        throw new IncompleteConfigurationException("NULL_VALUE");
      }
      Map values = (Map)value;
      String name = (String)values.get("name");
      // Surrounding whitespace is trimmed before the empty check, so "  " is rejected and " a "
      // becomes "a".
      if ( name == null || (name = name.trim()).length() == 0 ) {
        throw new IncompleteConfigurationException("NO_VALUE", new Object[] { "name" });
      }
      rc = new ContentPermission(name);
      return rc;
    } catch ( Throwable ex ) {
      // Every failure, including a ClassCastException from a value that is not a Map or a name
      // that is not a String, is reported as one ConfigControllerException carrying the original
      // value.
      throw new ConfigControllerException (value, ex);
    }
  }
}
