package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.content.im.IMDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * URL builder for IM documents that links by content id, or by display id
 * for unpublished documents.
 */
public class IMGUIDURLBuilder extends URLBuilderAdapter implements IURLBuilder, IContentConfigConstants, IContentLogConstants {
    /**
     * This name is the same as IMURLBuilder's, so getName does not tell the two apart.
     */
    private static final String name = "IMURLBuilder";
    private static final List propertyNames = new ArrayList();

    static {
        propertyNames.add("protocol");
        propertyNames.add("host");
        propertyNames.add("port");
        propertyNames.add("prefix");
        propertyNames.add("suffix");
    }

    private static final String ACTION_TYPE = "&actp=";
    static final String DEFAULT_ACTION_TYPE ="&actp=search";
    
    /**
     * Sets the configuration for this instance of the builder.  If neither
     * prefix nor suffix contains an action type, the default action type is
     * appended to the suffix.
     *
     * @param _conf The new configuration of this URL builder.
     */
    public void setConfig(Properties _conf) {
        String prefix = _conf.getProperty("prefix");
        // An action type in the prefix counts as set, and the suffix is then left alone. Otherwise
        // "&actp=search" is added to the suffix, so "&a=1" becomes "&a=1&actp=search", and a
        // missing suffix becomes "&actp=search".
        if ((prefix == null) || (prefix.indexOf(ACTION_TYPE) < 0)) {
            String suffix = _conf.getProperty("suffix");
            if (suffix == null) {
                suffix = "";
            }
            if (suffix.indexOf(ACTION_TYPE) < 0) {
                // The config is copied before the change, so the caller's Properties object stays
                // as it was.
                Properties newConfig = new Properties();
                newConfig.putAll(_conf);
                _conf = newConfig;
                suffix = suffix+DEFAULT_ACTION_TYPE;
                _conf.setProperty("suffix", suffix);
            }
        }
        super.setConfig(_conf);
    }

    /**
     * Returns a list of names for configuration properties.  A null list of names
     * indicates that this builder does not accept a configuration.
     * @return the list of property names (String objects).
     */
    public List getConfigPropertyNames() {
        return propertyNames;
    }

    /**
     * Builds a URL based on the document and configuration passed in
     * @param doc The document containing the information needed to build the URL
     * @return The URL that can be used as a link to the document
     * @throws CrawlerException If anything goes wrong
     */
    public String buildURL(Document doc) throws CrawlerException {
        return imURL(doc, urlBuilderConfiguration);
    }


    /**
     * Get the name of this URL builder.
     */
    public String getName() {
        return name;
    }


    /**
     * Builds a URL based on the document and configuration passed in.
     * The URL is protocol + host + port + prefix, followed by the document id
     * and the suffix.
     * 
     * @param doc The document containing the information needed to build the URL
     * @param config The configuration passed in by the user on how the URL should
     *             be built
     * @return The URL that can be used as a link to the document
     * @throws CrawlerException If anything goes wrong
     */
    private String imURL(Document doc, Properties config) throws CrawlerException {
        IMDocument imd = null;
        StringBuffer rc = null;
        try {
            // Get the Properties for the URL construction
            String protocol = null, host = null, port = null, prefix = null, suffix = null;
            imd = (IMDocument) doc;

            if (config != null) {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }

            // Create the URL Buffer
            rc = new StringBuffer((protocol != null && protocol.length() > 0) ? protocol : "http");
            rc.append("://");
            if (host != null && host.length() > 0)
                rc.append(host);

            // This calls IMURLBuilder's appendPort, not the copy in this class.
            if (IMURLBuilder.appendPort(protocol, port)) {
                if (host == null || host.length() == 0)
                    rc.append("localhost");
                rc.append(":" + port);    // append the port only if it is specified
            }

            // The prefix is used as given, with only a leading "/" added. The id follows it
            // directly.
            if (prefix != null) {
                if (!prefix.startsWith("/"))
                    rc.append("/");
                rc.append(prefix);

                // Unpublished documents use the display id, published ones the content id
                if (!imd.isPublished())
                    rc.append("S:").append(imd.getDisplayId());
                else
                    rc.append(imd.getContentId());
            } else {
                // Set the prefix to its default value
                rc.append("/");
                rc.append(imd.getChannelDefinition().getRefKey()); //Provides the *base refkey* of the repository
                rc.append("/").append("index?id=");
                if (!imd.isPublished())
                    rc.append("S:").append(imd.getDisplayId());
                else
                    rc.append(imd.getContentId());
            }

            // Now the suffix
            if (suffix != null) {
                rc.append(suffix);
            }
            
        } catch (Exception ex) {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        return rc.toString();
    }


    /**
     * This method returns true if the port is to be appended, i.e. it is set
     * and is not the default port of the protocol.
     *
     * @param protocol    The protocol
     * @param port        The port number
     */
    static boolean appendPort(String protocol, String port) {
        boolean rc = true;
        if (port == null || port.length() == 0)
            rc = false;
        else
            if (protocol == null) { // This is the default section. this is not
                // very definite. but we will assume
                // that "http" is the default value.
                if (port.equals("80"))
                    rc = false;
            } else
                if (((protocol.equals("") || protocol.equalsIgnoreCase("http")) && port.equals("80"))
                    || (protocol.equals("https") && port.equals("443"))
                    || protocol.equals("file"))
                    rc = false;
        return rc;
    }

    public Object clone() {
        Object rc = null;
        try {
            rc = super.clone();
        } catch (CloneNotSupportedException ex) {
            // ignore
        }
        return rc;
    }
}
