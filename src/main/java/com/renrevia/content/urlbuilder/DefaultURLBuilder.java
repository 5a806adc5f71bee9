package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;

import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * <p>
 * Class: DefaultURLBuilder.
 * </p>
 * <p>
 * This an implementation of the URLBuilder.<br>
 * Responsible for handling of any of the basic use cases and<br>
 * setting the fetch URL. <br>
 * </p>
 */
public class DefaultURLBuilder
    extends URLBuilderAdapter
    implements IURLBuilder {
    private static final String name = "DefaultURLBuilder";

    public DefaultURLBuilder() {
       super();
    }

    /**
     * <p>
     * Method: get name.
     * </p>
     */
    public String getName( ) {
        return this.name;
    }
    
    /**
     * <p>
     * Method: get config property names.
     * </p>
     */
    public List getConfigPropertyNames()  {
        return Collections.EMPTY_LIST;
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
        throws CrawlerException {
        // The configuration is passed in but is not used.
        return this.NOOP(doc, this.urlBuilderConfiguration);
    }

    /**
     * Uses the trimmed display URL, or the fetch URL when that is null or blank.
     */
    private String NOOP(Document doc, Properties config) throws CrawlerException {
        String rc = doc.getDisplayURL( );
        if( rc == null || (rc = rc.trim()).length( ) == 0 ) 
        	rc =  doc.getFetchURL( );
        return rc;
    }
    
    /**
     * <p>
     * Method: clone.
     * </p>
     *
     * @return Object
     */
   public Object clone() {
        // Returns null if the parent cannot be cloned.
        Object rc = null;
        try { rc = super.clone(); }
        catch ( CloneNotSupportedException ex ) { }
        return rc;
    }
}
