package net.lanbebex.http;

import com.renrevia.content.common.CrawlRuleStatus;
import com.renrevia.content.javahttp.BasicAuthSupport;
import com.renrevia.content.javahttp.HttpLogEvents;
import com.renrevia.content.javahttp.HttpStartPoint;
import com.renrevia.content.javahttp.NtlmSupport;
import com.renrevia.content.javahttp.ProxySupport;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.log.ILogConstants;
import com.renrevia.request.CookieWrapper;
import com.renrevia.util.MutableBoolean;
import com.renrevia.util.MutableLong;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import javax.net.ssl.SSLException;

import net.lanbebex.http.cookie.Cookie;
import net.lanbebex.http.cookie.CookieManager;
import net.lanbebex.http.cookie.MemoryCookieManager;
import net.lanbebex.spider.BlockedThreads;
import net.lanbebex.spider.RobotTask;
import net.lanbebex.spider.WebRobot;
import net.lanbebex.util.LimitedBandwidthStream;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Consts;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.CookieStore;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP client-tool class. This class provides a document fetching
 * service. It supports GET, HEAD and POST requests. It can also
 * handle all cookies set by the web servers and works with webservers
 * that require basic or NTLM authentication. It is "bandwidth aware"
 * (can limit the download rate to a specific limit).
 */
public class HttpTool 
implements ILogConstants {
	
	/** The default HTTP port */
	private static final int DEFAULT_HTTPPORT = 80;
	private static final int CHECK_TIME = 10000;
	
	public static final int BROWSER_COMPATIBILITY = 1;
	public static final int RFC_2109 = 2;
	public static final int NETSCAPE = 3;	
	
	private MutableBoolean downloadThreadShouldContinue = null;
	private int downloadThreadId = 0;
	private boolean resetDownloadThread = false;
	private BlockedThreads blockedThreads = null;
	
	/** Bandwidth limit for this client */
	private int bandwidth = 0;

	/** Timeout in ms - 0 means do not timeout */
	private long downloadTimeout = 0;
	
	/** Use (or do not use) cookies */
	private boolean cookiesEnabled = true;

	/** Cookie cache */
	private MemoryCookieManager cookieManager = null;
	
	private MutableBoolean threadsShouldContinue = null;
	private MutableLong inMemoryContentSize = new MutableLong();

	/** supply a crawl rule set to check rule set before downloading
	 *  the full document (e.g. based only on the HTTP header)
	 */
	private DownloadRuleSet downloadRules = null;

	/** Use a proxy server ? */
	private boolean usesProxy = false;

	/** Configuration of Proxy Server (if used) */
	private ProxySupport proxyConfig = null;

	/** use basic Authentication ? */
	private boolean usesBasicAuth = false;

	/** Basic authentication configuration */
	private BasicAuthSupport basicAuthConfig = null;
	
	/** User NTLM aurhentication ? */
	private boolean usesNtlm = false;

	/** NTLM configuration */
	private NtlmSupport ntlmConfig = null;

	/** The robot, used to check whether redirect targets are allowed */
	private WebRobot robby = null;
	
	
	private DownloadThread downloadThread = null;
	private ArrayList downloadQueue = null;
	
	/** The cookie policy used */
	private int cookiePolicy = BROWSER_COMPATIBILITY;
	
	private HttpStartPoint startPoint = null;

	private String collectionName = "";

	/** Optional headers to add to all HTTP requests */
	private List httpHeaders = null;

	/**
	 * Creates a HttpTool for the given robot with its own cookie cache.
	 * 
	 * @param robby
	 *            the robot using this tool
	 */
	public HttpTool(WebRobot robby) {
		this.cookieManager = new MemoryCookieManager();
		this.robby = robby;
		this.threadsShouldContinue = robby.threadsShouldContinue();
	}

	/**
	 * Shares, not copies, the cookie manager, rules, configs, continue flag and size counter with
	 * the master tool. Cookies and the content-size count are therefore common to all tools made
	 * from it. Each tool starts its own download thread.
	 */
	public HttpTool(HttpTool masterTool) {
		this.bandwidth = masterTool.bandwidth;
		this.cookieManager = masterTool.cookieManager;
		this.cookiesEnabled = masterTool.cookiesEnabled;
		this.downloadRules = masterTool.downloadRules;
		this.usesNtlm = masterTool.usesNtlm;
		this.ntlmConfig = masterTool.ntlmConfig;
		this.usesBasicAuth = masterTool.usesBasicAuth;
		this.basicAuthConfig = masterTool.basicAuthConfig;
		this.usesProxy = masterTool.usesProxy;
		this.proxyConfig = masterTool.proxyConfig;
		this.startPoint = masterTool.startPoint;
		this.robby = masterTool.robby;
		this.downloadTimeout = masterTool.downloadTimeout;
		this.collectionName = masterTool.collectionName;
		this.threadsShouldContinue = masterTool.threadsShouldContinue;
		this.inMemoryContentSize = masterTool.inMemoryContentSize;
		this.cookiePolicy = masterTool.cookiePolicy;
		this.httpHeaders = masterTool.httpHeaders;
	}

	public void setMemoryContentSizeFlag(MutableLong inMemoryContentSize) {
		this.inMemoryContentSize = inMemoryContentSize;
	}
	
	public void setContinueFlag(MutableBoolean threadsShouldContinue) {
		this.threadsShouldContinue = threadsShouldContinue;
	}

	public void setCollectionName(String collectionName) {
		this.collectionName = collectionName;
	}
	
	/**
	 * This is called when a client of this object is finished.
	 */
	public void finish() {
		if (cookieManager != null) {
			cookieManager.finish();
		}
	}

	/**
	 * Sets the set of document download rules for this download client
	 */
	public void setDownloadRuleSet(DownloadRuleSet crs) {
		this.downloadRules = crs;
	}

	public void setCookiePolicy(int cookiePolicy){
		this.cookiePolicy = cookiePolicy;
	}
	/**
	 * Sets the timeout value
	 */
	public void setTimeout(int timeout) {
		// The timeout is given in seconds and stored in ms. 30 becomes 30000.
		this.downloadTimeout = timeout * 1000;
	}

	/**
	 * Returns the download rule set associated with this object
	 */
	public DownloadRuleSet getDownloadRuleSet() {
		return this.downloadRules;
	}

	/**
	 * Sets the enable-cookie flag
	 */
	public void setEnableCookies(boolean enable) {
		this.cookiesEnabled = enable;
	}

	/**
	 * should we use cookies ?
	 */
	public boolean getEnableCookies() {
		return this.cookiesEnabled;
	}

	/**
	 * the bandwidth limitation
	 */

	public int getBandwidth() {
		return this.bandwidth;
	}

	/**
	 * sets the bandwidth limitation
	 */

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	/**
	 * Set the cookie cache. All cookies are read from and written to this
	 * cache.
	 */
	public void setCookieManager(CookieManager cookieManager) {
		// Only a MemoryCookieManager is accepted. Any other CookieManager throws
		// ClassCastException.
		this.cookieManager = (MemoryCookieManager) cookieManager;
	}

	/**
	 * get the cookie store
	 */
	public CookieManager getCookieManager() {
		return this.cookieManager;
	}

	/**
	 * remove all cookies from the cache (like a browser restart)
	 */
	public void clearCookies() {
		if (cookieManager != null) {
			cookieManager.clear();
		}
	}
	
	/**
	 * Activate or deactivate basic Authentication for the web site
	 */
	public void setBasicAuth(boolean activate, BasicAuthSupport basicAuthConfig) {
		this.usesBasicAuth = activate;
		this.basicAuthConfig = basicAuthConfig;
	}

	/**
	 * Should basic Authentication be used ?
	 */
	public boolean usesBasicAuth() {
		return this.usesBasicAuth;
	}

	public void setProxy(boolean activate, ProxySupport proxyConfig) {
		this.usesProxy = activate;
		this.proxyConfig = proxyConfig;
	}
	
	public boolean usesProxy() {
		return this.usesProxy;
	}
	
	/**
	 * Activate or deactivate NTLM Authentication for the web site
	 */
	public void setNtlm(boolean activate, NtlmSupport ntlmConfig) {
		this.usesNtlm = activate;
		this.ntlmConfig = ntlmConfig;
	}

	/**
	 * Should NTLM Authentication be used ?
	 */
	public boolean usesNtlm() {
		return this.usesNtlm;
	}
	
	public void setStartPoint(HttpStartPoint startPoint){
		this.startPoint = startPoint;		
		// The start point's cookies are bound to its host and path. A bad start URL only logs and
		// keeps the start point set.
		List cookies = startPoint.getCookies();
		try {
			if( cookies.size() > 0 ){
				URL start = new URL(startPoint.getStartPointURL()); 

				for(int index = 0; index < cookies.size(); ++index ){
					CookieWrapper wrapper = (CookieWrapper) cookies.get(index);
					Cookie cookie = new Cookie();
					cookie.setName( wrapper.getKey());
					cookie.setDomain(start.getHost());
					cookie.setValue(wrapper.getValue());
					cookie.setPath(start.getPath());
					cookieManager.add(cookie);
				}
			}
		} catch (Exception ex ){
			HttpLogEvents.logUnabledToSetStartpointCookies(
					startPoint.getStartPointURL());
		}
	}
	
	public HttpStartPoint getStartPoint(){
		return this.startPoint;
	}

	
	public void setBlockedThreads(BlockedThreads blockedThreads){
		this.blockedThreads = blockedThreads;
	}
	
	public void resetDownloadThread() {
		this.resetDownloadThread = true;
	}
	
	
	private void assureDownloadThread() {
		
		// A download thread stuck in downloadDocument is replaced only if blockedThreads accepts
		// it. Its private continue flag is set false so it exits after the blocked call returns,
		// and a new thread and queue are created below.
		if (resetDownloadThread && downloadThread != null && downloadThread.isBlocked()){
			if (blockedThreads != null) {
				if (blockedThreads.addBlockedThread(downloadThread)){
					synchronized (downloadThreadShouldContinue) {
						downloadThreadShouldContinue.set(false);
					}
					Execution.context().log().event(4, 
							"HTTP_CRAWLER_RESET_DOWNLOAD_THREAD", 
							downloadThread.getName());
					downloadThread = null;
				}
			}
		}
		resetDownloadThread = false;
		
		// start the download thread, if not yet started
		// NOTE: all downloads happen after this in this thread
		// therefore if the downloadThread exists there is nothing
		// to do, for the else part we do not need any sync
		if (downloadThread == null) {
			this.downloadQueue = new ArrayList();
			// use local "should continue" indicator
			this.downloadThreadShouldContinue = 
				new MutableBoolean(threadsShouldContinue.value()); 
			this.downloadThread = new DownloadThread(downloadQueue, 
					downloadThreadShouldContinue);
			downloadThread.setDaemon(true);
			downloadThread.setName(Thread.currentThread().getName() 
					+"_downloader_" 
					+ downloadThreadId);
			downloadThread.start();
			downloadThreadId++;
		}		
	}
	
	/**
	 * Retrieves a document using the given HTTP method.
	 * 
	 * @param task
	 *            the RobotTask associated with the URL to be fetched
	 * @param fetchURL
	 *            the URL to fetch
	 * @param retrievalMethod
	 *            the HTTP method (GET, HEAD or POST)
	 * @param parameters
	 *            URL or POST parameters
	 */
	public HttpDoc retrieveDocument(RobotTask task, URL fetchURL,
			int retrievalMethod, String parameters) throws Throwable {
		
		// (re)start the download thread if needed
		assureDownloadThread();

		// Runs only if assureDownloadThread left no thread. That happens only when it fails, since
		// it always creates one when none exists.
		if (downloadThread == null) {
			this.downloadQueue = new ArrayList();
			this.downloadThread = new DownloadThread(downloadQueue, 
					threadsShouldContinue);
			downloadThread.setDaemon(true);
			downloadThread.setName(Thread.currentThread().getName()
					+"_downloader");
			downloadThread.start();
		}

		// create and wait for the download context
		// to finish download - prepare context 
		DownloadContext context = new DownloadContext(task, 
				fetchURL, retrievalMethod, parameters);
		// The download thread waits on the queue monitor, so adding and notifying under the same
		// lock wakes it at once instead of after CHECK_TIME.
		synchronized (downloadQueue) {
			downloadQueue.add(context);
			downloadQueue.notify();
		}
		
		// wait for download - checked against timeout
		// can and will be terminated if error or null
		// we have progress indicator in the context
		boolean waitForCompletion = true;
		long start = System.currentTimeMillis();
		while(waitForCompletion && threadsShouldContinue.value()) {
			synchronized(context) {
				// With downloadTimeout 0, wait(0) blocks until notified, so a download with no
				// timeout is waited for without limit.
				if (!context.isComplete()) {
					context.wait(this.downloadTimeout);
				}
				if (context.isComplete()){
					waitForCompletion = false;
				} else {
					// if progress flag is reset, download is ongoing
					long end = System.currentTimeMillis();
					// The wait on the context has timed out without completion. If the download
					// thread reported progress since the last check, the flag is reset and the
					// caller waits another downloadTimeout period. Otherwise the download is
					// cancelled.
					if (context.checkAndResetDownloading()) {
						HttpLogEvents.logHttpCrawlerDownloadTimeoutContinue(
								(end - start), 
								context.getFetchURL().toExternalForm());
						continue;
					} else {
						// Cancelling marks the context first and then interrupts the thread. The
						// download code returns at its next shouldContinue() check, and its
						// finally block clears the context.
						context.setShouldContinue(false);
						downloadThread.interrupt();
						HttpLogEvents.logHttpCrawlerDownloadTimeout(
								(end - start), 
								context.getFetchURL().toExternalForm());
						throw new HttpTimeoutException("TIMEOUT REACHED - RETRYING");
					}
				}
			}
		}		

		if (context.hadErrors()) {
			throw context.getError();
		}

		// Several tools can share one MutableLong through the copy constructor, so the increment
		// is synchronized on it.
		synchronized (inMemoryContentSize) {
			HttpDoc doc = context.getDoc();
			if (doc != null) {
				inMemoryContentSize.increment(doc.getContentLength());
			}
		}
		
		long end = System.currentTimeMillis();
		HttpLogEvents.logHttpCrawlerDownloadTime((end - start), 
				context.getFetchURL().toExternalForm());		
		return context.getDoc();
	}

	
	/**
	 * The thread is interrupted and told to stop, then forgotten. The next retrieveDocument starts
	 * a new one.
	 */
	public void shutdownThreads() {
		// stop download thread
		// this is unsafe
		if (downloadThread != null) {
			downloadThread.interrupt();
			synchronized (downloadThreadShouldContinue) {
				downloadThreadShouldContinue.set(false);
			}
			downloadThread = null;
		}
	}
	
	
	private class DownloadThread extends Thread {
	
		private ArrayList downloadQueue;
		private MutableBoolean shouldContinue;
		private CloseableHttpClient client;
		private boolean blocked;
		private HttpClientBuilder clientBuilder;
		
		public DownloadThread(ArrayList downloadQueue, 
				MutableBoolean shouldContinue) {
			this.downloadQueue = downloadQueue;
			this.shouldContinue = shouldContinue;
			if (shouldContinue == null) {
				throw new RuntimeException("DT.shouldContinue == null ");
			}
			this.blocked = false;

			// start the client builder
			this.clientBuilder = HttpClientBuilder.create();
			// no redirecting, we do this in own module
			this.clientBuilder.disableRedirectHandling();
		}
		
		public boolean isBlocked() {
			return blocked;
		}
		
		/**
		 * Takes one context at a time from the queue. When the queue is empty it wakes every
		 * CHECK_TIME ms to recheck shouldContinue, so the thread ends within about 10 s after
		 * being told to stop.
		 */
		public void run() {
			
			DownloadContext context = null;
			
			while(shouldContinue.value()) {
				
				synchronized(downloadQueue) {
					if (downloadQueue.size() <= 0) {
						try {
							downloadQueue.wait(CHECK_TIME);
						} catch(InterruptedException intr) {
							// interrupted: stop if requested, otherwise
							// drop the current context
							if (!shouldContinue.value()) {
								break;
							} else {
								// An interrupt while idle with a context still held marks it
								// complete with no document, so its caller stops waiting.
								if (context != null) {
									context.setDoc(null);
									context.setComplete();
									context = null;
								}
							}
						}
						continue;
					} else {
						context = (DownloadContext)downloadQueue.remove(0);
					}
				}
				
				if (context != null) {
					// The blocked flag is true only while a download runs. assureDownloadThread
					// reads it to decide whether the thread can be replaced.
					blocked = true;
					downloadDocument(context);
					blocked = false;
					
					// NOTE: DO NOT TERM THE CONTEXT, USER IS
					// STILL RUNNING
					synchronized(context) {
						context.notify();
						context = null;
					}
				}
			}
			
			HttpLogEvents.logHttpCrawlerDownloadThreadShutdown();
		}

		/**
		 * Runs on the download thread. Every outcome is recorded in the context: a document, an
		 * error, or nothing when cancelled. The finally block always marks it complete. Redirects
		 * recurse on the same context, so its URL, method and parameters may change.
		 */
		public void downloadDocument(DownloadContext context) {
			
			try {
			
				InputStream is = null;
				URL fetchURL = context.getFetchURL();
				int retrievalMethod = context.getRetrievalMethod();
				String parameters = context.getParameters();
				int chunkSize = 20 * 1024;
				byte[] tempByteBuf = new byte[chunkSize];
				
				HttpDoc doc = new HttpDoc();
				
				// we fix the url
				String requestPath;
				try {
					// Falls back to the unmodified URL if normalizing fails. A URL that still
					// cannot be parsed becomes an HttpException.
					requestPath = fixUrl(fetchURL.toExternalForm());
				} catch(Exception ex) { 
					requestPath = fetchURL.toExternalForm(); 
				}
				try {
					fetchURL = new URL(requestPath);				
				} catch(MalformedURLException malex) {
					throw new HttpException(malex);
				}
				
				// the port
				int port = fetchURL.getPort();
					
				// the HTTP method
				// Code to actual retrieve a page or image
				
				doc.setURL(fetchURL);
				
				// request configuration, credentials and cookies
				// for this request
				RequestConfig.Builder requestBuilder = RequestConfig.custom();
				HttpClientContext clientContext = HttpClientContext.create();				
				CredentialsProvider credsProvider = new BasicCredentialsProvider();
				clientContext.setCredentialsProvider(credsProvider);
				// A fresh cookie store for each request, filled from cookieManager. Cookies set by
				// the response are copied back into cookieManager below.
				BasicCookieStore cookieStore = new BasicCookieStore();
				clientContext.setCookieStore(cookieStore);
				if (cookiesEnabled) {
					List cookieList =
						cookieManager.cookieList(fetchURL);
					for (int i = 0; i < cookieList.size(); i++) {
						Cookie cookie = (Cookie)cookieList.get(i);
						BasicClientCookie newCookie = new BasicClientCookie(
								cookie.getName(), cookie.getValue());
						newCookie.setDomain(cookie.getDomain());
						newCookie.setPath(cookie.getPath());
						newCookie.setExpiryDate(cookie.getExpires());
						newCookie.setSecure(cookie.getSecure());
						HttpLogEvents.logCookieRequestHeader(cookie.toString());
						cookieStore.addCookie(newCookie);
					}
				}

				if (usesNtlm()) {
					String realm = ntlmConfig.getRealm();
					if (StringUtils.isEmpty(realm)) {
						realm = null;
					}
					// AuthScope is the target host and port. Port is -1 when the URL has none,
					// which matches any port. An empty realm becomes null, which matches any
					// realm.
					credsProvider.setCredentials(
							new AuthScope(fetchURL.getHost()
									, port,realm),
									new NTCredentials(ntlmConfig.getUserName()
											, ntlmConfig.getPassword()
											, fetchURL.getHost()
											, ntlmConfig.getDomain()));
					
				} else if (usesBasicAuth()) {
					String realm = basicAuthConfig.getRealm();
					if (StringUtils.isEmpty(realm)) {
						realm = null;
					}
					credsProvider.setCredentials(
							new AuthScope(fetchURL.getHost()
									, port,realm),
									new UsernamePasswordCredentials(
											basicAuthConfig.getUserName()
											, basicAuthConfig.getPassword()));
				}
				
				// Proxy
				if (usesProxy()) {
					requestBuilder = requestBuilder.setProxy(
							new HttpHost(proxyConfig.getHost(), 
									proxyConfig.getPort()));
					
					if (proxyConfig.getUserName() != null
							&& proxyConfig.getUserName().length() > 0) {
						Credentials proxyCredentials = null;
						// A non-empty proxy domain selects NTLM credentials for the proxy.
						// Otherwise the proxy uses basic username and password.
						if (proxyConfig.getDomain() != null 
								&& proxyConfig.getDomain().length() > 0) {
							proxyCredentials = new NTCredentials(proxyConfig.getUserName()
									, proxyConfig.getPassword()
									, proxyConfig.getHost()
									, proxyConfig.getDomain());
						} else {
							proxyCredentials = new UsernamePasswordCredentials(
									proxyConfig.getUserName()
									, proxyConfig.getPassword());
						}
						
						credsProvider.setCredentials(
								new AuthScope(proxyConfig.getHost(), proxyConfig.getPort()),
								proxyCredentials);
					}
				}

				client = this.clientBuilder.build();
				int responseCode = 0;
				HttpRequestBase method = null;
				CloseableHttpResponse response = null;
				if (retrievalMethod == 1) {
					// HTTP GET retrieval
					HttpGet getMethod = null;
					try {
						getMethod = new HttpGet(fetchURL.toExternalForm());
						method = getMethod;
						determineCookiePolicy(requestBuilder);
						requestBuilder.setAuthenticationEnabled(true);
						List<NameValuePair> nvps = 
							new ArrayList<NameValuePair>();
						// Parses "a=1&b=2" into pairs and URL-decodes each. A token without "="
						// gets the empty value, and "=x" is read as key "x". Only the first "="
						// segment after the key is kept, so "a=b=c" gives value "b".
						if ((parameters != null && parameters.length() > 0)) {
							StringTokenizer paramSeperator = 
								new StringTokenizer(parameters, "&");
							while (paramSeperator.hasMoreTokens()) {
								String fullParam = "";
								String key = "";
								String value = "";

								fullParam = paramSeperator.nextToken();
								StringTokenizer keySeperator = 
									new StringTokenizer(fullParam, "=");
								if (keySeperator.hasMoreTokens()) {
									key = keySeperator.nextToken();
									if (keySeperator.hasMoreTokens()) {
										value = keySeperator.nextToken();
									}

									// we do not correct any specific
									// url parameter after http/https://
									nvps.add(
											new BasicNameValuePair(
													URLDecoder.decode(key), 
													URLDecoder.decode(value)));
								}
							}
						}

						// NOTE: special utils to add HTTP parameters
						if (nvps.size() > 0){
							URIBuilder uriBuilder = 
								new URIBuilder(getMethod.getURI());
							URI uri = uriBuilder.addParameters(nvps).build();
							((HttpRequestBase)getMethod).setURI(uri);
						}
						
						// allow to add valid headers to method request
						populateHeaders(getMethod);

						if (!context.shouldContinue()) {
							return;
						}
						
						getMethod.setConfig(requestBuilder.build());						
						response = client.execute(getMethod, clientContext);
						
						if (!context.shouldContinue()) {
							return;
						}
						
					} catch (IllegalArgumentException illex) {
						throw new HttpNoRetryException(illex);
					} catch (BindException bex) {
						throw new HttpRetryException(bex);
					} catch (SSLException sslex){ 
						// handleSSLException always throws, so response is never left unset on
						// this path.
						handleSSLException(fetchURL, sslex);
					} catch(Throwable th) {
						HttpLogEvents.logHttpCrawlerDownloadError(th.getMessage());
						throw new HttpException(th);
					}
				} else if (retrievalMethod == 3) {
					// HTTP HEAD retrieval
					// Code to retreive only headers to determine if the
					// indexer should even bother to fetch the page
					HttpHead headMethod = null;
					try {
						headMethod = new HttpHead(fetchURL.toExternalForm());
						method = headMethod;
						
						determineCookiePolicy(requestBuilder);
						requestBuilder.setAuthenticationEnabled(true);

						// allow to add valid headers to method request
						populateHeaders(headMethod);

						if (!context.shouldContinue()) {
							return;
						}
						headMethod.setConfig(requestBuilder.build());
						response = client.execute(headMethod, clientContext);
						
						if (!context.shouldContinue()) {
							return;
						}
					} catch (IllegalArgumentException illex) {
						throw new HttpNoRetryException(illex);
					} catch (BindException bex) {
						throw new HttpRetryException(bex);
					} catch (SSLException sslex){ 
						handleSSLException(fetchURL, sslex);
					} catch(Throwable th) {
						HttpLogEvents.logHttpCrawlerDownloadError(th.getMessage());
						throw new HttpException(th);
					}	
				} else if (retrievalMethod == 2) {
					// HTTP POST retrieval
					HttpPost postMethod = null;
					try {
						postMethod = new HttpPost(fetchURL.toExternalForm());
						method = postMethod;
						determineCookiePolicy(requestBuilder);
						// Split the parameter string to create an NVP array
						// UrlEncodedFormEntity(nvpairs)
						List<NameValuePair> nvpostParams = 
							new ArrayList<NameValuePair>();
						String fullParam = "";
						if (parameters != null && parameters.length() > 0) {
							StringTokenizer paramSeperator = 
								new StringTokenizer(parameters, "&");
							while (paramSeperator.hasMoreTokens()) {
								fullParam = "";
								String key = "";
								String value = "";

								fullParam = paramSeperator.nextToken();
								StringTokenizer keySeperator = new StringTokenizer(
										fullParam, "=");
								if (keySeperator.hasMoreTokens()) {
									key = keySeperator.nextToken();
									if (keySeperator.hasMoreTokens()) {
										value = keySeperator.nextToken();
									}

									// see above - dont correct parameters
									// unless decoded
									nvpostParams.add(
													new BasicNameValuePair(
													URLDecoder.decode(key), 
													URLDecoder.decode(value)));
								}
							}
						}
						postMethod.setEntity(
								new UrlEncodedFormEntity(nvpostParams, Consts.UTF_8));
						
						// allow to add valid headers to method request
						populateHeaders(postMethod);

						if (!context.shouldContinue()) {
							return;
						}
						postMethod.setConfig(requestBuilder.build());
						response = client.execute(postMethod, clientContext);

						if (!context.shouldContinue()) {
							return;
						}
					} catch (IllegalArgumentException illex) {
						throw new HttpNoRetryException(illex);
					} catch (BindException bex) {
						throw new HttpRetryException(bex);
					} catch (SSLException sslex){ 
						handleSSLException(fetchURL, sslex);
					} catch(Throwable th) {
						HttpLogEvents.logHttpCrawlerDownloadError(th.getMessage());
						throw new HttpException(th);
					}
				} else {
					throw new HttpException("HTTP method " + retrievalMethod 
							+ " not supported");
				}
				
				// Response is null only if a request branch returned early, and those returns
				// happen only when the context was cancelled.
				if (response == null) {
					return;	
				}
				HttpEntity entity = response.getEntity();
				responseCode = response.getStatusLine().getStatusCode();
				doc.setHttpCode(responseCode);
				
				// Now we are going to put the cookies back in the cookiemanager
				// to use on the next http request.
				if (cookiesEnabled) {
					List<org.apache.http.cookie.Cookie> cookies = null;

					if (!context.shouldContinue()) {
						return;
					}
					
					CookieStore cStore = clientContext.getCookieStore();
					cookies = cStore.getCookies();
					
					if (!context.shouldContinue()) {
						return;
					}					

					if (cookies != null) {
						for (int i = 0; i < cookies.size(); i++) {
							// Lets put the cookie into the memory cookie
							// manager
							// for the rest of this HttpTool's session
							Cookie cookie = new Cookie();
							cookie.setName(cookies.get(i).getName());
							cookie.setDomain(cookies.get(i).getDomain());
							cookie.setSecure(cookies.get(i).isSecure());
							cookie.setValue(cookies.get(i).getValue());
							cookie.setExpires(cookies.get(i).getExpiryDate());
							cookie.setPath(cookies.get(i).getPath());
							HttpLogEvents.logCookieReceived(cookie.toString(),
									fetchURL.toString());
							HttpLogEvents.logCookieInfoName(
									cookies.get(i).getName());
							HttpLogEvents.logCookieInfoDomain(
									cookies.get(i).getDomain());
							HttpLogEvents.logCookieInfoValue(
									cookies.get(i).getValue());
							cookieManager.add(cookie);
						}
					}
				}

				if (!context.shouldContinue()) {
					return;
				}
				
				Header[] headers = response.getAllHeaders();
				if (!context.shouldContinue()) {
					return;
				}
				
				if ((headers != null) && (headers.length > 0)) {
					for (int i = 0; i < headers.length; i++) {
						Header headerFromRequest = headers[i];
						String headerKey = headerFromRequest.getName();
						String headerValue = headerFromRequest.getValue();
						HttpHeader tempHeader = 
							new HttpHeader(headerKey, headerValue);
						doc.addHeader(tempHeader);
					}
				}

				// do we need to follow a redirect
				if (doc.isRedirect()) {
					HttpHeader redirectLocation = doc.getHttpHeader("Location");
					URL newURL;
					if (redirectLocation != null) {
						try {
							String redirectURL = redirectLocation.getValue();
							// url may be encoded already
							redirectURL = URLDecoder.decode(redirectURL, "UTF-8");
							newURL = new URL(fetchURL, redirectURL);
						} catch(MalformedURLException malex) {
							throw new HttpException(malex);
						}						
						
						// check if URL is allowed
						CrawlRuleStatus tempStatusObj = new CrawlRuleStatus();
						// A redirect is followed only when the robot allows the target, and at
						// most as many times for one download as HttpClient's own redirect
						// handling would. Otherwise the redirect response itself is returned as
						// the document.
						if (robby.isAllowed(newURL, tempStatusObj)
								&& context.redirects++ < RequestConfig.DEFAULT.getMaxRedirects()) {
							// release the redirect response and its client before following it
							response.close();
							client.close();
							client = null;
							// fetch document from the new URL
							context.setUrl(newURL);
							// When the redirect status requires it, the method changes to GET and
							// the POST parameters are dropped.
							if (doc.shouldMethodChange()) {
								// continue with GET
								context.setRetrievalMethod(1);
								context.setParameters(null);
							}

							if (!context.shouldContinue()) {
								return;
							}
							
							HttpLogEvents.logRedirectFollow(newURL.toString());
							
							// NOTE OPTIMIZATION: instead of calling there
							// again, we could completly unwrap here and
							// move this method to an internal object to supporting
							// code, having it callable directly
							downloadDocument(context);
							return;
						}
					}
				}

				// Read the document body unless this is a HEAD request
				try {

					// log whether the download rules allow the document
					boolean isNotModified = false;
					// A document that the rules refuse for a robot task's GET or POST is neither
					// read nor handed on; error responses, HEAD requests and robots.txt (which has
					// no task) are returned as before. isNotModified is always false, so only the
					// rule and doc.isNotModified() decide the message.
					if (downloadRules != null) {
						if (!downloadRules.downloadAllowed(doc.getHttpHeader(),
								doc.isRedirect(), fetchURL)
								|| isNotModified) {
							// downloading the document is not allowed
							if (doc.isNotModified()) {
								HttpLogEvents
										.logIfNotModifiedSuccessfull(fetchURL.toString());
							} else if (isNotModified) {
								HttpLogEvents
										.logHeaderNotModified(fetchURL.toString());
							} else {
								HttpLogEvents.logDownloadNotAllowedByDownloadRule();
								if (doc.isOk() && retrievalMethod != 3 && context.task != null) {
									return;
								}
							}
						}
					}

					if (retrievalMethod != 3) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();
						boolean finished = false;
						int count = 0;
						int i = 0;
						int docSize = -1;
						Header contentType = null;
						HttpHeader contentLength = 
								doc.getHeader("Content-Length");
						String mimeType;
						if (entity != null
								&& (contentType = entity.getContentType()) != null
								&& contentType.getValue() != null){
							// Keeps only the media type. "text/html; charset=UTF-8" becomes
							// "text/html".
							mimeType = contentType.getValue().split(";")[0].trim();
						} else {
							mimeType = "UNKNOWN";
						}
						doc.setMimeType(mimeType);

						// do not continue if indicator is set
						if (!context.shouldContinue()) {
							return;
						}
						
						// Size of the document when in bytes
						try {
							if (contentLength != null) {
								docSize =
										Integer.parseInt(
												contentLength.getValue());
								HttpLogEvents.logAttemptingToDownloadBytes(docSize);
							}
						} catch (NumberFormatException e) {
							HttpLogEvents.logMalformedContentLengthHeader();
							docSize = -1;
						}

						// do not continue if indicator is set
						if (!context.shouldContinue()) {
							return;
						}
						
						// create the stream for downloading the document
						is = new LimitedBandwidthStream(new BufferedInputStream(
								entity != null ? entity.getContent()
										: new ByteArrayInputStream(new byte[0]), 8192), bandwidth);
						
						if (!context.shouldContinue()) {
							return;
						}
						// Download document in chunkSize chunks
						while (!finished) {
							
							if (!context.shouldContinue()) {
								return;
							}
							
							// this might block
							i = is.read(tempByteBuf, 0, chunkSize);
							context.progress();
							
							// do not continue if indicator is set
							if (!context.shouldContinue()) {
								return;
							}
							if (i == -1) {
								finished = true;
							} else {
								baos.write(tempByteBuf, 0, i);
								count += i;
							}
							// Ends reading once Content-Length bytes have arrived, without waiting
							// for end of stream. When the header is missing or malformed, docSize
							// stays -1 and only a read of -1 ends the loop.
							if (count == docSize) {
								finished = true;
							}
						}
						doc.setContent(baos.toByteArray());
					}
				} catch (IOException ioex) {
					throw new HttpException(ioex);
				} finally {
					if (is != null) {
						try {
							is.close();
						} catch (Throwable t) {
							// ignore
						}
						is = null;
					}
					// Frees the pooled connection even after a read error or cancellation.
					if (method != null) {
						method.releaseConnection();
					}
				}			
				
				if (!context.shouldContinue()) {
					return;
				}
				
				context.setDoc(doc);
				
				// done
			
			} catch(Throwable th) {
				// bubble up the last error
				context.setError(th);
			} finally {
				
				if (client != null) {
					try {
						client.close();
					} catch (IOException e) {
						// ignore
					}
					client = null;
				}
				
				// we are done
				// NOTE: the set complete() will allow
				// the context to be terminated by the
				// http tool
				if (!context.shouldContinue()) {
					// Clears the interrupt flag that a timeout in retrieveDocument may have set
					// with downloadThread.interrupt(), so the next queued download on this thread
					// does not start out interrupted.
					Thread.interrupted();
					context.clear();
				}
				context.setComplete();
			}
		}
		
	}
		
	/**
	 * Logs the kind of SSL failure (expired certificate, other certificate problem, or unknown)
	 * and always throws a no-retry exception. A retry would meet the same certificate.
	 */
	protected void handleSSLException(URL url, SSLException ex) 
			throws HttpException {
		if (RenreviaException.instanceOf(ex, CertificateExpiredException.class)) {
			HttpLogEvents.recordExpiredSslCertificate(url.toExternalForm(), ex);
		}else if (RenreviaException.instanceOf(ex, CertificateException.class)) {
			HttpLogEvents.recordInvalidSslCertificate(url.toExternalForm(), ex);
		} else {
			HttpLogEvents.recordUnknownSslFailure(url.toExternalForm(), ex);
		} 
		throw new HttpNoRetryException(ex);
	}
	
	// Normalizes the encoding of the path and query of a URL
	public static String fixUrl(String orig) throws Exception{
		URL newURL = new URL(orig);
		String requestPath = orig;

		String path = newURL.getPath();
		
		if (path.equals("")) {
			path = "/";
		} else {
			path = path.replaceAll("\\\\", "/");
			path = URLDecoder.decode(path, "UTF-8");
			//normalize the URL after the decode
			//token%...
			path = URLEncoder.encode(path, "UTF-8");
			//put back the slash that was decoded inside the URL
			path = path.replaceAll("\\%2F", "/");
			// URLEncoder writes spaces as "+", which in a path is a literal plus, so they are
			// turned into %20.
			path = path.replaceAll("\\+", "%20");
		}
		String query = newURL.getQuery();
		if (query != null && query.length() > 0) {
			//parameter=value(%..)
			query = URLDecoder.decode(query,"UTF-8");
			query = query.replaceAll(" ", "+");
			// A URI built from only the query gives "?query". substring(1) strips the "?" and
			// leaves the query with non-ASCII characters escaped.
			query = new URI(null, null, null, query, null).toASCIIString().substring(1);
		} else {
			query = null;
		}
		String protocol = newURL.getProtocol().toLowerCase();
		int port = newURL.getPort();
		String portValue = "";
		if (port != -1 && port != DEFAULT_HTTPPORT) {
			portValue = ":" + port;
		}

		if (query != null) {
			requestPath = (protocol + "://" + newURL.getHost() + portValue + path + "?" + query);
		} else {
			requestPath = (protocol + "://" + newURL.getHost() + portValue + path);
		}
		
		return requestPath;
	}

	/**
	 * Maps the cookie policy to a cookie spec name. Any value other than BROWSER_COMPATIBILITY or
	 * NETSCAPE, including RFC_2109, uses "best-match". Disabled cookies use "ignoreCookies".
	 */
	private void determineCookiePolicy(RequestConfig.Builder requestBuilder ) {
		
		if (cookiesEnabled) {
			if (cookiePolicy == BROWSER_COMPATIBILITY) {
				requestBuilder = requestBuilder.setCookieSpec("compatibility");
			} else if (cookiePolicy == NETSCAPE) {
				requestBuilder = requestBuilder.setCookieSpec("netscape");
			} else { 
				// RFC 2109 
				// implicitly by not using RFC 2965
				requestBuilder = requestBuilder.setCookieSpec("best-match");
			}
		}else{
			requestBuilder = requestBuilder.setCookieSpec("ignoreCookies");
		}
	}

	public void setHttpHeaders(List httpHeaders) {
		this.httpHeaders = httpHeaders;
	}

	/** Get the optional headers to set */
	public List getHttpHeaders() {
		return this.httpHeaders;
	}

	/** Adds the optional headers to the request
	 *  to whatever type of method we're using
	 */
	protected void populateHeaders( HttpRequestBase method ) {
		if ( this.httpHeaders != null ) {
			int count = this.httpHeaders.size();
			for( int i=0;i<count;++i ) {
				// Every entry must be a BasicHeader, or the cast throws.
				BasicHeader h = (BasicHeader)this.httpHeaders.get(i);
				method.addHeader(h);
			}
		}
	}
	
	
	/**
	 * Shared between the requesting thread and the download thread, so every accessor is
	 * synchronized on the context. The same lock is used for wait and notify.
	 */
	private class DownloadContext {
		
		private RobotTask task;
		private URL fetchURL;
		private int retrievalMethod;
		private String parameters;
		private Throwable error;
		private HttpDoc doc;
		private long startTime;
		private boolean complete;
		private boolean shouldContinue;
		private boolean progress;
		private int redirects;
		
		public DownloadContext(RobotTask task
				, URL fetchURL
				, int retrievalMethod
				, String parameters) {
			this.task = task;
			this.fetchURL = fetchURL;
			this.retrievalMethod = retrievalMethod;
			this.parameters = parameters;
			this.error = null;
			this.doc = null;
			this.complete = false;
			this.shouldContinue = true;
			this.progress = false;
		}
		
		public synchronized void progress() {
			this.progress = true;
		}
		
		/**
		 * Reports whether progress happened since the last call and resets it, so each timeout
		 * period needs new progress.
		 */
		public synchronized boolean checkAndResetDownloading() {
			boolean ret = false;
			if (!progress) {
				ret = false;
			} else if (progress){ 
				progress = false;
				ret = true;
			}
			return ret;
		}
		
		public synchronized void setUrl(URL fetchURL) {
			if (task != null) {
				task.setActualUrl(fetchURL);
			}
			this.fetchURL = fetchURL;
		}
		
		public synchronized URL getFetchURL() {
			return this.fetchURL;
		}
		
		public synchronized void setRetrievalMethod(int retrievalMethod) {
			this.retrievalMethod = retrievalMethod;
		}
		
		public synchronized int getRetrievalMethod() {
			return retrievalMethod;
		}
		
		public synchronized void setParameters(String parameters) {
			this.parameters = parameters;			
		}
		
		public synchronized String getParameters() {
			return parameters;
		}
		
		public synchronized boolean hadErrors() {
			return error != null;
		}
		
		public synchronized void setError(Throwable error) {
			this.error = error;
		}
		
		public synchronized Throwable getError() {
			return this.error;
		}
	
		public synchronized void clear() {
			this.error = null;
			this.doc = null;
		}

		public synchronized void setDoc(HttpDoc doc) {
			this.doc = doc;
		}
		
		public synchronized HttpDoc getDoc() {
			return this.doc;
		}
		
		public synchronized void setComplete() {
			this.complete = true;
		}
		
		public synchronized boolean isComplete() {
			return this.complete;
		}
		
		public synchronized void setShouldContinue(boolean continuing) {
			this.shouldContinue = continuing;
		}
		
		public synchronized boolean shouldContinue() {
			// Every shouldContinue() check also marks progress. The download code checks it often,
			// so the waiting caller sees an active download and keeps waiting instead of timing
			// out. Removing this would make slow but live downloads fail with
			// HttpTimeoutException.
			this.progress = true;
			return this.shouldContinue;
		}
	}
}
