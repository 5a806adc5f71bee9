/*
 * Turns a configuration Map into an RMIConfiguration, requiring a non-blank host, a non-blank
 * server name and an Integer port. Every failure, whether an entry is missing or a value has the
 * wrong type, surfaces as a ConfigControllerException that carries the original value.
 */
package com.renrevia.infra.trnsp.rmi;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.util.Map;

/**
 *  A remoted (RMI) application configuration controller.
 *
 *
 */

public class RMIConfigurationController implements Controller, ILogConstants, IConfigConstants {

    static { new String("$Id: RMIConfigurationController.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }

    /**
     * Renrevia constructor
     */
    public RMIConfigurationController() {
    }

    /**
     * Convert from a generic Map to a RMIConfiguration object.
     *
     * @param value the generic Map
     * @return the RMIConfiguration object
     */
    public Object get(Object value)
            throws ConfigControllerException {

        RMIConfiguration rc = null;

        try {

            // A value that is not a Map fails this cast, and the ClassCastException is wrapped
            // below like any other failure.
            Map values = (Map) value;

            if (values == null || values.size() == 0) {
                throw new IncompleteConfigurationException(NO_CONFIGURATION);
            }

            // Entries are checked in the order host, serverName, port, so a map that lacks all
            // three reports NO_HOST.
            String host = (String) values.get(HOST);

            // The trimmed value is kept, so "  srv  " is stored as "srv", and an all-blank host
            // counts as missing.
            if (host == null || (host = host.trim()).length() == 0) {
                throw new IncompleteConfigurationException(NO_HOST);
            }

            String serverName = (String) values.get(SERVERNAME);

            if (serverName == null || (serverName = serverName.trim()).length() == 0) {
                throw new IncompleteConfigurationException(NO_SERVERNAME);
            }

            // The port must already be an Integer; a String such as "1099" throws
            // ClassCastException here instead of producing NO_PORT.
            Integer port = (Integer) values.get(PORT);

            if (port == null) {
                throw new IncompleteConfigurationException(NO_PORT);
            }

            rc = new RMIConfiguration(host, port.intValue(), serverName);

        } catch (Exception ex) {
            throw new ConfigControllerException(value, ex);
        }

        return rc;
    }

}
