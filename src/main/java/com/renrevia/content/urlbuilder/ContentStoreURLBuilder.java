/*
 * Builds a display URL that points at a content-store page, passing the document's collection name
 * and fetch URL as encoded query parameters. The page path comes from the configured path
 * property, falling back to cs.jsp.
 */
package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class ContentStoreURLBuilder
    extends URLBuilderAdapter
    implements IURLBuilder, IContentConfigConstants, IContentLogConstants {
    private static final String name = "ContentStoreURLBuilder";
    /**
     * Lists the single configuration key this builder reads.
     */
    private static final List propertyNames = new ArrayList();
    
    static { 
    	propertyNames.add("path");
    }
    
    public ContentStoreURLBuilder() {
       super();
    }

    public List getConfigPropertyNames() {
        return this.propertyNames;
    }

    /**
     * <p>
     * Method: build display URL.
     * </p>
     */
    public String buildURL
    		( 
        	 Document doc 
    		)
        throws CrawlerException 
    {
    	return this.contentStoreURL(doc, this.urlBuilderConfiguration);
    }

    
    /**
     * <p>
     * Method: get name.
     * </p>
     */
    public String getName( ) {
        return this.name;
    }
    
    private String contentStoreURL(Document doc, Properties config) throws CrawlerException {
    	StringBuffer rc = null;
    	try {
	    	// The default applies both when no configuration is set and when it lacks a path
	    	// entry.
	    	String path = "cs.jsp"; // default
	    	
	    	if (config != null) {
	    		 path = config.getProperty("path");
	    	     if (path == null)
	    	     	path = "cs.jsp";
	    	}
	    	
	    	rc = new StringBuffer(path);
	    	rc.append("?col=").append(URLEncoder.encode(doc.getCollection().getName(), "UTF-8"));
	    	rc.append("&url=").append(URLEncoder.encode(doc.getFetchURL(), "UTF-8"));
        } catch (Exception ex) {
            // Failures such as a document without a collection surface as BUILD_URL_ERROR.
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }
        return rc.toString();
    }
    
    /**
     * <p>
     * Method: clone.
     * </p>
     *
     * @return Object
     */
   public Object clone() {
        Object rc = null;
        try { rc = super.clone(); }
        catch ( CloneNotSupportedException ex ) { }
        return rc;
    }
}
