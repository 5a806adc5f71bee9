/*
 * A list box showing DomainList objects from the dictionary. Only the entries of the given
 * language are shown, sorted by name. The static loader does all of the filling and is shared by
 * the constructor and setLanguage, so changing the language reloads the contents. Selected entries
 * are read back with getDomainLists.
 */
package com.renrevia.workbench.gui;

import com.renrevia.userdata.domain.DomainList;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.language.DictionaryUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import javax.swing.JList;

public class DomainListBox extends JList
{
  private Language			mLanguage;



/*****************************************************************************************************************
**
**  STATIC METHODS
**
*****************************************************************************************************************/

  public static void loadDomainLists(JList pList, Language pLanguage)
  {
    try
    {
      // When the dictionary returns null, the list's current contents are left unchanged.
      List list = DictionaryUtilities.getAllObjectsOfType("DOMAIN_LIST");

      if (list != null)
      {
        // actually, we only "list" ones that are accessible for the selected language
        if (pLanguage != null)
        {
          // Only lists whose language equals the given one are kept. A null language skips this
          // filter and keeps every entry.
          List newList = new ArrayList();
          Iterator i = list.iterator();
          while (i.hasNext())
          {
            DomainList dl = (DomainList)i.next();
            if (pLanguage.equals(dl.getLanguage()))
              newList.add(dl);
          } // while
          list = newList;
        } // if

        // sort the list
        Collections.sort(list, new Comparator()
        {
          public int compare(Object pA, Object pB)
          {
            // The order comes from String.compareTo on the names, so it is case-sensitive. Any
            // exception, such as a null name, goes to Kit.handleProgramException.
            return ((DomainList)pA).getName().compareTo(((DomainList)pB).getName());
          } // compare()
        });

        // The whole list data is replaced with the filtered, sorted array.
        pList.setListData(list.toArray());
      } // if
    }
    catch (Exception ex)
    {
      Kit.handleProgramException(ex);
    } // try..catch

  } // loadDomainLists()



/*****************************************************************************************************************
**
**  CONSTRUCTOR
**
*****************************************************************************************************************/

  public DomainListBox(Language pLanguage)
  {
    super();
    mLanguage = pLanguage;
    loadDomainLists(this, pLanguage);

  } // DomainListBox()



/*****************************************************************************************************************
**
**  PUBLIC METHODS
**
*****************************************************************************************************************/

  public Object[] getDomainLists()
  {
    // This returns every selected entry, which supports multi-selection, and an empty array when
    // nothing is selected.
    return getSelectedValues();

  } // getDomainLists()



  public void setLanguage(Language pLanguage)
  {
    mLanguage = pLanguage;
    // The contents are rebuilt for the new language.
    loadDomainLists(this, pLanguage);

  } // setLanguage()



  public Language getLanguage()
  {
    return mLanguage;

  } // getLanguage()

} // com.renrevia.workbench.gui.DomainListBox
