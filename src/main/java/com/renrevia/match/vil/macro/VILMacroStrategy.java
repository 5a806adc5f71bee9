package com.renrevia.match.vil.macro;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.match.vil.VILParseException;

/**
 * Expanding a macro means filling its target with the arguments in whatever way the strategy
 * chooses.
 */
public interface VILMacroStrategy 
{
	/**
	 * Expands the macro.
	 * 
	 * @param expr the full macro expression.
	 * @param target the target of the expression associated with the VILMacro's name.
	 */
	public String expand(String expr, String target, String[] args,
			AnswerPart part) throws VILParseException;
}
