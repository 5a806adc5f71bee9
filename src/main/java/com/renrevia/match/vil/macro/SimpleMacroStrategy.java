package com.renrevia.match.vil.macro;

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
			// replaceAll treats the argument as a regex replacement, so '$' or '\' in an argument
			// is interpreted; $1 also matches the start of $10 and later, so ten or more arguments
			// substitute wrongly.
			target = target.replaceAll("\\$" + (i + 1), args[i]);
		}
		return target;
	}
}
