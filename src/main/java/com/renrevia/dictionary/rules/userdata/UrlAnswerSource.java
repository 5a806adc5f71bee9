package com.renrevia.dictionary.rules.userdata;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * An answer source identified by a URL.
 */
public class UrlAnswerSource extends AnswerSource {

	/**
	 * Generated serial version ID for comparison during serialization.
	 */
	private static final long serialVersionUID = 8100L;

	/**
	 * String with URL field identifier.
	 */
	private static final String URL_STRING = "url";

	/**
	 * The URL of this answer source.
	 */
	private String mUrl;

	/**
	 * Default constructor.
	 */
	public UrlAnswerSource() {
		super();
	}

	/**
	 * Overloaded constructor.
	 * @param pUrl URL name.
	 */
	public UrlAnswerSource(String pUrl) {
		super();
		mUrl = pUrl;
	}

	/**
	 * Get the data type.
	 * @return answer source type.
	 */
	@Override
	public String getType() {
		// This fixed string identifies the subclass in map data.
		return "URL_ANSWERSOURCE";
	}

	/**
	 * Get the URL name. Return empty string if null.
	 * @return URL. Empty string if none.
	 */
	public String getURL(){
		return (mUrl != null ? mUrl : "");
	}

	/**
	 * Set the URL name.
	 * @param pValue URL.
	 */
	public void setURL(String pValue) {
		mUrl = pValue;
	}
	/**
	 * Fill the map object with data from local fields and then return it.
	 * @return map.
	 */
	@Override
	public Map createMap() {
		Map map = new HashMap(); 
		// The parent's fields are copied in first, so the url key overrides any same-named parent
		// entry.
		map.putAll(super.createMap());
		// A null URL is stored as an empty string.
		map.put(URL_STRING, getURL());
		return map;
	}

	/**
	 * Set local fields with data from map object.
	 * @param pMap Map of local fields.
	 */
	@Override
	public void fillinValuesFromMap(Map pMap) {
		super.fillinValuesFromMap(pMap);
		// A missing url key leaves the field null. getURL then returns an empty string.
		String url = (String) pMap.get(URL_STRING);
		setURL(url);
	}

	/**
	 * Return a set of all the text strings associated with this answer data.
	 * @return Set of answer data.
	 */
	@Override
	public Set getTextStrings() {
		HashSet set = new HashSet();
		// The set always holds exactly one string, which is empty when no URL is set.
		set.add(getURL());
		return set;
	}
}
