/*
 * JList whose selected item can be dragged out as its toString text, and which accepts dropped
 * strings by appending them to the end. A drag is a move: once the target reports success, the
 * selected value is removed from this list. The element helpers cast the model to
 * DefaultListModel, so one must be installed with setModel before they or a drop are used. The
 * no-argument JList constructor supplies a different model.
 */
package com.renrevia.workbench.gui;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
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

import javax.swing.DefaultListModel;
import javax.swing.JList;

/**
 * IQDNDList is a general purpose list component supporting drag and drop for labels
 */
public class IQDNDList extends JList implements DragGestureListener, DragSourceListener, DropTargetListener {
	protected boolean mAllowDrag;
	protected boolean mAllowDrop;
	protected DropTarget mDropTarget = null;
	protected DragSource mDragSource = null;
	
	public IQDNDList() {
		mAllowDrag = true;
		mAllowDrop = true;
		initialize();
	}
	
	public IQDNDList(boolean pAllowDrag, boolean pAllowDrop) {
		mAllowDrag = pAllowDrag;
		mAllowDrop = pAllowDrop;
		initialize();
	}
	
	private void initialize() {
		mDropTarget = new DropTarget(this, this);
		mDragSource = new DragSource();
		// The gesture recognizer is registered for the move action only.
		mDragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
	} 
	
	public void add(int pIndex, Object pObject) {
		((DefaultListModel)getModel()).add(pIndex, pObject);
	}

	public void addElement(Object pObject) {
		((DefaultListModel)getModel()).addElement(pObject);
	}

	public Object getElementAt(int pIndex) {
		return (((DefaultListModel)getModel()).getElementAt(pIndex));
	}
	
	public int indexOf(Object pObject) {
		return (((DefaultListModel)getModel()).indexOf(pObject));
	}

	/**
	 * Removes the first element equal to the currently selected value.
	 */
	public void removeElement() {
		((DefaultListModel)getModel()).removeElement(getSelectedValue());
	}

	public void removeElement(Object pObject) {
		((DefaultListModel)getModel()).removeElement(pObject);
	}
	
	public void dragGestureRecognized(DragGestureEvent pEvent) {
		// Initiate drag when beginning conditions met
		System.out.println("IQDNDList: dragGestureRecognized");

		// Nothing is dragged when dragging is off or no item is selected; only the item's toString
		// text is transferred, not the object.
		if(mAllowDrag) {
			Object selected = getSelectedValue();
			if(selected != null) {
				StringSelection text = new StringSelection(selected.toString());
		
				// Drag and Drop is only interested in Strings.
				// Begin dragging
				mDragSource.startDrag(pEvent, DragSource.DefaultMoveDrop, text, this);
			}
			else {
				System.out.println("IQDNDList: nothing was selected");
			}
		}
	}

	public void dragDropEnd(DragSourceDropEvent pEvent) {
		// Data drop was a success. Remove it from the list
		if(pEvent.getDropSuccess()) {
			// With String items, a move within the same list ends with the item last: dropping "a"
			// onto [a, b] first appends it, giving [a, b, a], then this removes the first equal
			// element, leaving [b, a].
			removeElement();
		}
	}

	/* DropTargetListener */
	public void dragEnter(DropTargetDragEvent pEvent) {
		// Accepts the drag
		pEvent.acceptDrag(DnDConstants.ACTION_MOVE);
	}

	public void dragExit(DropTargetEvent pEvent) {
	}

	public void dragOver(DropTargetDragEvent pEvent) {
	}

	public void dropActionChanged(DropTargetDragEvent pEvent) {
	}
	
	/* DragSourceListener */
	public void dragEnter(DragSourceDragEvent pEvent) {
	}

	public void dragExit(DragSourceEvent pEvent) {
	}

	public void dragOver(DragSourceDragEvent pEvent) {
	}

	public void drop(DropTargetDropEvent pEvent) {
		if(mAllowDrop) {
			try {
				Transferable transferable = pEvent.getTransferable();
				// Only plain string data is taken; anything else is rejected.
				if(transferable.isDataFlavorSupported(DataFlavor.stringFlavor)) {
					pEvent.acceptDrop(DnDConstants.ACTION_MOVE);
					// Add data to the list
					Object data = transferable.getTransferData(DataFlavor.stringFlavor);
					addElement(data);

					// Reporting completion as true is what lets the source's dragDropEnd see
					// success and remove its copy.
					pEvent.getDropTargetContext().dropComplete(true);
				}
				else {
					pEvent.rejectDrop();
				}
			}
			catch (Exception exception) {
				// Any failure while reading the data is printed and the drop is rejected.
				exception.printStackTrace();
				System.err.println("Exception " + exception.getMessage());
				pEvent.rejectDrop();
			}
		}
	}

	public void dropActionChanged(DragSourceDragEvent dsde) {
	}
}
