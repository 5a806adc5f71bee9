package com.renrevia.util;

import gnu.trove.THashMap;

/**
 * The labels of one thing in several languages: a map from language to label. A setting
 * holding one is written as type "langlabels" (instead of "map"), so it is read back as a
 * LanguageLabelMap and edited as labels by language.
 */
public class LanguageLabelMap extends THashMap
{

	// Support unique object serialization across version
	private static final long serialVersionUID = 8100L;

	/**
	 * Starts empty; the class itself, not any entry, is what marks the setting as labels by
	 * language.
	 */
	public LanguageLabelMap()
	{
		super();
	}
}
