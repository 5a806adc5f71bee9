package com.renrevia.prep.embedded;

import com.renrevia.prep.IIQXMLConstants;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Content to be shown with a document (e.g. a portlet named by the "portlet" parameter), found in
 * the document by the EmbeddedContentProcessor. It goes into the document's IQXML as an
 * embed-info element of key/value pairs, which the indexer keeps with the document.
 */
public class EmbeddedContent implements IIQXMLConstants {

	/**
	 * Insertion order is kept, so toXML writes the parameters in marker order.
	 */
	private Map params = new LinkedHashMap();

	public EmbeddedContent() {
	}

	public EmbeddedContent(Map params) {
		if (params != null) {
			// Copied, so later changes to the caller's map don't show here. Null gives no
			// parameters.
			this.params.putAll(params);
		}
	}

	/** The parameters, name to value (Strings). "portlet" holds portlet names separated by '|'. */
	public Map getParams() {
		// The live map: changes made through it show up in toXML.
		return params;
	}

	public void setParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * The embed-info element of this content: &lt;embed-info id="i"&gt; with a key and a value
	 * element per parameter.
	 *
	 * @param id the index of the content within the document
	 */
	public String toXML(int id) {
		StringBuffer sb = new StringBuffer();
		sb.append('<').append(IQXML_EMBED_INFO_TAG).append(" id=\"").append(id).append("\">");
		for (Iterator it = params.entrySet().iterator(); it.hasNext();) {
			Map.Entry e = (Map.Entry) it.next();
			// A null key or value is written as the text "null".
			sb.append('<').append(IQXML_KEY_TAG).append('>').append(escape(String.valueOf(e.getKey())))
				.append("</").append(IQXML_KEY_TAG).append('>');
			sb.append('<').append(IQXML_VALUE_TAG).append('>').append(escape(String.valueOf(e.getValue())))
				.append("</").append(IQXML_VALUE_TAG).append('>');
		}
		sb.append("</").append(IQXML_EMBED_INFO_TAG).append('>');
		return sb.toString();
	}

	/**
	 * Only < > & and " are replaced; the result goes into element content.
	 */
	private static String escape(String s) {
		StringBuffer sb = new StringBuffer(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '&': sb.append("&amp;"); break;
			case '"': sb.append("&quot;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

	public String toString() {
		return "EmbeddedContent" + params;
	}
}
