package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.content.file.FileDocument;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * This class builds a URL based on the relative path of the FileDocument
 * The path is URL-decoded before it is used
 */
public class URLEncodingFileURLBuilder extends URLBuilderAdapter implements IURLBuilder, IContentConfigConstants, IContentLogConstants {
    private static final String name = "URLEncodingFileURLBuilder";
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
        return urlEncodeFileURL(doc, urlBuilderConfiguration);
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
    private String urlEncodeFileURL(Document doc, Properties config) throws CrawlerException {
        FileDocument fd = null;
        StringBuffer rc = null;
        
        try {
            // Get the Properties for the URL construction
            String protocol = null, host = null, port = null, prefix = null, suffix = null;
            fd = (FileDocument) doc;
            
            // The relative path is decoded before use. Bad "%" escapes throw, and "+" becomes a
            // space.
            String relPath = fd.getRelativePath();
            
            relPath = URLDecoder.decode(relPath,"UTF-8");
            
            if (config != null) {
                protocol = config.getProperty("protocol");
                host = config.getProperty("host");
                port = config.getProperty("port");
                prefix = config.getProperty("prefix");
                suffix = config.getProperty("suffix");
            }
            
            // Create the URL Buffer
            rc = new StringBuffer();
            // Unlike the absolute builder, empty strings count the same as null here, so an empty
            // protocol still gives "http".
            if(!isNullOrBlank(protocol)){
                rc.append(protocol);
            }else{
                rc.append("http");
            }
            rc.append("://");
            if (!isNullOrBlank(host))
                rc.append(host);
            if (!isNullOrBlank(port))
                rc.append(":" + port);
            
            if (!isNullOrBlank(prefix)) {
                if (!prefix.startsWith("/"))
                    rc.append("/");
                rc.append(prefix);
            }
            // A "/" is added unless the prefix already ends with one, so "docs" plus "a.html"
            // gives "/docs/a.html". The relative path is added as it is, so one that starts with
            // "/" gives "//".
            if (isNullOrBlank(prefix) || !prefix.endsWith("/"))
                rc.append("/");
            
            rc.append(relPath);
            
            if (!isNullOrBlank(suffix)) {
                rc.append(suffix);
            }
        } catch (Exception ex) {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }
        
        return rc.toString();
    }
    
   
    /**
     * Helper method to determine if a string is null or blank.
     */
    private boolean isNullOrBlank( String targetString ) {
        // Whitespace-only strings do not count as blank here.
        return ( ( targetString == null ) || ( targetString.equals( "" ) ) );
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
