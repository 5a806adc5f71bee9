package com.renrevia.analysis;

import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.infra.Execution;
import com.renrevia.log.ILogConstants;
import com.renrevia.match.MatchException;
import com.renrevia.match.Range;
import com.renrevia.match.VariableInstantiation;
import com.renrevia.match.vil.VILException;
import com.renrevia.match.vil.VILParser;
import com.renrevia.nlp.Sentence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Prepare the arguments to actions.
 * 
 */
public class ActionProcedure implements VariableInstantiation.Procedure, IAnalysisConstants, ILogConstants
{
  public static final String NAME = "ActionProcedure";

	static
	{
		new String ("$Id: ActionProcedure.java 42649 2012-06-18 16:26:55Z builder@corp.example $");
	}

  /** If only one is needed use the singular member */
	private List vilList;															// VIL input
	private String vil;
	
	private String var;																// Variable to prepare for
	private Sentence sentence;												
	private AnswerPart part;													// Optional context of the action
	/**
	 * Filled only when var is set and bound, so it can be shorter than the expanded lists.
	 */
	private List range = new ArrayList ();						  // Range(s) to set
	
  /** Expanded VILs*/
	private List expandedVil = new ArrayList();	
	
  /** Expanded VIL Lists*/
	private List expandedVilList = new ArrayList();
	
	/** Constructs an object with a single VIL.
	 *  
	 * @param var 
	 * @param vil
	 * @param s Source of VIL expansion content
	 */
	public ActionProcedure (String var, String vil, Sentence s)
	{
		this.var = var;
		this.vil = vil;
		sentence = s;
	}
	
	/** Constructs an object with a single VIL.
	 * 
	 * @param vil
	 * @param s Source of VIL expansion content
	 * @param p Optional context of the action.
	 */
	public ActionProcedure (String vil, Sentence s, AnswerPart p)
	{
		this.part = p;
		this.vil = vil;
		sentence = s;
	}
	
	/** Constructs an object with a VIL list.
	 * 
   * @param var 
   * @param vils
   * @param s Source of VIL expansion content
	 */
	public ActionProcedure (String var, List vils, Sentence s)
	{
		this.var = var;
		this.vilList = vils;
		sentence = s;
	}
	
	/** Constructs an object with a VIL list.
	 *
	 * @param vils
   * @param s Source of VIL expansion content
	 * @param p Optional context of the action.
	 */
	public ActionProcedure (List vils, Sentence s, AnswerPart p)
	{
		this.part = p;
		this.vilList = vils;
		sentence = s;
	}
		
	/**
	 * Called once per variable binding. A null expansion of a single VIL drops that binding,
	 * including its range.
	 */
	@Override
	public void execute(Map map)
	throws MatchException
	{
		try
		{
			// Expand single VIL
			if (vil != null)
			{
				String eVil = expand (vil, map);
				if (eVil == null) { return; }
				expandedVil.add (eVil);
			}
			
	  	// Expand VIL list
			else if (vilList != null)
			{
				List eVilList = expand (vilList, map);
				if (eVilList == null) { return; }
				expandedVilList.add(eVilList);
			}
			else return;
		
			// Set matched range
			if (var != null)
			{
				// The map holds Range values keyed by variable name, so any other value type here
				// fails the cast.
				Range r = (Range)map.get(var);
			
				if(r != null)
				{
					range.add(r);
				}		
			}
		}
		catch (VILException vpe)
		{
			throw new MatchException (vpe);
		}
	}
	
	/** Return the expanded content. */
	public List getExpanded()
	{
		return this.expandedVil;
	}
	
	/** Return the expanded list content. */
	public List getExpandedList()
	{
		return this.expandedVilList;
	}
	
	/** Perform VIL expansion on the current set of procedures.
	 * 
	 * @param vi
	 * @return the expanded VILs
	 * @throws MatchException
	 */
	public List expandVILString (VariableInstantiation vi)
	throws MatchException
	{
		// Results accumulate over repeated calls, because the lists are never reset.
		vi.forEach (this);
		return getExpanded ();
	}
	
	/** Perform VIL expansion on the current set of procedures.
	 * 
	 * @param vi
	 * @return the expanded VIL lists
	 * @throws MatchException
	 */
	public List expandVILList (VariableInstantiation vi)
	throws MatchException
	{
		vi.forEach (this);
		return getExpandedList ();
	}
	
	public List getRanges()
	{
		return range;
	}
	
	private String expand (String vilStr, Map map)
	throws VILException
	{
		if (vilStr == null)	{ return null; }
		
		String eVil = VILParser.expand(vilStr, sentence, map, part);
		if (eVil == null)
		{
      Execution.context().log().event(4,
			  DEBUG_NO_ACTION_VAR,
			  new Object []{vilStr, map});
		}
		return eVil;
	}
	
	private List expand (List vilStr, Map map)
	throws VILException
	{	
		if (vilStr == null)	{ return null; }
		
		List list = new ArrayList();
		Iterator it= vilStr.iterator();
	
		while (it.hasNext())
		{
      String next = (String)it.next();
			String eVil = expand (next, map);
			if (eVil == null)
			{
				// An empty string keeps the positions aligned with the input list, so an
				// unresolved entry is never dropped.
				list.add("");
				continue;
			}
			
			list.add(eVil);
		}		
		return list;
	}
}
