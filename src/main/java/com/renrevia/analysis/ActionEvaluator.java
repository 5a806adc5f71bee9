/*
 * Turns a matched action rule's search components into SEARCHCOMPONENT annotations on one
 * sentence, and also runs Action operations and tracks which rules earlier ones suppress.
 * evalSearchComponents uses ActionProcedure to expand each component's entries once per variable
 * instantiation. It pairs each expansion with the Range bound to the component's section variable
 * and sorts the pairs. It then adds one cloned component per range through addSearchComponent. The
 * suppressed IDs and the ranges already holding a component live as long as the evaluator, so
 * earlier calls change the results of later ones.
 */
package com.renrevia.analysis;

import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.evaluator.Action;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.log.Log;
import com.renrevia.match.MatchException;
import com.renrevia.match.Range;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.expression.IMLExpression;
import com.renrevia.nlp.ISentenceConstants;
import com.renrevia.nlp.Sentence;
import com.renrevia.nlp.SentenceException;
import com.renrevia.nlp.util.Containers;
import com.renrevia.request.RequestContext;
import com.renrevia.util.GroupMap;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

/**
 * Evaluate an Action consequence.
 */

public class ActionEvaluator implements IAnalysisConstants, ISentenceConstants, ILogConstants
{
	public static final String	NAME = "ActionEvaluator";
	
	private static final String EXPAND_IML = "ExpandIML";
	
	private static final String TRUE_STR = "true";
	
	/** IDs of suppressed actions.
	 */
	private Set suppressed;
	
	private Sentence sentence;
	private RequestContext rc;
	/**
	 * Annotation type id found once in the constructor and used by every sentence.add.
	 */
	private int scId = -1;
	
	/**
	 * Maps each Range to the component types already added there, so a later non-supplement
	 * component of the same type at that range is skipped.
	 */
	GroupMap searchComponentRanges = new GroupMap();
	
	public ActionEvaluator (Sentence sentence, RequestContext rc)
	throws ActionEvaluationException
	{
		this.sentence = sentence;
		this.rc = rc;
		suppressed = new THashSet ();
		scId = sentence.type("SEARCHCOMPONENT");
		// A result of -1 means the sentence has no such annotation type, so no component could
		// ever be added and construction fails at once.
		if (scId == -1)
    {
      throw new ActionEvaluationException (MISSING_ANNOTATION_TYPE,
        new Object [] {NAME, "SEARCHCOMPONENT"});
    }
	}
	
	public void evaluate (ActionRule a, VariableInstantiation vi)
	throws ActionEvaluationException
	{
    if (a == null)
    {
      throw new ActionEvaluationException (NULL_RULE, new Object [] {NAME});
    }

    evalSearchComponents (a, vi);
	}
	
  public void evaluate (Action a, List actions)
  throws ActionEvaluationException
  {
    if (a == null)
    {
      throw new ActionEvaluationException (NULL_RULE, new Object [] {NAME});
    }

    // The action gets the collected actions list, whereas isRestart passes null to ask only
    // whether to restart.
    a.performOperation (actions, rc, sentence);
  }
    
	public void setSuppressed (ActionRule a) throws DictionaryException
	{
		Set ids = a.getSuppressedIDs();
		if (ids == null) { return; }
		
		// IDs are only ever added, so a rule suppressed once stays suppressed for this evaluator.
		suppressed.addAll(ids);
    Execution.context().log().event(4,
      DEBUG_SET_SUPPRESSED,
      new Object [] { a, ids } );
	}
	
  public boolean isStopHere (ActionRule a)
  {
    boolean stop = a.getStopHere();
    if (stop)
    {
      Execution.context().log().event(4,
        DEBUG_STOP_HERE,
        new Object [] { a } );
    }
    return stop;
  }

	public boolean isSuppressed (ActionRule a)
	{
		// Checks the rule's UUID against IDs gathered by earlier setSuppressed calls.
		if (suppressed.contains(a.getUuid()))
		{
      Execution.context().log().event(4,
        DEBUG_IS_SUPPRESSED,
        a );
			return true;
		}
		return false;
	}
	
	public boolean isRestart (Action a)
	{
	  try
	  {
  		// A ClassCastException from the operation counts as no restart.
  		boolean restart = a.performOperation(null, rc, sentence);
  		if (restart)
  		{
        Execution.context().log().event(4,
          DEBUG_RESTART,
          a );
  		}
      return restart;
	  }
	  catch (ClassCastException ce) { return false; }
	}
	
	/** Interpret and instantiate any search components.
	 */
	public void evalSearchComponents (ActionRule a, VariableInstantiation vi)
	throws ActionEvaluationException
	{
	  // Declared outside the try so the MatchException handler can report the last expanded entry
	  // list; it is still null if expansion fails before any list is taken.
	  List eIml = null;
	  SearchComponent sc = null;
	  
	  Log log = Execution.context().log();
	  try
	  {
  		List scs = a.getSearchComponents();
  		if (scs == null) {return;}
  
  		// Without an instantiation there are no bindings to expand against, so the rule is logged
  		// and skipped.
  		if (vi == null)
  		{
  			log.event(0,
  				ACTION_CONSEQUENCE_MISSING_VI,
  				new Object [] {NAME, a});
  			return;
  		}
  
  		for (int i = 0; i < scs.size(); i++)
  		{
  			sc = (SearchComponent) scs.get(i);
  			
  			String var = sc.getSection();
  			// The section names the variable whose bound Range places the component, so without it
  			// the component cannot be positioned.
  			if (Containers.empty(var))
  			{
  				log.event(0, 
  					 SEARCH_COMP_VAR_MISSING,
  					 new Object [] {a, sc});
  				continue;
  			}
  
  			ActionProcedure p = new ActionProcedure(var, sc.getEntries(), sentence);
  			
  			List ranges = p.getRanges();
  			List eImls = null;
  			
  			// Each instantiation adds one expanded list, with "" for an entry that does not
  			// expand, but adds a range only if the section variable is bound, so the two lists can
  			// differ in length.
  			eImls = p.expandVILList(vi); 
  			
  			if (!Containers.empty(eImls))
  			{
  				// Ranges pair with expansions by index, so a missing range would misplace later
  				// ones; the whole component is logged and skipped instead.
  				if (eImls.size() != ranges.size())
  				{
  					log.event(0,
  							  SEARCH_COMP_RANGE_MISSING,
  							  new Object [] {sc, eImls});
  				}
  				else
  				{
  					// Sorted VIL Objects list: Each entry is Object [] {Range, List of VILs}
  					List combinedListForSorting = new ArrayList();
  					for (int j = 0; j < eImls.size(); j++)
  					{
  						combinedListForSorting.add (new Object [] {ranges.get(j), eImls.get(j)});
  					}
  					// Sort the VIL Objects list
            Collections.sort (combinedListForSorting, new Comparator ()
            {
              @Override
              public int compare (Object entry1, Object entry2)
              {
                List l1 = (List)((Object [])entry1)[1];
                List l2 = (List)((Object [])entry2)[1];
                // Lists come from the same entries and so have equal length. Example: ["b","x"]
                // against ["a","y"] is positive at the first entry, so the second pair sorts
                // first; a null entry sorts after a non-null one.
                for (int i = 0; i < l1.size(); i++)
                {
                  String s1 = (String)l1.get(i);
                  String s2 = (String)l2.get(i);
                  if (s1 != null && s2 != null)
                  {
                    int c = s1.compareTo(s2);
                    if (c != 0)
                    {
                      return c;
                    }
                  }
                  else
                  {
                    if (s1 == null && s2 != null) { return 1; }
                    if (s2 == null && s1 != null) { return -1; }
                  }
                }
                return 0;
              }
            });
            // Since the VIL Objects list is sorted, set it back the Range and VIL List
  					for (int j = 0; j < combinedListForSorting.size(); j++)
  					{
  						// Writes the sorted order back into the procedure's own lists in place,
  						// keeping each range beside its expansion.
  						Object [] info = (Object [])combinedListForSorting.get(j);
  						ranges.set(j, info[0]);
  						eImls.set(j, info[1]);
  					}
  						
  					for (int j = 0; j < eImls.size(); j++)
  					{
  						eIml = (List)eImls.get(j);
  
  						// A clone per range keeps the entries and positions set below off the
  						// rule's own component.
  						SearchComponent expandedSC = (SearchComponent)sc.clone();
  
  						Range r = (Range)ranges.get(j);
  
  						// If this is another init for the same SC do nothing
  						// However if it has the supplement flag set then go ahead and
  						// add to be supplemented
  						if (expandedSC.getSupplement()==false && searchComponentRanges.containsKey(r) && ((Collection)searchComponentRanges.get(r)).contains(sc.getType()))
  						{
  							// Duplicates are checked in sorted order, so the smallest expansion
  							// wins a range for a given type; supplement components are always
  							// added.
  							continue;
  						}
  						
  						// Expand concepts for index search components and
  						// place the expanded criteria back into the search component.
              if (rc != null)
              {
                // Only the exact string "true" under ExpandIML turns on concept expansion, and
                // only for INDEX components.
                String expand = (String)rc.get(EXPAND_IML);
                if (expand != null && expand.equals(TRUE_STR))
                {
                  if (expandedSC.getType().equals(SearchComponent.Type.INDEX))
                  {
                		for (int c = 0; c < eIml.size(); c++)
                		{
                			String iml = (String)eIml.get(c);
                		
                			if (iml !=  null && !iml.trim().equals(""))
                			{ 
                  			try
                  			{
                  				// Parsed in the rule's language; if this throws, the trace is
                  				// printed and the entry keeps its VIL-expanded text.
                  				IMLExpression expr = IMLExpression.fromString(iml, a.getLanguage());
                  							
                  				if (expr != null)
                  				{
                  					// Expand the IMLExpression
                  					expr = expr.expandVIL();
                  					
                						// Expand the concepts
                  					iml = expr.expandConceptsToIML().toString();
                  					// Replaces the entry inside eIml, the same list held in eImls.
                  					eIml.set(c, iml);
                  				}
                  			}
                  			catch(Exception E){ E.printStackTrace(); }
                			}
                		}
                  }
                }
              }
              
              expandedSC.setEntries (eIml);
              expandedSC.setStartPosition (r.start());
              expandedSC.setEndPosition (r.end());
              addSearchComponent (expandedSC, r);
  					}
  				}
  			}
  		}
	  }
	  catch (SentenceException se)
	  {
	    // Raised by sentence.add in addSearchComponent.
	    throw new ActionEvaluationException (SENTENCE_ANNOTATION_ERROR,
	      new Object[] {NAME, sc}, se);
	  }
	  catch (MatchException me)
	  {
	    throw new ActionEvaluationException (VI_EXPAND_ERROR,
	      new Object[] {NAME, eIml}, me);
	  }
	}
	
	/** Add a search component to the sentence.
	 *  We record the ranges for the component in searchComponentRanges.
	 *  
	 * @param sc
	 * @param r
	 * @throws SentenceException
	 */
	private void addSearchComponent (SearchComponent sc, Range r)
	throws SentenceException
	{
		// The range is recorded before the annotation is added.
		searchComponentRanges.put (r, sc.getType());
		sentence.add (scId, r, sc);
	}
}
