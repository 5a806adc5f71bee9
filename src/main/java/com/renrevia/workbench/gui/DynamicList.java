/*
 * A JList whose items can be reordered by pressing on one row and releasing on another.
 * mousePressed records the press point. mouseReleased maps both points to indices and calls
 * moveElement, which removes the item from the DynamicListModel, reinserts it, selects it and
 * notifies each registered IDynamicListListener. The model has to be a DynamicListModel, because
 * moveElement casts it.
 */
package com.renrevia.workbench.gui;

import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JList;

public class DynamicList extends JList
{
  private boolean						mEditable = false;
  private boolean						mDragEnabled = true;
  private Point							mPressPoint = null;
  private ArrayList					mMoveListenerList = new ArrayList();



/*********************************************************************************************************************
**
**  CONSTRUCTOR
**
*********************************************************************************************************************/

  public DynamicList(DynamicListModel pModel)
  {
    // The no-argument constructor runs first, so the mouse listener is in place before the model
    // is set.
    this();

    setModel(pModel);

  } // DynamicList()



  public DynamicList()
  {

    addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent pEvent)
      {
        mPressPoint = pEvent.getPoint();

      } // mousePressed()



      public void mouseReleased(MouseEvent pEvent)
      {
        if (mDragEnabled)
        {
          Point releasePoint = pEvent.getPoint();
          // locationToIndex gives the nearest cell, or -1 for an empty list. The range check in
          // moveElement ignores the -1.
          int pressIndex = locationToIndex(mPressPoint);
          int releaseIndex = locationToIndex(releasePoint);

          moveElement(pressIndex, releaseIndex);
        } // if

      } // mouseReleased()
    }); // addMouseListener(new MouseAdapter

  } // DynamicList()



/*********************************************************************************************************************
**
**  PUBLIC METHODS
**
*********************************************************************************************************************/

  public void moveElement(int pFromIndex, int pToIndex)
  {
    DynamicListModel listModel = (DynamicListModel)getModel();
    int listSize = listModel.getSize();

    // A release on the same row, or any index out of range, changes nothing. A plain click
    // therefore never moves an item.
    if (pFromIndex != pToIndex && pFromIndex >= 0 && pFromIndex < listSize && pToIndex >= 0 && pToIndex < listSize)
    {
      Object elementToMove = listModel.getElementAt(pFromIndex);

      listModel.delete(pFromIndex);
      // The insert goes into the shortened list. Moving from 0 to 2 in [A,B,C] deletes to [B,C]
      // and then adds at 2, which gives [B,C,A].
      listModel.add(pToIndex, elementToMove);

      // The selection follows the moved item.
      setSelectedIndex(pToIndex);

      // Listeners get the original indices after the model has already changed.
      fireElementMoved(pFromIndex, pToIndex);

    } // if

  } // moveElement()



  public void setEditable(boolean pEditable)
  {
    mEditable = pEditable;

  } // setEditable()



  public boolean getEditable() { return mEditable; }



  /**
   * This does not call the superclass method. It only switches drag reordering on or off.
   */
  public void setEnabled(boolean pDragEnabled)
  {
    mDragEnabled = pDragEnabled;

  } // setEnabled()



  public boolean getEnabled() { return mDragEnabled; }



/*********************************************************************************************************************
**
**  EVENT HANDLER COMPLEX
**
*********************************************************************************************************************/

  public void addDynamicListListener(IDynamicListListener pListener) { mMoveListenerList.add(pListener); }



  public void removeDynamicListListener(IDynamicListListener pListener) { mMoveListenerList.remove(pListener); }



/*********************************************************************************************************************
**
**  PROTECTED METHODS
**
*********************************************************************************************************************/

  protected void fireElementMoved(int pFromIndex, int pToIndex)
  {
    // Listeners are called in the order they were added.
    Iterator i = mMoveListenerList.iterator();
    while (i.hasNext())
      ((IDynamicListListener)i.next()).listElementMoved(this, pFromIndex, pToIndex);

  } // fireElementMoved()

} // class DynamicList
