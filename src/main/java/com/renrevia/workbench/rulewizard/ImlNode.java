/*
 * Models one node of a tree: each node holds an integer type code, a match value, a count and a
 * variable, keeps an ordered child list created on first use, and points back to its parent. The
 * static methods translate between the six leaf type names and their codes. addChild unlinks a
 * child from its previous parent before appending it. The insertChild overloads only set the new
 * parent link, so a caller moving an existing node with them must detach it first.
 */
package com.renrevia.workbench.rulewizard;

import java.util.ArrayList;

// This is a tree node for the query string that is being constructed
// in the Rule Wizard.

public class ImlNode
{
    /**
     * Codes 0 to 9 are structural nodes: root, start and end markers, and the seven group kinds
     * that isGroupNode tests. Codes 10 to 15 are value kinds that have names below.
     */
    public static final int    TYPE_ROOT           = 0;
    public static final int    TYPE_START          = 1;
    public static final int    TYPE_END            = 2;
    public static final int    TYPE_GROUP          = 3;
    public static final int    TYPE_AND_GROUP      = 4;
    public static final int    TYPE_OR_GROUP       = 5;
    public static final int    TYPE_DOC_AND_GROUP  = 6;
    public static final int    TYPE_DOC_OR_GROUP   = 7;
    public static final int    TYPE_ISNT_AND_GROUP = 8;
    public static final int    TYPE_ISNT_OR_GROUP  = 9;
    public static final int    TYPE_CONCEPT        = 10;
    public static final int    TYPE_CLUSTER        = 11;
    public static final int    TYPE_LITERAL        = 12;
    public static final int    TYPE_STEM           = 13;
    public static final int    TYPE_VARIABLE       = 14;
    public static final int    TYPE_WORD           = 15;
    
    /**
     * Names for codes 10 to 15 only; structural codes have no name in either lookup.
     */
    public static final String TYPE_NAME_CONCEPT = "Concept";
    public static final String TYPE_NAME_CLUSTER = "Cluster";
    public static final String TYPE_NAME_LITERAL = "Literal";
    public static final String TYPE_NAME_STEM = "Stem";
    public static final String TYPE_NAME_VARIABLE = "Variable";
    public static final String TYPE_NAME_WORD = "Word";
    
    private int mNodeType;
    private String mMatchValue;
    /**
     * The count is kept as text and is not parsed or checked here.
     */
    private String mCount;
    private String mVariable;
    /**
     * Stays null until a child is first added; meanwhile getChildCount gives 0 and getChildren
     * gives null.
     */
    private ArrayList  mChildren; // Array List of child ImlNodes
    private ImlNode    mParent;
    
    /**
     * Exact, case-sensitive match: "Concept" gives 10, while "concept", any unknown name or null
     * gives -1.
     */
    static public int getTypeCodeForName(String pTypeName) 
    {
    	int typeCode = -1;
    	if (pTypeName != null)
    	{
    		if (pTypeName.equals(TYPE_NAME_CONCEPT))
    			typeCode = TYPE_CONCEPT;
    		else if (pTypeName.equals(TYPE_NAME_CLUSTER))
    				typeCode = TYPE_CLUSTER;
    		else if (pTypeName.equals(TYPE_NAME_LITERAL))
    			typeCode = TYPE_LITERAL;
      	else if (pTypeName.equals(TYPE_NAME_STEM))
  			typeCode = TYPE_STEM;
  	  else if (pTypeName.equals(TYPE_NAME_VARIABLE))
  			typeCode = TYPE_VARIABLE;
  	  else if (pTypeName.equals(TYPE_NAME_WORD))
  			typeCode = TYPE_WORD;
    	}
    	return typeCode;
    }
    
    /**
     * Returns an empty string, not null, for codes without a name, e.g. TYPE_GROUP (3) gives "".
     */
    static public String getTypeNameForCode(int pTypeCode) 
    {
    	String typeName = "";
    	if (pTypeCode == TYPE_CONCEPT)
    		typeName = TYPE_NAME_CONCEPT;
    	else if (pTypeCode == TYPE_CLUSTER)
    			typeName = TYPE_NAME_CLUSTER;
    	else if (pTypeCode == TYPE_LITERAL)
    		typeName = TYPE_NAME_LITERAL;
    	else if (pTypeCode == TYPE_STEM)
    		typeName = TYPE_NAME_STEM;
    	else if (pTypeCode == TYPE_VARIABLE)
    		typeName = TYPE_NAME_VARIABLE;
    	else if (pTypeCode == TYPE_WORD)
    		typeName = TYPE_NAME_WORD;
    	return typeName;
    }

    /**
     * Parent and children start unset; the node joins a tree only through another node's child
     * methods.
     */
    public ImlNode(int pNodeType, String pMatchValue, String pCount, String pVariable)
    {
    	mNodeType = pNodeType;
    	mMatchValue = pMatchValue;
    	mCount = pCount;
    	mVariable = pVariable;
    }
    
    public void setType(int pNodeType)
    {
    	mNodeType = pNodeType;
    }
    
    public void setMatchValue(String pMatchValue)
    {
    	mMatchValue = pMatchValue;
    }
    
    public void setCount(String pCount)
    {
    	mCount = pCount;
    }
    
    public void setVariable(String pVariable)
    {
    	mVariable = pVariable;
    }
    
    /**
     * Sets only the back link; the parent's child list is not touched.
     */
    public void setParent(ImlNode pParent)
    {
    	mParent = pParent;
    }
    
	public int getType() 
	{
		return mNodeType;
	}

	public String getMatchValue() 
	{
		return mMatchValue;
	}
	
	public String getCount() 
	{
		return mCount;
	}

	public String getVariable() 
	{
		return mVariable;
	}
	
	public ImlNode getParent() 
	{
		return mParent;
	}
	
	public int getChildCount() 
	{
		return (mChildren != null) ? mChildren.size() : 0;
	}
	
	public ArrayList getChildren() 
	{
		// A shallow copy, so callers may change the returned list without changing this node's
		// children, though the child nodes themselves are shared.
		return (mChildren != null) ? (ArrayList)mChildren.clone() : null;
	}

	public void addChild(ImlNode pChild) 
	{
		if (pChild != null)
		{
	    	if (mChildren == null)
	    	{
	    		mChildren = new ArrayList();
	    	}
	    	
	    	// Detaching first keeps a node in at most one child list; if the old parent is this
	    	// node, the child is removed and re-added at the end.
	    	ImlNode oldParent = pChild.getParent();
	    	if (oldParent != null)
	    	{
	    		oldParent.deleteChild(pChild);
	    	}
	    	
	    	mChildren.add(pChild);
	    	pChild.setParent(this);
		}
	}

	public void insertChild(int pIndex, ImlNode pChild) 
	{
		// A negative index is ignored, and an index above the child count makes ArrayList.add
		// throw IndexOutOfBoundsException; the child is not removed from any earlier parent.
		if (pIndex >= 0 && pChild != null)
		{
	    	if (mChildren == null)
	    	{
	    		mChildren = new ArrayList();
	    	}
		    	
	    	mChildren.add(pIndex, pChild);
	    	pChild.setParent(this);
		}
	}

	public void insertChild(ImlNode pBeforeChild, ImlNode pChild) 
	{
		if (pChild != null)
		{
			// A null reference child, or one not found among the children, puts the new child
			// first, at index 0.
			int insertIndex = 0;
			
			if (pBeforeChild != null)
			{
				insertIndex = (mChildren != null) ? mChildren.indexOf(pBeforeChild) : -1;
				if (insertIndex < 0)
				{
					insertIndex = 0;
				}
			}

	    	if (mChildren == null)
	    	{
	    		mChildren = new ArrayList();
	    	}
	    	
	    	mChildren.add(insertIndex, pChild);
	    	pChild.setParent(this);
		}
	}

	public void deleteChild(ImlNode pChild) 
	{
		if (pChild != null)
		{
	    	// A node not in the list leaves the list unchanged, but its parent link is still
	    	// cleared.
	    	mChildren.remove(pChild);
	    	pChild.setParent(null);
		}
	}
  
	public boolean isGroupNode()
	{
		boolean isGroupNode = false;
		
		// Covers codes 3 to 9, all seven group kinds.
		if (mNodeType == TYPE_GROUP ||
				mNodeType == TYPE_AND_GROUP ||
				mNodeType == TYPE_OR_GROUP ||
				mNodeType == TYPE_DOC_AND_GROUP ||
				mNodeType == TYPE_ISNT_AND_GROUP ||
				mNodeType == TYPE_ISNT_OR_GROUP ||
				mNodeType == TYPE_DOC_OR_GROUP)
			isGroupNode = true;
		
		return isGroupNode;
	}

	public String toString()
	{
		// Never returns null, so a node with no match value shows as an empty string.
		return (mMatchValue != null) ? mMatchValue : "";
	}
}
