package com.renrevia.match.vil.macro;

import java.util.regex.Matcher;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.match.vil.VILParseException;

public class SimpleMacroStrategy implements VILMacroStrategy 
{
	public SimpleMacroStrategy() 
    {

	}

	@Override
	public String expand(String expr, 
                         String target, 
                         String[] args,
			             AnswerPart part) throws VILParseException 
	{
		for (int i = 0; i < args.length; i++) 
        {
			// The argument is inserted literally, and a placeholder matches only when no further
			// digit follows it, so $1 does not match the start of $10 and later.
			target = target.replaceAll("\\$" + (i + 1) + "(?!\\d)", Matcher.quoteReplacement(args[i]));
		}
		return target;
	}
}
