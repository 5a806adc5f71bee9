package com.renrevia.content.db;

/**
 * Handler that strips the markup from XML data, leaving its text.
 */
public class XMLHandler implements DataTypeHandler
{
	static
    {
        new String("$Id: XMLHandler.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
    }
	
	public XMLHandler()
	{
	}
	
	public String handle(Object data)
    	throws DBCrawlerException
	{
	    return ((String)data).replaceAll("<[^>]+>", "");
	}
}
