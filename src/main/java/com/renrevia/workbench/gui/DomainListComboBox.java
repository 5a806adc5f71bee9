/*
 * A combo box of the enabled DomainList objects for one language, sorted by name. The list can
 * optionally start with a blank "" entry and an "All" entry. The static loader empties the box,
 * refills it from the dictionary and then restores the previously selected DomainList if it is
 * still present. Otherwise it falls back to "All" or to the first item. The constructor and
 * setLanguage both use the loader with the stored flags. The setters follow the same fallback
 * rule, and getDomainList returns null whenever a String entry is selected.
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

import javax.swing.JComboBox;

public class DomainListComboBox extends JComboBox
{
  public static final String	ALL_DOMAIN_LISTS = "All";

  private Language						mLanguage;
  private boolean							mShowAll;
  private boolean							mShowBlank;



/*****************************************************************************************************************
**
**  STATIC METHODS
**
*****************************************************************************************************************/

  public static void loadDomainLists(JComboBox pComboBox, Language pLanguage,
                                     boolean pShowAll, boolean pShowBlank)
  {
    try
    {
      // save selected item
      Object oldSelection = pComboBox.getSelectedItem();

      // remove elements
      pComboBox.removeAllItems();

      // get new list
      List list = DictionaryUtilities.getAllObjectsOfType("DOMAIN_LIST");

      // The items were already removed above, so a null result from the dictionary leaves the box
      // empty.
      if (list != null)
      {
        // actually, we only "list" ones that are accessible for the selected language
        if (pLanguage != null)
        {
          // Entries are kept only when their language equals the given one. A null language keeps
          // them all.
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
            // Sorting is by name with String.compareTo, which is case-sensitive.
            return ((DomainList)pA).getName().compareTo(((DomainList)pB).getName());
          } // compare()
        });

        // The blank entry goes before "All". With both shown, index 0 is "" and index 1 is "All".
        // With only the blank shown, the fallback to index 0 selects "".
        if (pShowBlank)
          pComboBox.addItem("");

        if (pShowAll)
          pComboBox.addItem(ALL_DOMAIN_LISTS);

        // prepare for setting default selection
        DomainList oldSelected = (oldSelection != null && oldSelection instanceof DomainList) ?
                                    (DomainList)oldSelection : null;
        // Only a previous DomainList selection can be restored. If "" or "All" was selected
        // before, the code goes to the fallback.
        DomainList selected = null;

        // now let us add the items
        int i;
        for (i = 0; i < list.size(); i++)
        {
          DomainList domainList = (DomainList)list.get(i);
          // Disabled lists are never added, so a previously selected list that is now disabled
          // cannot be restored.
          if (domainList.isEnabled())
          {
            pComboBox.addItem(domainList);

            if (oldSelected != null)
            {
              // The first enabled entry that equals the old selection is the one chosen again.
              if (selected == null && domainList.equals(oldSelected))
                selected = domainList;

            } // if

          } // if

        } // for (i)

        // finally, try to set original selection; if failed, select "All" or the zeroth item
        if (selected != null)
          pComboBox.setSelectedItem(selected);
        else if (pShowAll)
          pComboBox.setSelectedItem(ALL_DOMAIN_LISTS);
        else
          if (pComboBox.getItemCount() > 0)
            pComboBox.setSelectedIndex(0);

      } // if list != null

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

  public DomainListComboBox(Language pLanguage, boolean pShowAll)
  {
    // A box built with this constructor has no blank entry.
    this(pLanguage, pShowAll, false);

  } // DomainListComboBox()



  public DomainListComboBox(Language pLanguage, boolean pShowAll, boolean pShowBlank)
  {
    super();
    mLanguage = pLanguage;
    mShowAll = pShowAll;
    mShowBlank = pShowBlank;
    loadDomainLists(this, pLanguage, pShowAll, pShowBlank);

  } // DomainListComboBox()



/*****************************************************************************************************************
**
**  PUBLIC METHODS
**
*****************************************************************************************************************/

  public void setDomainList(DomainList pDomainList)
  {
    // A non-null list is passed straight to setSelectedItem. A null list uses the same fallback as
    // the loader: "All", then index 0, then no selection.
    if (pDomainList != null)
    {
      setSelectedItem(pDomainList);
    } // if
    else
    {
      if (mShowAll)
        setSelectedItem(ALL_DOMAIN_LISTS);
      else
        if (getItemCount() > 0)
          setSelectedIndex(0);
        else
          setSelectedItem(null);
    } // if..then..else

  } // setDomainList()



  public void setDomainListByName(String pDomainListName)
  {
    // A null or empty name skips the search and goes to the fallback.
    if (pDomainListName != null && pDomainListName.length() > 0)
    {
      Object item;
      int itemCount = getItemCount();
      for (int i = 0; i < itemCount; i++)
      {
        item = getItemAt(i);
        // A String entry matches by its text and a DomainList by its name, and the first match
        // wins. For example, "All" selects the "All" entry when it is shown.
        if ((item instanceof String && pDomainListName.equals((String)item)) ||
            (item instanceof DomainList && pDomainListName.equals(((DomainList)item).getName())))
        {
          setSelectedItem(item);
          return;
        } // if
      } // for
    } // if

    // When nothing matches, the selection falls back as it would for a null list.
    setDomainList(null);

  } // setDomainListByName()



  public DomainList getDomainList()
  {
    Object selectedItem = getSelectedItem();
    // The "" and "All" entries are Strings, so they give null here.
    return selectedItem instanceof DomainList ? (DomainList)selectedItem : null;

  } // getDomainList()



  public void setLanguage(Language pLanguage)
  {
    mLanguage = pLanguage;
    // The reload keeps the blank and "All" options chosen at construction.
    loadDomainLists(this, pLanguage, mShowAll, mShowBlank);

  } // setLanguage()



  public Language getLanguage()
  {
    return mLanguage;

  } // getLanguage()

} // class DomainListComboBox
