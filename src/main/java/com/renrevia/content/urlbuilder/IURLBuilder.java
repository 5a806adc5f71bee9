package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;

import java.io.Serializable;
import java.util.List;
import java.util.Properties;

/**
 * This interface is used to generate the URL for a given document.  They better
 * be good or else the link could be broken.
 */
public interface IURLBuilder extends Cloneable, Serializable {
    /**
     * Returns a list of names for configuration properties.  A null list of names
     * indicates that this builder does not accept a configuration.
     * @return the list of property names (String objects).
     */
    List getConfigPropertyNames();

    /**
     * Builds a URL based on the document and configuration passed in
     * @param doc The document containing the information needed to build the URL
     * @return The URL that can be used as a link to the document
     * @throws CrawlerException If anything goes wrong
     */
    String buildURL(Document doc) throws CrawlerException;

    /**
     * Get the name of this URL builder.
     */
    String getName();

    /**
     * Returns the configuration for this instance of the builder.  Null if
     * it has no configuration,
     * @return The configuration of this URL builder
     */
    Properties getConfig();

    /**
     * Sets the configuration for this instance of the builder.  Null if
     * no configuration exists.
     * @param _conf The new configuration of this URL builder
     */
    void setConfig(Properties _conf);

    /**
     * Declared again here so callers can clone through the interface without a cast.
     */
    Object clone();
}
