package com.renrevia.infra.security.impl;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.security.IAASLogConstants;
import com.renrevia.infra.security.StandardPermission;

import java.security.Permission;
import java.util.Map;

/**
* This controller provides a get method that can be called to get a permission instance.
* The value of the method parameter expected is a Map holding the permission name
* under the key "name".
*/
public class StandardPermissionController implements Controller, IAASConfigConstants, IAASLogConstants {
  
  // versioning monitor
  static {
    String versionMonitor = new String("$Id: StandardPermissionController.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");
  }

  public Object get(Object value) throws ConfigControllerException {
    Permission rc = null;
    try {
      if ( value == null ) {
        // A null value fails early; the catch below wraps it like every other failure.
        throw new IncompleteConfigurationException("NULL_VALUE");
      }
      Map values = (Map)value;
      String name = (String)values.get("name");
      // The trimmed name is what the permission is built from, so names differing only in
      // surrounding whitespace give the same permission.
      if ( name == null || (name = name.trim()).length() == 0 ) {
        throw new IncompleteConfigurationException("NO_VALUE", new Object[] { "name" });
      }
      rc = new StandardPermission(name);
      return rc;
    } catch ( Throwable ex ) {
      // Any Throwable, including a ClassCastException from a non-Map value or non-String name, is
      // rewrapped with the original value.
      throw new ConfigControllerException (value, ex);
    }
  }
}
