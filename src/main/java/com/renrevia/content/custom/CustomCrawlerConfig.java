package com.renrevia.content.custom;

import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;
import com.renrevia.content.CrawlerConfig;
import com.renrevia.content.CrawlerException;
import com.renrevia.content.Document;

import java.util.Properties;

/**
 * This class introduces a generic / abstract implementation of a CrawlerConfig.
 */

abstract public class CustomCrawlerConfig extends CrawlerConfig
{
	static 
	{
		new String("$Id: CustomCrawlerConfig.java 42649 2012-06-18 16:26:55Z builder@host.example $");
	}
	

	/** Custom configuration values. There is no enforced definition */
	protected Properties configValues;
	/** Does the CS stream IM from crawler? */
	protected boolean contentAsIM = false;
	
	/** Construct the CustomCrawlerConfig */

	protected CustomCrawlerConfig()
	{
	}

	/** init in place of c'tor */
	public void init(Properties configValues)
	{
		// The given properties become defaults of a new object, so later puts go to this config's
		// own table and leave the caller's untouched, while lookups still fall back to the given
		// values.
		if(configValues != null)
			this.configValues = new Properties(configValues);
		else
			this.configValues = new Properties();
	}

	/**
	 * Use this method to check whether content is streamed directly from
	 * crawler.
	 * 
	 * @return the contentAsIM flag
	 */

	public boolean isContentAsIM()
	{
		return contentAsIM;
	}

	/**
	 * Sets whether content is streamed directly from crawler.
	 */

	public void setContentAsIM(boolean contentAsIM)
	{
		this.contentAsIM = contentAsIM;
	}
	
	/**
	 * This method builds a DisplayURL. It's simply uses the document's display
	 * URL. If a specific implementation needs, it can ovverride this method.
	 */

	public String buildDisplayURL(Document doc) throws CrawlerException
	{
		// Simply passes through the document's own display URL; subclasses override this when they
		// need another form.
		return doc.getDisplayURL();
	}

	/**
	 * Checks whether the new document differs from the old one.
	 */

	public abstract boolean isModifiedDocument(Document oldDoc, Document newDoc);

	/**
	 * Returnt the content source specific Crawler objects. Simply a factory
	 * method.
	 */
	 public abstract Crawler getCrawler() throws CrawlerException;

	/**
	 * Returns the content source type
	 */

	public ContentSourceType getCSType()
	{
		// Every custom config reports the CUSTOM type unless a subclass overrides this.
		return ContentSourceType.CUSTOM;
	}

}
