package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.content.im.IMPost;
import com.renrevia.util.i18n.Language;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * URL builder for discussion posts in IM forums. Links to the post's topic, adds the message id
 * for replies, and ends with an anchor on the message id unless the suffix already holds one.
 */
public class IMDiscussionURLBuilder extends URLBuilderAdapter implements IURLBuilder, IContentConfigConstants, IContentLogConstants {
    private static final String name = "IMDiscussionURLBuilder";
    private static final List propertyNames = new ArrayList();
    private static final String MESSAGE_ID_ANCHOR = "#__MSGID__";
    private static final int MESSAGE_ID_ANCHOR_LENGTH = MESSAGE_ID_ANCHOR.length();

    static {
        propertyNames.add("protocol");
        propertyNames.add("host");
        propertyNames.add("port");
        propertyNames.add("prefix");
        propertyNames.add("suffix");
    }

    /**
     * Sets the configuration, stripping a trailing message id anchor
     * placeholder from the suffix.
     *
     * @param _conf The new configuration of this URL builder.
     */
    public void setConfig(Properties _conf) {
        String suffix = _conf.getProperty("suffix");
        // The anchor placeholder is cut off here because buildURL adds its own "#" plus message
        // id. For example "&x=1#__MSGID__" becomes "&x=1".
        if (suffix != null && suffix.length() > 0 && suffix.endsWith("#__MSGID__")) {
            // The config is copied so the caller's Properties object is left as it was.
            Properties newConfig = new Properties();
            newConfig.putAll(_conf);
            _conf = newConfig;

            suffix = suffix.substring(0, suffix.length() - MESSAGE_ID_ANCHOR_LENGTH);

            _conf.setProperty("suffix", suffix);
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
        return imDiscussionURL(doc, urlBuilderConfiguration);
    }


    /**
     * Get the name of this URL builder.
     */
    public String getName() {
        return name;
    }


    /**
     * Builds a URL based on the document and configuration passed in
     * @param doc The document containing the information needed to build the URL
     * @param config The configuration passed in by the user on how the URL should
     *             be built
     * @return The URL that can be used as a link to the document
     * @throws CrawlerException If anything goes wrong
     */
    private String imDiscussionURL(Document doc, Properties config) throws CrawlerException {
        IMPost imp = null;
        StringBuffer rc = null;
        try {
            // Get the Properties for the URL construction
            String protocol = null, host = null, port = null, prefix = null, suffix = null;
            // A document that is not an IMPost fails this cast, and the catch below wraps the
            // failure as a CrawlerException.
            imp = (IMPost) doc;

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

            if (IMURLBuilder.appendPort(protocol, port)) {
                if (host == null || host.length() == 0)
                    rc.append("localhost");
                rc.append(":" + port);    // append the port only if it is specified
            }

            if (prefix != null) {
                if (!prefix.startsWith("/"))
                    rc.append("/");
                rc.append(prefix);

                // Now we need to append the topic id of the post
                rc.append(imp.getTopicId());
            } else {
                // Set the prefix to its default value
                rc.append("/");
                rc.append(imp.getForumDefinition().getRepositoryDefinition().getRefKey()); //Provides the *base refkey* of the repository
                rc.append("/").append("index?page=forums&topic=");
                rc.append(imp.getTopicId());
            }

            // Now we need to append the msgID if not top level
            if (!imp.isTopic()) {
                rc.append("&message=");
                rc.append(imp.getMessageId());
            }

            // Now the suffix
            boolean addAnchor = true;
            if (suffix != null) {
                rc.append(suffix);
                // A view locale is added only if the suffix does not set one already, and only
                // when the document has a language.
                if (suffix.indexOf(IMURLBuilder.VIEW_LOCALE) < 0) {
                    Language language = doc.getLanguage();
                    if (language != null) {
                        String viewLocale = language.getResourceBundlePrefix();
                        rc.append(IMURLBuilder.VIEW_LOCALE).append(viewLocale);
                    }
                }
                // Any "#" in the suffix turns off the message id anchor, so the URL never gets two
                // fragments.
                if (suffix.indexOf("#") >= 0) {
                    addAnchor = false;
                }
            } else
                rc.append(IMURLBuilder.DEFAULT_ACTION_TYPE);

            // Add message id to anchor unless the suffix already has an '#'
            if (addAnchor) {
                rc.append("#").append(imp.getMessageId());
            }
        } catch (Exception ex) {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }

        return rc.toString();
    }

    public Object clone() {
        Object rc = null;
        try {
            // The interface extends Cloneable, so this call does not throw. The result is a
            // shallow copy that shares the same config object.
            rc = super.clone();
        } catch (CloneNotSupportedException ex) {
            // ignore
        }
        return rc;
    }
}
