package com.renrevia.workbench.navigation;

import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.datatransfer.StringSelection;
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

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

/**
 * Navigation tree JTree implementation
 * 
 */
class NavigationTree extends JTree implements TreeSelectionListener, DragGestureListener,
      DragSourceListener, DropTargetListener
{
   private final static long serialVersionUID = 8100L;

   private NavigationTreeNode mDraggedNode;   // tree node being dragged 
   private NavigationTreePanel mTreePanel;    // managing JPanel
   private NavigationTopPanel mTopPanel;      // top panel
   private boolean mDragDropEnabled = true;   // drag/drop is enabled by default

   
   /**
    * Constructor for JTree component inside the management JPanel.
    * @param pTreeModel TreeModel to contain tree
    * @param pTreePanel NavigationTreePanel, the JPanel that contains this tree.
    */
   public NavigationTree(TreeModel pTreeModel, NavigationTreePanel pTreePanel) {
      // The tree is both drag source and drop target for MOVE only; this instance receives every
      // gesture, drag and drop callback.
      super(pTreeModel);
      mTreePanel = pTreePanel;
      mTopPanel = NavigationTopPanel.getInstance();
      addTreeSelectionListener(this);
      DragSource dragSource = DragSource.getDefaultDragSource();
      dragSource.createDefaultDragGestureRecognizer(
      this, DnDConstants.ACTION_MOVE, this);
      new DropTarget(this, DnDConstants.ACTION_MOVE, this);
   }

   /**
    * Enables/disables ability to drag nodes
    * @param pDragDropEnabled   true if drag and drop operations are enabled
    */
   public void setDragDropEnabled(boolean pDragDropEnabled)
   {
	   // Clearing the dragged node when disabling keeps a later drop from acting on a drag that
	   // began while enabled.
	   mDragDropEnabled = pDragDropEnabled;
	   if (!pDragDropEnabled) {
		   mDraggedNode = null;
	   }
   }
   
   /**
    * DragGesture listener implementation
    * @param pEvent DragGestureEvent being dragged
    */
   @Override
   public void dragGestureRecognized (DragGestureEvent pEvent)
   {
      // Find the selected node
      NavigationTreeNode dragNode = (NavigationTreeNode) getLastSelectedPathComponent();
      if (dragNode != null) {
    	  
    	  // The label is read before the enabled check; nodes whose label starts with "New (" and
    	  // the root are never dragged.
    	  String sourceString = dragNode.toString();
    	  // If drag/drop is enabled AND the node exists AND it is neither the "New (Name)" node nor the root
    	  if (mDragDropEnabled && dragNode != null && !sourceString.startsWith("New (") && !isRootNode(dragNode)) {
    		  
    		// Start the drag
    		pEvent.startDrag (DragSource.DefaultCopyDrop,
    				new StringSelection (dragNode.toString()), this);
    	      
    		// identify what is being dragged
    		mDraggedNode = dragNode;
    	  }
      }
   }

   /**
    * DragSource listener implementation (the drag ended, also if cancelled or dropped elsewhere)
    * @param pEvent DragSourceDropEvent being dropped
    */
   @Override
   public void dragDropEnd (DragSourceDropEvent pEvent) { mDraggedNode = null; }
   /**
    * DragSource listener implementation (ignored)
    * @param pEvent DragSourceDragEvent being dragged over
    */
   @Override
   public void dragEnter (DragSourceDragEvent pEvent) {}
   /** 
    * DragSource listener implementation (ignored)
    * @param pEvent DragSourceEvent being dragged over
    */
   @Override
   public void dragExit (DragSourceEvent pEvent) {}
   
   /**
    * DragSource listener implementation (ignored)
    * @param pEvent DragSourceDragEvent being dragged over
    */
   @Override
   public void dragOver (DragSourceDragEvent pEvent) {}
  
   /**
    * DragSource listener implementation (ignored)
    * @param pEvent DragSourceDragEvent being dragged over
    */
   @Override
   public void dropActionChanged (DragSourceDragEvent pEvent) {}

   /**
    * DropTarget listener implementation
    * @param pEvent DropTargetDropEvent being dropped
    */
   @Override
   public void drop (DropTargetDropEvent pEvent)
   {
	   if (mDragDropEnabled) {
		   // Get where we're going to drop
		   TreePath path = getPathForLocation ((int)pEvent.getLocation().getX(),
				   (int) pEvent.getLocation().getY());

		   // If we arrive with a valid drop-to path...
		   if (path != null) {
			   // Every node in this model is cast to NavigationTreeNode, so a foreign node type
			   // here throws ClassCastException.
			   NavigationTreeNode dropNode = (NavigationTreeNode) path.getLastPathComponent();
			   // ...see if we're dragging something and are able to move it
			   if (mDraggedNode != null && tryToMove(mDraggedNode, dropNode)) {
				   // The drop is accepted only after tryToMove has already changed both the model
				   // and the tree.
				   pEvent.acceptDrop (DnDConstants.ACTION_MOVE);
				   pEvent.dropComplete (true);
			   }
			   else {
				   pEvent.rejectDrop();
			   }
		   }
		   else {
			   // A drop on empty space shows a dialog and is rejected; a drop on a node that fails
			   // to move only shows whatever dialog tryToMove raised.
			   JOptionPane.showMessageDialog(this, "Drop failed -- no target node.");
			   pEvent.rejectDrop();
		   }
	   }
	   else {
		   pEvent.rejectDrop();
	   }
	   // after the fact (or failed attempt), nullify the node
	   mDraggedNode = null;
   }

   /**
    * DropTargetListener implementation
    * @param pEvent DropTargetDragEvent being dragged over
    */
   @Override
   public void dragEnter (DropTargetDragEvent pEvent) { 
        // The cursor is set directly rather than through the drag context, so enter and exit must
        // stay paired.
        LEKSKit.setCursorMove();
   }
   
   /**
    * DropTargetListener implementation
    * @param pEvent DropTargetEvent being dragged over
    */
   @Override
   public void dragExit (DropTargetEvent pEvent) { 
      LEKSKit.setCursorNoDrop();
   }

   /**
    * DropTargetListener implementation
    * @param pEvent DropTargetDragEvent being dragged over
    */
   @Override
   public void dragOver (DropTargetDragEvent pEvent) { }

   /**
    * DropTargetListener implementation
    * @param pEvent DropTargetDragEvent being dragged over
    */
   @Override
   public void dropActionChanged (DropTargetDragEvent pEvent) { }

   /**
   * Check to see if a tree node can be moved, and if so, move it
   * @param pSourceNode The tree node being dragged
   * @param pTargetNode Drop target node
   * @return true if the source was moved to the target
   */
   public boolean tryToMove (NavigationTreeNode pSourceNode, NavigationTreeNode pTargetNode) 
   {
      // Stays false for a drop onto the same id, a dragged group node, or any rule violation, and
      // then nothing in the tree changes.
      boolean dropSucceeded = false;
      // Try to get the requester to move the node...
      if (pSourceNode != null && pTargetNode != null && pSourceNode.getID() != pTargetNode.getID() 
    		  && pSourceNode.getTypeID()!=NavigationTreeNode.TAXONOMY_GROUP_NODE) // not valid to drag Taxonomy Container				  
      {
    	 // nodes can be dragged in the following cases:
    	 // 1. when source and target have the same type
    	 // 2. when they are Facets and the target is a container, taxonomy or facet
    	 // 3. when they are Taxonomies and the target is a container, taxonomy or facet
    	 int sourceTypeID = pSourceNode.getTypeID();
    	 int targetTypeID = pTargetNode.getTypeID();
    	 // Allowed moves: same type to same type, or a facet or taxonomy onto a group, taxonomy or
    	 // facet. Dropping a group on a group passes this test but was already excluded above.
    	 if (sourceTypeID != targetTypeID && !(
    		(sourceTypeID==NavigationTreeNode.FACET_NODE && 
    		 (targetTypeID==NavigationTreeNode.TAXONOMY_GROUP_NODE || 
    		  targetTypeID==NavigationTreeNode.TAXONOMY_NODE    ||
    		  targetTypeID==NavigationTreeNode.FACET_NODE))

    	 ||
    	 (sourceTypeID==NavigationTreeNode.TAXONOMY_NODE   && 
    	  (targetTypeID==NavigationTreeNode.TAXONOMY_GROUP_NODE || 
    	   targetTypeID==NavigationTreeNode.TAXONOMY_NODE    ||
    	   targetTypeID==NavigationTreeNode.FACET_NODE )))) {
    		
    		String dragType = NavigationTreeNode.getNodeTypeName(sourceTypeID);
   		 	String dropType = NavigationTreeNode.getNodeTypeName(targetTypeID);
    		
    		JOptionPane.showMessageDialog(this, 
    				"You cannot drag/drop " + dragType + " nodes into " + dropType + " nodes");
    		return false;
    	 }
    	 else {
    		// Also, a Facet cannot be made a child of itself!
    		if (pTargetNode.isNodeAncestor(pSourceNode)) {
    			// isNodeAncestor is also true when target and source are the same node, which the
    			// id check above normally catches first.
    			JOptionPane.showMessageDialog(this,
    				"You cannot drag a facet into its own child.");
    			return false;
    		}
    		FacetContainer fc;
    		FacetContainer oldFc;
    		FacetContainer newFc;
    		if (sourceTypeID==NavigationTreeNode.FACET_NODE || 
    			sourceTypeID==NavigationTreeNode.TAXONOMY_NODE) {

				try {
					UiFacet uiFacet = (UiFacet) pSourceNode.getUserObject();
					Facet facet = uiFacet.getFacet();
					String facetName = facet.getName();
		
					// Add the facet to its new container
					NavigationService ns = Execution.context().navigation();
					// The container open in the facet panel is reused by name rather than
					// reloaded, so edits pending in it are not lost.
					fc = FacetPanel.getInstance().getFacetContainer();
					oldFc = null;
					newFc = null;
					String currFcName = fc.getName();
					String oldFcName = null;
					String newFcName = null;

					if (targetTypeID == NavigationTreeNode.TAXONOMY_GROUP_NODE) {
						newFcName = pTargetNode.toString();
						if (newFcName.equals(currFcName)) {
							newFc = fc;
						}
						else {
							newFc = ns.getFacetContainerDefinition(newFcName);
						}
						// A container that already holds a facet of this name refuses it, and the
						// drop fails without a message.
						if (newFc != null && !newFc.hasFacet(facetName)) {
							newFc.addFacet(facet);
							// A top-level facet in a container has no parent facet.
							facet.setParent(null);
							dropSucceeded = true;
						}
					}
					else if (targetTypeID == NavigationTreeNode.TAXONOMY_NODE
							|| targetTypeID == NavigationTreeNode.FACET_NODE) {
						UiFacet parentUiFacet = (UiFacet) pTargetNode.getUserObject();
						Facet parentFacet = parentUiFacet.getFacet();
						if (!parentFacet.hasSubfacet(facetName)) {
							parentFacet.addSubfacet(facet);
							dropSucceeded = true;
							NavigationTreeNode parentNode = pTargetNode;
							
							// Walk up from the target to the nearest group node; its name is the
							// new container. With no group above, newFcName stays null.
							do {
								parentNode = (NavigationTreeNode) parentNode.getParent();
							} while (parentNode != null
									&& parentNode.getTypeID() != NavigationTreeNode.TAXONOMY_GROUP_NODE);
							if (parentNode != null) {
								newFcName = parentNode.toString();
								if (newFcName.equals(currFcName)) {
									newFc = fc;
								}
								else {
									newFc = ns.getFacetContainerDefinition(newFcName);
								}
							}
							
						}
					}
					// Remove the facet from its old container
					if (dropSucceeded) {
						// First see how far up we have to go to find a group
						NavigationTreeNode parentNode = (NavigationTreeNode) pSourceNode
								.getParent();
						// Assumes the source has a parent; the root is never dragged, so every
						// draggable node has one.
						int parentTypeID = parentNode.getTypeID();
						// If it's a group, we don't have to go far...
						if (parentTypeID == NavigationTreeNode.TAXONOMY_GROUP_NODE) {
							oldFcName = parentNode.toString();
							// Source and target in the same container share one object, so the
							// removal below acts on the copy that just gained the facet.
							if (oldFcName.equals(newFcName)) {
								oldFc = newFc;
							} else if (oldFcName.equals(currFcName)) {
								oldFc = fc;
							} else {
								oldFc = ns.getFacetContainerDefinition(oldFcName);
							}
							if (oldFc != null) {
								oldFc.removeFacet(facet);
							}
						}
						// ...but if it's not, we may have to go farther up...
						else if (parentTypeID == NavigationTreeNode.TAXONOMY_NODE
								|| parentTypeID == NavigationTreeNode.FACET_NODE) {
							UiFacet parentUiFacet = (UiFacet) parentNode.getUserObject();
							Facet parentFacet = parentUiFacet.getFacet();
							// Removal from the old parent facet happens only after the new parent
							// accepted it, so a failed add leaves the facet where it was.
							parentFacet.removeSubfacet(facet);
							// See how far up we have to go to find the group
							do {
								parentNode = (NavigationTreeNode) parentNode.getParent();
							} while (parentNode != null
									&& parentNode.getTypeID() != NavigationTreeNode.TAXONOMY_GROUP_NODE);
							if (parentNode != null) {
								oldFcName = parentNode.toString();
								if (oldFcName.equals(newFcName)) {
									oldFc = newFc;
								}
								else if (oldFcName.equals(currFcName)) {
									oldFc = fc;
								} 
								else {
									oldFc = ns.getFacetContainerDefinition(oldFcName);
								}
							}
						}
						// oldFcName or newFcName is null when no group node was found above, and
						// this comparison then throws NullPointerException. Each container that is
						// not the current one is saved; when the current one is involved, the
						// panel is marked dirty.
						if (!oldFcName.equals(currFcName)) {
							// Changing from a non-current taxonomy (so save the old one)
							NavigationUtil.saveFacetContainerDefinition(oldFc);
						}
						if (!newFcName.equals(currFcName) && !newFcName.equals(oldFcName)) {
							// Changing into a non-current taxonomy (so save new)
							NavigationUtil.saveFacetContainerDefinition(newFc);
						}
						if (oldFcName.equals(currFcName) || newFcName.equals(currFcName)) {
							// current taxonomy involved (so update dirty attribute)
							FacetPanel.getInstance().setIsDirty(true);
						}
					}
				} catch (NavigationException ex) {
					dropSucceeded = false;
					JOptionPane.showMessageDialog(this, "Drop failed -- " + ex.getMessage());
				}
    		} 
	    	// The tree nodes move only after the model moved, so the display follows the stored
	    	// structure.
	    	if (dropSucceeded) {
	    		pSourceNode.removeFromParent();
	    		pTargetNode.add(pSourceNode);
	    		// The panel rebuilds the tree before reselecting, so the moved node is selected in
	    		// the refreshed view.
	    		mTreePanel.addTreeToFrame(true);
	    		mTreePanel.setSelectedNode(pSourceNode);
	    		mTreePanel.validate();
		    }
    	 }
      }
      return dropSucceeded;
   }

   /**
    * See if a node is the top-level/first node in the tree
    * @param pNode NavigationTreeNode to check
    * @return true if the node passsed in is the top-level/first node in the tree
    */
   public boolean isRootNode(NavigationTreeNode pNode) {
       // the top-level node carries the id -9999
       return pNode.getID() == -9999;
   }
   
   /**
    * TreeSelection listener implementation
    * @param pEvent TreeSelectionEvent being chosen
    */
   @Override
   public void valueChanged(TreeSelectionEvent pEvent)
   {
      // Selection changes during a drag do not update the top panel.
      NavigationTreeNode node = (NavigationTreeNode) getLastSelectedPathComponent();
      if (node != null && mDraggedNode == null) {
         mTopPanel.setNode(node);
      }  
   }
   
   /**
    * Update a modified node's label. The label is the text that shows at a node
    * in the tree. Also, update the top panel above the tree as well.
    */
   public void updateNodeLabel(NavigationTreeNode pTreeNode)
   {
      // The user object becomes the label text from the top panel; the node type is kept in
      // mTypeID, not in the user object.
      pTreeNode.setUserObject(mTopPanel.getLabelForNode(pTreeNode));
      DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
      treeModel.nodeChanged(pTreeNode);
      // Change top panel only if we are editing a selected node
      NavigationTreeNode selectedNode = (NavigationTreeNode) getLastSelectedPathComponent();
      if (selectedNode != null && selectedNode == pTreeNode) {
         mTopPanel.setFolderNameLabel(mTopPanel.getFolderName());
      }
      // Check if parent has same type -- if so, update its label, too
      NavigationTreeNode parentNode = (NavigationTreeNode) pTreeNode.getParent();
      // Labels are refreshed up through consecutive ancestors of the same type, stopping at the
      // first parent of another type.
      if (parentNode != null && parentNode.getTypeID() == pTreeNode.getTypeID()){
         updateNodeLabel(parentNode);
      }
   }
}
