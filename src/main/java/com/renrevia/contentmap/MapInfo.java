package com.renrevia.contentmap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;

public class MapInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static String FILE_PREFIX            = "file://";
	public static String  HTTP_PREFIX           = "http://";
	public static String HTTPS_PREFIX           = "https://";
	public static String    IM_PREFIX           = "im:";
	public static String FILE_PREFIX_KEY        = "file:/";
	public static String  HTTP_PREFIX_KEY       = "http:/";
	public static String HTTPS_PREFIX_KEY       = "https:/";
	public static String    IM_PREFIX_KEY       = "im:";
	public static int FILE_PREFIX_LEN           = FILE_PREFIX.length();
	public static int  HTTP_PREFIX_LEN          =  HTTP_PREFIX.length();
	public static int HTTPS_PREFIX_LEN          = HTTPS_PREFIX.length();
	public static int    IM_PREFIX_LEN          =    IM_PREFIX.length();

	public static int MAP_TITLE_HEIGHT = 34;
	
	private CollectionIdCard mIdCard      = null;
	private List   mDocList     = null;
	private List   mDisplayList = null;
	private ContentTreeNode    mTopNode     = null;
	
	private int  mTreeDepth  = 1;
	private int  mStartX     = -1;
	private int  mEndX       = -1;
	
	private HashMap mNodeMap    = null;
	
	public MapInfo (CollectionIdCard pIdCard, List pDocList)
	{
		mIdCard  = pIdCard;
		mDocList = pDocList;
	}
	
	public CollectionIdCard getIdCard ()
	{
		return mIdCard;
	}
	
	public String getName ()
	{
		return mIdCard.getName ();
	}
	
	public List getDocList ()
	{
		return mDocList;
	}
	
	public List getDisplayList ()
	{
		return mDisplayList;
	}
	
	public ContentTreeNode getTopNode ()
	{
		return mTopNode;
	}
	
	public int getTreeDepth ()
	{
		return mTreeDepth;
	}
	
	public int getStartX ()
	{
		return mStartX;
	}
	
	public int getEndX ()
	{
		return mEndX;
	}
	
	public int getDocCount ()
	{
		return (mDocList != null ? mDocList.size () : 0);
	}
	
	public int getDisplayCount ()
	{
		return (mDisplayList != null ? mDisplayList.size () : 0);
	}
	
	public HashMap getNodeMap ()
	{
		return mNodeMap;
	}
	
	public void setDocList (List pDocList)
	{
		mDocList = pDocList;
	}
	
	public void setDisplayList (List pDisplayList)
	{
		mDisplayList = pDisplayList;
	}
	
	public void setTopNode (ContentTreeNode pTopNode)
	{
		mTopNode = pTopNode;
	}

	public void setTreeDepth (int pTreeDepth)
	{
		mTreeDepth = pTreeDepth;
	}

	public void setStartX (int pStartX)
	{
		mStartX = pStartX;
	}

	public void setEndX (int pEndX)
	{
		mEndX = pEndX;
	}

	public void setNodeMap (HashMap pNodeMap)
	{
		mNodeMap = pNodeMap;
	}

	public String toString ()
	{
		return mIdCard.toString ();
	}
}
