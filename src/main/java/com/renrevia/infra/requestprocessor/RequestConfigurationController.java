/*
 * Builds a RequestConfiguration from a named request entry whose value is a Map holding a
 * "handlers" list and an optional "requiresAuthentication" Boolean. A null value or a missing or
 * empty handler list is rejected, and every failure inside, including a cast error from a wrongly
 * typed value, is rethrown as a ConfigControllerException carrying the name and value.
 */
package com.renrevia.infra.requestprocessor;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.List;
import java.util.Map;

public class RequestConfigurationController extends AggregateIdAwareController
    implements IProcessorLogConstants, IProcessorConfigConstants {

  /**
   *
   * @param name name of the request
   * @param value Map<handlers>
   * @throws ConfigControllerException
   * @return RequestConfiguration object
   */
    @Override
    public Object get (String name, Object value) throws ConfigControllerException {
        RequestConfiguration rc;

        try {
            // make sure there is a value with handlers
            if (value == null) {
                throw new IncompleteConfigurationException("NULL_VALUE");
            }
            Map values = (Map)value;
            List handlers = (List)values.get("handlers");
            Boolean requiresAuthentication = (Boolean)values.get("requiresAuthentication");
            // A missing flag defaults to false, so the request is treated as not needing
            // authentication.
            if (requiresAuthentication == null) requiresAuthentication = Boolean.FALSE;
            if (handlers == null || handlers.size() == 0) {
                throw new IncompleteConfigurationException("NO_HANDLERS");
            }

            // all done, create the request configuration
            rc = new RequestConfiguration(name, handlers, requiresAuthentication.booleanValue());


            return rc;
        } catch (Exception ex) {
            throw  new  ConfigControllerException( new  Object[] {name, value}, ex);
        }
    }

}
