package com.renrevia.infra.gateway.jaxrpc;

import java.io.Serializable;
import java.net.URI;
import java.net.URL;

/**
 * Immutable value holding the endpoint settings of a JAX-RPC gateway; built by
 * ConfigurationController after required fields are checked.
 */
public class Configuration implements Serializable {

    private static final long serialVersionUID = 8100;

    /**
     * No-argument constructor leaves every field null.
     */
    protected Configuration() {}

    /**
     * Stores the values as given without checks; ConfigurationController ensures url, nameSpaceURI
     * and portName are non-null and serviceName is trimmed.
     */
    public Configuration(
        URL            url,
        URI            nameSpaceURI,
        String         serviceName,
        String         portName)  {
        this.url           = url;
        this.nameSpaceURI  = nameSpaceURI;
        this.serviceName   = serviceName;
        this.portName      = portName;
    }

    /**
     * The service name which is used as identification of the service.
     */
    public String getServiceName() {
        return serviceName;
    }

    /**
     * The name space used for the service.
     */
    public URI getNameSpaceURI() {
        return nameSpaceURI;
    }

    /**
     * The URL used to access the gateway.
     */
    public URL getURL() {
        return url;
    }

    /**
     * The name of the port of the service.
     */
    public String getPortName() {
        return portName;
    }

    @Override
    public String toString() {
        return super.toString() + "("  + serviceName + "@" + url + ")";
    }

    private URL     url;
    private URI     nameSpaceURI;
    private String  serviceName;
    private String  portName;
}
