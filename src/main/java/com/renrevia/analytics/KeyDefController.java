/*
 * Turns a configuration map holding a name string and a generate Boolean into a KeyDef; a null map
 * yields null.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class KeyDefController implements Controller, IAnalyticsConstants {

  public Object get(Object value) throws ConfigControllerException {
    Map config = (Map) value;
    if (config == null) return null;
    KeyDef key = null;
    try {
      String keyName = (String) config.get("name"); //$NON-NLS-1$
      Boolean generate = (Boolean) config.get("generate"); //$NON-NLS-1$
      // Both entries are required. The exception thrown here, like any cast failure from a wrong
      // type, is caught below and wrapped again.
      if (keyName == null || generate == null) {
        throw new AnalyticsConfigControllerException(MISSING_CONFIGURATION);
      }
      key = new KeyDef(keyName, generate.booleanValue());
      return key;
    } catch (Exception ex) {
      throw new AnalyticsConfigControllerException(ex);
    }
  }

}
