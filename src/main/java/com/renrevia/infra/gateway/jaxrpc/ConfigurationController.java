/*
 * Builds a JAX-RPC gateway Configuration from a map of settings. The map is read with the keys
 * from IConfigConstants. Only the service name has a fallback; a missing URL, namespace or port
 * name is rejected. Every failure reaches the caller as a ConfigControllerException.
 */
package com.renrevia.infra.gateway.jaxrpc;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.config.IncompleteConfigurationException;

import java.net.URI;
import java.net.URL;
import java.util.Map;

public class ConfigurationController 
    implements 
        Controller,
        ILogConstants,
        IConfigConstants {

    public ConfigurationController() {}

    @Override
    public Object get(Object value) throws ConfigControllerException {
        Configuration rc      = null;
        Map           values  = (Map)value;

        try {

            if ( values == null ) {
                throw new IncompleteConfigurationException("NULL_VALUE");
            }

            // The casts run inside the try, so a map value of the wrong type becomes a
            // ClassCastException and is wrapped below like any other failure.
            URL             url            = (URL      )values.get(URL);
            URI             nameSpaceURI   = (URI      )values.get(NAME_SPACE_URI);
            String          serviceName    = (String   )values.get(SERVICE_NAME);
            String          portName       = (String   )values.get(PORT_NAME);

            // The checks run in a fixed order: URL, then service name, then namespace, then port.
            // When several values are missing, the error names the first one in that order.
            if ( url == null ) {
                throw new IncompleteConfigurationException(NO_URL);
            }

            // A null, empty or whitespace-only name falls back to "urn:renrevia"; otherwise the
            // trimmed name is kept.
            if ( serviceName == null || (serviceName = serviceName.trim()).length() == 0 ) {
                serviceName = DEFAULT_SERVICE_NAME;
            }

            if ( nameSpaceURI == null ) {
                throw new IncompleteConfigurationException(NO_NAME_SPACE_URI);
            }

            // The port name is neither trimmed nor checked for emptiness; an empty string is
            // accepted.
            if ( portName == null ) {
                throw new IncompleteConfigurationException(NO_PORT_NAME);
            }

            rc = new Configuration(
                url,
                nameSpaceURI,
                serviceName,
                portName
            );

        }
        catch( Exception ex ) {
            // This wraps the IncompleteConfigurationException thrown above as well, so the
            // specific code such as NO_URL is only reachable as the cause.
            throw new ConfigControllerException(BAD_JAXRPC_CONFIGURATION, ex);
        }

        return rc;
    }

    private static final String DEFAULT_SERVICE_NAME  = "urn:renrevia";

    static { new String("$Id: ConfigurationController.java 42649 2012-06-18 16:26:55Z dev@build.example $"); }
}
