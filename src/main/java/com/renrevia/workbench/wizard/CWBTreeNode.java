/*
 * A Swing tree node that carries an ID, a parent ID and a type ID; the type constants tell folder
 * kinds apart. setParent keeps mParentID equal to the new parent's ID, or 0 when the node is
 * detached.
 */
package com.renrevia.workbench.wizard;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

public class CWBTreeNode extends DefaultMutableTreeNode
{
  public static final int TOP_NODE = 0;
  public static final int TEST_PROFILE_NODE = 2;
  public static final int QUESTION_SET_NODE = 3;

  public static final int TAXONOMY_NODE = 9;
  public static final int FACET_NODE = 10;
  
  private int mParentID;
  private int mID;
  private int mTypeID;

  /**
   * Creates a new CWBTreeNode object.
   */
  public CWBTreeNode(
      Object pUserObject,
      int pParentID,
      int pID,
      int pTypeID)
  {
    super(pUserObject);
    mParentID = pParentID;
    mID = pID;
    mTypeID = pTypeID;
  }

  public void add(CWBTreeNode pNode)  {
      super.add( (MutableTreeNode) pNode);
  }

  public int getID() { return mID; }
  public int getParentID() { return mParentID; }
  public int getTypeID() { return mTypeID; }

  public void setParent(MutableTreeNode pNode) {
    super.setParent( pNode);
    // add and removeFromParent both pass through here; the cast requires any parent to be a
    // CWBTreeNode.
    mParentID = (pNode != null) ? ( (CWBTreeNode) pNode).getID() : 0;
  }
}
