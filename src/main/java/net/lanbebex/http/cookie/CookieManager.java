package net.lanbebex.http.cookie;

import java.net.URL;
import java.util.List;

/**
 * Keeps the cookies of a crawl, as a browser does between requests.
 */
public interface CookieManager {

	/** Adds a cookie, replacing one of the same name, domain and path. */
	public void add(Cookie c);

	/** Removes all cookies (like a browser restart). */
	public void clear();

	/** Called when the client is finished with the cookies. */
	public void finish();

	/** The cookies to send with a request for the URL. */
	public List cookieList(URL u);

	/** The cookies to send with a request for the URL as a "Cookie:" header value, or null. */
	public String getCookiesForURL(URL u);
}
