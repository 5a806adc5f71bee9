/*
 * Turns a configuration map into a ProxySupport object, or returns null when the map is null or
 * lacks a non-empty host or a port. Any failure while reading the map is wrapped in a
 * ConfigControllerException.
 */
package com.renrevia.content.javahttp;

import com.renrevia.common.ILogConstants;
import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

/**
 * This data process controler returns a ProxySupport object
 */

public class ProxySupportController implements Controller, ILogConstants, IConfigConstants {
    static {
        new String ("$Id: ProxySupportController.java 42649 2012-06-18 16:26:55Z dev.one@corp.example $");
    }

    public Object get (Object value) throws ConfigControllerException {
        ProxySupport proxy = null;

        try {
            if (value != null) {
                Map<?, ?> values = (Map<?, ?>) value;
                String host = (String) values.get("proxy-host");
                // The port must already be an Integer in the map; a String value throws
                // ClassCastException, which the catch below wraps.
                Integer port = (Integer) values.get("proxy-port");
                String username = (String) values.get("username");
                String password = (String) values.get("password");
                String domain = (String) values.get("domain");

                //check port and hostname
                if ((host != null) && (host.length() != 0) && (port != null)) {
                    proxy = new ProxySupport(host, port,
                        username, password, domain);
                }
            }
            // User name, password and domain may each be null here; only host and port decide
            // whether a proxy is built.
            return proxy;
        } catch (Exception ex) {
            throw new ConfigControllerException(value, ex);
        }
    }
}
