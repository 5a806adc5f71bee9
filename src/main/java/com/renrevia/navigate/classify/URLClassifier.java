/*
 * Classifies documents by matching their URL against the boolean regular expression in the
 * URL_REGEXP setting. The matcher is compiled on the first match call, using the CASE_SENSITIVE
 * value at that moment. FETCH_URL chooses whether the fetch URL or the display URL is tested. As a
 * parasite template, it builds a new URLClassifier for a given pattern string.
 */
package com.renrevia.navigate.classify;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationException;
import com.renrevia.retrieve.newIndex.ExtraDocData;
import com.renrevia.util.Setting;
import com.renrevia.util.regex.BoolRegex;
import com.renrevia.util.regex.BoolRegexException;

import java.util.Map;

public class URLClassifier extends DocumentMetaDataClassifier implements Parasitic
{
	private static final long serialVersionUID = 8100L;
	static
	{
		final String rcsid = "$Id: URLClassifier.java 42649 2012-06-18 16:26:55Z developer@vendor.example $";
	}

	public static final String URL_LABEL = "URL_REGEXP";
	public static final String FETCH_URL = "FETCH_URL";
	public static final String CASE_SENSITIVE = "CASE_SENSITIVE";

	private static Map defaultSettings;

	static
	{
		Setting urlSetting = createSetting("URL_REGEXP", "");
		urlSetting.setValidator(new Setting.BoolRegexpValidator());
		defaultSettings = createDefaultSettings(new Setting[] { urlSetting, createSetting("CASE_SENSITIVE", Boolean.FALSE),
				createSetting("FETCH_URL", Boolean.valueOf(false), true) });
	}

	protected Map getDefaultSettings()
	{
		return defaultSettings;
	}

	public URLClassifier()
	{
	}

	public URLClassifier(String regexp)
	{
		setSetting("URL_REGEXP", regexp);
	}

	protected String getID()
	{
		return "URL";
	}

	/**
	 * Compiles the pattern immediately. A null or empty pattern leaves any existing matcher in
	 * place.
	 */
	public void setURLRegexp(String pattern) throws NavigationException
	{
		regexp = pattern;
		setMatcher();
	}

	protected boolean matches(int id, ExtraDocData edd) throws NavigationException
	{
		// The matcher is built from the setting only once; later changes to URL_REGEXP or
		// CASE_SENSITIVE take effect only through setURLRegexp.
		if (matcher == null)
			setURLRegexp((String) getSetting("URL_REGEXP"));
		// With no usable pattern, no document matches.
		if (matcher == null)
			return false;
		String url = getBooleanSetting("FETCH_URL") ? edd.getFetchURL(id) : edd.getDisplayURL(id);
		return matcher.matches(url);
	}

	private void setMatcher() throws NavigationException
	{
		if ((regexp == null) || (regexp.equals("")))
			return;
		boolean caseSensitive = getBooleanSetting("CASE_SENSITIVE");
		try
		{
			matcher = BoolRegex.fromString(regexp, caseSensitive);
		}
		catch (BoolRegexException e)
		{
			throw new NavigationException(e);
		}
	}

	public Classifier getClassifier(Facet facet, int depth) throws NavigationException
	{
		return null;
	}

	public Classifier getClassifier(String value) throws NavigationException
	{
		return new URLClassifier(value);
	}

	private String regexp;
	/**
	 * Compiled form of regexp; it stays null until a non-empty pattern has been compiled.
	 */
	private BoolRegex matcher;
}
