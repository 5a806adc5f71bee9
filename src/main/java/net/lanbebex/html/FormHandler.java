package net.lanbebex.html;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Fills in the forms of one URL (the form's action) with configured values, so that the robot can
 * submit them and crawl the pages behind them (e.g. a login form).
 */
public class FormHandler {

	private String url;
	/**
	 * Insertion order is kept, so the parameters come out in a stable order.
	 */
	private Map defaults = new LinkedHashMap();

	public FormHandler() {
	}

	/** The action URL of the forms this handler fills in. */
	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/** Sets the value a field is given (it replaces the form's own value). */
	public void addDefault(String name, String value) {
		defaults.put(name, value);
	}

	public Map getDefaults() {
		return defaults;
	}

	/**
	 * The form parameters: the form's fields with their values replaced by this handler's values,
	 * then the handler's other values, URL-encoded as "a=1&b=2".
	 */
	public String buildParamString(Map formFields) {
		Map all = new LinkedHashMap();
		if (formFields != null) {
			// The form's fields go in first; putAll then replaces their values but keeps their
			// places. For example, fields {user=, pw=} with defaults {pw=x, lang=en} give
			// "user=&pw=x&lang=en".
			all.putAll(formFields);
		}
		all.putAll(defaults);
		StringBuffer sb = new StringBuffer();
		for (Iterator it = all.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode((String) e.getKey())).append('=').append(encode((String) e.getValue()));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			// A null key or value is encoded as empty, and URLEncoder writes a space as '+'.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e.toString());
		}
	}

	public String toString() {
		return "FormHandler " + url + " " + defaults;
	}
}
