package net.lanbebex.http;

import com.renrevia.content.javahttp.HttpLogEvents;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Decides from the MIME type and size of a document whether the crawler downloads and processes
 * it. Rules are tried in the order added; the first rule that matches decides. When no rule
 * matches, the default decides: true (allow) at first; the crawler turns it to false as soon as
 * an explicit allow rule is added, so that only the allowed kinds are taken.
 */
public class DownloadRuleSet {

	private List rules = new ArrayList();
	/**
	 * True until setDefault is called.
	 */
	private boolean defaultValue = true;

	/** One rule: MIME type and subtype ("*" for any) and a size range in bytes (max -1: no limit). */
	public static class Rule {
		String mimeType;
		String mimeSubType;
		int minSize;
		int maxSize;
		boolean allow;

		Rule(String mimeType, String mimeSubType, int minSize, int maxSize, boolean allow) {
			// Null means any type. Both parts are lower-cased, matching the lower-cased type that
			// allowed() passes in.
			this.mimeType = mimeType == null ? "*" : mimeType.trim().toLowerCase();
			this.mimeSubType = mimeSubType == null ? "*" : mimeSubType.trim().toLowerCase();
			this.minSize = minSize;
			this.maxSize = maxSize;
			this.allow = allow;
		}

		/** size -1: unknown, the size limits are not checked */
		boolean matches(String type, String subType, int size) {
			if (!"*".equals(mimeType) && !mimeType.equals(type)) {
				return false;
			}
			if (!"*".equals(mimeSubType) && !mimeSubType.equals(subType)) {
				return false;
			}
			// An unknown size passes any size limits, so a rule with limits still matches a
			// document without a length.
			if (size >= 0) {
				if (size < minSize) {
					return false;
				}
				// Both limits are inclusive, and any negative maximum means no limit.
				if (maxSize >= 0 && size > maxSize) {
					return false;
				}
			}
			return true;
		}

		public String toString() {
			return (allow ? "allow " : "deny ") + mimeType + "/" + mimeSubType + " [" + minSize + ".." + maxSize + "]";
		}
	}

	public DownloadRuleSet() {
	}

	public void addRule(String mimeType, String mimeSubType, int minSize, int maxSize, boolean allow) {
		rules.add(new Rule(mimeType, mimeSubType, minSize, maxSize, allow));
	}

	public boolean getDefault() {
		return defaultValue;
	}

	public void setDefault(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * Decides from the response headers (before the body is read). Redirects are always allowed;
	 * a missing Content-Length leaves the size unchecked.
	 */
	public boolean downloadAllowed(List headers, boolean isRedirect, URL url) {
		if (isRedirect) {
			return true;
		}
		String contentType = headerValue(headers, "Content-Type");
		int size = -1;
		String len = headerValue(headers, "Content-Length");
		if (len != null) {
			try {
				// A length that cannot be parsed, including one beyond int range, is treated as
				// unknown.
				size = Integer.parseInt(len.trim());
			} catch (NumberFormatException e) {
				size = -1;
			}
		}
		return allowed(contentType, size, url);
	}

	/**
	 * Decides for a retrieved document, with its real size.
	 */
	public boolean processAllowed(HttpDoc doc) {
		if (doc.isRedirect()) {
			return true;
		}
		String contentType = doc.getMimeType();
		HttpHeader h = doc.getHttpHeader("Content-Type");
		// A null or "UNKNOWN" MIME type falls back to the Content-Type header.
		if ((contentType == null || "UNKNOWN".equals(contentType)) && h != null) {
			contentType = h.getValue();
		}
		// A document without content has length 0, not -1, so the size limits are checked for it.
		return allowed(contentType, doc.getContentLength(), doc.getURL());
	}

	/**
	 * @param contentType a MIME type such as "text/html; charset=UTF-8", or null
	 * @param size the size in bytes, -1 when not known
	 */
	public boolean allowed(String contentType, int size, URL url) {
		String type = "";
		String subType = "";
		if (contentType != null) {
			// For example, "text/html; charset=UTF-8" gives type "text" and subtype "html".
			// Without a slash the subtype is "", and a null content type gives "" for both; each
			// "" matches only "*" rules.
			String t = contentType.split(";")[0].trim().toLowerCase();
			int slash = t.indexOf('/');
			if (slash >= 0) {
				type = t.substring(0, slash);
				subType = t.substring(slash + 1);
			} else {
				type = t;
			}
		}
		for (int i = 0; i < rules.size(); i++) {
			Rule r = (Rule) rules.get(i);
			if (r.matches(type, subType, size)) {
				HttpLogEvents.logDownloadRuleAllowingUrlToDownload(r.toString(),
						r.allow ? "allowing" : "not allowing", String.valueOf(url));
				// The first matching rule decides, and later rules are not looked at.
				return r.allow;
			}
		}
		return defaultValue;
	}

	private static String headerValue(List headers, String name) {
		if (headers == null) {
			return null;
		}
		for (int i = 0; i < headers.size(); i++) {
			HttpHeader h = (HttpHeader) headers.get(i);
			if (h.isNamed(name)) {
				return h.getValue();
			}
		}
		return null;
	}

	public String toString() {
		return "DownloadRuleSet" + rules + " default " + defaultValue;
	}
}
