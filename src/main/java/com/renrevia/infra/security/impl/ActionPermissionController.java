package com.renrevia.infra.security.impl;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;
import com.renrevia.infra.security.ActionPermission;
import com.renrevia.infra.security.IAASLogConstants;

import java.security.Permission;
import java.util.Map;

/**
 * This controller creates the ActionPermission object.
 */
public class ActionPermissionController
    implements
    Controller,
    IAASConfigConstants,
    IAASLogConstants {
  /** CVS ID and version number */
  static {new String	("$Id: ActionPermissionController.java 42649 2012-06-18 16:26:55Z dev.user@vendor.example $");}

  public Object get( Object value)
      throws ConfigControllerException {
    Permission rc = null;

    try {

      // A null value is turned into a configuration error here and wrapped like any other failure
      // below.
      if( value == null) {
        throw new IncompleteConfigurationException( "NULL_VALUE");
      }

      // get the name value
      Map values = (Map)value;
      String name = (String)values.get( "name");
      // Surrounding whitespace is stripped, and blank values count as missing, so " " fails with
      // NO_VALUE for name.
      if( name == null || (name = name.trim()).length() == 0) {
        throw new IncompleteConfigurationException( "NO_VALUE", new Object[] {"name"});
      }

      // get the action
      String action = (String)values.get( "action");
      // The action is trimmed the same way, so the permission is built from the trimmed name and
      // action.
      if( action == null || (action = action.trim()).length() == 0) {
        throw new IncompleteConfigurationException( "NO_VALUE", new Object[] {"action"});
      }

      rc = new ActionPermission( name, action);
    }
    // we catch throwable because we want to log a single formatted
    // exception if anything goes wrong.
    catch( Throwable ex) {
      throw new ConfigControllerException( value, ex);
    }
    return rc;
  }

}
