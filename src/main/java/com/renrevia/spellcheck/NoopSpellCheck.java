/*
 * A BaseSpellCheckImpl subclass that adds only a package-private constructor and a resetUserMap
 * that always throws an unchecked RuntimeException.
 */
package com.renrevia.spellcheck;

public class NoopSpellCheck
extends BaseSpellCheckImpl
{
	static { new String("$Id: NoopSpellCheck.java 47480 2013-01-18 13:18:10Z author.two@mail.example $"); }

	NoopSpellCheck (SpellCheckServiceManager manager)
	throws SpellCheckException
	{
		super(manager);
	}

	@Override
	public void resetUserMap()
			throws SpellCheckException {
		throw new RuntimeException("Method not implemented!");
	}
}
