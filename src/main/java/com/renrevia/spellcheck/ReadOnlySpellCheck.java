/*
 * A SpellCheckImpl built with true as its fourth constructor argument, whose
 * rebuildOntologyLexicon and commit always throw SpellCheckException with id
 * READ_ONLY_SPELL_CHECK.
 */
package com.renrevia.spellcheck;

import com.renrevia.infra.Application;
import com.renrevia.util.i18n.Language;
import com.wintertree.ssce.Lexicon;

import java.util.Map;

/**
 * An implementation of SpellCheck that does not allow write operations.
 */
public class ReadOnlySpellCheck extends SpellCheckImpl
{
	static { new String("$Id: ReadOnlySpellCheck.java 42649 2012-06-18 16:26:55Z author.one@mail.example $"); }

	public ReadOnlySpellCheck(SpellCheckServiceManager manager, Application app, Map config)
	throws SpellCheckException {
		super(manager, app, config, true);
	}

	/**
	 * Returns null for every language, so no lexicon is built here whatever language is passed.
	 */
	protected Lexicon init(Language language) throws SpellCheckException {
		return null;
	}

	@Override
	public Lexicon rebuildOntologyLexicon() throws SpellCheckException {
		throw new SpellCheckException("READ_ONLY_SPELL_CHECK");
	}

	@Override
	public void commit() throws SpellCheckException {
		throw new SpellCheckException("READ_ONLY_SPELL_CHECK");
	}
}
