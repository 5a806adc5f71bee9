/*
 * Looks up localized strings in the Classifier resource bundle, loaded once per class for the
 * configured locale. If reading the locale setting throws ConfigException, the bundle for the
 * default locale is loaded instead.
 */
package com.renrevia.navigate;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.infra.Execution;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Resources {

	static {
		new String("$Id: Resources.java 42649 2012-06-18 16:26:55Z author2@vendor.example $");
	}
	
	private static ResourceBundle _resources = null;
	
	static {
		try {
			Locale locale = (Locale) Execution.context().config().get(new Key("locale")); 
			_resources = ResourceBundle.getBundle("com.renrevia.navigate.classify.Classifier", locale);
		} catch (ConfigException e){
			e.printStackTrace();
			_resources = ResourceBundle.getBundle("com.renrevia.navigate.classify.Classifier");
		}
	}
	
	/**
	 * A missing key returns the key itself: get("x") gives "x" when the bundle has no entry for x.
	 */
	public static String get(String key) {
		String result;
		
		try {
			result = _resources.getString(key);
		} catch(MissingResourceException e) {
			result = key;
		}
		return result;
	}
}
