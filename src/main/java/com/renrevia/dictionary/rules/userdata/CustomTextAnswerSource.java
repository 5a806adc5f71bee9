/*
 * Answer source made of a title, a URL and a free text. Each getter turns a null field into an
 * empty string. createMap writes the three fields next to the type entry from the base class, and
 * fillinValuesFromMap reads them back under the same keys, so a missing key leaves that field
 * null, which the getters then show as "".
 */
package com.renrevia.dictionary.rules.userdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Registered under CUSTOM_TEXT, which AnswerSource.createFromMap maps to this class.
 */
public class CustomTextAnswerSource extends AnswerSource {
	private static final long serialVersionUID = 8100L;

	private static final String TEXT_STRING = "text";

	private static final String TITLE_STRING = "title";

	private static final String URL_STRING = "url";

	private String text;

	private String title;

	private String url;

	/**
	 * Used by AnswerSource.createFromMap, which sets the fields afterwards through
	 * fillinValuesFromMap.
	 */
	public CustomTextAnswerSource() {
	}

	public CustomTextAnswerSource(String title, String url, String text) {
		this.title = title;
		this.url = url;
		this.text = text;
	}

	@Override
	public String getType() {
		return AnswerSource.CUSTOM_TEXT;
	}

	/**
	 * Gets the text.
	 * 
	 * @return String
	 */
	public String getText() {
		return text == null ? "" : text;
	}

	/**
	 * Gets the title.
	 * 
	 * @return String
	 */
	public String getTitle() {
		return title == null ? "" : title;
	}

	/**
	 * Gets the url.
	 * 
	 * @return String
	 */
	public String getURL() {
		return url == null ? "" : url;
	}

	/**
	 * Sets the text.
	 * 
	 * @param text
	 *            The text to set
	 */
	public void setText(final String text) {
		this.text = text;
	}

	/**
	 * Sets the title.
	 * 
	 * @param title
	 *            The title to set
	 */
	public void setTitle(final String title) {
		this.title = title;
	}

	/**
	 * Sets the url.
	 * 
	 * @param url
	 *            The url to set
	 */
	public void setURL(final String url) {
		this.url = url;
	}

	@Override
	public Map createMap() {
		Map map = new HashMap();
		map.putAll(super.createMap());
		// The getters are used, so a null field is written to the map as "" rather than null.
		map.put(CustomTextAnswerSource.TEXT_STRING, getText());
		map.put(CustomTextAnswerSource.TITLE_STRING, getTitle());
		map.put(CustomTextAnswerSource.URL_STRING, getURL());
		return map;
	}

	@Override
	public void fillinValuesFromMap(final Map map) {
		super.fillinValuesFromMap(map);
		// Each value is cast to String, so a non-string value under one of these keys throws
		// ClassCastException.
		String text = ((String) map.get(CustomTextAnswerSource.TEXT_STRING));
		setText(text);
		String title = ((String) map.get(CustomTextAnswerSource.TITLE_STRING));
		setTitle(title);
		String url = ((String) map.get(CustomTextAnswerSource.URL_STRING));
		setURL(url);
	}

	@Override
	public Set getTextStrings() {
		// Collected in a HashSet, so equal strings merge: with all three fields null the set holds
		// just "" and has size 1.
		HashSet set = new HashSet();
		set.add(getTitle());
		set.add(getText());
		set.add(getURL());
		return set;
	}
}
