/*
 * An abstract table that can both start and receive move drags, using the text of the dragged
 * value as the data being moved. A drag gesture takes getSelectedValue(), wraps its toString()
 * text in a StringSelection and starts the drag. A drop on any DNDTable accepts only string data
 * and passes that String to addElement. When the drop target reports success, the source table's
 * dragDropEnd calls removeElement. Subclasses supply the three abstract methods and so decide what
 * a table row holds.
 */
package com.renrevia.workbench.gui;

import com.renrevia.swingx.sun.TableSorter;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.io.IOException;

import javax.swing.JTable;

public abstract class DNDTable extends JTable implements DNDComponentInterface, DragGestureListener, DragSourceListener, DropTargetListener
{
  protected DropTarget				mDropTarget = null;
  protected DragSource				mDragSource = null;

/*********************************************************************************************************************
**
**  CONSTRUCTOR
**
*********************************************************************************************************************/

  public DNDTable()
  {
    super();
    initialize();

  } // DNDTable()



  public DNDTable(TableSorter single)
  {
    super(single);
    initialize();

  } // DNDTable()



  public DNDTable(Object[][] pRowData, Object[] pColumnNames)
  {
    super(pRowData, pColumnNames);
    initialize();

  } // DNDTable()



  /**
   * Every constructor calls this after super(), so each instance is registered as its own drop
   * target and drag gesture source.
   */
  private void initialize()
  {
    // The component is the drop target and this object is its listener, so the drop and dragEnter
    // overloads below receive its drop events.
    mDropTarget = new DropTarget(this, this);
    mDragSource = new DragSource();
    // The recognizer only reports move gestures. Each one reaches dragGestureRecognized, with this
    // table as the listener.
    mDragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);

  } // initialize()



/*********************************************************************************************************************
**
**  PUBLIC METHODS
**
*********************************************************************************************************************/

  abstract public Object getSelectedValue();


  /**
   * On a drop this receives the result of getTransferData for the string flavor, so it gets a
   * String, not the original object.
   */
  abstract public void addElement(Object pElement);


  /**
   * This takes no argument, so the subclass has to work out from its own state which element left
   * the table.
   */
  abstract public void removeElement();



/*********************************************************************************************************************
**
**  Only DragGestureListener
**
*********************************************************************************************************************/

  public void dragGestureRecognized(DragGestureEvent pEvent)
  {
    Object selected = getSelectedValue();

    // A drag starts only when there is a selected value. Otherwise a message is printed and no
    // drag begins.
    if (selected != null)
    {
      StringSelection text = new StringSelection(selected.toString());

      // as the name suggests, starts the dragging
      mDragSource.startDrag(pEvent, DragSource.DefaultMoveDrop, text, this);
    }
    else
    {
      System.out.println("nothing was selected");

    } // if..then..else

  } // dragGestureRecognized()



/*********************************************************************************************************************
**
**  Only DragSourceListener
**
*********************************************************************************************************************/

  public void dragDropEnd(DragSourceDropEvent pEvent)
  {
    // The element is removed only when the target called dropComplete(true). A drop onto the same
    // table has already run addElement by this point, so the add comes before the remove.
    if (pEvent.getDropSuccess())
      removeElement();

  } // dragDropEnd()



  public void dragEnter(DragSourceDragEvent pEvent)
  {
  } // dragEnter()



  public void dragExit(DragSourceEvent pEvent)
  {
  } // dragExit()



  public void dragOver(DragSourceDragEvent pEvent)
  {
  } // dragOver()



  public void dropActionChanged(DragSourceDragEvent pEvent)
  {
  } // dropActionChanged()



/*********************************************************************************************************************
**
**  Only DropTargetListener
**
*********************************************************************************************************************/

  public void dragEnter(DropTargetDragEvent pEvent)
  {
    // Any entering drag is accepted as a move. The data flavor is checked only later, in drop().
    pEvent.acceptDrag(DnDConstants.ACTION_MOVE);

  } // dragEnter()



  public void dragExit(DropTargetEvent pEvent)
  {

  } // dragExit()



  public void dragOver(DropTargetDragEvent pEvent)
  {

  } // dragOver()



  public void drop(DropTargetDropEvent pEvent)
  {
    try
    {
      Transferable t = pEvent.getTransferable();

      if (t.isDataFlavorSupported(DataFlavor.stringFlavor))
      {
        // The drop has to be accepted before its transfer data is read.
        pEvent.acceptDrop(DnDConstants.ACTION_MOVE);

        addElement(t.getTransferData(DataFlavor.stringFlavor));

        // Reporting success here is what makes getDropSuccess() true on the source side, which
        // leads to removeElement there.
        pEvent.getDropTargetContext().dropComplete(true);
      } // if..then
      else
      {
        // A rejected drop reports failure to the source, so the source keeps its element.
        pEvent.rejectDrop();

      } // if..then..else
    }
    catch (IOException pException)
    {
      // A read failure ends the same way as an unsupported flavor: the drop is rejected and the
      // source keeps its element.
      pException.printStackTrace();
      System.err.println("Exception" + pException.getMessage());
      pEvent.rejectDrop();
    }
    catch (UnsupportedFlavorException pException)
    {
      pException.printStackTrace();
      System.err.println("Exception" + pException.getMessage());
      pEvent.rejectDrop();
    } // try..catch

  } // drop()



  public void dropActionChanged(DropTargetDragEvent pEvnet)
  {
  } // dropActionChanged()

} // class DNDTable
