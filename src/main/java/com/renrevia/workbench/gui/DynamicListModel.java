/*
 * A list model that keeps its items in a plain List. The mutators that take an index change the
 * List and fire the matching AbstractListModel event, so attached views update. delete(Object) and
 * setData change the data without firing an event.
 */
package com.renrevia.workbench.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

public class DynamicListModel extends AbstractListModel
{
  protected List				mData;



/*********************************************************************************************************************
**
**  CONSTRUCTOR
**
*********************************************************************************************************************/

  public DynamicListModel(List pData)
  {
    // The given list is kept by reference, so other changes made to it show up in this model.
    mData = pData;

  } // DynamicListModel()



  public DynamicListModel()
  {
    mData = new ArrayList();

  } // DynamicListModel()



/*********************************************************************************************************************
**
**  PUBLIC METHODS
**
*********************************************************************************************************************/

  public Object getElementAt(int pIndex) { return mData.get(pIndex); }



  public Object get(int pIndex)
  {
    return getElementAt(pIndex);

  } // get()



  /**
   * A null list counts as empty.
   */
  public int getSize() { return mData == null ? 0 : mData.size(); }



  public void add(int pPos, Object pObj)
  {
    mData.add(pPos, pObj);
    // One add fires an interval covering only pPos.
    fireIntervalAdded(this, pPos, pPos);

  } // add()



  public void add(Object pObj)
  {
    // This appends at the end, which is the current size.
    add(mData.size(), pObj);

  } // add()



  public void delete(Object pObj)
  {
    mData.remove(pObj);

  } // delete()



  public void addAll(Collection pList)
  {
    int size = mData.size();
    mData.addAll(pList);
    fireIntervalAdded(this, size, mData.size());

  } // addAll()



  public void delete(int pPos)
  {
    mData.remove(pPos);
    // Removing by index fires a removal for just that position.
    fireIntervalRemoved(this, pPos, pPos);

  } // delete()



  public void set(int pPos, Object pObj)
  {
    mData.set(pPos, pObj);
    // Replacing an item fires a contents change for that single index.
    fireContentsChanged(this, pPos, pPos);

  } // set()



  public List getData() { return mData; }



  public void setData(List pData) { mData = pData; }

} // class DynamicListModel
