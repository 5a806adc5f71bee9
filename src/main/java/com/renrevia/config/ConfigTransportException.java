package com.renrevia.config;

import com.renrevia.infra.trnsp.TransportException;

/**
 This exception indicates that a transport problem occurred while handling configuration.
 */

public class ConfigTransportException extends ConfigException {

    private static final long serialVersionUID =8100;

    public ConfigTransportException(TransportException te) {

        // The transport failure is kept as the cause under a fixed message key.
        super("CONFIG_TRANSPORT_EXCEPTION", te);

    }

}
