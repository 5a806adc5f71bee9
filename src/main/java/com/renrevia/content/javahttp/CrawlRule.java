package com.renrevia.content.javahttp;

/**
 * The crawl rule description.<br>
 * Each rule consists of a mime-type, a mime-subtype, 
 * a size range and an "allow" flag.
 */
public class CrawlRule implements IConfigConstants {
	public String mimeType;
	public String mimeSubType;
	
	public boolean allow;
	/**
	 * Sizes are inclusive bounds by convention; the constructor keeps minSize at zero or above and
	 * maxSize at zero or above, the setters do not.
	 */
	public int minSize;
	public int maxSize;
	
	static {
		String RCSID = "$Id: CrawlRule.java 42649 2012-06-18 16:26:55Z dev2@corp.example $";
	}
	
	/**
	 * Constructor filling all fields; a negative minimum becomes 0
	 * and a negative maximum becomes unlimited
	 */
	public CrawlRule(String mimeType, String mimeSubType, int minSize, int maxSize, boolean allow) {
		this.mimeType = mimeType;
		this.mimeSubType = mimeSubType;
		if (minSize < 0) minSize = 0;
		this.minSize = minSize;
		// A negative maximum means no upper limit, for example -1 becomes Integer.MAX_VALUE.
		if (maxSize < 0) maxSize = Integer.MAX_VALUE;
		this.maxSize = maxSize;
		this.allow = allow;
	}
	
	//
	// Getters & Setters
	//
	public boolean isAllow(){return(allow);}
	public void setAllow(boolean allow){this.allow=allow;}
	
	public int getMaxSize() {return maxSize;}
	/**
	 * No normalisation here: a negative value is stored as given, unlike in the constructor.
	 */
	public void setMaxSize(int maxSize) {this.maxSize = maxSize;}

	public String getMimeSubType() {return mimeSubType;}
	public void setMimeSubType(String mimeSubType) {this.mimeSubType = mimeSubType;}

	public String getMimeType() {return mimeType;}
	public void setMimeType(String mimeType) {this.mimeType = mimeType;}

	public int getMinSize() {return minSize;}
	public void setMinSize(int minSize) {this.minSize = minSize;}
}
