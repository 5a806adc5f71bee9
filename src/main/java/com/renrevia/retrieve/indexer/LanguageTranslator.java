package com.renrevia.retrieve.indexer;

import java.util.Map;

/**
 * Translates words; configured from a settings map.
 */
public interface LanguageTranslator
{
	/**
	 * Returns the translated form of one word.
	 */
	public String translate(String word);
	/**
	 * Applies translator settings from the given map.
	 */
	public void config(Map hmSettings);
}
