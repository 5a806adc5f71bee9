package net.lanbebex.http.cookie;

import java.net.URL;
import java.util.Date;

/**
 * An HTTP cookie: name, value, the domain and path it is sent to, expiry and secure flag.
 */
public class Cookie {

	private String name;
	private String value;
	private String domain;
	private String path;
	private Date expires;
	private boolean secure;

	public Cookie() {
	}

	public String getName() { return name; }
	public void setName(String name) { this.name = name; }
	public String getValue() { return value; }
	public void setValue(String value) { this.value = value; }
	public String getDomain() { return domain; }
	public void setDomain(String domain) { this.domain = domain; }
	public String getPath() { return path; }
	public void setPath(String path) { this.path = path; }
	public Date getExpires() { return expires; }
	public void setExpires(Date expires) { this.expires = expires; }
	public boolean getSecure() { return secure; }
	public void setSecure(boolean secure) { this.secure = secure; }

	/** True when the cookie has an expiry date that lies before the given time. */
	public boolean isExpired(Date now) {
		return expires != null && expires.before(now);
	}

	/**
	 * True when this cookie is to be sent with a request for the URL: the host ends with the
	 * cookie domain (ignoring a leading dot), the path starts with the cookie path, and a secure
	 * cookie goes over https only.
	 */
	public boolean isValid(URL u) {
		String host = u.getHost().toLowerCase();
		// A cookie with no domain, or an empty one, is sent to every host.
		if (domain != null && domain.length() > 0) {
			String d = domain.toLowerCase();
			if (d.startsWith(".")) {
				// ".example.com" and "example.com" are treated alike.
				d = d.substring(1);
			}
			if (!host.equals(d) && !host.endsWith("." + d)) {
				return false;
			}
		}
		if (path != null && path.length() > 0) {
			String p = u.getPath();
			if (p == null || p.length() == 0) {
				p = "/";
			}
			// This is a plain string prefix test, so path "/a" also matches "/ab".
			if (!p.startsWith(path)) {
				return false;
			}
		}
		if (secure && !"https".equalsIgnoreCase(u.getProtocol())) {
			return false;
		}
		return true;
	}

	/** True when both cookies have the same name, domain and path (a newer one replaces an older one). */
	public boolean overwrites(Cookie c) {
		// Domains compare without case and leading dot, so ".Example.com" and "example.com" name
		// the same cookie.
		return eq(name, c.name) && eq(domainKey(domain), domainKey(c.domain)) && eq(path, c.path);
	}

	private static String domainKey(String d) {
		if (d == null) {
			return null;
		}
		d = d.toLowerCase();
		return d.startsWith(".") ? d.substring(1) : d;
	}

	private static boolean eq(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}

	public String toString() {
		return name + "=" + value + "; domain=" + domain + "; path=" + path
			+ (expires != null ? "; expires=" + expires : "") + (secure ? "; secure" : "");
	}
}
