package com.renrevia.content.urlbuilder;

import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;
import com.renrevia.content.IContentConfigConstants;
import com.renrevia.content.IContentLogConstants;
import com.renrevia.infra.Execution;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * This class is the URL builder class that takes two configuration properties,
 * <code>replace_pattern</code> and <code>replace_value</code>, which are used 
 * to replace the first occurrence of pattern in the FetchURL
 */
public class RegexReplaceFirstURLBuilder extends URLBuilderAdapter implements IURLBuilder, IContentConfigConstants, IContentLogConstants {
    
	/**
	 * The replacement is applied to the document's fetch URL. The config must not be null, as it
	 * is read without a check.
	 */
	private static final String name = "RegexReplaceFirstURLBuilder";
    public static final String PROPERTY_REPLACE_PATTERN = "replace_pattern";
    public static final String PROPERTY_REPLACE_VALUE = "replace_value";
   
    private static List propertyNames = new ArrayList();
    static {
        propertyNames.add(PROPERTY_REPLACE_PATTERN);
        propertyNames.add(PROPERTY_REPLACE_VALUE);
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
        return replaceFirstInFetchURL(doc, urlBuilderConfiguration);
    }

    /**
     * Get the name of this URL builder.
     */
    public String getName() {
        return name;
    }


    /**
     * Builds a URL used for displaying based on the FetchURL and given replace_pattern and replace_value
     * @param doc The document containing the information needed to build the URL
     * @param config The configuration passed in by the user on how the URL should
     *             be built
     * @return The URL that can be used as a link to the document
     * @throws CrawlerException If anything goes wrong
     */
    private String replaceFirstInFetchURL(Document doc, Properties config) throws CrawlerException {
    	
    	// A document with a null fetch URL makes the matcher call below throw.
    	String fetchURL = doc.getFetchURL();
    	
    	String replacePattern = config.getProperty(PROPERTY_REPLACE_PATTERN);
    	// With no pattern set, the fetch URL is returned unchanged and an event is logged.
    	if(replacePattern == null) {
    		Execution.context().log().event(LOG_FATAL, "Using fetchURL because replace_pattern property isn't set for crawler configuration.");
    		return fetchURL;
    	}
        
    	String replaceValue = config.getProperty(PROPERTY_REPLACE_VALUE);
    	// A missing replace value defaults to "/", not to the empty string.
    	if(replaceValue == null)
    		replaceValue = "/";
    	
    	
        Execution.context().log().event(4, "Replace first: " + replacePattern + " with " + replaceValue);
        String displayURL = fetchURL;
        
        //Lets run the replace pattern
    	Pattern p = Pattern.compile(replacePattern, Pattern.CASE_INSENSITIVE);
    	Matcher m = p.matcher(fetchURL);
    	// Only the first match changes. With no match, the URL comes back unchanged.
    	displayURL = m.replaceFirst(replaceValue);

    	Execution.context().log().event(4, "replaceFirstInFetchURL: [" + fetchURL + "] => [" + displayURL + "]");
        
        return displayURL;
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
