package net.lanbebex.http;

import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * A document retrieved over HTTP: its URL, status code, headers and content, and what the crawler
 * decided about it (index it, follow its links, crawl depth).
 */
public class HttpDoc {

	private URL url;
	private int httpCode = 0;
	private List headers = new ArrayList();
	private byte[] content = null;
	private String mimeType = null;
	private int docLevel = 0;
	private boolean shouldIndex = true;
	private boolean shouldFollowLinks = true;
	private boolean cached = false;

	/** Date formats of the Last-Modified header (RFC 1123, RFC 1036, asctime). */
	private static final String[] DATE_FORMATS = {
		"EEE, dd MMM yyyy HH:mm:ss zzz",
		"EEEE, dd-MMM-yy HH:mm:ss zzz",
		"EEE MMM d HH:mm:ss yyyy"
	};

	public HttpDoc() {
	}

	public URL getURL() { return url; }
	public void setURL(URL url) { this.url = url; }
	public int getHttpCode() { return httpCode; }
	public void setHttpCode(int httpCode) { this.httpCode = httpCode; }
	public byte[] getContent() { return content; }
	public void setContent(byte[] content) { this.content = content; }
	public String getMimeType() { return mimeType; }
	public void setMimeType(String mimeType) { this.mimeType = mimeType; }
	public int getDocLevel() { return docLevel; }
	public void setDocLevel(int docLevel) { this.docLevel = docLevel; }
	public boolean isCached() { return cached; }
	public void setCached(boolean cached) { this.cached = cached; }

	/** False when the document asked not to be indexed (robots meta tag "noindex"). */
	public boolean shouldIndex() { return shouldIndex; }
	public void setShouldIndex(boolean shouldIndex) { this.shouldIndex = shouldIndex; }
	/** False when the document asked that its links not be followed ("nofollow"). */
	public boolean shouldFollowLinks() { return shouldFollowLinks; }
	public void setShouldFollowLinks(boolean follow) { this.shouldFollowLinks = follow; }

	public int getContentLength() {
		// Returns 0, never -1, when there is no content.
		return content == null ? 0 : content.length;
	}

	public void addHeader(HttpHeader header) {
		headers.add(header);
	}

	/** All headers, in the order received. */
	public List getHttpHeader() {
		return headers;
	}

	/** The first header of the given name (case ignored), or null. */
	public HttpHeader getHttpHeader(String name) {
		for (int i = 0; i < headers.size(); i++) {
			HttpHeader h = (HttpHeader) headers.get(i);
			if (h.isNamed(name)) {
				return h;
			}
		}
		return null;
	}

	/** Same as getHttpHeader(String). */
	public HttpHeader getHeader(String name) {
		return getHttpHeader(name);
	}

	public boolean isOk() {
		return httpCode >= 200 && httpCode < 300;
	}

	/** 301, 302, 303, 307 and 308 redirect to the Location header. */
	public boolean isRedirect() {
		// 304 is not counted as a redirect; see isNotModified.
		return httpCode == 301 || httpCode == 302 || httpCode == 303 || httpCode == 307 || httpCode == 308;
	}

	/** After 301, 302 and 303 a POST continues as GET, as browsers do; 307 and 308 keep the method. */
	public boolean shouldMethodChange() {
		return httpCode == 301 || httpCode == 302 || httpCode == 303;
	}

	public boolean isNotModified() {
		return httpCode == 304;
	}

	public boolean isUnauthorized() {
		return httpCode == 401;
	}

	/** An error another try may mend: the server was busy or failed for the moment. */
	public boolean isResolvableError() {
		// 501 and all 4xx codes are not counted as resolvable.
		return httpCode == 500 || httpCode == 502 || httpCode == 503 || httpCode == 504;
	}

	/** The document is gone (404 or 410): the content store marks it deleted. */
	public boolean shouldDelete() {
		return httpCode == 404 || httpCode == 410;
	}

	/** True for HTML content (by MIME type). */
	public boolean isHTML() {
		return mimeType != null && (mimeType.equalsIgnoreCase("text/html")
				|| mimeType.equalsIgnoreCase("application/xhtml+xml"));
	}

	/** The charset of the Content-Type header, or null. */
	public String getCharset() {
		HttpHeader h = getHttpHeader("Content-Type");
		if (h == null || h.getValue() == null) {
			return null;
		}
		String[] parts = h.getValue().split(";");
		for (int i = 1; i < parts.length; i++) {
			String p = parts[i].trim();
			if (p.toLowerCase().startsWith("charset=")) {
				// 8 is the length of "charset="; quotes are stripped, so charset="utf-8" gives
				// utf-8.
				return p.substring(8).replaceAll("[\"']", "").trim();
			}
		}
		return null;
	}

	/**
	 * The Last-Modified header in milliseconds, rounded down to whole seconds (the resolution of
	 * the header), so it compares equal with the value stored by the last crawl. Without the
	 * header (or when it cannot be read) the time of retrieval is used.
	 */
	public long getLastModifiedAsMilliSecondsRounded() {
		// Without a readable header, the current time is used, so the document looks changed on
		// every crawl.
		long ms = System.currentTimeMillis();
		HttpHeader h = getHttpHeader("Last-Modified");
		if (h != null && h.getValue() != null) {
			Date d = parseDate(h.getValue().trim());
			if (d != null) {
				ms = d.getTime();
			}
		}
		// For example, 1234567 ms becomes 1234000 ms.
		return (ms / 1000) * 1000;
	}

	static Date parseDate(String s) {
		for (int i = 0; i < DATE_FORMATS.length; i++) {
			// A new SimpleDateFormat is made on each call because the class is not thread-safe.
			// Locale.US reads English day and month names, and GMT applies when the text names no
			// zone, as in asctime.
			SimpleDateFormat f = new SimpleDateFormat(DATE_FORMATS[i], Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("GMT"));
			try {
				return f.parse(s);
			} catch (ParseException e) {
				// try the next format
			}
		}
		return null;
	}

	/** MD5 of the content as 32 hex digits; the MD5 of no bytes when there is no content. */
	public String getContentMD5() {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] d = md.digest(content == null ? new byte[0] : content);
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < d.length; i++) {
				// Two hex digits per byte, high nibble first. The mask drops the sign of negative
				// bytes, so byte -93 (0xA3) gives "a3".
				sb.append(Character.forDigit((d[i] >> 4) & 15, 16));
				sb.append(Character.forDigit(d[i] & 15, 16));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	public String toString() {
		return url + " (" + httpCode + ")";
	}
}
