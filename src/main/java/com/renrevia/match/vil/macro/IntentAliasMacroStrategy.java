/*
 * Expands a macro by binding the alias list named in its first argument to a parameter of the
 * answer's intent. The list's ROOT_CONCEPT metadata picks the parameter, and that parameter's
 * variable name is put in front of the arguments before SimpleMacroStrategy substitutes them into
 * the target. The answer part must be present, and its rule must have exactly one intent. A
 * parameter whose root concept equals the list's concept wins; failing that, the first parameter
 * whose concept has the list's concept as an ISA ancestor is used.
 */
package com.renrevia.match.vil.macro;

import com.renrevia.dictionary.intents.GenericAnswer;
import com.renrevia.dictionary.intents.Intent;
import com.renrevia.dictionary.intents.IntentService;
import com.renrevia.dictionary.ontology.OntologyEntity;
import com.renrevia.dictionary.ontology.OntologyRelation;
import com.renrevia.dictionary.ontology.OntologyService;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.infra.RenreviaException;
import com.renrevia.match.vil.VILParseException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class IntentAliasMacroStrategy extends SimpleMacroStrategy 
{
	private static final String NO_LIST = "VIL MACRO: NO ALIAS LIST FOUND";
	
	private static final String GT_ONE_LIST = "VIL MACRO: MORETHAN1ALIASLIST1";
	
	private static final String NOT_ONE_INTENT = "VIL MACRO: NOT ONE INTENT";
	
	private static final String NO_ANSWER_PART = "VIL MACRO: NO ANSWER PART";
	
	private static final String NO_VALID_PARAM = "VIL MACRO: NO VALID PARAM";
	
	public IntentAliasMacroStrategy()
    {
	}
	
	@Override
	public String expand(
        String expr, 
        String target, 
        String[] args, 
        AnswerPart answerPart) throws VILParseException
    {
		if (answerPart == null)
        {
			throw new VILParseException(NO_ANSWER_PART, expr);
		}
        
		try 
        {
			String aliasListName = args[0];
			String rootConcept = getRootConcept(expr, aliasListName);
			
			String var = getVariable(expr, answerPart, rootConcept);
			
			// prepend the variable to the list..
			String[] newArgs = new String[args.length + 1];
			newArgs[0] = var;
			System.arraycopy(args, 0, newArgs, 1, args.length);
			
			// The variable becomes $1 and the original arguments shift to $2 onward, so args
			// ["Cities"] with variable "dest" expand $1 to "dest" and $2 to "Cities".
			return super.expand(expr, target, newArgs, answerPart);
		} 
        catch (VILParseException e) 
        {
			throw e;
		} 
        catch (RenreviaException e) 
        {
			throw new VILParseException(e);
		}
	}

	private String getRootConcept(
        String expr, 
        String aliasListName)
        throws RenreviaException 
	{
		AliasList list = Execution.context().rules().getAliasListByName(aliasListName);
		if (list == null)
        {
			throw new VILParseException(NO_LIST, expr, aliasListName);
		}
		Map metaData = list.getMetaData();
		return (String) metaData.get("ROOT_CONCEPT");
	}
	
	private String getVariable(
		String expr, 
		AnswerPart part,
		String rootConcept) throws RenreviaException 
	{	
		// The cast requires the answer part's rule to be a GenericAnswer; any other rule type
		// throws ClassCastException, which neither catch in expand handles.
		GenericAnswer answer = (GenericAnswer) part.getRule();
		Set intents = answer.getIntents();
		
		if (intents.size() != 1)
        {
			throw new VILParseException(NOT_ONE_INTENT, expr);
		}
		
		String intentName = (String) intents.iterator().next();
		IntentService intentService = Execution.context().intents();
		Intent intent = intentService.getIntentByName(intentName);
		
		List params = intent.getParameters();
		
		// first try direct match
		for (int i = 0; i < params.size(); i++) 
        {
			Intent.Parameter param = (Intent.Parameter) params.get(i);
			// Parameters are tried in list order, so when two share the root concept the first one
			// is returned.
			if (param.getRootConcept().equals(rootConcept)) 
            {
				return param.getVariable();
			}
		}

		// then try a match on an ancestor of the parameter's root concept
		for (int i = 0; i < params.size(); i++) 
        {
			Intent.Parameter param = (Intent.Parameter) params.get(i);
			String intentRootConcept = param.getRootConcept();
			boolean found = _searchAncestorMatch(intentRootConcept, rootConcept);
			if (found)
            {
				return param.getVariable();
			}
		}
		//we've gone through them all and haven't found a match
		throw new VILParseException(NO_VALID_PARAM, expr, rootConcept);
	}
	
	
	/**
	 * Searches depth-first up the ISA parents of intentRootConcept and returns true as soon as any
	 * ancestor's name equals rootConcept; a concept that cannot be loaded or has no parents ends
	 * that branch with false.
	 */
	private boolean _searchAncestorMatch(String intentRootConcept, String rootConcept) throws RenreviaException 
    {
		boolean found = false;
		
		OntologyEntity curConcept = loadRootConcept(intentRootConcept);
		if (curConcept == null)
			return false;
		Collection coll = curConcept.getParents(OntologyRelation.ISA);
		int size = coll.size();
		if (size == 0)
        {
			return false;
		}
		Iterator iterator = coll.iterator();
		while (iterator.hasNext()) 
        {
			OntologyEntity parent = (OntologyEntity) iterator.next();
			String searchingParentName = parent.getName();

			if (searchingParentName.equals(rootConcept)) 
            {
				found = true;
			} else 
            {
				found = _searchAncestorMatch(searchingParentName,
						rootConcept);
			}
			if (found)

			{
				return true;
			}
		}
		return found;
	}

	
	private OntologyEntity loadRootConcept(String conceptString)
    {

		OntologyEntity rootConcept = null;
		try 
        {
        	OntologyService ontology =  Execution.context().ontology();
			// Any exception from the lookup is swallowed, so this returns null, which the ancestor
			// search treats as no match.
			rootConcept = ontology.getData().lookup(2, conceptString);
		} catch (Exception e) 
        {}
        return rootConcept;
	}
}
