/*
 * Holds the list of URL check rules given at construction and returns that same reference, which
 * may be null.
 */
package com.renrevia.content;

import java.util.List;

public class GenericCrawlerFilterConfig {
	
	private List _urlChecksList = null;	
	
    public GenericCrawlerFilterConfig(List crawlwerFilters) {
    	 _urlChecksList = crawlwerFilters;
    }
    
	public List getGenericCrawlerFilterList(){
		return _urlChecksList;
	}
}
