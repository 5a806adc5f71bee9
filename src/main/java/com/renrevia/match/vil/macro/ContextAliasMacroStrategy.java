/*
 * Expands a macro whose first argument names an alias list. The value of that list's
 * CONTEXT_PROPERTY metadata is put in front of the arguments, and SimpleMacroStrategy then
 * substitutes them into the target. For arguments ["Colors"] with property "color", $1 becomes
 * "color" and $2 becomes "Colors".
 */
package com.renrevia.match.vil.macro;

import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.vil.VILParseException;

import java.util.Map;

public class ContextAliasMacroStrategy extends SimpleMacroStrategy 
{
	private static final String NO_LIST = "VIL MACRO: NO ALIAS LIST FOUND";
	private static final String GT_ONE_LIST = "VIL MACRO: MORETHAN1ALIASLIST1";
	
	public ContextAliasMacroStrategy() 
    {

	}

	@Override
	public String expand(String expr, String target, String[] args,
			AnswerPart answerPart) throws VILParseException 
	{

		try 
        {
			// args must hold at least one element; an empty array throws
			// ArrayIndexOutOfBoundsException, which neither catch below handles.
			String aliasListName = args[0];
			String contextProp = getContextProperty(expr, aliasListName);

			// prepend the context property to the arguments
			String[] newArgs = new String[args.length + 1];
			newArgs[0] = contextProp;
			System.arraycopy(args, 0, newArgs, 1, args.length);

			return super.expand(expr, target, newArgs, answerPart);
		} catch (VILParseException e) 
        {
			// Caught first so that a parse error, including a missing alias list, passes through
			// unchanged instead of being wrapped by the broader catch.
			throw e;
		} catch (RenreviaException e) 
        {
			throw new VILParseException(e);
		}
	}

	private String getContextProperty(String expr, String aliasListName)throws RenreviaException 
    {
		AliasList list = Execution.context().rules().getAliasListByName(aliasListName);

		if (list == null) 
        {
			throw new VILParseException(NO_LIST, expr, aliasListName);
		}

		Map metaData = list.getMetaData();

		return (String) metaData.get("CONTEXT_PROPERTY");
	}
}
