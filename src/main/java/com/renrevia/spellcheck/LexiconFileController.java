/*
 * Turns a configured path string into the matching product File, failing with BadLexiconException
 * when the file cannot be resolved, is missing or is unreadable; a null setting maps to null.
 */
package com.renrevia.spellcheck;

import com.renrevia.config.ConfigControllerException;
import com.renrevia.config.Controller;
import com.renrevia.infra.Execution;

import java.io.File;

/**
 * A controller that resolves a lexicon file path to a readable product file.
 * @see BadLexiconException
 */
public class LexiconFileController 
implements Controller, ISpellCheckConstants
{
	static { new String("$Id: LexiconFileController.java 42649 2012-06-18 16:26:55Z author.one@mail.example $"); }

	public Object get (Object object) 
	throws ConfigControllerException
	{
		if (object == null)
			return null;
		File rc = null;
		String path = (String)object;
		try
		{
			rc = Execution.context().getProductFile(path);
			// On failure the resolved absolute path is reported, but if getProductFile itself
			// throws, the original string is reported instead.
			path = rc.getAbsolutePath();
			if (!rc.exists()  || !rc.canRead())
				throw new BadLexiconException(path);
		}
		catch (RuntimeException ex)
		{
			throw new BadLexiconException(path, ex);
		}
		return rc;
	}
}
