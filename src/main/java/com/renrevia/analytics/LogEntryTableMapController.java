/*
 * Builds a LogEntryTableMap from the messageid and destinations entries of a configuration map; a
 * null map yields null.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.List;
import java.util.Map;

public class LogEntryTableMapController implements Controller, IAnalyticsConstants {

  public Object get(Object value) throws ConfigControllerException {
    Map config = (Map) value;
    if (config == null) return null;
    LogEntryTableMap tableMap = null;
    try {
      String messageId = (String) config.get("messageid"); //$NON-NLS-1$
      List destinations = (List) config.get("destinations"); //$NON-NLS-1$
      // Both entries are required, but an empty destinations list passes and makes the map an
      // accumulator. The exception thrown here and any cast failure are caught below and wrapped
      // in AnalyticsConfigControllerException.
      if (messageId == null || destinations == null) {
        throw new AnalyticsConfigControllerException(MISSING_CONFIGURATION);
      }
      tableMap = new LogEntryTableMap(messageId, destinations);
      return tableMap;
    } catch (Exception ex) {
      throw new AnalyticsConfigControllerException(ex);
    }
  }

}
