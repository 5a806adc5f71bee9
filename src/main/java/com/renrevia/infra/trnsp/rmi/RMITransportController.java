/*
 * Creates an RMITransport for the given id after RMIConfigurationController turns the raw
 * configuration value into an RMIConfiguration. Every failure is rethrown as
 * ConfigControllerException.
 */
package com.renrevia.infra.trnsp.rmi;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

/**
 * provides <code>Controller</code> pattern access to
 * <code>RMITransport</code> objects
 */
public class RMITransportController extends AggregateIdAwareController implements ILogConstants, IConfigConstants {

   static {
      new String("$Id: RMITransportController.java 42649 2012-06-18 16:26:55Z svn.user@vcs.example $");
   }

   public Object get(String id, Object value) throws ConfigControllerException {
      RMITransport rc = null;

      try {
         RMIConfiguration conf = (RMIConfiguration) new RMIConfigurationController().get(value);

         // A null configuration throws here, and the catch below wraps that throw with any other
         // failure as BAD_RMI_CONFIGURATION, so callers see one exception type.
         if (conf == null) throw new IncompleteConfigurationException("NO_CONFIGURATION");

         rc = new RMITransport(id, conf);

         return rc;
      } catch (Exception ex) {
         throw new ConfigControllerException("BAD_RMI_CONFIGURATION", ex);
      }
   }
}
