package com.renrevia.content.urlbuilder;

import java.io.Serializable;
import java.util.Properties;

/**
 * This is a convenience class that provides basic implementations of
 * the getConfig and setConfig methods for the IURLBuilder interface
 *
 */
public abstract class URLBuilderAdapter implements Serializable {

    /**
     * The configuration for this URL Builder
     */
    protected Properties urlBuilderConfiguration = new Properties();

    /**
     * Returns the configuration for this instance of the builder.  Null if
     * it has no configuration,
     * @return The configuration of this URL builder
     */
    public Properties getConfig() {
        return urlBuilderConfiguration;
    }

    /**
     * Sets the configuration for this instance of the builder.  Null if
     * no configuration exists.
     * @param config The new configuration of this URL builder.
     */
    public void setConfig(Properties config) {
        // The Properties object is stored by reference, so later changes by the caller show
        // through. Subclasses copy it before changing it.
        this.urlBuilderConfiguration = config;
    }
}
