package com.renrevia.content.siebel;

import java.io.Serializable;
import java.sql.Timestamp;

/**
 * This class holds the serializable state of the Siebel crawler.
 * 
 */
public class SiebelCrawlerState implements Serializable{
    
	static {
        new String("$Id: SiebelCrawlerState.java 42649 2012-06-18 16:26:55Z developer@corp.example $");
    }
	
	/**
	 * The value of serialVersionUID.
	 */
    private static final long serialVersionUID = 8100L;
	
    /**
     * The crawlTimeMillisForIncremental.
     */
    protected long crawlTimeMillisForIncremental = -1;
    
    /**
     * The crawlTimeMillisForFileName.
     */
    protected long crawlTimeMillisForFileName = -1;
      
    /**
     * Gets the value for crawlTimeMillisForIncremental.
     * 
     * @return a value for crawlTimeMillisForIncremental.
     */
    public long getCrawlTimeMillisForIncremental()
    {
        return crawlTimeMillisForIncremental;
    }
    /**
     * Gets the value for crawlTimeMillisForFileName.
     * 
     * @return a value for crawlTimeMillisForFileName.
     */
    public long getCrawlTimeMillisForFileName()
    {
        return crawlTimeMillisForFileName;
    }
    
    /**
     * Gets the value for crawlTimestamp.
     * 
     * @return a value for crawlTimestamp.
     */
    public Timestamp getCrawlTimestampForIncremental()
    {
        Timestamp rc = null;
        // A negative value means no time is recorded, so null is returned instead of a pre-epoch
        // Timestamp.
        if(crawlTimeMillisForIncremental >= 0)
            rc = new Timestamp(crawlTimeMillisForIncremental);
        return rc;
    }
    
    /**
     * Gets the value for crawlTimestamp.
     * 
     * @return a value for crawlTimestamp.
     */
    public Timestamp getCrawlTimestampForFileName()
    {
        Timestamp rc = null;
        if(crawlTimeMillisForFileName >= 0)
            rc = new Timestamp(crawlTimeMillisForFileName);
        return rc;
    }
    
    
    /**
     * Sets the value for crawlTimeMillis.
     * 
     * @param timeMillis    the value for crawlTimeMillis.
     */
    public void setCrawlTimeMillisForIncremental(long timeMillis)
    {
        crawlTimeMillisForIncremental = timeMillis; 
    }
    
    /**
     * Sets the value for crawlTimeMillis.
     * 
     * @param timeMillis    the value for crawlTimeMillis.
     */
    public void setCrawlTimeMillisForFileName(long timeMillis)
    {
        crawlTimeMillisForFileName = timeMillis; 
    }
    
    /**
     * Sets the value for crawlTimestamp.
     * 
     * @param crawlTimestamp    the value for crawlTimestamp.
     */
    public void setCrawlTimestampForIncremental(Timestamp crawlTimestamp)
    {
        // Passing null clears the time back to -1, the same state as a new object.
        if(crawlTimestamp != null)
            crawlTimeMillisForIncremental = crawlTimestamp.getTime();
        else
            crawlTimeMillisForIncremental = -1;
    }
    /**
     * Sets the value for crawlTimestamp.
     * 
     * @param crawlTimestamp    the value for crawlTimestamp.
     */
    public void setCrawlTimestampForFileName(Timestamp crawlTimestamp)
    {
        if(crawlTimestamp != null)
            crawlTimeMillisForFileName = crawlTimestamp.getTime();
        else
            crawlTimeMillisForFileName = -1;
    }
}
