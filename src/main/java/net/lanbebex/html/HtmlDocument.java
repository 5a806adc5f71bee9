package net.lanbebex.html;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An HTML page as the robot sees it: the links it holds (a, area, frame, iframe, link and meta
 * refresh), its forms, its base URL and its robots meta tag. Parsing is lenient (pattern based),
 * so broken HTML still gives its links; comments, scripts and styles are skipped.
 */
public class HtmlDocument {

	/**
	 * Applied before tags are read, so markup inside comments, scripts and styles never yields
	 * links. Each match becomes a space so the text around it does not run together.
	 */
	private static final Pattern SKIP = Pattern.compile(
		"<!--.*?-->|<script\\b.*?</script\\s*>|<style\\b.*?</style\\s*>",
		Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
	/**
	 * The attribute part may hold quoted strings that contain '>', so such a '>' does not end the
	 * tag.
	 */
	private static final Pattern TAG = Pattern.compile(
		"<(/?)([a-zA-Z][a-zA-Z0-9]*)((?:[^>\"']|\"[^\"]*\"|'[^']*')*)>", Pattern.DOTALL);
	/**
	 * The value is optional, so a bare attribute such as "checked" is still recorded, with "".
	 */
	private static final Pattern ATTR = Pattern.compile(
		"([a-zA-Z_:][-a-zA-Z0-9_:.]*)(?:\\s*=\\s*(\"([^\"]*)\"|'([^']*)'|([^\\s\"'>]+)))?");
	/**
	 * The URL ends at a quote or blank, so a quoted or unquoted url= both work.
	 */
	private static final Pattern REFRESH_URL = Pattern.compile("url\\s*=\\s*['\"]?([^'\"\\s]+)",
		Pattern.CASE_INSENSITIVE);

	/** A form of the page: its action, method and the default values of its fields. */
	public static class Form {
		private URL action;
		private String method;
		private Map fields = new LinkedHashMap();

		public URL getAction() { return action; }
		public String getMethod() { return method; }
		/** field name to value, in document order */
		public Map getFields() { return fields; }
	}

	private URL url;
	private byte[] content;
	private String encoding;
	private URL baseURL;
	private List links = new ArrayList();
	private List forms = new ArrayList();
	private boolean noIndex = false;
	private boolean noFollow = false;
	private String title = null;

	public HtmlDocument(URL url, byte[] content) {
		this(url, content, null);
	}

	/**
	 * @param url the URL the page came from (relative links are resolved against it)
	 * @param content the page bytes
	 * @param encoding the charset, or null for the one the page declares (else ISO-8859-1)
	 */
	public HtmlDocument(URL url, byte[] content, String encoding) {
		this.url = url;
		this.content = content == null ? new byte[0] : content;
		// Starts as the page URL and is replaced by a base tag. Parsing runs in one pass, so links
		// that come before the base tag are resolved against the page URL.
		this.baseURL = url;
		this.encoding = encoding;
		if (this.encoding == null) {
			this.encoding = declaredEncoding(this.content);
		}
		parse(decode());
	}

	public byte[] getContent() { return content; }
	public String getEncoding() { return encoding; }
	public URL getURL() { return url; }
	public URL getBaseURL() { return baseURL; }
	/** The links of the page as absolute URLs (without fragment), in document order. */
	public List getLinks() { return links; }
	public List getForms() { return forms; }
	/** True when a robots meta tag says "noindex" (or "none"). */
	public boolean isNoIndex() { return noIndex; }
	/** True when a robots meta tag says "nofollow" (or "none"). */
	public boolean isNoFollow() { return noFollow; }
	public String getTitle() { return title; }

	private String decode() {
		try {
			// When the name is not supported, the fallback is also stored, so getEncoding reports
			// the charset that was actually used.
			return new String(content, encoding);
		} catch (UnsupportedEncodingException e) {
			try {
				encoding = "ISO-8859-1";
				return new String(content, encoding);
			} catch (UnsupportedEncodingException e2) {
				throw new IllegalStateException(e2.toString());
			}
		}
	}

	/** The charset of a meta tag in the first 2 KB, or ISO-8859-1. */
	static String declaredEncoding(byte[] b) {
		String head;
		try {
			// ISO-8859-1 maps every byte to one char, so any byte content can be searched for the
			// ASCII meta tag.
			head = new String(b, 0, Math.min(b.length, 2048), "ISO-8859-1");
		} catch (UnsupportedEncodingException e) {
			return "ISO-8859-1";
		}
		Matcher m = Pattern.compile("<meta[^>]*charset\\s*=\\s*[\"']?([-A-Za-z0-9_.:]+)",
			Pattern.CASE_INSENSITIVE).matcher(head);
		if (m.find()) {
			String cs = m.group(1);
			try {
				// Charset.isSupported throws for an illegal name; that case also falls back to
				// ISO-8859-1.
				if (java.nio.charset.Charset.isSupported(cs)) {
					return cs;
				}
			} catch (Exception e) {
				// illegal name: fall through
			}
		}
		return "ISO-8859-1";
	}

	private void parse(String html) {
		String text = SKIP.matcher(html).replaceAll(" ");
		Matcher tm = TAG.matcher(text);
		Form form = null;
		int titleStart = -1;
		while (tm.find()) {
			// For closing tags, only form and title matter; their attributes are not read.
			boolean closing = tm.group(1).length() > 0;
			String name = tm.group(2).toLowerCase();
			if (closing) {
				if (name.equals("form")) {
					form = null;
				} else if (name.equals("title") && titleStart >= 0 && title == null) {
					// Only the first title counts. It is the raw text between the tags, and any
					// markup inside them is kept.
					title = text.substring(titleStart, tm.start()).trim();
				}
				continue;
			}
			Map attrs = attributes(tm.group(3));
			if (name.equals("title")) {
				titleStart = tm.end();
			} else if (name.equals("base")) {
				// Resolved against the current base, which is the page URL unless an earlier base
				// tag changed it.
				URL b = resolve((String) attrs.get("href"));
				if (b != null) {
					baseURL = b;
				}
			} else if (name.equals("a") || name.equals("area") || name.equals("link")) {
				if (name.equals("link")) {
					String rel = (String) attrs.get("rel");
					// only links to other pages, not style sheets or icons
					if (rel == null || !(rel.equalsIgnoreCase("next") || rel.equalsIgnoreCase("prev")
						|| rel.equalsIgnoreCase("alternate"))) {
						continue;
					}
				}
				String relA = (String) attrs.get("rel");
				// Applies to a, area and link alike: a rel containing "nofollow" anywhere drops
				// the link.
				if (relA != null && relA.toLowerCase().indexOf("nofollow") >= 0) {
					continue;
				}
				addLink((String) attrs.get("href"));
			} else if (name.equals("frame") || name.equals("iframe")) {
				addLink((String) attrs.get("src"));
			} else if (name.equals("meta")) {
				String n = (String) attrs.get("name");
				String equiv = (String) attrs.get("http-equiv");
				String c = (String) attrs.get("content");
				if (c == null) {
					continue;
				}
				if (n != null && n.equalsIgnoreCase("robots")) {
					String v = c.toLowerCase();
					// These are substring tests, so "none" sets both flags.
					if (v.indexOf("noindex") >= 0 || v.indexOf("none") >= 0) {
						noIndex = true;
					}
					if (v.indexOf("nofollow") >= 0 || v.indexOf("none") >= 0) {
						noFollow = true;
					}
				} else if (equiv != null && equiv.equalsIgnoreCase("refresh")) {
					Matcher rm = REFRESH_URL.matcher(c);
					if (rm.find()) {
						addLink(rm.group(1));
					}
				}
			} else if (name.equals("form")) {
				form = new Form();
				String action = (String) attrs.get("action");
				// An empty or missing action means the page URL itself (not the base URL). A
				// malformed action leaves the form out of the list, although its fields are still
				// collected into it.
				form.action = (action == null || action.length() == 0) ? url : resolve(action);
				String method = (String) attrs.get("method");
				form.method = method == null ? "GET" : method.toUpperCase();
				if (form.action != null) {
					forms.add(form);
				}
			} else if (form != null && (name.equals("input") || name.equals("select") || name.equals("textarea"))) {
				String fieldName = (String) attrs.get("name");
				if (fieldName == null) {
					continue;
				}
				String type = (String) attrs.get("type");
				if (type != null && (type.equalsIgnoreCase("submit") || type.equalsIgnoreCase("button")
					|| type.equalsIgnoreCase("image") || type.equalsIgnoreCase("reset"))) {
					continue;
				}
				if (type != null && (type.equalsIgnoreCase("checkbox") || type.equalsIgnoreCase("radio"))
					&& !attrs.containsKey("checked")) {
					continue;
				}
				String value = (String) attrs.get("value");
				// The first value for a name wins, for example the first checked radio button. For
				// select, only its own value attribute is read, not its options.
				if (!form.fields.containsKey(fieldName)) {
					form.fields.put(fieldName, value == null ? "" : value);
				}
			}
		}
	}

	private void addLink(String href) {
		if (href == null) {
			return;
		}
		String h = href.trim();
		String lower = h.toLowerCase();
		// Fragment-only links and these schemes are dropped before resolving; after resolving,
		// only http and https are kept.
		if (h.length() == 0 || h.startsWith("#") || lower.startsWith("javascript:")
			|| lower.startsWith("mailto:") || lower.startsWith("news:") || lower.startsWith("ftp:")) {
			return;
		}
		URL u = resolve(h);
		if (u != null && (u.getProtocol().equals("http") || u.getProtocol().equals("https"))
			&& !links.contains(u)) {
			links.add(u);
		}
	}

	/** An href made absolute against the base URL, without its fragment; null when malformed. */
	private URL resolve(String href) {
		if (href == null) {
			return null;
		}
		// Entities are undone before the fragment is cut, so "&amp;" in a query becomes '&'.
		String h = unescape(href.trim());
		int hash = h.indexOf('#');
		if (hash >= 0) {
			h = h.substring(0, hash);
		}
		try {
			// A null base happens only when the page URL is null; the href must then be absolute.
			return baseURL == null ? new URL(h) : new URL(baseURL, h);
		} catch (MalformedURLException e) {
			return null;
		}
	}

	private static String unescape(String s) {
		return s.replace("&amp;", "&").replace("&quot;", "\"").replace("&#39;", "'")
			.replace("&lt;", "<").replace("&gt;", ">");
	}

	private static Map attributes(String s) {
		Map rc = new LinkedHashMap();
		Matcher m = ATTR.matcher(s);
		while (m.find()) {
			String name = m.group(1).toLowerCase();
			String value = m.group(3) != null ? m.group(3) : (m.group(4) != null ? m.group(4) : m.group(5));
			// Names are lower-cased and the first occurrence of a name wins.
			if (!rc.containsKey(name)) {
				rc.put(name, value == null ? "" : unescape(value));
			}
		}
		return rc;
	}
}
