package com.renrevia.scheduler.job;

import java.io.Serializable;

/**
 * TestModeDetail represents the state of a single crawled document.
 *
 * @see Job
 */
public class TestModeDetail implements Serializable{	
	/** Serialization version */
	private static final long serialVersionUID = 8100L;

	/** URL of the starting document. */
	public String startPointUrl;
	
	/** URL of the crawled document. */
	
	public String docUrl;
	
	/** Size of the document in KB. */
	
	public int crawlSizeK;
	
	/**
	 * Returns true if this TestModeDetail represents the start point.
	 * 
	 * @return true if this TestModeDetail represents the start point
	 */
	public boolean isStartPoint(){
		// Throws NullPointerException when startPointUrl is null; a null docUrl just gives false.
		// The comparison is exact string equality, so URLs that differ only in case or a trailing
		// slash count as different documents.
		return startPointUrl.equals(docUrl);
	}
	
	/**
	 * Gets the crawl size of the document represented by this object.
	 * 
	 * @return the crawl size of the document
	 */
	public int getCrawlSizeK() {
		// The size is whatever the caller stored, in KB; nothing here checks that it is
		// non-negative.
		return crawlSizeK;
	}
	
	/**
	 * Sets the crawl size of the document represented by this object.
	 * 
	 * @param crawlSizeK crawl size of the document, in KB
	 */
	public void setCrawlSizeK(int crawlSizeK) {
		this.crawlSizeK = crawlSizeK;
	}
	
	/**
	 * Returns the doc URL.
	 * 
	 * @return the doc URL
	 */
	public String getDocUrl() {
		return docUrl;
	}
	
	/**
	 * Sets the doc URL.
	 * 
	 * @param docUrl URL of the crawled document
	 */
	public void setDocUrl(String docUrl) {
		this.docUrl = docUrl;
	}
	
	/**
	 * Returns the start point URL.
	 * 
	 * @return the start point URL
	 */
	public String getStartPointUrl() {
		return startPointUrl;
	}
	
	/**
	 * Sets the start point URL.
	 * 
	 * @param startPointUrl the start point URL
	 */
	public void setStartPointUrl(String startPointUrl) {
		this.startPointUrl = startPointUrl;
	}
}
