/*
 * Builds a display URL for an IMDocument attachment from its attachment name and optional
 * protocol, host, port, prefix and suffix properties. With a prefix the name is appended straight
 * after it; without one the URL goes through the channel's reference key and an index page taking
 * the name as id.
 */
package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.content.im.IMDocument;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class IMAttachmentURLBuilder
    extends URLBuilderAdapter
    implements IURLBuilder, IContentConfigConstants, IContentLogConstants {
    private static final String name = "IMAttachmentURLBuilder";
    private static final List propertyNames = new ArrayList();
    
    static { 
    	propertyNames.add("protocol");
    	propertyNames.add("host");
    	propertyNames.add("port");
    	propertyNames.add("prefix");
    	propertyNames.add("suffix");
    }
    
    public IMAttachmentURLBuilder() {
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
    	return this.imAttachmentURL(doc, this.urlBuilderConfiguration);
    }

    
    /**
     * <p>
     * Method: get name.
     * </p>
     */
    public String getName( ) {
        return this.name;
    }
    
    private String imAttachmentURL(Document doc, Properties config) throws CrawlerException {
      // Writes the document and properties to standard output on each call, as does the line
      // before the return.
      System.out.println("calling imAttachmentURL with " + doc + "props: " + config);
    	IMDocument imd = null;
    	StringBuffer rc = null;
        try {
        	String protocol = null;
            String host = null;
            String port = null;
            String prefix = null;
            String suffix = null;

            imd = (IMDocument) doc;
            
	    	if (config != null) {
	    		 protocol = config.getProperty("protocol");
	    		 host = config.getProperty("host");
	    	     port = config.getProperty("port");
	    	     prefix = config.getProperty("prefix");	    	     
	    	     suffix = config.getProperty("suffix");
	    	}
	    	
	    	// Build: protocol://host:port/<OPT_prefix_match_channel_name_OR_prefix>/<attachment_id><suffix>
	    	rc = new StringBuffer((protocol != null && protocol.length() > 0) ? protocol : "http");
	    	rc.append("://");
        
        if (host != null && host.length() > 0) {
          rc.append(host);
        } 
        
	    	// Whether a port is written is left to IMURLBuilder.appendPort; when it is and no host
	    	// is set, localhost fills the host part.
	    	if (IMURLBuilder.appendPort(protocol, port)) {
          if (host == null || host.length() == 0) {
            rc.append("localhost");    
          }
	    		rc.append(":" + port);
        }
	    	
	    	// Prefix /files/ and name a.png give /files/a.png, while prefix files gives
	    	// /filesa.png because no slash is added between prefix and name.
	    	if( prefix != null){
	    		if( !prefix.startsWith("/") ) {
	    			rc.append("/");
          }
		    	rc.append(prefix);
          rc.append(imd.getAttachmentName( )); // file_name
	    	} else {
          rc.append("/");
          rc.append(imd.getChannelDefinition( ).getRefKey( )); // channel_key
          rc.append("/").append("index?id=");
          rc.append(imd.getAttachmentName( )); // file_name          
	    	}
        
	    	if( suffix != null) {
	    		rc.append(suffix);
        }

        } catch (Exception ex) {
            throw new CrawlerException("BUILD_URL_ERROR", ex);
        }
        System.out.println("imURL: " + rc.toString());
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
