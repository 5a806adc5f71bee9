/*
 * A JTree of CWBTreeNode folders that passes each selection change to TopPanel and accepts two
 * kinds of drop: a folder dragged onto another folder, or a set of questions dropped onto a
 * folder. The tree is its own drag source and drop target. dragGestureRecognized records the
 * dragged node in mDraggedNode. drop then sends question sets to dropQuestionIntoTree and folder
 * drags to tryToMove, and either drop or dragDropEnd clears mDraggedNode afterwards. Folder moves
 * are stored through DBKit, except facet nodes, whose moves are written to the navigation
 * service's facet containers before the Swing nodes are relinked.
 */
package com.renrevia.workbench.wizard;

import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.workbench.language.LEKSKit;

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
import java.util.Iterator;

import javax.swing.JOptionPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;

class CWBTree extends JTree implements TreeSelectionListener,
    DragGestureListener,
    DragSourceListener,
    DropTargetListener
{
  /**
   * Node dragged from this tree; non-null only between the start of a drag and its end, and while
   * set, valueChanged does not forward selections to TopPanel.
   */
  private CWBTreeNode mDraggedNode;
  private CWBTreePanel mTreePanel;
  private TopPanel mTopPanel;

  /**
   * When false, no drag starts and both drop and dropQuestionIntoTree return at once.
   */
  private boolean mDragDropEnabled = true;

  /**
   * Creates a new CWBTree object.
   */
  public CWBTree(TreeModel pTreeModel, CWBTreePanel pTreePanel)
  {
    super(pTreeModel);

    mTreePanel = pTreePanel;

    mTopPanel = TopPanel.getInstance();
    addTreeSelectionListener(this);

    // drag/drop support
    DragSource dragSource = DragSource.getDefaultDragSource();

    // Registers this tree as the listener for move gestures on itself.
    dragSource.createDefaultDragGestureRecognizer(this,
                                                  DnDConstants.ACTION_MOVE,
                                                  this);
    // The constructed DropTarget attaches itself to this component, so no reference is kept.
    new DropTarget(this, DnDConstants.ACTION_MOVE, this);
  }

  public void setDragDropEnabled(boolean pDragDropEnabled)
  {
    mDragDropEnabled = pDragDropEnabled;
    // Disabling in the middle of a drag forgets the dragged node, so a later drop cannot move it
    // and selection forwarding resumes.
    if (!pDragDropEnabled)
      mDraggedNode = null;
  }

  /**
   * Moves a folder node under another folder, first in storage and then in the Swing tree, and
   * returns whether it moved. Only same-type moves pass, plus a facet onto a taxonomy: a facet
   * (10) on a taxonomy (9) passes the type check, while a question set (3) on a test profile (2)
   * shows a message and returns false.
   */
  public boolean tryToMove(
      CWBTreeNode pSourceNode,
      CWBTreeNode pTargetNode)
  {
    // Taxonomy nodes never move, and dropping a node on one with the same ID does nothing, all
    // without a message.
    if(pSourceNode == null || pTargetNode == null ||
       pSourceNode.getID() == pTargetNode.getID() ||
       pSourceNode.getTypeID() == CWBTreeNode.TAXONOMY_NODE)
      return false;

    int sourceTypeID = pSourceNode.getTypeID();
    int targetTypeID = pTargetNode.getTypeID();

    if ( sourceTypeID != targetTypeID &&
         ( sourceTypeID != CWBTreeNode.FACET_NODE ||
           targetTypeID != CWBTreeNode.TAXONOMY_NODE ) )
    {
      String dragType = DBKit.getFolderTypeName(sourceTypeID);

      JOptionPane.showMessageDialog(this, "You can only drag/drop " + dragType +
                                    " folders into other " + dragType + " folders");
      return false;
    }

    // True when the target is the source itself or lies below it, which would make the source its
    // own ancestor.
    if ( pTargetNode.isNodeAncestor(pSourceNode) )
    {
      JOptionPane.showMessageDialog(this, "You cannot drag a folder into its own child.");
      return false;
    }
    
    boolean dropSucceeded = false;
    
    CWBTreeNode sourceParent = (CWBTreeNode) pSourceNode.getParent();
    // Facets are moved through the navigation service's containers; each container is named by the
    // label of the nearest taxonomy node above the facet.
    if (sourceTypeID == CWBTreeNode.FACET_NODE) {
      try {
        Facet facet = (Facet) pSourceNode.getUserObject();
        String facetName = facet.getName();
        NavigationService ns = Execution.context().navigation();
        String oldFcName = null;
        String newFcName = null;
        FacetContainer oldFc = null;
        FacetContainer newFc = null;
        if (targetTypeID == CWBTreeNode.TAXONOMY_NODE){
          newFcName = pTargetNode.toString();
          newFc = ns.getFacetContainer(newFcName);
          // A container that already holds a facet of this name refuses it, so dropSucceeded stays
          // false and nothing else changes.
          if ( newFc != null && !newFc.hasFacet(facetName)){
            newFc.addFacet(facet);
            // The facet becomes a top-level facet of the container, so its parent facet link is
            // cleared.
            facet.setParent(null);
            dropSucceeded = true;
          }
        } else if (targetTypeID == CWBTreeNode.FACET_NODE){
          Facet parentFacet = (Facet)pTargetNode.getUserObject();
          if ( !parentFacet.hasSubfacet(facetName)){
            parentFacet.addSubfacet(facet);
            dropSucceeded = true;
            CWBTreeNode parentNode = pTargetNode;
            // Walks up from the target facet to its enclosing taxonomy, whose label names the
            // container to save.
            do{
              parentNode = (CWBTreeNode)parentNode.getParent();
            }while(parentNode != null && parentNode.getTypeID() != CWBTreeNode.TAXONOMY_NODE);
            if ( parentNode != null ){
              newFcName = parentNode.toString();
              newFc = ns.getFacetContainer(newFcName);              
            }
          }          
        }
        // The facet is detached from its old place only after it is attached to the new one, so a
        // refused add leaves the old placement intact.
        if ( dropSucceeded ){
          //remove from source parent
          //and synch changes to navigation facet container definitions
          CWBTreeNode parentNode = (CWBTreeNode)pSourceNode.getParent();
          // The Swing node is still under its old parent here, because relinking waits until after
          // storage is updated.
          int parentTypeID=parentNode.getTypeID();
          if ( parentTypeID == CWBTreeNode.TAXONOMY_NODE ){
            oldFcName = parentNode.toString();
            oldFc = ns.getFacetContainer(oldFcName);
            if (oldFc != null)
              oldFc.removeFacet(facet);
          }else if ( parentTypeID == CWBTreeNode.FACET_NODE ){
            Facet parentFacet = (Facet)parentNode.getUserObject();
            parentFacet.removeSubfacet(facet);
            do{
              parentNode = (CWBTreeNode)parentNode.getParent();
            }while(parentNode != null && parentNode.getTypeID() != CWBTreeNode.TAXONOMY_NODE);
            if ( parentNode != null ){
              oldFcName = parentNode.toString();
              oldFc = ns.getFacetContainer(oldFcName);              
            }
          }
          // The old container is saved separately only when its name differs, so a move within one
          // container saves it once.
          NavigationUtil.saveFacetContainerDefinition(newFc);
          if ( !oldFcName.equals(newFcName) ){ 
            NavigationUtil.saveFacetContainerDefinition(oldFc);
          }
        }
      } catch (NavigationException ex) { dropSucceeded = false; }
    } else {
      // Other folder types are re-parented in DBKit by deleting the child link and adding it under
      // the target; this path always reports success.
      int id=pSourceNode.getID(); 
      int newParentID=pTargetNode.getID();

      //call DBKit to perform the move
      DBKit.deleteChildFolder(id);
      DBKit.addChildFolder(newParentID, id);
      dropSucceeded = true;
    }
    
    if ( dropSucceeded ){
      // removeFromParent and add pass through CWBTreeNode.setParent, which keeps the node's parent
      // ID in step with its new parent.
      pSourceNode.removeFromParent();
      pTargetNode.add(pSourceNode);
      // Rebuilds the tree display so the moved branch appears under its new parent.
      mTreePanel.addTreeToFrame(true);
      mTreePanel.validate();
    }
    return dropSucceeded;
  }

  public boolean isRootNode(CWBTreeNode pNode)
  {
    // A node whose ID is -9999 counts as the root and cannot be dragged.
    return pNode.getID() == -9999;
  }

  /**
   * Recomputes the node's label through TopPanel and notifies the model, then recurses up through
   * parents of the same type ID. For example, a question set nested in question sets refreshes
   * each enclosing set, stopping at the first node of another type or at the top.
   */
  public void updateNodeLabel(CWBTreeNode pTreeNode)
  {
    pTreeNode.setUserObject( mTopPanel.getLabelForNode(pTreeNode) );

    DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
    treeModel.nodeChanged(pTreeNode);

    // update label of current node and its parent
    CWBTreeNode selectedNode = (CWBTreeNode) getLastSelectedPathComponent();

    // The folder name label follows the selection, so it is refreshed only when this node is the
    // one selected.
    if(selectedNode != null && selectedNode == pTreeNode)
      mTopPanel.setFolderNameLabel( mTopPanel.getFolderName() );

    
    CWBTreeNode parentNode = (CWBTreeNode) pTreeNode.getParent();
    if ( parentNode != null
        && parentNode.getTypeID() == pTreeNode.getTypeID() )
      updateNodeLabel(parentNode);
  }

  /**
   * Moves each question in pCopySet from folder pDragNode to folder pDropNode in DBKit and
   * refreshes both labels after every question. Dropping onto the same folder ID does nothing.
   */
  public void dropQuestionIntoTree(
    CWBTreeNode pDragNode,
    CWBTreeNode pDropNode,
    QuestionInfoSet pCopySet)
  {
    if (!mDragDropEnabled)
      return;
    
    int dragNodeID = pDragNode.getID();
    int dropNodeID = pDropNode.getID();

    if(dragNodeID == dropNodeID)
      return;

    for(Iterator i = pCopySet.iterator(); i.hasNext(); )
    {
      QuestionInfo question = (QuestionInfo) i.next();
      int questionID = question.getID();

      // move the question from the dragged folder to the drop folder
      DBKit.deleteQuestionFromFolder(questionID, dragNodeID);

      DBKit.addQuestionToSet(questionID, dropNodeID);

      pDragNode.setUserObject( mTopPanel.getLabelForNode(pDragNode) );
      pDropNode.setUserObject( mTopPanel.getLabelForNode(pDropNode) );

      DefaultTreeModel treeModel = (DefaultTreeModel) getModel();
      treeModel.nodeChanged(pDragNode);
      treeModel.nodeChanged(pDropNode);

      mTopPanel.setFolderNameLabel( mTopPanel.getFolderName() );
    }

    invalidate();
    mTreePanel.repaint();
    // When the questions tab is showing, its table is pointed at the source folder, which has just
    // lost the moved questions.
    if( mTopPanel.isQuestionsTabVisible() )
      QuestionsPanel.getInstance().getQuestionTablePanel().setNode(pDragNode);

    mTopPanel.validate();
  }

  public void valueChanged(TreeSelectionEvent pEvent)
  {
    // A drop moves the selection too, so this guard keeps a drag from retargeting TopPanel partway
    // through.
    CWBTreeNode node = (CWBTreeNode) getLastSelectedPathComponent();

    // do not alter the selected object when DND is active
    if (node != null && mDraggedNode == null)
      mTopPanel.setNode(node);
  }

  /**
   * The drag starts from the selected node, not the row under the gesture. Nodes labelled "New (…"
   * and the root are excluded. The transferable carries only the label text; the node itself is
   * kept in mDraggedNode.
   */
  public void dragGestureRecognized(DragGestureEvent pEvent)
  {
    CWBTreeNode dragNode = (CWBTreeNode) getLastSelectedPathComponent();
    if (dragNode!=null){
      String sourceString = dragNode.toString();
      if (mDragDropEnabled && dragNode != null &&
          !sourceString.startsWith("New (") &&
          !isRootNode(dragNode))
      {
        pEvent.startDrag(DragSource.DefaultCopyDrop,
                       new StringSelection( dragNode.toString() ), this);
        mDraggedNode = dragNode;
      }
    }
  }

  /**
   * Runs after every drag from this tree, whether it was dropped or cancelled.
   */
  public void dragDropEnd(DragSourceDropEvent pEvent){ mDraggedNode = null; }
  public void dragEnter(DragSourceDragEvent pEvent) {}
  public void dragExit(DragSourceEvent pEvent) {}
  public void dragOver(DragSourceDragEvent pEvent) {}
  public void dropActionChanged(DragSourceDragEvent pEvent) {}

  /**
   * Question-set flavors come from the questions table, and their source folder is TopPanel's
   * current node. Any other drop counts as a folder move, which needs a drag started by this tree.
   */
  public void drop(DropTargetDropEvent pEvent)
  {
    if (!mDragDropEnabled)
      return;
    
    try {
      // The drop target is the node under the cursor; a drop outside any row is ignored here and
      // dragDropEnd clears mDraggedNode.
      TreePath path = getPathForLocation( (int) pEvent.getLocation().getX(),
                                          (int) pEvent.getLocation().getY());

      if(path != null)
      {
        CWBTreeNode previousNode = (CWBTreeNode) getLastSelectedPathComponent();
        // The parent of the previous selection is refreshed after the drop because a moved node
        // leaves it.
        CWBTreeNode previousNodeParent = (CWBTreeNode) previousNode.getParent();
        CWBTreeNode dropNode = (CWBTreeNode) path.getLastPathComponent();

        Transferable tr = pEvent.getTransferable();
        tr.getTransferDataFlavors();

        if( tr.isDataFlavorSupported(QuestionInfoSet.QUESTIONINFOSET_FLAVOR) )
        {
          // The source folder of the questions is TopPanel's current node, not anything under the
          // cursor.
          CWBTreeNode dragNode = mTopPanel.getNode();

          if(dragNode != null)
          {
            pEvent.acceptDrop(DnDConstants.ACTION_MOVE);
            QuestionInfoSet cis = (QuestionInfoSet) tr.getTransferData(QuestionInfoSet.QUESTIONINFOSET_FLAVOR);
            dropQuestionIntoTree(dragNode, dropNode, cis);
            pEvent.dropComplete(true);
          }
          else pEvent.rejectDrop();
        } else if ( mDraggedNode != null && tryToMove(mDraggedNode, dropNode)) {
          pEvent.acceptDrop(DnDConstants.ACTION_MOVE);
          pEvent.dropComplete(true);
        } else {
          pEvent.rejectDrop();
        }

        // Cleared here as well as in dragDropEnd, so the refreshes below and later selections
        // reach TopPanel at once.
        mDraggedNode = null;
        updateNodeLabel(dropNode);
        updateNodeLabel(previousNodeParent);
      }
    }
    catch(IOException ioe) { ioe.printStackTrace(); pEvent.dropComplete(false); }
    catch(UnsupportedFlavorException ufe) { ufe.printStackTrace(); pEvent.dropComplete(false); }
  }

  /**
   * LEKSKit switches the cursor to a move cursor while a drag is over the tree and to a no-drop
   * cursor once it leaves.
   */
  public void dragEnter(DropTargetDragEvent pEvent) { LEKSKit.setCursorMove(); }
  public void dragExit(DropTargetEvent pEvent) { LEKSKit.setCursorNoDrop(); }
  public void dragOver(DropTargetDragEvent pEvent) { }
  public void dropActionChanged(DropTargetDragEvent pEvent) { }
}
