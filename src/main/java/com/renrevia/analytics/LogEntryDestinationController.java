/*
 * Converts a configuration map into a LogEntryDestination by mapping the mode and action names to
 * LogEntryDestination constants and passing the table and params through unchanged. A null map
 * yields null. Any failure is logged with its stack trace and rethrown wrapped in
 * AnalyticsConfigControllerException, including the configuration exceptions thrown inside the try
 * block.
 */
package com.renrevia.analytics;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Execution;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LogEntryDestinationController implements Controller, IAnalyticsConstants {

  public Object get(Object value) throws ConfigControllerException {
    Map config = (Map) value;
    if (config == null) return null;
    LogEntryDestination tableDestination = null;
    int mode = 0;
    int actionType;
    try {
      // A missing table is allowed and gives a null TableDef, which LogEntryDestination treats as
      // an accumulator.
      TableDef tableDef = (TableDef) config.get("table"); //$NON-NLS-1$
      String actionName = (String) config.get("action"); //$NON-NLS-1$
      String modeName = (String) config.get("mode"); //$NON-NLS-1$
      List params = (List) config.get("param"); //$NON-NLS-1$
      // Only action and mode are required, and they must match exactly, so "new_entry" or "FIRST"
      // is rejected as invalid configuration.
      if ( actionName == null || modeName == null) {
        throw new AnalyticsConfigException(MISSING_CONFIGURATION);
      }
      if (modeName.equals("NEW_ENTRY")) { //$NON-NLS-1$
        mode = LogEntryDestination.NEW_ENTRY;
      } else if (modeName.equals("APPEND_ENTRY")) { //$NON-NLS-1$
        mode = LogEntryDestination.APPEND_ENTRY;
      } else {
        throw new AnalyticsConfigControllerException(INVALID_CONFIGURATION);
      }
      if (actionName.equals("FIRST_ACTION")) { //$NON-NLS-1$
        actionType = LogEntryDestination.FIRST_ACTION;
      } else if (actionName.equals("LAST_ACTION")) { //$NON-NLS-1$
        actionType = LogEntryDestination.LAST_ACTION;
      } else if (actionName.equals("ALL_ACTION")) { //$NON-NLS-1$
        actionType = LogEntryDestination.ALL_ACTION;
      } else {
        throw new AnalyticsConfigControllerException(INVALID_CONFIGURATION);
      }
      // A missing param list becomes an empty one, because the LogEntryDestination constructor
      // copies the list and an ArrayList cannot be built from null.
      if (params == null) {
      	params = new ArrayList();
      }
      tableDestination = new LogEntryDestination(tableDef, mode, actionType, params);
      return tableDestination;
    } catch (Exception ex) {
      Execution.context().log().logStackTrace(ex);
      throw new AnalyticsConfigControllerException(ex);
    }
  }

}
