/*
 * A horizontally wrapping list of NodeInfoListItem entries that is both a drag source and a drop
 * target for TransferSet data. Dragging out sends the NodeInfo of each selected item. On
 * drag-enter, the drop side inspects the transferable through the static LEKSKit.context, which a
 * drag source's own dragEnter stores. A drop adds NodeInfo objects and concept-typed FoundItems as
 * new items bound to the parent frame, and skips duplicates. The read-only flag rejects all drops,
 * and ListClickListener also hides Remove when it is set. Callers read the contents back as sets
 * of concepts or names.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.DomainDataObjectFrame;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.language.TransferSet;
import com.renrevia.workbench.language.search.FoundItem;
import com.renrevia.workbench.util.Debug;

import java.awt.datatransfer.DataFlavor;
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
import java.awt.event.FocusAdapter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.ListSelectionModel;

public class NodeDropList extends JList
                          implements DropTargetListener,
                                     DragGestureListener,
                                     DragSourceListener
{
    private DefaultListModel mModel;
    private DomainDataObjectFrame mParentFrame;

    /**
     * Each list owns its DragSource, which both recognizes drag gestures on this list and starts
     * the drag.
     */
    private DragSource mDragSource = new DragSource();

    private boolean mReadOnly = false;


    /**
     * mParentFrame is assigned before the ListClickListener is built, because that listener reads
     * getParentFrame in its constructor.
     */
    public NodeDropList(final DomainDataObjectFrame pParentFrame)
    {
        mParentFrame = pParentFrame;

        this.mModel = new DefaultListModel();
        this.setModel(mModel);

        this.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        this.addMouseListener(new ListClickListener(this));
        this.setLayoutOrientation(JList.HORIZONTAL_WRAP);
        // With HORIZONTAL_WRAP, a visible row count of -1 lets the JList fit as many items per row
        // as the width allows.
        this.setVisibleRowCount(-1);

        // set up the DropTarget
        new DropTarget(this, this);

        // look for loss of focus to clear selections when the user
        // selects items in one list and then selects another item
        // in another list
        this.addFocusListener(new FocusAdapter()
          {
           public void focusGained() {}
           public void focusLost()
            {
                NodeDropList.this.clearSelection();
                NodeDropList.this.validate();
            }
          });

        this.setCellRenderer(new NodeInfoListItemRenderer());

        // set up the DragSource
        mDragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
    }


    public void setReadOnly(boolean pReadOnly)
    {
        mReadOnly = pReadOnly;
    }


    public boolean isReadOnly()
    {
        return mReadOnly;
    }


    public int listSize()
    {
        return (mModel != null) ? mModel.size() : 0;
    }


    public DomainDataObjectFrame getParentFrame()
    {
        return mParentFrame;
    }


    /**
     * DefaultListModel.get throws ArrayIndexOutOfBoundsException for an index outside the list.
     */
    public NodeInfoListItem getItem(int pIndex)
    {
          return (mModel != null) ? (NodeInfoListItem) mModel.get(pIndex) : null;
    }


    /**
     * Puts the NodeInfo of each selected item into one TransferSet and starts a drag with this
     * list as the source listener. With nothing selected, no drag starts.
     */
    public void dragGestureRecognized(DragGestureEvent pEvent)
    {
        if (getSelectedValues().length > 0)
        {
            TransferSet transfer_set = new TransferSet(); // create this set from the selected items
            for (int i = 0; i < getSelectedValues().length; i++)
            {
                NodeInfoListItem item = (NodeInfoListItem) getSelectedValues()[i];
                NodeInfo nodeinfo = item.getNodeInfo();
                transfer_set.add(nodeinfo);
            }
            mDragSource.startDrag(pEvent, DragSource.DefaultCopyDrop, transfer_set, this);
        }
    }


    public void dragDropEnd(DragSourceDropEvent pEvent) {
    }


    public void dragEnter(DragSourceDragEvent pEvent) {
        Debug.pl("dragEnter - dragsource");
        // The drag source context is stored in a static so a target's dragEnter can read the
        // transferable before any drop happens.
        LEKSKit.context = pEvent.getDragSourceContext();
    }


    public void dragOver(DragSourceDragEvent pEvent) {
    }


    public void dropActionChanged(DragSourceDragEvent pEvent) {
    }


    public void dragExit(DragSourceEvent pEvent) {
        Debug.pl("dragExit - dragsource");
        LEKSKit.setCursorNoDrop();
    }


    /**
     * This is the same move action that drop accepts and that the gesture recognizer registers.
     */
    public int getPermissibleActions()          {
        return DnDConstants.ACTION_MOVE;
    }


    public DataFlavor getDataFlavor()          {
        return TransferSet.TRANSFERSET_FLAVOR;
    }


    /**
     * A supported TransferSet is accepted as a move. Each NodeInfo is added as is. A FoundItem is
     * turned into a NodeInfo only when its type is CONCEPT, and any other element is skipped. An
     * IOException or UnsupportedFlavorException reports a failed drop instead of throwing.
     */
    public void drop(DropTargetDropEvent pEvent)
    {
        if (!mReadOnly)
            try
            {
                Transferable tr = pEvent.getTransferable();  // Obtain the Transferable Object

                // do we have a TransferSet flavor?
                if (tr.isDataFlavorSupported(getDataFlavor()))
                {
                    // The drop has to be accepted before getTransferData is called, as the AWT
                    // drag-and-drop protocol requires.
                    pEvent.acceptDrop(DnDConstants.ACTION_MOVE);
                    TransferSet transferset = (TransferSet) tr.getTransferData(getDataFlavor());  // Get the transferred object

                    // add the element(s)
                    DefaultListModel model = (DefaultListModel) getModel();

                    Iterator i = transferset.iterator();
                    while (i.hasNext())
                    {
                        Object object = i.next();
                        NodeInfo nodeinfo = null;
                        if (object instanceof NodeInfo)
                            nodeinfo = (NodeInfo) object;
                        else
                            if (object instanceof FoundItem)
                            {
                                FoundItem fi = (FoundItem) object;
                                if (fi.getType() == DisplayTypes.CONCEPT)
                                    nodeinfo = new NodeInfo((ConceptData) fi.getDataObject());
                                else
                                    continue;
                            }
                            else
                                continue;

                        NodeInfoListItem item = new NodeInfoListItem(nodeinfo, mParentFrame);
                        // Duplicates are judged by NodeInfoListItem equality, so dropping an item
                        // already present leaves the list unchanged.
                        if (!model.contains(item))
                            model.addElement(item);
                    }

                    mParentFrame.validate();
                    // Reports success to the drag source once every element has been processed.
                    pEvent.getDropTargetContext().dropComplete(true); // signal that the drop is complete
                }
                else
                {
                    pEvent.rejectDrop();   // Unsupported flavor. Unacceptable
                }
            }
            catch (java.io.IOException io)           {
            	pEvent.dropComplete(false);
            }
            catch (UnsupportedFlavorException ufe)   {
            	pEvent.dropComplete(false);
            }
        else
            pEvent.rejectDrop();   // read-only lists accept no drops
    }


    /**
     * Decides whether the cursor shows copy or no-drop. This depends on LEKSKit.context: if no
     * source has stored a context, nothing is droppable. One NodeInfo with a concept, or one
     * concept-typed FoundItem, is enough to accept the drag. Any exception while reading the
     * transferable is reported, and droppable stays false.
     */
    public void dragEnter(DropTargetDragEvent pEvent)
    {
        Debug.pl("dragEnter - droptarget");
        boolean droppable = false;
        if (!mReadOnly)
        {
            try
            {
                if (LEKSKit.context != null)
                {
                    Transferable tr = LEKSKit.context.getTransferable();  // Obtain the Transferable Object
                    TransferSet transferset = (TransferSet) tr.getTransferData(getDataFlavor());  // Get the transferred object

                    Iterator i = transferset.iterator();
                    while (i.hasNext())
                    {
                        Object object = i.next();
                        if (object instanceof NodeInfo)
                        {
                            NodeInfo nodeInfo = (NodeInfo) object;
                            if (nodeInfo.getConcept() != null)
                            // only concepts are accepted
                            {
                                droppable = true;
                                break;    // break out of the while loop
                            }
                        }
                        else
                            if (object instanceof FoundItem)
                            {
                                FoundItem fi = (FoundItem) object;
                                if (fi.getType() == DisplayTypes.CONCEPT)
                                {
                                    droppable = true;
                                    break;    // break out of the while loop
                                }
                            }
                    }
                }
            }
            catch (Exception ex)          {
                Kit.handleProgramException(ex);
            }
        }

        if (droppable)                    {
            pEvent.acceptDrag(DnDConstants.ACTION_MOVE);
            LEKSKit.setCursorCopy();
        }
        else
        {
            LEKSKit.setCursorNoDrop();
        }
    }


    public void dragExit(DropTargetEvent pEvent) {
        Debug.pl("dragExit - droptarget");
        LEKSKit.setCursorNoDrop();
    }


    public void dragOver(DropTargetDragEvent pEvent) {
    }


    public void dropActionChanged(DropTargetDragEvent pEvent) {
    }


    /**
     * Adds the object directly, without the type conversion or duplicate check that drop applies.
     */
    public void addItem(Object pObject) {
        mModel.addElement(pObject);
    }


    /**
     * Items whose NodeInfo has no ConceptData are left out, and the set merges repeated concepts.
     */
    public HashSet getConcepts()
    {
        HashSet coll = new HashSet();
        for (int i = 0; i < mModel.getSize(); i++)
        {
            NodeInfoListItem item = (NodeInfoListItem) mModel.get(i);
            ConceptData entity = item.getNodeInfo().getConcept();
            if (entity != null)
                coll.add(entity);
        }
        return coll;
    }


    /**
     * Unlike getConcepts, this includes the name of every item, even those without a resolved
     * concept.
     */
    public HashSet getConceptNames()
    {
        HashSet coll = new HashSet();
        for (int i = 0; i < mModel.getSize(); i++)
        {
            NodeInfoListItem item = (NodeInfoListItem) mModel.get(i);
            coll.add(item.getNodeInfo().getName());
        }
        return coll;
    }


    /**
     * Sorts by natural order, so the items must be mutually Comparable or Collections.sort throws
     * ClassCastException. The model is cleared and refilled in sorted order, then set again on the
     * list, which clears the selection.
     */
    public void alphabetize()
    {
        ArrayList arrayList = new ArrayList();
        Object[] array = mModel.toArray();
        int listSize = array.length;
        for (int i = 0; i < listSize; i++)
            arrayList.add(array[i]);
        Collections.sort(arrayList);
        mModel.clear();
        for (int j = 0; j < listSize; j++)
            mModel.addElement(arrayList.get(j));
        setModel(mModel);
    }

}
