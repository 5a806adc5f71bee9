package com.renrevia.contentmap;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.util.xml.XMLUtil;
import com.renrevia.workbench.Kit;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;

public class MapsInfo implements Serializable
{
	private static final long serialVersionUID = 1L;

	public static final String CONTENT_MAPS_DIR_NAME = "ContentMaps/";

	private static File sContentMapsDir;
	private static SortedSet sContentMapsSet;

	private static int sCount    = 0;
	private static int sRowCount = 0;

	public static File getContentMapsDir ()
	{
		if (sContentMapsDir == null)
		{
			String contentMapsDirPath = System.getProperty ("java.io.tmpdir") + File.separator + CONTENT_MAPS_DIR_NAME;
			sContentMapsDir = new File (contentMapsDirPath);

			if (!sContentMapsDir.exists ())
				sContentMapsDir.mkdirs ();
		}

		return sContentMapsDir;
	}

	public static void writeToXmlFile (MapsInfo pMapsInfo)
	{
		if (pMapsInfo != null)
		{
			OutputStreamWriter writer = null;
			try
			{
				String filePath = getContentMapsDir().getPath() + File.separator + "contentMap_" + (sCount++) + ".xml";
				File fieldFile = new File (filePath);

				String charsetName = CharacterEncoding.UTF_8 ().getName ();
				writer = new OutputStreamWriter (new FileOutputStream (fieldFile), charsetName);

				String tab      = "";
				String childTab = tab + "    ";

				writer.write (tab + "<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
				writer.write (tab + "<contentMap treeCount=\"" + pMapsInfo.getMapCount () + "\" rows=\"" + pMapsInfo.getRowCount () + "\">\n");

				List maps = pMapsInfo.getMaps ();
				int index = 0;
				Iterator i = maps.iterator ();
				while (i.hasNext ())
				{
					MapInfo map = (MapInfo) i.next ();
					sRowCount = 0;
					writeCollectionTree (map, writer, childTab, index++);
				}

				writer.write (tab + "</contentMap>\n");
			}
			catch (Exception e)
			{
				Kit.handleProgramException (e);
			}
			finally
			{
				try
				{
					if (writer != null)
					{
						writer.flush ();
						writer.close ();
					}
				}
				catch (Exception e)
				{
					Kit.handleProgramException (e);
				}
			}
		}
	}

	public static void writeCollectionTree (MapInfo pMap, OutputStreamWriter pOut, String pTab, int pIndex) throws IOException
	{
		if (pMap != null)
		{
			String id = "C" + pIndex;

			pOut.write (pTab + "<collectionTree id=\"" + id 
					+ "\" name=\"" + XMLUtil.escapeXML (pMap.getIdCard ().getName ())
					+ "\" type=\"" + pMap.getIdCard ().getTypeID ()
					+ "\" rows=\"" + pMap.getDisplayCount ()
					+ "\" columns=\"" + pMap.getTreeDepth () + "\">\n");

			String childTab             = pTab + "    ";
			ContentTreeNode topNode        = pMap.getTopNode ();
			writeTreeNode (topNode, pOut, null, childTab, id, 0, 0, 0);

			pOut.write (pTab + "</collectionTree>\n");
		}
	}

	public static void writeTreeNode (ContentTreeNode pNode, OutputStreamWriter pOut, String pParentPath, String pTab, String pParentId,
			int pNodeIndex, int pColumn, int pRow) throws IOException
	{
		if (pNode != null)
		{
			String nodeId   = pParentId;
			Object userObject = pNode.getUserObject ();
			String nodeText = (userObject != null ? pNode.toString () : null);
			String nodeName = null;

			if (nodeText != null)
			{
				nodeId = 'N' + pParentId.substring (1) + '.' + pNodeIndex;
				nodeName = nodeText;
				if (pParentPath != null)
				{
					int parentPathLength = pParentPath.length ();
					nodeName = nodeText.substring (parentPathLength);
				}
				nodeName = XMLUtil.escapeXML (nodeName);
			}

			if (userObject instanceof ContentDoc)
			{
				if (nodeName != null)
				{
					ContentDoc document = (ContentDoc) userObject;

					// 0 = neither, 1 = preped, 2 = indexed
					String status = "0";
					if (document.isIndexed ())
						status = "2";
					else if (document.isPreped ())
						status = "1";

					pOut.write (pTab + "<document id=\"" + nodeId + "\" name=\"" + nodeName + "\" size=\"" + document.getDocSize ()
							+ "\" rgb=\"" + getRGBStringForColor (document.getColor ()) + "\" status=\"" + status
							+ "\" col=\"" + pColumn + "\" row=\"" + sRowCount++ + "\">\n");
					pOut.write (pTab + "</document>\n");
				}
			}
			else if (userObject == null || userObject instanceof String)
			{
				if (nodeName != null)
				{
					/*
					 * Alternate the node color between light gray and gray in a checkerboard
					 * pattern over columns and rows; [row,column] = [0,0] is light gray.
					 */

					Color nodeColor = Color.gray;
					if (pColumn % 2 == 0)
						nodeColor = (pRow % 2 == 0 ? Color.lightGray : Color.gray);
					else
						nodeColor = (pRow % 2 == 0 ? Color.gray : Color.lightGray);

					pOut.write (pTab + "<node id=\""  + nodeId + "\" name=\"" + nodeName + "\" rgb=\"" + getRGBStringForColor (nodeColor)
							+ "\" rows=\""+ pNode.getDocCount () + "\" col=\""+ pColumn + "\" row=\"" + sRowCount + "\">\n");
				}

				Enumeration children = pNode.children ();
				if (children != null)
				{
					int column = pColumn + 1;
					int row    = 0;

					int     childIndex = 0;
					String childTab  = pTab + "    ";
					while (children.hasMoreElements ())
					{
						ContentTreeNode childNode = (ContentTreeNode) children.nextElement ();
						writeTreeNode (childNode, pOut, nodeText, childTab, nodeId, childIndex++, column, row++);
					}
				}

				if (nodeName != null)
				{
					pOut.write (pTab + "</node>\n");
				}
			}
		}
	}

	public static String getRGBStringForColor (Color pColor)
	{
		String red   = Integer.toHexString (pColor.getRed ());
		String green = Integer.toHexString (pColor.getGreen ());
		String blue  = Integer.toHexString (pColor.getBlue ());

		if (red.length () == 1)
			red = "0" + red;
		if (green.length () == 1)
			green = "0" + green;
		if (blue.length () == 1)
			blue = "0" + blue;

		return "#" + red + green + blue;
	}

	private IdCard[]   mCollectionIDs = null;
	private List         mMaps        = null;
	private int         mColumnWidth  = 0;
	private int         mRowHeight    = 3;
	private int         mIntervalWidth = 20;

	public MapsInfo (IdCard[] pCollectionIDs, List pMaps)
	{
		mCollectionIDs = pCollectionIDs;
		mMaps          = pMaps;
	}

	public IdCard[] getCollectionIDs ()
	{
		return mCollectionIDs;
	}

	public List getMaps ()
	{
		return mMaps;
	}

	public int getMapCount ()
	{
		return (mCollectionIDs != null ? mCollectionIDs.length : 0);
	}

	public int getColumnWidth ()
	{
		return mColumnWidth;
	}

	public int getRowHeight ()
	{
		return mRowHeight;
	}    

	public int getIntervalWidth ()
	{
		return mIntervalWidth;
	}

	public int getRowCount ()
	{
		int maxRowCount = 0;
		if (mMaps != null)
		{
			Iterator i = mMaps.iterator ();
			while (i.hasNext ())
			{
				MapInfo map = (MapInfo) i.next ();
				int displayCount = map.getDisplayCount();
				if (maxRowCount < displayCount)
					maxRowCount = displayCount;
			}
		}

		return maxRowCount;
	}

	public void setCollectionIDs (IdCard[] pCollectionIDs)
	{
		mCollectionIDs = pCollectionIDs;
	}
	
	public void setMaps (List pMaps)
	{
		mMaps = pMaps;
	}

	public void setColumnWidth (int pColumnWidth)
	{
		mColumnWidth = pColumnWidth;
	}

	public void setRowHeight (int pRowHeight)
	{
		mRowHeight = pRowHeight;
	}

	public void setIntervalWidth (int pIntervalWidth)
	{
		mIntervalWidth = pIntervalWidth;
	}
	
	public void writeToXmlFile ()
	{
		writeToXmlFile (this);
	}
}
