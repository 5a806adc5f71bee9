/*
 * Holds the settings for an HTTP crawl source and creates the httpCrawler for it. Most members are
 * plain field accessors for start points, URL filters, crawl rules, form fields, authentication,
 * proxy and thread limits. A few fields start with defaults: a one-header User-Agent list, the
 * last-modified incremental method, a cookie policy value and duplicate detection switched on.
 * getStartPoints differs from the other getters by returning fresh copies, and getCSType ties the
 * block to ContentSourceType.HTTP.
 */
package com.renrevia.content.javahttp;

import com.renrevia.content.CheckSumConfig;
import com.renrevia.content.ContentSourceType;
import com.renrevia.content.Crawler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;

/**
 * Configuration block of the HTTP Crawler type.<br>
 */
public class HttpCrawlerConfig extends CheckSumConfig {
	static {
		String RCSID = "$Id: HttpCrawlerConfig.java 57767 2014-01-28 10:05:57Z dev3@corp.example $";
	}
	
	//possible incremental method values	
	public static final int INCREMENTAL_LAST_MODIFIED_METHOD = 1;
	/**
	 * These are the values meant for setIncrementalMethod, and the field starts at the
	 * last-modified method. The setter does not check its argument against them, so any int is
	 * stored.
	 */
	public static final int INCREMENTAL_CHECKSUM_ONLY_METHOD = 2;
	
	public static final String HTTP_HEADER_USER_AGENT="User-Agent";
	protected static final String DEFAULT_USER_AGENT="IQ-WWW";
	/**
	 * Builds the single header placed in DEFAULT_HTTP_REQUEST_HEADERS, sending DEFAULT_USER_AGENT
	 * as the User-Agent value.
	 */
	static Header buildDefaultUserAgentHeader() {
		return new BasicHeader(HTTP_HEADER_USER_AGENT,DEFAULT_USER_AGENT);
	}
	
	// -- specific configuration data ---
	protected ProxySupport proxySupport = null;
	/**
	 * These Basic Authentication settings are kept as a BasicAuthSupport object. They are separate
	 * from basicAuthUser and basicAuthPassword below, which have their own accessors; this class
	 * copies no values between the two.
	 */
	protected BasicAuthSupport basicAuthSupport = null;
	protected NtlmSupport ntlmSupport = null;
	protected IURLHandler urlHandler = null;
	protected String startReferer;
	protected String spiderDirectory;
	protected String basicAuthUser;
	protected String basicAuthPassword;

	protected List allowUrls;
	protected List formFields;
	protected List crawlRules;
	protected List startPoints;
	protected List visitMany;
	
	protected boolean ignoreRobots;
	protected boolean allowAnyHost;
    protected boolean flexibleHostCheck;
    protected boolean enableCookies;
    protected boolean localizeLinks;
    protected boolean spiderToDisk;
    protected int bandwidth;
    /**
     * Starts at 0, and the other int limits (bandwidth, maxDepth, thread counts, downloadTimeout)
     * also stay 0 until set.
     */
    protected int sleepTime = 0;
    protected int maxDepth;
    protected int maxDownloadingThreads;
    protected int maxBlockedThreads;
    protected int downloadTimeout;
   	protected int incrementalMethod = INCREMENTAL_LAST_MODIFIED_METHOD;
   
   
    /**
     * Cookie policy and enableCookies are independent fields: enableCookies starts false while the
     * policy starts at 1, and nothing in this class applies either one.
     */
    protected int cookiePolicy = 1;
    
    /**
     * Starts as the shared, unmodifiable default list, so adding headers to it throws
     * UnsupportedOperationException. Code that needs extra headers must call setHttpHeaders with
     * its own list.
     */
    protected List httpHeaders = DEFAULT_HTTP_REQUEST_HEADERS;
    protected boolean detectDuplicates = true;
    
    /**
     * Optional extractor that yields further links from a parsed HtmlDocument; it stays null until
     * setCustomUrlExtractor is called.
     */
    protected CustomUrlExtractor customUrlExtractor = null;
    
    /**
     * Assigned once in the static block below, before any instance copies the reference into
     * httpHeaders.
     */
    public final static List DEFAULT_HTTP_REQUEST_HEADERS;
	static {
		// Capacity 1 matches the single header added before the list is wrapped as unmodifiable.
		ArrayList tmp = new ArrayList(1);
		tmp.add(buildDefaultUserAgentHeader());
		DEFAULT_HTTP_REQUEST_HEADERS = Collections.unmodifiableList(tmp);
	}

	public List getHttpHeaders() {
		return httpHeaders;
	}

	public void setHttpHeaders(List httpHeaders) {
		// Replaces the list reference outright, so passing null or an empty list leaves this
		// config without the default User-Agent header.
		this.httpHeaders = httpHeaders;
	}

	

	/**
	 * Creates a new HTTP crawler
	 */
	public Crawler getCrawler() {
		// Each call creates a new httpCrawler with the no-argument constructor; this config is not
		// passed to it here.
		httpCrawler crawler = new httpCrawler();
		return(crawler);
	}
	
	/**
	 * @return Returns the customUrlExtractor.
	 */
	public CustomUrlExtractor getCustomUrlExtractor() {
		return customUrlExtractor;
	}
	/**
	 * @param customUrlExtractor The customUrlExtractor to set.
	 */
	public void setCustomUrlExtractor(CustomUrlExtractor customUrlExtractor) {
		this.customUrlExtractor = customUrlExtractor;
	}
	
	/**
	 * @return the ntlmSupport object
	 */
	public NtlmSupport getNtlmSupport() {
		return ntlmSupport;
	}

	public void setIncrementalMethod(int method)
	{
		// No check is made, so a value other than the two INCREMENTAL_ constants is stored
		// unchanged.
		this.incrementalMethod = method;
	}
	
	public int getIncrementalMethod()
	{
		return this.incrementalMethod;
	}

	
	/**
	 * @param ntlmSupport
	 */
	public void setNtlmSupport(NtlmSupport ntlmSupport) {
		this.ntlmSupport = ntlmSupport;
	}
	
	/**
	 * @return the basicAuthSupport object
	 */
	
	public BasicAuthSupport getBasicAuthSupport() {
		return basicAuthSupport;
	}

	/**
	 * @param basicAuthSupport
	 */
	public void setBasicAuthSupport(BasicAuthSupport basicAuthSupport) {
		this.basicAuthSupport = basicAuthSupport;
	}


	/**
	 * @return the proxySupport
	 */
	public ProxySupport getProxySupport() {
		return proxySupport;
	}

	/**
	 * @param proxySupport
	 */
	public void setProxySupport(ProxySupport proxySupport) {
		this.proxySupport = proxySupport;
	}

	/**
	 * @return Returns the downloadTimeout
	 */
	public int getDownloadTimeout() {return(downloadTimeout);}


	/**
	 * @param downloadTimeout The downloadTimeout to set.
	 */
	public void setDownloadTimeout(int downloadTimeout) {
			this.downloadTimeout = downloadTimeout;
	}


	
	public IURLHandler getURLHandler() {
		return urlHandler;
	}

	/**
	 * Sets a custom URL handler.
	 * @param urlHandler a handler implementing the IURLHandler interface
	 */
	public void setURLHandler(IURLHandler urlHandler) {
		this.urlHandler = urlHandler;
	}
	
	
	/**
	 * @return Returns the startReferer.
	 */
	public String getStartReferer() {return(startReferer);}

	/**
	 * @param startReferer The startReferer to set.
	 */
	public void setStartReferer(String startReferer) {
		this.startReferer = startReferer;
	}

	//
	// Getters & Setters
	//
	
	public boolean getIgnoreRobots(){return(ignoreRobots);}
	public void setIgnoreRobots(boolean ignoreRobots) 
		{this.ignoreRobots=ignoreRobots;}
	
	public int getSleepTime(){return(sleepTime);}
	public void setSleepTime(int sleepTime)
		{this.sleepTime=sleepTime;}
	
	public int getMaxDepth(){return(maxDepth);}
	public void setMaxDepth(int maxDepth)
		{this.maxDepth=maxDepth;}

	public boolean getFlexibleHostCheck(){return(flexibleHostCheck);}
	public void setFlexibleHostCheck(boolean flexibleHostCheck)
		{this.flexibleHostCheck=flexibleHostCheck;}

	public int getBandwidth(){return(bandwidth);}
	public void setBandwidth(int bandwidth)
		{this.bandwidth=bandwidth;}

	public int getCookiePolicy(){return(cookiePolicy);}
	public void setCookiePolicy(int cookiePolicy)
		{this.cookiePolicy=cookiePolicy;}
		
	public boolean getEnableCookies(){return(enableCookies);}
	public void setEnableCookies(boolean enableCookies)
		{this.enableCookies=enableCookies;}
			
	public List getAllowUrls(){return(allowUrls);}
	public void setAllowUrls(List allowUrls)
		{this.allowUrls=allowUrls;}
	
	public List getFormFields(){return(formFields);}
	public void setFormFields(List formFields)
		{this.formFields=formFields;}
	
	public List getCrawlRules(){return(crawlRules);}
	public void setCrawlRules(List crawlRules) 
		{this.crawlRules=crawlRules;}
	
	public List getStartPoints(){
		ArrayList startPointList = new ArrayList();
		// startPoints must have been set before this is called, since a null list throws
		// NullPointerException at size(). Each element must also be an HttpStartPoint, or the cast
		// fails.
		for(int i=0; i<startPoints.size(); i++) {
			HttpStartPoint sp = (HttpStartPoint)startPoints.get(i);
			// return a copy of each start point
			sp = new HttpStartPoint(sp);
			startPointList.add(sp);
		}
		
		// A new ArrayList is built on each call, so adding to or removing from it leaves the
		// configured startPoints untouched.
		return startPointList;
	}
	
	public void setStartPoints(List startPoints)
		{this.startPoints=startPoints;}
	
	public List getVisitMany() {return(visitMany);}
	public void setVisitMany(List visitMany) 
		{this.visitMany=visitMany;}

	public boolean getLocalizeLinks() {return(localizeLinks);}
	public void setLocalizeLinks(boolean localizeLinks) 
		{this.localizeLinks=localizeLinks;}
		
	public boolean getSpiderToDisk(){return(spiderToDisk);}
	public void setSpiderToDisk(boolean spiderToDisk) 
		{this.spiderToDisk=spiderToDisk;}
	
	public String getSpiderDirectory() {return(spiderDirectory);}
	public void setSpiderDirectory(String spiderDirectory) 
		{this.spiderDirectory=spiderDirectory;}
	
	/**
	 * Fixed at false for HTTP configurations, with no setter to change it.
	 */
	public boolean fetchExistingContent() {
		return false;
	}
	
	public String getBasicAuthUser() {
		return basicAuthUser;
	}

	public void setBasicAuthUser(String user) {
		this.basicAuthUser = user;
	}

	public String getBasicAuthPassword() {
		return basicAuthPassword;
	}

	public void setBasicAuthPassword(String password) {
		this.basicAuthPassword = password;
	}
	
	public int getMaxDownloadingThreads(){return(maxDownloadingThreads);}
	public void setMaxDownloadingThreads(int maxDownloadingThreads) 
		{this.maxDownloadingThreads=maxDownloadingThreads;}
	
	public int getMaxBlockedThreads(){return(maxBlockedThreads);}
	public void setMaxBlockedThreads(int maxBlockedThreads) 
		{this.maxBlockedThreads=maxBlockedThreads;}
	public void setAllowAnyHost(boolean allowAnyHost) { this.allowAnyHost = allowAnyHost; }
	public boolean getAllowAnyHost() { return allowAnyHost; }

	public ContentSourceType getCSType() {
		// Identifies this configuration block as the HTTP content source type.
		return ContentSourceType.HTTP;
	}	

	
	public void setDetectDuplicates(boolean flag) {
		this.detectDuplicates = flag;
	}
	
	/**
	 * Returns true unless setDetectDuplicates(false) was called, because the field is initialized
	 * to true.
	 */
	public boolean shouldDetectDuplicates() {
		return this.detectDuplicates;
	}
	
	/**
	 * This flag indicates if the content is to be handled
	 * as an renrevia message
	 */
	protected boolean contentAsIM = false;
	
	/**
	 * Sets the content as renrevia message - see <code>contentAsIM</code>
	 * @param asIM
	 * @see #contentAsIM
	 */
	public void setContentAsIM(boolean asIM){
		contentAsIM = asIM;
	}
	
	/**
	 * Returns the value of <code>contentAsIM</code> - see contentAsIM
	 * 
	 * @return the contentAsIM flag
	 */
	public boolean isContentAsIM(){
		return contentAsIM;
	}
	
}
