package com.renrevia.infra.trnsp.soap;

import com.renrevia.config.AggregateIdAwareController;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.IncompleteConfigurationException;

/**
 * Uses a configuration to instantiate a SOAP service transport.
 *
 */
public class SOAPTransportController extends AggregateIdAwareController
    implements IConfigConstants, ILogConstants {
	
  static {
    String sccsid = "$Id: SOAPTransportController.java 42649 2012-06-18 16:26:55Z dev@vcs.example $";
  }

  /**
   * Create the instance.
   *
   * @param name Transport name
   * @param value Configuration XPointer
   * @exception ConfigControllerException Cannot find configuration or cannot create transport
   * @return Created instance
   */
  @Override
  public Object get (String name, Object value)
      throws ConfigControllerException {
    SOAPTransport rc = null;

    // Every failure, including the two missing-configuration cases below, surfaces as a
    // ConfigControllerException that carries the original value.
    try {
      // make sure there is a configuration
      if (value == null)
        throw new IncompleteConfigurationException("NULL_VALUE");

      // get the SOAP transport configuration
      SOAPConfiguration conf = (SOAPConfiguration)
          new SOAPConfigurationController().get(value);
      // A configuration that resolves to null is reported as incomplete rather than passed on to
      // the transport constructor.
      if (conf == null)
        throw new IncompleteConfigurationException("NO_CONFIGURATION");

      // create the SOAP service instance
      rc = new SOAPTransport(name, conf);
    } catch (Exception ex) {
      throw new ConfigControllerException(value, ex);
    }

    return rc;
  }  // get
}  // SOAPTransportController
