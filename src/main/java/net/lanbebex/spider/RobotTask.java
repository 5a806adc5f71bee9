package net.lanbebex.spider;

import java.net.MalformedURLException;
import java.net.URL;

import net.lanbebex.http.HttpDoc;
import net.lanbebex.http.cookie.CookieManager;

/**
 * One URL for the robot to retrieve: the URL, the remaining crawl depth, the referer, the HTTP
 * method (1 GET, 2 POST, 3 HEAD) with its parameters, and the start point it belongs to. A
 * RobotTaskThread fills in the retrieved document and marks the download complete.
 */
public class RobotTask {

	public static final int METHOD_GET = 1;
	public static final int METHOD_POST = 2;
	public static final int METHOD_HEAD = 3;

	private URL url;
	private URL actualUrl;
	private int maxDepth;
	private String referer;
	private int method = METHOD_GET;
	private String paramString = null;
	private int startPointId;
	private CookieManager cookieManager = null;
	/**
	 * It is set by a download thread and read by the robot's thread.
	 */
	private volatile boolean downloadComplete = false;

	/** The retrieved document, set by the download thread (null when nothing came back). */
	HttpDoc doc = null;

	public RobotTask(URL url, int maxDepth, String referer, int method, int startPointId) {
		this.url = url;
		this.maxDepth = maxDepth;
		this.referer = referer;
		this.method = method;
		this.startPointId = startPointId;
	}

	/**
	 * A task for a URL string; a malformed URL gives a task whose getUrl() is null (the robot
	 * ignores such tasks).
	 */
	public RobotTask(String url, int maxDepth, String referer, int method, int startPointId) {
		// toURL turns an unparseable string into a null URL, so this constructor never throws for
		// a bad URL.
		this(toURL(url), maxDepth, referer, method, startPointId);
	}

	public RobotTask(String url, int maxDepth, String referer, int startPointId) {
		// Tasks made without a method are GET requests.
		this(url, maxDepth, referer, METHOD_GET, startPointId);
	}

	private static URL toURL(String s) {
		try {
			// A null string gives a null URL rather than an exception.
			return s == null ? null : new URL(s);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	public URL getUrl() { return url; }
	/** The URL the document came from after redirects (the task URL when there were none). */
	public URL getActualUrl() { return actualUrl != null ? actualUrl : url; }
	public void setActualUrl(URL actualUrl) { this.actualUrl = actualUrl; }
	public int getMaxDepth() { return maxDepth; }
	public void setMaxDepth(int maxDepth) { this.maxDepth = maxDepth; }
	public String getReferer() { return referer; }
	public int getMethod() { return method; }
	public void setMethod(int method) { this.method = method; }
	public String getParamString() { return paramString; }
	public void setParamString(String paramString) { this.paramString = paramString; }
	public int getStartPointId() { return startPointId; }
	public CookieManager getCookieManager() { return cookieManager; }
	public void setCookieManager(CookieManager cookieManager) { this.cookieManager = cookieManager; }
	public boolean isDownloadComplete() { return downloadComplete; }
	public void setDownloadComplete(boolean complete) { this.downloadComplete = complete; }
	public HttpDoc getDoc() { return doc; }

	/** The key under which the robot remembers a visited task: method, URL and parameters. */
	public String getKey() {
		return method + " " + url + (paramString != null ? "?" + paramString : "");
	}

	public String toString() {
		// Any method number other than 2 or 3 is shown as GET.
		String m = method == METHOD_POST ? "POST" : (method == METHOD_HEAD ? "HEAD" : "GET");
		return m + " " + url + " depth " + maxDepth + (paramString != null ? " params " + paramString : "");
	}
}
