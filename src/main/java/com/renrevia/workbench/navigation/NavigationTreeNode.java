package com.renrevia.workbench.navigation;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.MutableTreeNode;

/**
* <p>
* Navigation tree node implementation.
* Features extended to {@code DefaultMutableTreeNode} are reference to parent id, object id and 
* object type id.
* 
*/
public class NavigationTreeNode extends DefaultMutableTreeNode
{
   private static final long serialVersionUID = 8100L;


   /**
    * The top-level node has no associated object
    */
   public final static int TOP_NODE = 0;

   /**
    * Signifies Taxonomy container node
    */
   public final static int TAXONOMY_GROUP_NODE = 1;
   
   /**
    * Signifies Taxonomy node
    */
   public final static int TAXONOMY_NODE = 2;

   /**
    * Signifies Facet node
    */
   public final static int FACET_NODE = 3;

   /*
    * A node's parent id
    */
   private int mParentID;

   /**
    * id of the object the node refers to
    */
   private int mID;

   /**
    * Object type of underlying node
    */
   private int mTypeID; // integer value of the treeNodeType 

   /**
    * return the display name for a node type id
    * @return String node type name
    */
   public static String getNodeTypeName(int pNodeTypeID){
     // Type ids outside 1 to 3, including TOP_NODE, are named as the root.
     String nodeTypeName = "Tree Root";
     if (pNodeTypeID == NavigationTreeNode.TAXONOMY_GROUP_NODE) {
		nodeTypeName = "Application";
     }
     else if (pNodeTypeID == NavigationTreeNode.TAXONOMY_NODE) {
    	 nodeTypeName = "Taxonomy";
     }
     else if (pNodeTypeID == NavigationTreeNode.FACET_NODE) {
    	 nodeTypeName = "Taxonomy Facet";
     }
     return nodeTypeName;
   }	 

  /**
   * Overload tree node constructor.
   * @param pUserObject  the node's user object
   * @param pParentID    id of the parent node
   * @param pID          id of the object the node refers to
   * @param pTypeID      object type
   */
  public NavigationTreeNode(Object pUserObject,int pParentID,int pID,int pTypeID){
    super(pUserObject);
    mParentID = pParentID;
    mID = pID;
    mTypeID = pTypeID;
  }

  /**
   * Overload {@code DefaultMutableTreeNode.add} method with a 
   * {@code NavigationTreeNode} argument.
   * 
   * @param pNode the new child node
   */
  public void add(NavigationTreeNode pNode){
    // Delegates unchanged; the overload only narrows the accepted type.
    super.add(pNode);
  }

  /**
   * An accessor method to return the object id.
   *
   * @return ID of underlying object
   */
   public int getID()
   {
      return mID;
   }

   /**
    * An accessor method to return the parent object id.
    *
    * @return ID of underlying parents object
    */
   public int getParentID()
   {
     return mParentID;
   }

   /**
     * An accessor method to return the object's type (Taxonomy, Facet, etc)
    *
    * @return object type
    */
    public int getTypeID()
    {
      return mTypeID;
    }

    /**
    * Override {@code setParent} to reference parent ID as well. 
    *
    * @param pNode parent node
    */
    @Override
    public void setParent(MutableTreeNode pNode)
    {
      super.setParent(pNode);
      // Setting any parent also resets the parent id; detaching sets it to 0. A parent that is not
      // a NavigationTreeNode throws ClassCastException.
      mParentID = pNode!=null?((NavigationTreeNode)pNode).getID():0;
    }
}
