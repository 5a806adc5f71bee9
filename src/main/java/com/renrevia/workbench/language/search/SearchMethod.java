/*
 * Provides the match-method drop-down used by each search criterion, and translates the chosen
 * method into a query operator. The constructor fills the combo with ChoiceItem entries whose
 * getType value is one of the int codes below, picking the set of codes by the SearchCriterion
 * type constant it is given. SearchCriterion reads the selected code through getChoice and uses it
 * to decide whether its data field shows and what getData returns. getOperator then turns that
 * same code into an Operator from the userdata find package.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.userdata.find.Operator;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ChoiceItem;

import javax.swing.JComboBox;

/**
 * Each item is a ChoiceItem that pairs an int code with a resource-string label, so the visible
 * text can change without affecting the code read back.
 */
public class SearchMethod extends JComboBox 
{	
	//-----------------------------------------------------------------
	// static data members
	//-----------------------------------------------------------------
	public static final int ANY	= 0;
	/**
	 * The codes form one numbering shared by every criterion type; ANY (0) means no restriction,
	 * and SearchCriterion hides its data field when ANY or NOT_BLANK is selected.
	 */
	public static final int EQUALS = 1;
	public static final int CONTAINS = 2;
	public static final int STARTS_WITH = 3;
	public static final int ENDS_WITH = 4;
	public static final int COLLECTION_ITEM_EQUALS = 5;
	public static final int COLLECTION_ITEM_CONTAINS = 6;
	public static final int COLLECTION_ITEM_STARTS_WITH = 7;
	public static final int COLLECTION_ITEM_ENDS_WITH = 8;
	public static final int IS_ONE_OF = 9;
	public static final int DATE_BEFORE = 10;
	public static final int DATE_EQUALS = 11;
	public static final int DATE_AFTER = 12;
	public static final int INCLUDES_ANY = 13;
	public static final int INCLUDES_ONE = 14;
	public static final int INCLUDES_NONE = 15;
	public static final int YES = 16;
	public static final int NO = 17;
	public static final int NOT_BLANK = 18;

    //---------------------------------------------
    // collection item operators
    //---------------------------------------------
    public static Operator ITEM_EQUALS = new Operator.COLLECTION_CONTAINS(Operator.EQUALS);
    public static Operator ITEM_CONTAINS = new Operator.COLLECTION_CONTAINS(Operator.CONTAINS);
    public static Operator ITEM_STARTS_WITH = new Operator.COLLECTION_CONTAINS(Operator.STARTS_WITH);
    public static Operator ITEM_ENDS_WITH = new Operator.COLLECTION_CONTAINS(Operator.ENDS_WITH);
    
    /**
     * Maps a match code to its Operator; ANY and any code outside 1 to 18 fall to the default and
     * yield null, so callers get no operator for an unrestricted criterion.
     */
    public static Operator getOperator (int pMatchRule) {
    
    	Operator matchOperator = null;
    	
		switch(pMatchRule){
			
			case (EQUALS):
    				matchOperator = Operator.EQUALS;
					break;
			case (CONTAINS):
    				matchOperator = Operator.CONTAINS;
					break;
			case (STARTS_WITH):
    				matchOperator = Operator.STARTS_WITH;
					break;
			case (ENDS_WITH):
    				matchOperator = Operator.ENDS_WITH;
					break;
			case (COLLECTION_ITEM_EQUALS):
			    	matchOperator = ITEM_EQUALS;
			    	break;			
			case (COLLECTION_ITEM_CONTAINS):
			    	matchOperator = ITEM_CONTAINS;
			    	break;						
			case (COLLECTION_ITEM_STARTS_WITH):
			    	matchOperator = ITEM_STARTS_WITH;
			    	break;						
			case (COLLECTION_ITEM_ENDS_WITH):
			    	matchOperator = ITEM_ENDS_WITH;
			    	break;						
			case (IS_ONE_OF):
    				matchOperator = Operator.IS_ONE_OF;
					break;
			case (DATE_BEFORE):
    				matchOperator = Operator.DATE_BEFORE;
					break;
			// The DATE_EQUALS code maps to the DATE_ON operator, not to EQUALS.
			case (DATE_EQUALS):
    				matchOperator = Operator.DATE_ON;
					break;
			case (DATE_AFTER):
    				matchOperator = Operator.DATE_AFTER;
					break;
			case (INCLUDES_ANY):
    				matchOperator = Operator.INCLUDES_ANY;
					break;
			case (INCLUDES_ONE):
    				matchOperator = Operator.INCLUDES_ONE;
					break;
			case (INCLUDES_NONE):
    				matchOperator = Operator.INCLUDES_NONE;
					break;
            // YES and NO both map to EQUALS; what tells them apart is the value, since
            // SearchCriterion.getData returns Boolean.TRUE for YES and Boolean.FALSE for NO.
            case (YES):
            		matchOperator = Operator.EQUALS;
                    break;    
			case (NO):			
	    			matchOperator = Operator.EQUALS;
					break;
			case (NOT_BLANK):			
		    		matchOperator = Operator.NOT_BLANK;
					break;
	        default:
	        		matchOperator = null;
	    				break;
		}
		return matchOperator;
	}
    
    //---------------------------------------------
    // constructor
    //---------------------------------------------
    public SearchMethod(int pType) 
	{
		// Every branch adds ANY first, so index 0 is always ANY for the listed types;
		// SearchCriterion.clear resets the criterion by selecting index 0. A type not listed here,
		// such as ENABLED_TYPE, gets no items at all.
		if (pType == SearchCriterion.STRING_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			// For plain strings CONTAINS is listed before EQUALS, so the first real choice after
			// ANY is a substring match.
			addItem(new ChoiceItem(CONTAINS, Resources.get("RETRIEVE_CONTAINS")));
			addItem(new ChoiceItem(EQUALS, Resources.get("RETRIEVE_EXACT")));
			addItem(new ChoiceItem(STARTS_WITH, Resources.get("RETRIEVE_STARTSWITH")));
			addItem(new ChoiceItem(ENDS_WITH, Resources.get("RETRIEVE_ENDSWITH")));
			addItem(new ChoiceItem(NOT_BLANK, Resources.get("RETRIEVE_NOT_BLANK")));
		}
		else if (pType == SearchCriterion.STRING_COLLECTION_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			// String collections reuse the same labels as plain strings but carry the
			// COLLECTION_ITEM codes, so getOperator returns the wrapped item operators for them.
			addItem(new ChoiceItem(COLLECTION_ITEM_CONTAINS, Resources.get("RETRIEVE_CONTAINS")));
			addItem(new ChoiceItem(COLLECTION_ITEM_EQUALS, Resources.get("RETRIEVE_EXACT")));
			addItem(new ChoiceItem(COLLECTION_ITEM_STARTS_WITH, Resources.get("RETRIEVE_STARTSWITH")));
			addItem(new ChoiceItem(COLLECTION_ITEM_ENDS_WITH, Resources.get("RETRIEVE_ENDSWITH")));
		}
		else if (pType == SearchCriterion.DATE_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_DATES_ANY")));
			addItem(new ChoiceItem(DATE_EQUALS, Resources.get("RETRIEVE_DATES_EXACT")));
			addItem(new ChoiceItem(DATE_BEFORE, Resources.get("RETRIEVE_DATES_BEFORE")));
			addItem(new ChoiceItem(DATE_AFTER, Resources.get("RETRIEVE_DATES_AFTER")));
		}
		else if (pType == SearchCriterion.DOMAIN_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(IS_ONE_OF, Resources.get("RETRIEVE_ONE")));
		}
		else if (pType == SearchCriterion.CONCEPT_SCORE_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(IS_ONE_OF, Resources.get("RETRIEVE_ONE")));
		}
		else if (pType == SearchCriterion.USER_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(IS_ONE_OF, Resources.get("RETRIEVE_ONE")));
		}
		else if (pType == SearchCriterion.PURPOSE_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			// PURPOSE_TYPE uses INCLUDES_ONE, while METHOD, ACTION and PROFILE types use
			// INCLUDES_ANY under the same RETRIEVE_INCLUDES_ONE label key.
			addItem(new ChoiceItem(INCLUDES_ONE, Resources.get("RETRIEVE_INCLUDES_ONE")));
		}
		else if (pType == SearchCriterion.METHOD_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(INCLUDES_ANY, Resources.get("RETRIEVE_INCLUDES_ONE")));
			addItem(new ChoiceItem(INCLUDES_NONE, Resources.get("RETRIEVE_INCLUDES_NONE")));
		}
		else if (pType == SearchCriterion.ACTION_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(INCLUDES_ANY, Resources.get("RETRIEVE_INCLUDES_ONE")));
			addItem(new ChoiceItem(INCLUDES_NONE, Resources.get("RETRIEVE_INCLUDES_NONE")));
		}
		else if (pType == SearchCriterion.STRING_CONTAINS_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			// STRING_CONTAINS_TYPE offers only a collection-item contains match besides ANY.
			addItem(new ChoiceItem(COLLECTION_ITEM_CONTAINS, Resources.get("RETRIEVE_CONTAINS")));
		}
		else if (pType == SearchCriterion.TEMPLATE_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(IS_ONE_OF, Resources.get("RETRIEVE_ONE")));
		}
		else if (pType == SearchCriterion.PROFILE_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(INCLUDES_ANY, Resources.get("RETRIEVE_INCLUDES_ONE")));
			addItem(new ChoiceItem(INCLUDES_NONE, Resources.get("RETRIEVE_INCLUDES_NONE")));
		}
		else if (pType == SearchCriterion.LANGUAGE_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(IS_ONE_OF, Resources.get("RETRIEVE_ONE")));
		}
		else if (pType == SearchCriterion.YES_NO_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			// YES_NO_TYPE has no data field value of its own; the chosen code alone carries the
			// answer.
			addItem(new ChoiceItem(YES, Resources.get("FIND_YES")));
			addItem(new ChoiceItem(NO, Resources.get("FIND_NO")));
		}
		else if (pType == SearchCriterion.STATUS_TYPE) 
		{
			addItem(new ChoiceItem(ANY, Resources.get("RETRIEVE_ANY")));
			addItem(new ChoiceItem(IS_ONE_OF, Resources.get("RETRIEVE_ONE")));
		}
	}
}
