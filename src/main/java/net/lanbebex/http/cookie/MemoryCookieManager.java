package net.lanbebex.http.cookie;

import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A CookieManager that holds its cookies in memory. Shared by the download threads of a crawl,
 * so every method is synchronized.
 */
public class MemoryCookieManager implements CookieManager {

	private List cookies = new ArrayList();

	public MemoryCookieManager() {
	}

	public synchronized void add(Cookie c) {
		// Every stored cookie with the same name, domain and path is removed before the new one
		// goes in.
		for (Iterator it = cookies.iterator(); it.hasNext();) {
			if (c.overwrites((Cookie) it.next())) {
				it.remove();
			}
		}
		// a cookie set with an expiry in the past only deletes the old one
		if (!c.isExpired(new Date())) {
			cookies.add(c);
		}
	}

	public synchronized void clear() {
		cookies.clear();
	}

	public synchronized void finish() {
		// nothing kept outside memory
	}

	public synchronized List cookieList(URL u) {
		List rc = new ArrayList();
		Date now = new Date();
		for (Iterator it = cookies.iterator(); it.hasNext();) {
			Cookie c = (Cookie) it.next();
			if (c.isExpired(now)) {
				// Expired cookies are dropped only here, during lookups, so the store shrinks as
				// URLs are asked for.
				it.remove();
			} else if (c.isValid(u)) {
				rc.add(c);
			}
		}
		return rc;
	}

	public synchronized String getCookiesForURL(URL u) {
		// cookieList takes the same lock again, which is allowed because Java monitors are
		// reentrant.
		List l = cookieList(u);
		if (l.isEmpty()) {
			// When no cookie applies, the result is null rather than an empty header value.
			return null;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < l.size(); i++) {
			Cookie c = (Cookie) l.get(i);
			if (i > 0) {
				sb.append("; ");
			}
			// Only name=value pairs go into the header. Domain, path and expiry stay in the store.
			sb.append(c.getName()).append('=').append(c.getValue());
		}
		return sb.toString();
	}

	public synchronized int size() {
		return cookies.size();
	}
}
