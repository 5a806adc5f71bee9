/*
 * Takes a settings map, pulls a ready-made LanguageTranslator from its "class" entry, passes it
 * the map under "config" when that entry is present, and returns it. A null map or a missing
 * translator yields null.
 */
package com.renrevia.retrieve.indexer;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;

import java.util.Map;

public class LanguageTranslatorController
implements Controller
{
	static
	{
		new String("$Id: LanguageTranslatorController.java 42649 2012-06-18 16:26:55Z builder@vcs.example $");
	}

	@Override
	public Object get(Object param)
	throws ConfigControllerException
	{
		LanguageTranslator lt;
		Map config = (Map)param;
		if (config == null)
			return null;

		// The "class" entry must already hold a translator instance; any other value, such as a
		// class-name string, fails this cast with ClassCastException.
		lt = (LanguageTranslator)config.get("class");
		if (lt == null)
			return null;

		// get the translator's settings
		Map ltConfig = (Map)config.get("config");
		// apply them to the translator
		if (ltConfig != null)
		{
			lt.config(ltConfig);
		}

		return lt;
	}
}
