package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.content.file.FileDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class FileURLBuilder
    extends URLBuilderAdapter
    implements IURLBuilder, IContentConfigConstants, IContentLogConstants {
    private static final String name = "FileURLBuilder";
    /**
     * Names the five configuration keys fileURL reads, shared by all instances.
     */
    private static final List propertyNames = new ArrayList();
    
    static { 
    	propertyNames.add("protocol");
    	propertyNames.add("host");
    	propertyNames.add("port");
    	propertyNames.add("prefix");
    	propertyNames.add("suffix");
    }
    
    public FileURLBuilder() {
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
    	return this.fileURL(doc, this.urlBuilderConfiguration);
    }

    
    /**
     * <p>
     * Method: get name.
     * </p>
     */
    public String getName( ) {
        return this.name;
    }
    
    private String fileURL(Document doc, Properties config) throws CrawlerException {
    	FileDocument fd = null;
    	StringBuffer rc = null;
        try {
        	String protocol = null;
            String host = null;
            String port = null;
            String prefix = null;
            String suffix = null;
            
            // The file URL builder does not honor the fetch URL.
            //  It requires a file document.  
        	fd = (FileDocument) doc;
            // A document of another type fails the cast above and is reported as BUILD_URL_ERROR.
            String relPath = fd.getRelativePath(  );
	    	if (config != null) {
	    		 protocol = config.getProperty("protocol");
	    		 host = config.getProperty("host");
	    	     port = config.getProperty("port");
	    	     prefix = config.getProperty("prefix");	    	     
	    	     suffix = config.getProperty("suffix");
	    	}
	    	
	    	// Build: protocol://host:port/<prefix>/<relPath><suffix>
	    	rc = new StringBuffer();
	    	if( ! isNullOrBlank(protocol))
	    		rc.append(protocol);
	    	else 
	    		rc.append("http");
	    	rc.append("://");
	    	if( ! isNullOrBlank(host))
	    		rc.append(host);
	    	if( ! isNullOrBlank(port))
	    		rc.append(":" + port);
	    	// A slash is added before the prefix only when it lacks one, and after it only when it
	    	// lacks a trailing one, so prefix docs and /docs/ both give /docs/ before the path.
	    	if( ! isNullOrBlank(prefix)){
	    		if( !prefix.startsWith("/") )
	    			rc.append("/");
		    	rc.append(prefix);
	    	}
	    	if( isNullOrBlank(prefix) || !prefix.endsWith("/") )
	    		rc.append("/");
	    	rc.append(relPath);
	    	if( ! isNullOrBlank(suffix)) 
	    		rc.append(suffix);

        } catch (Exception ex) {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }
        return rc.toString();
    }
    
    private boolean isNullOrBlank(String targetString) 
    {
      // Only null and the empty string count as blank, so a value of spaces is used as given.
      return targetString == null || targetString.equals( "" ); 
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
