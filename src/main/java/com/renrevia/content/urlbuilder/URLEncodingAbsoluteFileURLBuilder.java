package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.content.file.FileDocument;

import java.io.File;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class builds a URL based on the absolute path of the FileDocument
 * The path is URL-decoded before it is used
 */
public class URLEncodingAbsoluteFileURLBuilder extends URLBuilderAdapter implements IURLBuilder, IContentConfigConstants, IContentLogConstants {
    private static final String name = "URLEncodingAbsoluteFileURLBuilder";
    private static final List propertyNames = new ArrayList();
    
    static {
        propertyNames.add("protocol");
        propertyNames.add("host");
        propertyNames.add("port");
        propertyNames.add("prefix");
        propertyNames.add("suffix");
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
        return urlEncodeFileAbsolouteURL(doc, urlBuilderConfiguration);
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
    private String urlEncodeFileAbsolouteURL(Document doc, Properties config) throws CrawlerException {
        FileDocument fd = null;
        StringBuffer rc = null;
        
        try {
            // Get the Properties for the URL construction
            String protocol = null, host = null, port = null, prefix = null, suffix = null;
            // A document that is not a FileDocument fails this cast, which becomes a
            // CrawlerException.
            fd = (FileDocument) doc;
            File file=fd.getFile();
            String absPath = file.getCanonicalPath();
            // The path is decoded, not encoded. A "%" not followed by two hex digits throws, and
            // "+" becomes a space.
            absPath = URLDecoder.decode(absPath,"UTF-8");
            
            if (config != null) {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }
            
            // Create the URL Buffer
            rc = new StringBuffer(protocol != null ? protocol : "http");
            rc.append("://");
            if (host != null)
                rc.append(host);
            if (port != null)
                rc.append(":" + port);
            
            if (prefix != null) {
                if (!prefix.startsWith("/"))
                    rc.append("/");
                rc.append(prefix);
            }
            // Exactly one "/" goes between the prefix and the path. For example, prefix "docs"
            // gives "/docs/", and prefix "docs/" is not given another "/".
            if (prefix == null || prefix.length()==0 || !prefix.endsWith("/"))
                rc.append("/");
            
            // The leading "/" of the path is dropped because a "/" was just added. A Windows path
            // such as "C:\x" is added as it stands.
            if (absPath.startsWith("/"))
                rc.append(absPath.substring(1));
            else
                rc.append(absPath);
            
            if (suffix != null) {
                rc.append(suffix);
            }
        } catch (Exception ex) {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }
        
        return rc.toString();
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
