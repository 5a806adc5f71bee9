package com.renrevia.match.vil.macro;

import com.renrevia.config.ConfigException;
import com.renrevia.config.Key;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.match.vil.VILParseException;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A VIL macro: an expression of the form <code>name:arg1, arg2, ...</code> is expanded by looking up
 * the macro registered in the configuration under <code>vil.macro[name]</code> and letting its
 * strategy substitute the arguments into the macro's target.
 */

public class VILMacro 
{
	/**
	 * Name is letters only followed by a colon; the rest, possibly empty, is the argument list.
	 */
	private static final Pattern MACRO_PATTERN = Pattern
			.compile("([a-zA-Z]+):(.*)");

	private static final String KEY = "vil.macro";

	private VILMacroStrategy _strategy;

	private String _target;

	/**
	 * Constructor.
	 */
	public VILMacro(VILMacroStrategy strategy, String target) 
    {
		_strategy = strategy;
		_target = target;
	}

	/**
	 * Expand macro. Expressions that are not macros, or name an unknown macro, are returned unchanged.
	 */
	public static String expand(String expression, AnswerPart part)
			throws VILParseException 
	{
		try 
        {
			Matcher matcher = MACRO_PATTERN.matcher(expression);
			if (!matcher.matches()) 
            {
				return expression;
			}
			String name = matcher.group(1);
			// Commas with surrounding spaces separate arguments; "m: a , b" gives ["a", "b"], and
			// an empty rest gives one empty argument.
			String[] args = matcher.group(2).split("\\s*,\\s*");
			VILMacro macro = getMacro(name);
			// An unregistered name leaves the expression as written, so it is treated as ordinary
			// text.
			if (macro == null) 
            {
				return expression;
			}
			return macro.expand(expression, args, part);
		} catch (Exception e) 
        {
			e.printStackTrace();
			throw new VILParseException(e);
		}
	}

	public static VILMacro getMacro(String macro) throws ConfigException 
    {
		// Looked up as vil.macro[name], e.g. vil.macro[intent].
		return (VILMacro) Execution.context().config()
				.get(new Key(KEY + "[" + macro + "]"));
	}

	public String expand(String expression, String[] args, AnswerPart part)
			throws VILParseException 
	{
		return _strategy.expand(expression, _target, args, part);
	}
}
