/*
 * Static helpers for URL query strings, all using UTF-8: parseQuery splits a query into a
 * name-to-value map, encode and decode wrap the JDK codecs, decodeURLQuery decodes only what
 * follows '?', and encodeURLParaValues encodes each value while keeping keys and separators. The
 * private constructor blocks instantiation.
 */
package com.renrevia.util;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import junit.framework.TestCase;

/**
 * Utility class for manipulation URL queries.
 *
 */
public class URLUtil {
	
	private URLUtil() 
		{ }

	public static Map parseQuery(String queryString) throws MalformedURLException {

		Map data = new HashMap();

		String query = queryString;

		// The query must not be empty, because its first character is read without a length check.
		if (queryString.charAt(0) == '?') {
			query = queryString.substring(1);
		}

		StringTokenizer tok = new StringTokenizer(query, "&");

		while (tok.hasMoreTokens()) {
			String pair = tok.nextToken();
			// Splitting at the first '=' lets a value contain '=': "?a=1&b=x%20y=z" gives a=1 and
			// b="x y=z". Empty pieces from "&&" are skipped by the tokenizer, and a repeated name
			// keeps its last value.
			int index = pair.indexOf('=');
			if (index < 0)
				throw new MalformedURLException();

			// Every Java platform supports UTF-8, so the empty catch is not reached.
			try {
				String name = URLDecoder.decode(pair.substring(0, index), "UTF-8");
				String value = URLDecoder.decode(pair.substring(index + 1), "UTF-8");
				data.put(name, value);
			} catch (UnsupportedEncodingException uee) {
			}
		}

		return data;
	}

	public static String encode(String value) throws UnsupportedEncodingException {
		return URLEncoder.encode(value, "UTF-8");
	}

	public static String decode(String value) throws UnsupportedEncodingException {
		return URLDecoder.decode(value, "UTF-8");
	}

	/**
	 * Decodes the query of the URL, the part after '?', whose values encodeURLParaValues encodes
	 * again; the part before it is kept, so a '+' or '%20' in a path stays as it is.
	 */
	public static String decodeURLQuery(String url) throws UnsupportedEncodingException {
		int index = url.indexOf('?');
		// For example, "/a+b?x=c+d" becomes "/a+b?x=c d".
		return index < 0 ? url : url.substring(0, index + 1) + decode(url.substring(index + 1));
	}

	public static class Test extends TestCase {
		/**
		 * Creates a new <code>Test</code> object
		 *
		 * @param test
		 *            name
		 */
		public Test(String test) {
			super(test);
		}

		public void testParseQuery() throws Exception {
			String query1 = "foo=bar&baz=bax";
			Map data = URLUtil.parseQuery(query1);
			assertTrue(data.containsKey("foo"));
			assertTrue(data.containsKey("baz"));
			assertNotNull(data.get("foo"));
			assertNotNull(data.get("baz"));
			assertTrue("bar".equals(data.get("foo")));
			assertTrue("bax".equals(data.get("baz")));

			data = null;
			// A second parse of the same string must give the same map, so parseQuery keeps no
			// state between calls.
			data = URLUtil.parseQuery(query1);

			assertTrue(data.containsKey("foo"));
			assertTrue(data.containsKey("baz"));
			assertNotNull(data.get("foo"));
			assertNotNull(data.get("baz"));
			assertTrue("bar".equals(data.get("foo")));
			assertTrue("bax".equals(data.get("baz")));

		}
	}

	/**
	 * Encodes all the values of the URL except for the keys.
	 */
	public static String encodeURLParaValues(String url) {
		StringBuffer temp = new StringBuffer();
		int index = 0;
		
		// Each pass copies text through the next '=', encodes the value up to the following '&' or
		// the end, and leaves the "&..." rest for the next pass. For "k=a b&m=c#d", pass one
		// appends "k=" and "a+b", and pass two appends "&m=" and "c%23d".
		while (url != null && (index = url.indexOf("=")) != -1) {
			temp.append(url.substring(0, index+1));
			url = url.substring(index+1);
			if (url != null){
				if (url.indexOf("&") != -1) {
						index = url.indexOf("&");
						try {
							temp.append(URLEncoder.encode(url.substring(0, index), "UTF-8"));
						} catch (UnsupportedEncodingException uee) {
						}
				} else {
						try {
						temp.append(URLEncoder.encode(url, "UTF-8"));
					} catch (UnsupportedEncodingException uee) {
					}
					index = url.length();
				}
			}			
			url = url.substring(index);

		}
		// With no '=' in the input, temp stays empty and url, null included, comes back unchanged;
		// otherwise %23 turns back into '#' and any tail such as "&flag" is appended, giving
		// "k=a+b&m=c#d".
		if (temp.length() > 1 )
			url = temp.toString().replaceAll("%23", "#") + url;

		return url;
	}
	
	
}
