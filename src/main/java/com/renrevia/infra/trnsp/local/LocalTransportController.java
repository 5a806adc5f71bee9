package com.renrevia.infra.trnsp.local;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

/**
 * A LocalTransport configuration controller.
 *
 */

public class LocalTransportController implements Controller {

    static { new String("$Id: LocalTransportController.java 42649 2012-06-18 16:26:55Z developer@vendor.example $"); }

    /**
     * Renrevia constructor
     */

    public LocalTransportController() {
    }

    /**
     * Get a localtransport instance.  The value input is ignored.
     *
     * @param value ignored.
     * @return an LocalTransport
     */
    public Object get(Object value)
            throws ConfigControllerException {
        // Every call builds a new transport; the configuration value plays no part.
        return new LocalTransport();
    }
}
