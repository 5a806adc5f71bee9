/*
 * Builds the Gateway from a configuration map. The request queue manager is required, and the two
 * logging flags default to false. The control object is passed through as given, even if null, and
 * the early-maintenance flag is applied only when present. Missing or wrongly typed entries all
 * surface as one ConfigControllerException.
 */
package com.renrevia.infra.gateway;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 * A configuration controller that creates the gateway
 */
public class GatewayController implements Controller, ILogConstants, IConfigConstants
{
  static {
    final String __ident = "$Id: GatewayController.java 42649 2012-06-18 16:26:55Z dev.one@vendor.example $";
  }

  public Object get(Object value)
    throws ConfigControllerException
  {
    Gateway rc = null;
    // The cast sits outside the try, so a value that is not a Map throws ClassCastException
    // unwrapped, while a null value fails on the first get inside the try and is wrapped.
    Map values = (Map)value;

    try {
      RequestQueueManager rqm = (RequestQueueManager)values.get(REQUEST_QUEUE_MANAGER);
      if (rqm == null)
        throw new IncompleteConfigurationException(NO_REQUEST_QUEUE_MANAGER);

      Boolean logRequests = (Boolean)values.get(LOG_REQUESTS);
      if (logRequests == null)
        logRequests = Boolean.FALSE;
      Boolean logResponses = (Boolean)values.get(LOG_RESPONSES);
      if (logResponses == null)
        logResponses = Boolean.FALSE;

      Boolean earlyMaintenanceMode = (Boolean)values.get(EARLY_MAINTENANCE_MODE);

      GatewayControl control = (GatewayControl)values.get(GATEWAY_CONTROL);

      rc = new Gateway(rqm, control, logRequests, logResponses);

      if (earlyMaintenanceMode != null)
        rc.setEarlyMaintenanceMode(earlyMaintenanceMode);
    }
    catch(Exception ex) {
      throw new ConfigControllerException(BAD_GATEWAY_CONFIGURATION, ex);
    }

    return rc;
  }
}
