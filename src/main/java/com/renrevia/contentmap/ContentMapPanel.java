/*
 * Draws one or more document trees side by side as column maps, where each tree level is a column
 * mColWidth pixels wide and each displayed document takes mRowHeight pixels of height. It also
 * turns mouse positions back into tree nodes for hover popups, sibling lists, HTML tooltips and
 * opening documents in a browser. setMaps must run before anything is drawn. paint derives the
 * column width from the viewport and stores each map's start and end x. findMapAtPoint,
 * findDocAtPoint and findNodeAtPoint all read those stored bounds and mColWidth, so hit testing
 * depends on an earlier paint. The mouse handlers share the popup fields, and mPopupExitPending
 * carries a drag-out across mouseExited, mouseMoved and mouseReleased.
 */
package com.renrevia.contentmap;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.ColorIcon;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.Palette;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.BrowserControl;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolTip;
import javax.swing.JViewport;
import javax.swing.LookAndFeel;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Acts as its own mouse, motion, list-selection and action listener, so events from the panel and
 * from its popup list reach the same methods and share the popup fields below.
 */
public final class ContentMapPanel extends JPanel implements ActionListener, ListSelectionListener, MouseListener, MouseMotionListener
{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Holds the most recently constructed panel; each constructor call overwrites it, and it is
	 * null until the first construction.
	 */
	private static ContentMapPanel sContentMapPanel = null;
	
	public static ContentMapPanel getInstance()
	{
		return sContentMapPanel;
	}

	protected static final int MINIMUM_COLUMN_WIDTH = 20;
	protected static final int MINIMUM_COLUMNS      = 7;
	/**
	 * Screen height less 200, divided by 21 with integer division; e.g. a 1080-pixel-high screen
	 * gives 880 / 21 = 41 rows. Sibling lists longer than this are wrapped in a scroll pane.
	 */
	protected static final int MAX_POPUP_ROWS      = (LEKSKit.SCREEN_SIZE.height - 200) / 21;
	/**
	 * One shared factory hands out both the hover popup and the sibling-list popup.
	 */
	static PopupFactory sPopups = PopupFactory.getSharedInstance();
	
	/**
	 * Raw list of MapInfo entries from setMaps; while it is null, paint returns at once and
	 * getPreferredSize reports 1 by 1.
	 */
	private List mMaps          = null;
	/**
	 * Horizontal gap in pixels between adjacent maps, replaced by the MapsInfo value in setMaps.
	 */
	private int  mIntervalWidth = 25;
	/**
	 * Column width from the last paint; it is zero before the first paint, and every hit test
	 * checks that it is positive before dividing by it.
	 */
	private int  mColWidth      = 0;
	/**
	 * Pixel height of one displayed document, and also the divisor that turns a y coordinate into
	 * a row index.
	 */
	private int  mRowHeight     = 3;
	private int  mMapCount      = 0;
	/**
	 * Only assigned here, and it is private, so paint always takes the other width branches.
	 */
	private boolean mSizeToFit  = false;
	
	/**
	 * Hover popup for the node under the cursor, paired with mPopupNode so that movement within
	 * the same node keeps it.
	 */
	private Popup            mPopup;
	/**
	 * Sibling-list popup; it is cleared together with mPopupMenuList whenever the list is hidden.
	 */
	private Popup            mPopupMenu;
	private JList            mPopupMenuList;
	/**
	 * Reused for every plain hover popup; its font metrics also size the HTML menu table.
	 */
	private JLabel           mPopupLabel;
	private FontMetrics      mPopupFontMetrics;
	private ContentTreeNode  mPopupNode;
	private MapsInfo         mMapsInfo;
	private IContentMapModel mMapModel;
	
	/**
	 * Registers the panel as its own mouse listener and replaces the static instance. The label's
	 * font metrics are captured once here for getDisplayLengthOfString.
	 */
	public ContentMapPanel(IContentMapModel pMapModel)
	{
		super();
		mMapModel = pMapModel;
		mPopupMenu = null;
		mPopupMenuList = null;
		mPopup = null;
		mMaps = null;
		mMapsInfo = null;
		this.addMouseListener(this);
		this.addMouseMotionListener(this);
		sContentMapPanel = this;
		mPopupLabel = new JLabel();
		mPopupLabel.setFont(Kit.PLAIN_FONT_14);
		mPopupLabel.setBackground(GUIKit.lightyellow);
		mPopupLabel.setOpaque(true);	
		mPopupFontMetrics = mPopupLabel.getFontMetrics(mPopupLabel.getFont());
	}
	
	/**
	 * Copies the maps, their count and the interval width out of pMapsInfo and repaints; column
	 * widths are only worked out later, during paint.
	 */
	public void setMaps(MapsInfo pMapsInfo)
	{
		mMapsInfo = pMapsInfo;
		mMaps = pMapsInfo.getMaps();
		mMapCount = pMapsInfo.getMapCount();
		mIntervalWidth = mMapsInfo.getIntervalWidth();
		repaint();
	}

	public void refresh()
	{
		repaint();
	}

	/**
	 * Sums each map's column count, at least MINIMUM_COLUMNS per map, plus one extra column, and
	 * uses the largest display count for height. E.g. two maps of depth 3 and 10 give 1 + 7 + 10 =
	 * 18 columns, so the width is 18 * 20 + 1 * 25 = 385 with the default interval, and 50
	 * displayed documents give 50 * 3 + 2 = 152 pixels of height. It also resizes the panel to
	 * that size.
	 */
	@Override
	public Dimension getPreferredSize()
	{
		if (mMaps != null)
		{
			int  maxDocCount = 1;
			int  totalColumns = 1;
			// One gap between each pair of maps; with a map count of zero this is -1, which takes
			// one interval off the width.
			int  intervalCount = mMapCount - 1;
			Iterator i = mMaps.iterator();
			while (i.hasNext())
			{
				MapInfo map = (MapInfo)i.next();
				int treeDepth = map.getTreeDepth();
				totalColumns += (treeDepth > MINIMUM_COLUMNS ? treeDepth : MINIMUM_COLUMNS);
				int docCount = map.getDisplayCount();
				if (docCount > maxDocCount)
				{
					maxDocCount = docCount;
				}
			}
			int minCanvasHeight = (maxDocCount * mRowHeight) + 2;
			int minCanvasWidth  = (totalColumns * MINIMUM_COLUMN_WIDTH) + (intervalCount * mIntervalWidth);
			Dimension preferredSize = new Dimension(minCanvasWidth, minCanvasHeight);
			setSize(preferredSize);
			return preferredSize;
		}
		else
		{
			return new Dimension(1, 1);
		}
	}

	/**
	 * Recomputes the column width from the viewport on every paint and resizes the panel when a
	 * rule below calls for it. It then fills the background and draws each map left to right,
	 * recording each map's x range for the hit tests.
	 */
	@Override
	public void paint(Graphics pGraphics)
	{
		if (mMaps == null)
		{
			return;
		}
		pGraphics.setFont(Kit.PLAIN_FONT_12);
		int maxDocCount    = 1;
		int totalColumns   = 1;
		int intervalCount  = mMapCount - 1;
		Iterator i = mMaps.iterator();
		while (i.hasNext())
		{
			MapInfo map = (MapInfo)i.next();
			int treeDepth = map.getTreeDepth();
			totalColumns += (treeDepth > MINIMUM_COLUMNS ? treeDepth : MINIMUM_COLUMNS);
			int docCount = map.getDisplayCount();
			if (docCount > maxDocCount)
			{
				maxDocCount = docCount;
			}
		}
		Dimension viewportSize = null;
		Container parent = this.getParent();
		// Inside a scroll pane the columns share the visible width. Otherwise a 20-pixel fallback
		// width is used, which across several columns drops below the minimum and gets clamped.
		if (parent != null && parent instanceof JViewport)
		{
			JViewport viewport = (JViewport)parent;
			viewportSize = viewport.getSize();
		}
		else
		{
			viewportSize = new Dimension(MINIMUM_COLUMN_WIDTH, (mRowHeight * maxDocCount) + 2);
		}
		// E.g. a 900-pixel viewport, two maps and 18 columns: (900 - 25) / 18 = 48 pixels per
		// column with integer division, and the leftover pixels stay at the right edge.
		int columnWidth = (viewportSize.width - (intervalCount * mIntervalWidth)) / totalColumns;
		if (columnWidth < MINIMUM_COLUMN_WIDTH)
		{
			columnWidth = MINIMUM_COLUMN_WIDTH;
		}
		mColWidth = columnWidth;
		// Stored in the field and in MapsInfo before drawing, so the hit tests read the width used
		// for this paint.
		mMapsInfo.setColumnWidth(columnWidth);
		boolean resizeCanvas = false;
		int minCanvasWidth  = (totalColumns * mColWidth) + (intervalCount * mIntervalWidth);
		int minCanvasHeight = (maxDocCount * mRowHeight) + 2;
		Dimension canvasSize = this.getSize();
		// Width rules: grow to the minimum when too narrow, and snap back to the viewport when
		// wider than needed. The height follows the same two rules below.
		if (mSizeToFit)
		{
			canvasSize.width = viewportSize.width;
			resizeCanvas = true;
		}
		else if (canvasSize.width < minCanvasWidth)
		{
			canvasSize.width = minCanvasWidth;
			resizeCanvas = true;
		}
		else if (canvasSize.width > minCanvasWidth && canvasSize.width != viewportSize.width)
		{
			canvasSize.width = viewportSize.width;
			resizeCanvas = true;
		}
		if (canvasSize.height < minCanvasHeight)
		{
			canvasSize.height = minCanvasHeight;
			resizeCanvas = true;
		}
		else if (canvasSize.height > minCanvasHeight && canvasSize.height != viewportSize.height)
		{
			canvasSize.height = viewportSize.height;
			resizeCanvas = true;
		}
		// Resizes only when one of the rules above changed a dimension.
		if (resizeCanvas)
		{
			this.setSize(canvasSize);
			this.setPreferredSize(canvasSize);
		}
		Color bgColor = Color.white;
		pGraphics.setColor(bgColor);
		pGraphics.fillRect(0, 0, canvasSize.width, canvasSize.height);
		// Each drawMap call returns the origin of the next map, which is one map width plus one
		// interval to the right; y stays 0.
		Point origin = new Point(0, 0);
		Iterator mapIterator = mMaps.iterator();
		while (mapIterator.hasNext())
		{
			MapInfo map = (MapInfo)mapIterator.next();
			// These bounds are what findMapAtPoint tests against, so hit testing only works after
			// at least one paint.
			map.setStartX(origin.x);
			int treeDepth = map.getTreeDepth();
			int columns = (treeDepth > MINIMUM_COLUMNS ? treeDepth : MINIMUM_COLUMNS);
			map.setEndX(origin.x + (columns * mColWidth));
			origin = drawMap(map, origin, pGraphics);
		}
	}

	/**
	 * Draws one map at pOrigin. The tree goes one pixel below the top line, black lines run above
	 * and below the document rows, and white column separators are added when the tree is deeper
	 * than one level. Returns the next map's origin, or null when pMap is null.
	 */
	private Point drawMap(MapInfo pMap, Point pOrigin, Graphics pGraphics)
	{
		Point nextOrigin = null;
		if (pMap != null)
		{
			int treeDepth = pMap.getTreeDepth();
			int columns = (treeDepth > MINIMUM_COLUMNS ? treeDepth : MINIMUM_COLUMNS);
			int mapWidth = columns * mColWidth;
			int docCount = pMap.getDisplayCount();
			int lineLength = docCount * mRowHeight;
			ContentTreeNode topNode = pMap.getTopNode();
			if (topNode != null)
			{
				// The one-pixel offset matches the (y - 1) / mRowHeight row formula used in the
				// hit tests.
				Point nodeOrigin = new Point(pOrigin);
				nodeOrigin.y++;
				drawNode(topNode, nodeOrigin, 0, 0, pGraphics);
			}
			pGraphics.setColor(Color.black);
			pGraphics.drawLine(pOrigin.x, pOrigin.y, pOrigin.x + mapWidth, pOrigin.y);
			pGraphics.drawLine(pOrigin.x, pOrigin.y + lineLength + 2, pOrigin.x + mapWidth, lineLength + 2);
			// Draws treeDepth + 1 white lines one column apart, from the map's left edge to the
			// right edge of the last tree column; e.g. depth 3 gives lines at 0, 1, 2 and 3 column
			// widths.
			if (treeDepth > 1)
			{
				pGraphics.setColor(Color.white);
				int x1 = pOrigin.x;
				int y1 = pOrigin.y + 1;
				int x2 = pOrigin.x;
				int y2 = y1 + lineLength;
				int i = 0;
				while (i <= treeDepth)
				{
					pGraphics.drawLine(x1, y1, x2, y2);
					x1 += mColWidth;
					x2 = x1;
					i++;
				}
			}
			nextOrigin = new Point(pOrigin);
			nextOrigin.x += (columns * mColWidth) + mIntervalWidth;
		}
		return nextOrigin;
	}

	/**
	 * Recursively paints a node and its subtree, returning the y just below this node's own block
	 * so the caller can stack the next sibling there. A node with a user object gets a block
	 * mColWidth wide and docCount * mRowHeight tall, and its children start one column to the
	 * right at the same y. A node without a user object paints nothing itself, its children start
	 * at its own x, and it returns null.
	 */
	private Point drawNode(ContentTreeNode pNode, Point pOrigin, int pRow, int pColumn, Graphics pGraphics)
	{
		Point nextOrigin = null;
		boolean duplicate = false;
		boolean found = false;
		int docCount = pNode.getDocCount();
		Color nodeColor = Palette.getColor(13);
		// A zero count still reserves one row, so a node with no documents still gets a visible
		// block.
		if (docCount == 0)
		{
			docCount = 1;
		}
		int nodeHeight = docCount * mRowHeight;
		Object nodeObject = pNode.getUserObject();
		if (nodeObject != null)
		{
			duplicate = false;
			if (nodeObject instanceof ContentDoc)
			{
				ContentDoc document = (ContentDoc)nodeObject;
				nodeColor = document.getColor();
				duplicate = document.isDuplicate();
				found     = document.isFound();
				// draw rejected..
				if (document.isRejected())
				{
					// A rejected document gets two short red dashes on its first two pixel rows,
					// two pixels into the next column.
					pGraphics.setColor(Color.red);
					int x = pOrigin.x + mColWidth + 2, y = pOrigin.y;
					y++;
					pGraphics.drawLine(x, y, x + 1, y);
					y++;
					pGraphics.drawLine(x, y, x + 1, y);
				}
				// draw preped
				else if (document.isPreped())
				{
					pGraphics.setColor(Color.black);
					int x = pOrigin.x + mColWidth + 2, y = pOrigin.y;
					y++;
					pGraphics.drawLine(x, y, x + 1, y);
					y++;
					pGraphics.drawLine(x, y, x + 1, y);
					// draw indexed..
					if (document.isIndexed())
					{
						// The indexed mark sits four pixels right of the prepared mark, covering
						// the same two pixel rows in reverse order.
						x += 4;
						pGraphics.drawLine(x, y, x + 1, y);
						y--;
						pGraphics.drawLine(x, y, x + 1, y);
					}
				}
			}
			else
			{
				// Non-document nodes alternate light gray and gray by row, with the pattern
				// inverted on odd columns. E.g. column 0 row 0 is light gray and column 1 row 0 is
				// gray, so neighbouring folders stay distinguishable.
				if (pColumn % 2 == 0)
				{
					nodeColor = ((pRow % 2 == 0) ? Color.lightGray : Color.gray);
				}
				else
				{
					nodeColor = ((pRow % 2 == 0) ? Color.gray : Color.lightGray);
				}
			}
			pGraphics.setColor(nodeColor);
			// Stored on the node so the hover popup, which reads node.getColor, shows the same
			// colour as the map.
			pNode.setColor(nodeColor);
			pGraphics.fillRect(pOrigin.x, pOrigin.y, mColWidth, nodeHeight);
			// Duplicates get the right half overlaid; found documents get the rightmost quarter,
			// drawn afterwards so it wins where both apply. E.g. with a 48-pixel column the half
			// starts at +24 and the quarter at +36, 12 pixels wide.
			if (duplicate)
			{
				int halfWidth = mColWidth / 2;
				pGraphics.setColor(Palette.getColor(14));
				pGraphics.fillRect(pOrigin.x + halfWidth, pOrigin.y, halfWidth, nodeHeight);
			}
			if (found)
			{
				int quarterWidth = mColWidth / 4;
				pGraphics.setColor(Palette.getColor(0));
				pGraphics.fillRect(pOrigin.x + (quarterWidth * 3), pOrigin.y, quarterWidth, nodeHeight);
			}
			nextOrigin = new Point(pOrigin);
			nextOrigin.y += nodeHeight;
		}
		Enumeration children = pNode.children();
		if (children != null)
		{
			// row restarts at 0 for each parent, so the checkerboard counts siblings rather than
			// global rows.
			int row = 0;
			int column = pColumn + 1;
			Point childOrigin = new Point(pOrigin);
			if (nodeObject != null)
			{
				childOrigin.x += mColWidth;
			}
			while (children.hasMoreElements())
			{
				ContentTreeNode childNode = (ContentTreeNode)children.nextElement();
				childOrigin = drawNode(childNode, childOrigin, row++, column, pGraphics);
			}
		}
		return nextOrigin;
	}

	/**
	 * doPopupMenu displays a popup list of the sibling documents which can be clicked on to open the selected document in a browser window.
	 */
	public void doPopupMenu(MouseEvent pMouseEvent)
	{
		// Called from both press and release, because the Swing popup trigger arrives on press on
		// some platforms and on release on others. It is skipped on the second click of a double
		// click so that openDocAtMouse acts alone. Any hover popup or earlier list is closed
		// before a new list is built.
		if (pMouseEvent.isPopupTrigger() && pMouseEvent.getClickCount() != 2)
		{
			if (mPopup != null)
			{
				mPopup.hide();
				mPopup = null;
			}
			if (mPopupMenu != null)
			{
				mPopupMenu.hide();
				mPopupMenuList = null;
				mPopupMenu= null;
			}
			Point point = pMouseEvent.getPoint();
			ContentTreeNode node = findNodeAtPoint(point);
			if (node != null)
			{
				node.getUserObject();
				ContentTreeNode parentNode =  (ContentTreeNode)node.getParent();
				if (parentNode != null)
				{
					Enumeration children = parentNode.children();
					if (children != null)
					{
						// Holds the user objects of all siblings, the hit node included, in tree
						// order; the renderer formats ContentDoc and String entries.
						List itemList = new ArrayList();
						while (children.hasMoreElements())
						{
							ContentTreeNode childNode = (ContentTreeNode)children.nextElement();
							Object userObject1 = childNode.getUserObject();
							itemList.add(userObject1);
						}
						JList popupMenuList = new JList(itemList.toArray());
						popupMenuList.setCellRenderer(new PopupListCellRenderer());
						popupMenuList.setVisibleRowCount(MAX_POPUP_ROWS);
						popupMenuList.addListSelectionListener(this);
						// Takes the tooltip colours so the list looks like the hover popups.
						LookAndFeel.installColors(popupMenuList, "ToolTip.background", "ToolTip.foreground");
						JComponent popupComponent = null;
						// Only lists longer than MAX_POPUP_ROWS get a scroll pane; shorter ones
						// fit their visible row count and get a raised bevel border instead.
						if (itemList.size() > MAX_POPUP_ROWS)
						{
							popupComponent = new JScrollPane(popupMenuList);
						}
						else
						{
							popupComponent = popupMenuList;
							popupMenuList.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
						}
						// Registered so that mouseEntered, mouseExited and mouseReleased see
						// events from the list or its scroll pane and can close it.
						popupComponent.addMouseListener(this);
						mPopupMenuList = popupMenuList;
				        Dimension popupSize = popupComponent.getPreferredSize();
				        Point popupPoint = new Point(point);
				        SwingUtilities.convertPointToScreen(popupPoint, this);
				        // Places the list just left of the cursor and vertically centred on it,
				        // then clamps it to the screen: the right edge stays 2 pixels inside the
				        // width, the left edge stays at least 2, and the bottom stays 35 pixels
				        // above the screen bottom. E.g. on a 1920-wide screen a 400-wide list at x
				        // 1700 moves to 1920 - 402 = 1518.
				        int x = popupPoint.x - 2;
				        int y = popupPoint.y - (popupSize.height / 2);
				        if (x + popupSize.width + 2 > LEKSKit.SCREEN_SIZE.width)
				        {
				        	x = LEKSKit.SCREEN_SIZE.width - (popupSize.width + 2);
				        }
						if (x < 2)
						{
							x = 2;
						}
					    if (y + popupSize.height > (LEKSKit.SCREEN_SIZE.height - 35))
				        {
				        	y = (LEKSKit.SCREEN_SIZE.height - 35) - popupSize.height;
				        }
						if (y < 0)
						{
							y = 2;
						}				        
				        mPopupMenu = sPopups.getPopup(this, popupComponent, x, y);
				        mPopupMenu.show();
					}
				}
			}
		}
	}

	/**
	 * Builds an HTML table of the hit node's siblings, the same set doPopupMenu lists, under a
	 * header naming the parent and giving the sibling count. Returns an empty string when there is
	 * no node, parent or child enumeration. Document rows carry size, a state bar and a javascript
	 * link to the fetch URL; other rows carry the node's escaped text.
	 */
	public String getDocMenuHtmlForPoint(Point pPoint)
	{
		String docListText = "";
		ContentTreeNode node = findNodeAtPoint(pPoint);
		if (node != null)
		{
			node.getUserObject();
			ContentTreeNode parentNode =  (ContentTreeNode)node.getParent();
			if (parentNode != null)
			{
				Enumeration children = parentNode.children();
				if (children != null)
				{
					String parentName = parentNode.toString();
					// An unnamed parent falls back to the name of the map under the point.
					if (parentName == null)
					{
						MapInfo map = findMapAtPoint(pPoint);
						if (map != null)
						{
							parentName = map.getName();
						}
					}
					StringBuffer tbodyBuffer = new StringBuffer();
					int maxLength = 0;
					int docCount = 0;
					String maxText = "";
					while (children.hasMoreElements())
					{
						ContentTreeNode childNode = (ContentTreeNode)children.nextElement();
						Object userObject1 = childNode.getUserObject();
						String docSizeText, stateText, fetchURL, displayURL, nodeText;
						if (userObject1 instanceof ContentDoc)
						{
							ContentDoc document = (ContentDoc)userObject1;
							docSizeText = String.valueOf(document.getDocSize());
							stateText = getStateHtmlForDocument(document);
							fetchURL = document.getFetchURL();
							displayURL = document.getDisplayURL();
							// The display URL is first escaped for a single-quoted JavaScript
							// string and wrapped in quotes, then HTML-escaped because it sits
							// inside the onClick attribute; the browser decodes the &#39; entities
							// back to quotes before running the script.
							fetchURL   = escapeHtml(fetchURL);
							displayURL = (displayURL != null ? escapeHtml("'" + escapeScriptString(displayURL) + "'") : null);
							nodeText   = "";
						}
						else
						{
							docSizeText = "";
							stateText   = "";
							fetchURL    = displayURL = null;
							nodeText    = escapeHtml(childNode.toString());
						}
						docCount++;
						tbodyBuffer.append("<tr><td align=\"center\">");
						tbodyBuffer.append("<div class=\"cm-type-icon\" style=\"background-color:");
						tbodyBuffer.append(childNode.getRGBString());
						tbodyBuffer.append(";\" />");
						tbodyBuffer.append("</td><td align=\"right\">");
						tbodyBuffer.append(docSizeText);
						tbodyBuffer.append("</td><td>");
						tbodyBuffer.append(stateText);
						tbodyBuffer.append("</td><td>");
						int nodeTextLength;
						if (fetchURL != null)
						{
							tbodyBuffer.append("<a href=\"javascript:void(0);\" onClick=\"openDocWindow(this");
							// The display URL is passed as a second argument only when it differs
							// from the fetch URL, comparing both in HTML-escaped form.
							if (displayURL != null && !fetchURL.equals(escapeHtml(((ContentDoc)userObject1).getDisplayURL())))
							{
								tbodyBuffer.append(",");
								tbodyBuffer.append(displayURL);
							}
							tbodyBuffer.append(");\">");
							tbodyBuffer.append(fetchURL);
							tbodyBuffer.append("</a>");
							nodeTextLength = fetchURL.length();
						}
						else
						{
							tbodyBuffer.append(nodeText);
							nodeTextLength = nodeText.length();
						}
						// Tracks the longest link or label text, whose rendered width sizes the
						// table.
						if (nodeTextLength > maxLength)
						{
							maxLength = nodeTextLength;
							maxText   = (fetchURL != null ? fetchURL : nodeText);
						}
						tbodyBuffer.append("</td></tr>");
					}
					// The width is carried in the title attribute as 195 plus the measured width
					// of the longest text; e.g. a text 300 pixels wide gives 495.
					int tableWidth = 195 + getDisplayLengthOfString(maxText);
					StringBuffer listBuffer = new StringBuffer();
					listBuffer.append("<table title=\"");
					listBuffer.append(tableWidth);
					listBuffer.append("\" id=\"docMenuTable\">");
					listBuffer.append("<tr style=\"background-color:lightgrey;\"><th colspan=\"4\"><i>");
					listBuffer.append(escapeHtml(parentName));
					listBuffer.append(" (");
					listBuffer.append(docCount);
					listBuffer.append(")");
					listBuffer.append("</i></th></tr>");
					listBuffer.append("<tr><th>Type</th><th>Size</th><th>State</th><th>Document URL</th></tr>");
					listBuffer.append(tbodyBuffer.toString());
					listBuffer.append("</table>");
					docListText = listBuffer.toString();
				}
			}
		}
		return docListText;
	}

	/**
	 * Replaces the five characters that are special in HTML text and attribute values with
	 * entities. Null comes back as null, which a later StringBuffer.append writes as the text
	 * null.
	 */
	private static String escapeHtml(String pText)
	{
		if (pText == null)
		{
			return null;
		}
		StringBuffer sb = new StringBuffer(pText.length());
		for (int i = 0; i < pText.length(); i++)
		{
			char ch = pText.charAt(i);
			switch (ch)
			{
				case '&':  sb.append("&amp;");  break;
				case '<':  sb.append("&lt;");   break;
				case '>':  sb.append("&gt;");   break;
				case '"':  sb.append("&quot;"); break;
				case '\'': sb.append("&#39;");  break;
				default:   sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Backslash-escapes the characters that would end or break a quoted JavaScript string literal,
	 * so it's becomes it\'s. It needs a non-null argument.
	 */
	private static String escapeScriptString(String pText)
	{
		StringBuffer sb = new StringBuffer(pText.length());
		for (int i = 0; i < pText.length(); i++)
		{
			char ch = pText.charAt(i);
			switch (ch)
			{
				case '\\': sb.append("\\\\"); break;
				case '\'': sb.append("\\'");  break;
				case '"':  sb.append("\\\""); break;
				case '\n': sb.append("\\n");  break;
				case '\r': sb.append("\\r");  break;
				default:   sb.append(ch);
			}
		}
		return sb.toString();
	}

	/**
	 * Maps the document flags to an A/P/I step bar, checked in a fixed priority: rejected,
	 * indexed, prepared, prep error, acquire error, and otherwise only the first step done. A
	 * document that is both rejected and indexed shows only rejected.
	 */
	private String getStateHtmlForDocument(ContentDoc pDocument)
	{
		String stateText = "";
		if (pDocument.isRejected())
		{
			stateText = "rejected";
		}
		else if (pDocument.isIndexed())
		{
			stateText = "<div class=\"doc-state-bar\"><div class=\"doc-state-block doc-state-done\">A</div><div class=\"doc-state-block doc-state-middle-block doc-state-done\">P</div><div class=\"doc-state-block doc-state-done\">I</div></div>";
		}
		else if (pDocument.isPreped())
		{
			stateText = "<div class=\"doc-state-bar\"><div class=\"doc-state-block doc-state-done\">A</div><div class=\"doc-state-block doc-state-middle-block doc-state-done\">P</div><div class=\"doc-state-block doc-state-todo\">I</div></div>";
		}
		else if (pDocument.isPrepError())
		{
			stateText = "<div class=\"doc-state-bar\"><div class=\"doc-state-block doc-state-done\">A</div><div class=\"doc-state-block doc-state-middle-block doc-state-error\">P</div><div class=\"doc-state-block doc-state-todo\">I</div></div>";
		}
		else if (pDocument.isAcquireError())
		{
			stateText = "<div class=\"doc-state-bar\"><div class=\"doc-state-block doc-state-error\">A</div><div class=\"doc-state-block doc-state-middle-block doc-state-todo\">P</div><div class=\"doc-state-block doc-state-todo\">I</div></div>";
		}
		else
		{
			stateText = "<div class=\"doc-state-bar\"><div class=\"doc-state-block doc-state-done\">A</div><div class=\"doc-state-block doc-state-middle-block doc-state-todo\">P</div><div class=\"doc-state-block doc-state-todo\">I</div></div>";
		}
		return stateText;
	}

	/**
	 * Pixel width of pString in the popup label's font, or 200 when the metrics or the string is
	 * null.
	 */
	public int getDisplayLengthOfString(String pString)
	{
		int stringLength = 200;
		if (mPopupFontMetrics != null && pString != null)
		{
			stringLength = mPopupFontMetrics.stringWidth(pString);
		}
		return stringLength;
	}

	/**
	 * Acts only on the second click. findDocAtPoint returns a document only when the point is in
	 * that document's own column, so double-clicking a folder column opens nothing.
	 */
	public void openDocAtMouse(MouseEvent pMouseEvent)
	{
		if (pMouseEvent.getClickCount() == 2)
		{
			ContentDoc document = findDocAtPoint(pMouseEvent.getPoint());
			if (document != null)
			{
				String docURL = document.getFetchURL();
				if (docURL != null)
				{
					// open document in browser window
					BrowserControl.displayURL(docURL);
				}
			}
		}
	}

	/**
	 * Walks the maps left to right and stops at the first map that starts beyond the point,
	 * relying on the x order that paint lays out. Returns null before the first paint, because
	 * mColWidth is still 0, and for points in the gaps between maps.
	 */
	private MapInfo findMapAtPoint(Point pPoint)
	{
		MapInfo foundMap = null;
		if (mMaps != null && pPoint != null && mColWidth > 0 && mRowHeight > 0)
		{
			Iterator i = mMaps.iterator();
			while (i.hasNext())
			{
				MapInfo map = (MapInfo)i.next();
				if (pPoint.x < map.getStartX())
				{
					break;
				}
				else if ((pPoint.x >= map.getStartX()) && (pPoint.x <= map.getEndX()))
				{
					foundMap = map;
					break;
				}
			}
		}
		return foundMap;
	}
	
	/**
	 * Maps the point to a row of the map's display list and accepts that row's document only when
	 * the clicked column equals its URL path depth minus one. The path is the fetch URL after its
	 * scheme prefix with any query removed, and a trailing slash gets a placeholder token so a
	 * directory URL counts one level deeper. E.g. a path a/b/c has 3 tokens, so only column 2
	 * returns the document.
	 */
	private ContentDoc findDocAtPoint(Point pPoint)
	{
		ContentDoc foundDoc = null;
		MapInfo map = findMapAtPoint(pPoint);
		if (map != null)
		{
			List docList = map.getDisplayList();
			if (docList != null && pPoint != null && mColWidth > 0 && mRowHeight > 0)
			{
				int column = (pPoint.x - map.getStartX()) / mColWidth;
				// Removes the one-pixel top offset before dividing; e.g. y = 10 with a row height
				// of 3 gives row 3, and y = 0 gives row 0 because integer division truncates -1 /
				// 3 to 0.
				int row = (pPoint.y - 1) / mRowHeight;
				if (row >= 0 && row < docList.size())
				{
					ContentDoc document = (ContentDoc)docList.get(row);
					// parse document fetch url back into tree node
					String docURL = document.getFetchURL();		
					String docPath = null;
			        if (docURL.startsWith(MapInfo.FILE_PREFIX)) 
			        {
						docPath = docURL.substring(MapInfo.FILE_PREFIX_LEN);
					}
					else if (docURL.startsWith(MapInfo.HTTP_PREFIX)) 
			        {
						docPath = docURL.substring(MapInfo.HTTP_PREFIX_LEN);
					}
					else if (docURL.startsWith(MapInfo.HTTPS_PREFIX)) 
			        {
						docPath = docURL.substring(MapInfo.HTTPS_PREFIX_LEN);
					}
					else if ((docURL.startsWith(MapInfo.IM_PREFIX)))
					{
						docPath = docURL.substring(MapInfo.IM_PREFIX_LEN);
					}
					else
					{
						System.err.println("WARNING: Skipped url = " + docURL);
					}
					// Only a '?' after the first character counts as a query start; an index of 0
					// leaves the path unchanged.
					int argIndex = (docPath != null ? docPath.indexOf('?') : -1);
					if (argIndex > 0)
					{
						docPath = docPath.substring(0, argIndex);
					}
					if (docPath != null)
					{
						boolean noDoc = docPath.endsWith("/");
						if (noDoc)
						{
							docPath += '#';
						}
						StringTokenizer st = new StringTokenizer(docPath, "/");
						int tokenCount = st.countTokens();
						if (column + 1 == tokenCount)
						{
							foundDoc = document;
						}
					}
				}
			}
		}
		return foundDoc;
	}
	
	/**
	 * Rebuilds the key of the tree node under the point from the row's fetch URL. The key is the
	 * scheme key, then one '/' plus one path token for each column up to the clicked one, and the
	 * query only when the clicked column is the last token. E.g. for tokens a/b/c and column 1 the
	 * key is the prefix key + /a/b, which findTreeNode then matches against node names.
	 */
	private ContentTreeNode findNodeAtPoint(Point pPoint)
	{
		ContentTreeNode foundNode = null;
		MapInfo map = findMapAtPoint(pPoint);
		if (map != null)
		{
			List docList = map.getDisplayList();
			if (docList != null && pPoint != null && mColWidth > 0 && mRowHeight > 0)
			{
				int column = (pPoint.x - map.getStartX()) / mColWidth;
				int row = (pPoint.y - 1) / mRowHeight;
				if (row >= 0 && row < docList.size())
				{
					ContentDoc document = (ContentDoc)docList.get(row);
					// parse document fetch url back into tree node
					String docURL = document.getFetchURL();		
					boolean httpURL = false;
					String docPath = null, prefix = "";
			        if (docURL.startsWith(MapInfo.FILE_PREFIX)) 
			        {
						docPath = docURL.substring(MapInfo.FILE_PREFIX_LEN);
						prefix = MapInfo.FILE_PREFIX_KEY;
					}
					else if (docURL.startsWith(MapInfo.HTTP_PREFIX)) 
			        {
						docPath = docURL.substring(MapInfo.HTTP_PREFIX_LEN);
						prefix = MapInfo.HTTP_PREFIX_KEY;
						httpURL = true;
					}
					else if (docURL.startsWith(MapInfo.HTTPS_PREFIX)) 
			        {
						docPath = docURL.substring(MapInfo.HTTPS_PREFIX_LEN);
						prefix = MapInfo.HTTPS_PREFIX_KEY;
					}
					else if ((docURL.startsWith(MapInfo.IM_PREFIX)))
					{
						docPath = docURL.substring(MapInfo.IM_PREFIX_LEN);
						prefix = MapInfo.IM_PREFIX_KEY;
					}
					else
					{
						System.err.println("WARNING: Skipped url = " + docURL);
					}
					String urlArgs = null;
					int argIndex = (docPath != null ? docPath.indexOf('?') : -1);
					if (argIndex > 0)
					{
						urlArgs = docPath.substring(argIndex);
						docPath = docPath.substring(0, argIndex);
					}
					if (docPath != null)
					{
						// A bare host with no slash gets one appended, so the placeholder below
						// gives it a second token: the host sits in column 0 and its page in
						// column 1.
						if (httpURL)
						{
							int slashIndex = docPath.indexOf('/');
							if (slashIndex < 0)
							{
								docPath += '/';
							}
						}
						boolean noDoc = docPath.endsWith("/");
						if (noDoc)
						{
							// The '#' placeholder counts as a token but is written as an empty
							// segment, so a directory key ends with '/'.
							docPath += '#';
						}
						StringTokenizer st = new StringTokenizer(docPath, "/");
						StringBuffer sb = new StringBuffer(prefix);
						int tokenCount = st.countTokens();
						int tokenNo = 0;
						// Columns beyond the path depth have no node and leave foundNode null.
						if (column < tokenCount)
						{
							while (st.hasMoreTokens())
							{
								String pathToken = st.nextToken();
								sb.append('/');
								if (!pathToken.equals("#"))
								{
									sb.append(pathToken);
								}
								if (tokenNo++ == column)
								{
									break;
								}
							}
							if (urlArgs != null && column == tokenCount - 1)
							{
								sb.append(urlArgs);
							}
							foundNode = findTreeNode(map, sb.toString());
						}
						// Fallback for a two-token path clicked on column 1 when the row is not
						// the last: it uses the row's fetch URL without its query as the node key.
						if (foundNode == null && column == 1 && tokenCount == 2 && row < docList.size() - 1)
						{
							String nextDocURL = document.getFetchURL();
							argIndex = docURL.indexOf('?');
							if (argIndex < 0)
							{
								argIndex = docURL.length();
							}
							String nodeKey = docURL.substring(0, argIndex);
							if (nextDocURL.startsWith(nodeKey))
							{
								foundNode = findTreeNode(map, nodeKey);
							}
						}
					}
				}
			}
		}
		return foundNode;
	}

	/**
	 * Starts the search at the map's top node; a null map, key or top node gives null.
	 */
	private ContentTreeNode findTreeNode(MapInfo pMap, String pNodeText)
	{
		ContentTreeNode foundNode = null;
		if (pMap != null && pNodeText != null)
		{
			ContentTreeNode topNode = pMap.getTopNode();
			if (topNode != null)
			{
				foundNode = findTreeNode(topNode, pNodeText);
			}
		}
		return foundNode;
	}
	
	/**
	 * Depth-first search that only descends into unnamed nodes or nodes whose name is a prefix of
	 * the key, so non-matching branches are skipped whole. Triple slashes in names are collapsed
	 * to one before comparing, and the first exact match in child order wins.
	 */
	private ContentTreeNode findTreeNode(ContentTreeNode pNode, String pNodeText)
	{
		ContentTreeNode foundNode = null;
		if (pNode != null)
		{
			Object userObject = pNode.getUserObject();
			String nodeName = null;
			if (userObject != null)
			{
				nodeName = userObject.toString();
				nodeName = nodeName.replaceAll("///", "/");
			}
			if (nodeName != null && nodeName.equals(pNodeText))
			{
				foundNode = pNode;
			}
			else if (nodeName == null || pNodeText.startsWith(nodeName))
			{
				Enumeration children = pNode.children();
				if (children != null)
				{
					while (children.hasMoreElements())
					{
						ContentTreeNode childNode = (ContentTreeNode)children.nextElement();
						foundNode = findTreeNode(childNode, pNodeText);
						if (foundNode != null)
						{
							break;
						}
					}
				}
			}
		}
		return foundNode;
	}

	/**
	 * Builds HTML for the node under the point in one of four forms: a rejected document with its
	 * status code and crawl rule, a duplicate listed from the model by checksum, any other
	 * document with size and state bar, or a non-document node as its escaped text in a parentURL
	 * span. Returns an empty string when no node is hit or the model has no duplicate list.
	 */
	public String getTooltipHtmlForPoint(Point pPoint)
	{
		String tooltipText = "";
		ContentTreeNode node = findNodeAtPoint(pPoint);
		if (node != null)
		{
			Object nodeObject = node.getUserObject();
			String nodeText   = escapeHtml(node.toString());
			if (nodeObject instanceof ContentDoc)
			{
				ContentDoc document = (ContentDoc)nodeObject;
				if (document.isRejected())
				{
					String rejectRule = document.getCrawlRuleInfo();
					if (rejectRule == null)
					{
						rejectRule = "Unknown";
					}
					tooltipText = "<table><tr><td class=\"tooltiptd\"><div class=\"cm-type-icon\" style=\"background-color:" 
						+ node.getRGBString() + "\"></div></td>" 
						+ "<td class=\"tooltiptd\"> size = " + document.getDocSize() + " </td>"
						+ "<td class=\"tooltiptd\"> fetch URL = <span id=\"docURL\">" + nodeText + "</span></td></tr>" 
						+ "<tr><td class=\"tooltiptd\"></td><td class=\"tooltiptd\"> REJECTED status code = " + document.getStatusCode() + " </td><td class=\"tooltiptd\">; rejection cause = " + escapeHtml(rejectRule) + "</td></tr></table>";
				}
				else if (document.isDuplicate())
				{
					List dupList = mMapModel.getDuplicates(document.getChecksum());
					if (dupList != null)
					{
						int currentDocID = document.getID();
						boolean currentDoc;
						String typeHtml = "<td align=\"center\"><div class=\"cm-type-icon\" style=\"background-color:" + node.getRGBString() + ";\" /></td>";
						StringBuffer tipBuffer = new StringBuffer();
						tipBuffer.append("<table><tr><th colspan=\"4\">Duplicate Documents</th></tr>");
						tipBuffer.append("<tr><th>Type</th><th>Collection</th><th>Size</th><th>Document URL</th></tr>");
						Iterator i = dupList.iterator();
						while (i.hasNext())
						{
							ContentDoc dupDoc = (ContentDoc)i.next();
							// The hovered document is matched by ID, and every other duplicate's
							// URL cell is shown in gray.
							currentDoc = dupDoc.getID() == currentDocID;
							tipBuffer.append("<tr>");
							tipBuffer.append(typeHtml);
							tipBuffer.append("<td>");
							tipBuffer.append(escapeHtml(mMapModel.getCollectionName(dupDoc.getCollectionID())));
							tipBuffer.append("</td><td style=\"text-align:right\">");
							tipBuffer.append(dupDoc.getDocSize());
							tipBuffer.append("</td>");
							if (!currentDoc)
							{
								tipBuffer.append("<td style=\"color:gray;\">");
							}
							else
							{
								tipBuffer.append("<td>");
							}
							tipBuffer.append(escapeHtml(dupDoc.getFetchURL()));
							tipBuffer.append("</td></tr>");
						}
						tipBuffer.append("</table>");
						tooltipText = tipBuffer.toString();
					}
				}
				else
				{
					tooltipText = "<table><tr><td class=\"tooltiptd\"><div class=\"cm-type-icon\" style=\"background-color:" + node.getRGBString() + "\"></div></td>" 
					+ "<td class=\"tooltiptd\"> " + document.getDocSize() + " </td>"
					+ "<td class=\"tooltiptd\">" + getStateHtmlForDocument(document) + "</td>" 
					+ "<td id=\"docURL\" class=\"tooltiptd\">" + nodeText + "</td></tr></table>";
				}
			}
			else
			{
				tooltipText = "<span id=\"parentURL\">" + nodeText + "</span>";
			}
		}
		return tooltipText;
	}

	/**
	 * Handles menu items whose text ends with a URL after the last space; with no space
	 * lastIndexOf gives -1, so the whole text is used.
	 */
	@Override
	public void actionPerformed(ActionEvent pEvent)
	{
		Object src = pEvent.getSource();
		if (src instanceof JMenuItem)
		{
			JMenuItem selectedItem = (JMenuItem)src;
			String itemText = selectedItem.getText();
			int spaceIndex = itemText.lastIndexOf(' ');
			String docURL = itemText.substring(spaceIndex + 1);
			// open document in browser window
			BrowserControl.displayURL(docURL);
		}
	}

	/**
	 * Opens the fetch URL of each selected ContentDoc once the selection settles, ignoring folder
	 * entries. While a drag-out is pending, selections open nothing.
	 */
	@Override
	public void valueChanged(ListSelectionEvent pEvent)
	{
		if (!pEvent.getValueIsAdjusting())
		{
			Object src = pEvent.getSource();
			if (src == mPopupMenuList && !mPopupExitPending)
			{
				Object[] selectedValues = mPopupMenuList.getSelectedValues();
				if (selectedValues != null)
				{
					int count = selectedValues.length;
					for (int i = 0; i < count; i++)
					{
						if (selectedValues[i] instanceof ContentDoc)
						{
							ContentDoc document = (ContentDoc)selectedValues[i];
							String docURL = document.getFetchURL();
							
							// open document in browser window
							BrowserControl.displayURL(docURL);
						}
					}
				}
			}
		}
	}

	/**
	 * Set when the pointer leaves the list popup with button 1 or 2 held, so the list stays open
	 * until a release or a later move decides.
	 */
	boolean mPopupExitPending = false;
	@Override
	public void mouseEntered(MouseEvent pMouseEvent)
	{
		Object source = pMouseEvent.getSource();
		// Re-entering the list or its scroll pane cancels a pending close.
		if (mPopupMenu != null && (source == mPopupMenuList || source instanceof JScrollPane))
		{
			mPopupExitPending = false;
		}
	}

	@Override
	public void mouseExited(MouseEvent pMouseEvent)
	{
		Object source = pMouseEvent.getSource();
		// Leaving the panel or the list always hides the hover popup.
		if (mPopup != null)
		{
			mPopup.hide();
			mPopup = null;
			mPopupNode = null;
		}
		if (mPopupMenu != null && (source == mPopupMenuList || source instanceof JScrollPane))
		{
			int modifiers = pMouseEvent.getModifiersEx();
			// With neither button 1 nor button 2 held the list closes at once; otherwise the close
			// is deferred.
			if ((modifiers & (InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK)) == 0)
			{
				mPopupMenu.hide();
				mPopupMenuList = null;
				mPopupMenu = null;
			}
			else
			{
				mPopupExitPending = true;
			}
		}
	}

	@Override
	public void mouseClicked(MouseEvent pMouseEvent) { }

	/**
	 * Only tries to open the sibling list when no list is open.
	 */
	@Override
	public void mousePressed(MouseEvent pMouseEvent)
	{
		Object source = pMouseEvent.getSource();
		if (mPopupMenu == null && source != mPopupMenu)
		{
			doPopupMenu(pMouseEvent);
		}
	}
	
	/**
	 * On the panel, openDocAtMouse runs before doPopupMenu and both check the click count, so a
	 * double click opens a document and skips the list.
	 */
	@Override
	public void mouseReleased(MouseEvent pMouseEvent)
	{
		Object source = pMouseEvent.getSource();
		// Releases on the open list popup are handled here. Releases on the panel go to the else
		// branch.
		if (mPopupMenu != null && (source == mPopupMenuList || source instanceof JScrollPane))
		{
			// handle case where mouse is released after open list in dragged mode
			if (mPopupMenu != null)
			{
				if (source == mPopupMenuList || source instanceof JScrollPane)
				{
					// A plain release inside the list leaves it open so valueChanged can act on
					// the selection; only a release after a drag-out closes it.
					if (mPopupExitPending)
					{
						mPopupMenu.hide();
						mPopupMenuList = null;
						mPopupMenu = null;
						mPopupExitPending = false;
					}
				}
				else
				{
					mPopupMenu.hide();
					mPopupMenuList = null;
					mPopupMenu = null;
					mPopupExitPending = false;				
				}
			}
		}
		else
		{
			openDocAtMouse(pMouseEvent);
			doPopupMenu(pMouseEvent);
			mPopupExitPending = false;
		}
	}

	@Override
	public void mouseDragged(MouseEvent pMouseEvent) { }

	/**
	 * Guards mouseMoved against re-entry while it hides and shows popups; each return path resets
	 * it.
	 */
	boolean mInMouseMoved = false;
	/**
	 * Closes any sibling list unless a drag-out is pending with a button down, then replaces the
	 * hover popup when the node under the cursor changes. Duplicates get a tooltip listing all
	 * copies; other nodes get the shared label with the node colour as its icon, and documents get
	 * their size before the text.
	 */
	@Override
	public void mouseMoved(MouseEvent pMouseEvent)
	{
		if (!mInMouseMoved)
		{
			mInMouseMoved = true;
			if (mPopupMenu != null)
			{
				int modifiers = pMouseEvent.getModifiersEx();
				if (mPopupExitPending && (modifiers & (InputEvent.BUTTON1_DOWN_MASK | InputEvent.BUTTON2_DOWN_MASK)) != 0)
				{
					// keep popup open
					mInMouseMoved = false;
					return;
				}
				mPopupMenu.hide();
				mPopupMenuList = null;
				mPopupMenu = null;
			}
			Point point = pMouseEvent.getPoint();
			ContentTreeNode node = findNodeAtPoint(point);
			if (mPopup != null)
			{
				// Same node as the current popup: it is kept rather than rebuilt on every pixel of
				// movement.
				if (mPopupNode == node)
				{
					mInMouseMoved = false;
					return;
				}
				mPopup.hide();
				mPopup = null;
				mPopupNode = null;
			}
			if (node != null)
			{
				JComponent tipComponent = null;
				Object nodeObject = node.getUserObject();
				Color nodeColor = node.getColor();
				String nodeText = node.toString();
				if (nodeObject instanceof ContentDoc)
				{
					ContentDoc document = (ContentDoc)nodeObject;
					if (document.isDuplicate())
					{
						List dupList = mMapModel.getDuplicates(document.getChecksum());
						if (dupList != null)
						{
							int currentDocID = document.getID();
							boolean currentDoc;
							StringBuffer tipBuffer = new StringBuffer();
							tipBuffer.append("<html><body><center><H4>Duplicates</H4></center><table>");
							tipBuffer.append("<tr><th>Collection</th><th>Size</th><th>Document URL</th></tr>");
							Iterator i = dupList.iterator();
							while (i.hasNext())
							{
								ContentDoc dupDoc = (ContentDoc)i.next();
								currentDoc = dupDoc.getID() == currentDocID;
								tipBuffer.append("<tr><td>");
								tipBuffer.append(escapeHtml(mMapModel.getCollectionName(dupDoc.getCollectionID())));
								tipBuffer.append("</td><td>");
								tipBuffer.append(dupDoc.getDocSize());
								tipBuffer.append("</td><td>");
								if (!currentDoc)
								{
									tipBuffer.append("<font color=\"#666666\">");
								}
								tipBuffer.append(escapeHtml(dupDoc.getFetchURL()));
								if (!currentDoc)
								{
									tipBuffer.append("</font>");
								}
								tipBuffer.append("</td></tr>");
							}
							tipBuffer.append("</table></body></html>");
							JToolTip tooltip = this.createToolTip();
							tooltip.setTipText(tipBuffer.toString());
							tipComponent = tooltip;
						}
					}
					else
					{
						nodeText = document.getDocSize() + " " + nodeText;
					}
				}
					if (tipComponent == null)
					{
						tipComponent = mPopupLabel;
						mPopupLabel.setIcon(new ColorIcon(nodeColor));
						mPopupLabel.setText(nodeText);
					}
					Dimension popupSize = tipComponent.getPreferredSize();
					Point popupPoint = new Point(point);
					SwingUtilities.convertPointToScreen(popupPoint, this);
					// Centres the popup above the cursor with a 2-pixel gap, clamps it to the
					// screen width, and moves it below the cursor when it would go past the top.
					// E.g. a 200-wide popup at screen x 10 starts at -90 and is moved to 2.
					int x = popupPoint.x - (popupSize.width / 2);
					int y = popupPoint.y - (popupSize.height + 2);
					if (x + popupSize.width + 2 > LEKSKit.SCREEN_SIZE.width)
					{
						x = LEKSKit.SCREEN_SIZE.width - (popupSize.width + 2);
					}
					if (x < 2)
					{
						x = 2;
					}
					if (y < 0)
					{
						y = popupPoint.y + 2;
					}
					mPopup = sPopups.getPopup(this, tipComponent, x, y);
					mPopup.show();
					mPopupNode = node;
			}
			mInMouseMoved = false;
		}
	}

	/**
	 * Renders sibling entries: each document as its size right-aligned in an 8-character field,
	 * then the fetch URL, with a colour icon; String entries appear as plain text.
	 */
	class PopupListCellRenderer extends DefaultListCellRenderer
	{
		private static final long serialVersionUID = 1L;	
		/**
		 * A single icon is recoloured for each document cell rather than creating one per item.
		 */
		ColorIcon mCellIcon = new ColorIcon(Color.red);
		String mSpaces = "         ";

		@Override
		public Component getListCellRendererComponent(JList pList, Object pValue, int pIndex, boolean pSelected, boolean pHasFocus)
		{
			JLabel c = (JLabel)super.getListCellRendererComponent(pList, pValue, pIndex, pSelected, pHasFocus);
			if (pValue != null && pValue instanceof ContentDoc)
			{
				ContentDoc document = (ContentDoc)pValue;
				String sizeString = document.getDocSize() + " ";
				int sizeLength = sizeString.length();
				Color itemColor = document.getColor();
				// right-align the size in a field of 8 characters
				String itemText = mSpaces.substring(0, Math.max(0, 8 - sizeLength)) + sizeString + document.getFetchURL();
				if (itemColor != null)
				{
					mCellIcon.setColor(itemColor);
					c.setIcon(mCellIcon);
				}
				else
				{
					c.setIcon(null);
				}
				c.setText(itemText);
			}
			else if (pValue instanceof String)
			{
				c.setIcon(null);
				c.setText((String)pValue);
			}
			return c;
		}
	}
}
