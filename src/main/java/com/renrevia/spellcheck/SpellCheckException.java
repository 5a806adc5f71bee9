/*
 * Spell-check exception that passes a message id, optional arguments and an optional cause to
 * RenreviaException; all constructors are package-private, so only classes in this package can
 * create one.
 */
package com.renrevia.spellcheck;

import com.renrevia.infra.RenreviaException;

public class SpellCheckException
extends RenreviaException
{
	static { new String("$Id: SpellCheckException.java 42649 2012-06-18 16:26:55Z author.one@mail.example $"); }

	private final static long serialVersionUID = 8100;

	SpellCheckException (String id)
	{
		super(id);
	}

	SpellCheckException (Throwable cause)
	{
		super(cause);
	}

	SpellCheckException (String id, Throwable cause)
	{
		super(id, cause);
	}

	SpellCheckException (
		String id,
		Object[] args,
		Throwable  cause)
	{
		super(id, args, cause);
	}

	SpellCheckException (String id, Object[] args)
	{
		super(id, args);
	}
}
