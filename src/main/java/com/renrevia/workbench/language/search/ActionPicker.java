/*
 * Offers the action types defined by ActionRule as picker choices, one ChoiceItem per entry,
 * labelled with that entry's localized resource text; each choice is displayed with its own
 * toString.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.ChoiceItem;

import java.util.ArrayList;
import java.util.List;

public class ActionPicker extends GroupPicker
{

    public ActionPicker() throws Exception
    {
    }

    /**
     * @see com.renrevia.workbench.language.search.GroupPicker#getObjects()
     */
    @Override
    public List getObjects() throws Exception
    {
        List answerTypeList = new ArrayList();

        // The loop index goes into each item along with its label, so an item's number is its
        // position in ACTION_TYPES; for example, the third entry gets 2.
        for (int i = 0; i < ActionRule.ACTION_TYPES.length; i++)
        {
            ChoiceItem item = new ChoiceItem(i, Resources.get(ActionRule.ACTION_TYPES[i]));
            answerTypeList.add(item);
        }
        return answerTypeList;
    }
    
    /**
     * @see com.renrevia.workbench.language.search.GroupPicker#getDisplayString(java.lang.Object)
     */
    @Override
    public String getDisplayString(Object pObject)
    {
        // The cast assumes the object came from getObjects; any other type throws
        // ClassCastException.
        ChoiceItem ci = (ChoiceItem) pObject;
        return ci.toString();
    }

}
