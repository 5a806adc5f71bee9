package com.renrevia.workbench.navigation;

import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.wizard.WizardKit;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Encapsulates the facets tree display
 */

public class FacetTreePanel extends JPanel implements MouseListener
	{

	private static final long serialVersionUID = 8100L;
	private static FacetTreePanel sFacetTreePanel = null;
	//
	private FacetTree mTree;
	private JScrollPane mTreeScrollPane;
	private NavigationTreeNode mTopNode;
	// A map of all the treenodes, keyed by node ID.
	private HashMap mAllNodes;
	/**
	 * IDs start above this base and are pre-incremented, so the first node built gets 20000001.
	 */
	private int mNextFacetID = 20000000;
	private FacetContainer mFacetContainer;

	/**
	 * Accessor for the singleton instance
	 */
	public static FacetTreePanel getInstance()
		{
		return sFacetTreePanel;
		}

	/**
	 * Constructor for FacetTreePanel.
	 */
	public FacetTreePanel()
		{
		setLayout(new GridLayout(1, 1));

		// With no container yet, the tree is built around whatever top node is set, which may be
		// null.
		buildFacetTree();
		addTreeToFrame(false);
		setPreferredSize(new Dimension(200, 750));

		// The singleton is only published after the tree is built, so getInstance returns null
		// during construction.
		sFacetTreePanel = this;
		}

	/**
	 * Accessor
	 */
	public FacetTree getTree()
		{
		return mTree;
		}

	/**
	 * Accessor
	 */
	public void setTopNode(NavigationTreeNode pTopNode)
		{
		mTopNode = pTopNode;
		}

	/**
	 * Accessor
	 */
	public NavigationTreeNode getTopNode()
		{
		return mTopNode;
		}

	/**
	 * Assigns the facet container and rebuilds the tree.
	 */
	public void setFacetContainer(FacetContainer pFacetContainer)
		{
		mFacetContainer = pFacetContainer;
		buildFacetTree();
		addTreeToFrame(false);
		}

	/**
	 * Builds the facet tree from the facet container
	 */
	private void buildFacetTree()
		{
		// The map is rebuilt on every call, so IDs from an earlier build no longer resolve here.
		mAllNodes = new HashMap();
		// set the hashmap of all nodes in the tree.
		FacetContainer fc = mFacetContainer;
		if (fc != null)
			{
			int typeID = 1;
			// The container node is the root with type 1; its parent ID is 0 and it takes the next
			// ID from the counter.
			NavigationTreeNode fcNode = new NavigationTreeNode(fc, 0, ++mNextFacetID, typeID);
			mTopNode = fcNode;
			mAllNodes.put(new Integer(mNextFacetID), fcNode);

			Collection facets = fc.getTopLevelFacets();
			if (facets != null)
				{
				typeID = 2;
				// facet
				Iterator facetIter = facets.iterator();
				while (facetIter.hasNext())
					{
					Facet facet = (Facet) facetIter.next();
					NavigationTreeNode fNode = new NavigationTreeNode(
						facet.getDescription(),
						fcNode.getID(),
						++mNextFacetID,
						typeID);
					// The counter was just advanced for this node, so this key equals
					// fNode.getID().
					mAllNodes.put(new Integer(mNextFacetID), fNode);
					fcNode.add(fNode);
					addChildFacetsToTree(fNode, facet);
					}
				}
			}
		}

	/**
	 * Recursively adds children facets to tree. pParentFacet has been added to tree previously under
	 * pFacetNode.
	 */
	private void addChildFacetsToTree(NavigationTreeNode pFacetNode, Facet pParentFacet)
		{
		if (pFacetNode == null || pParentFacet == null)
			{
			// catch potential error instead of raising null ptr error
			return;
			}

		ArrayList childList = pParentFacet.getSubfacets();
		if (childList != null)
			{
			int parentID = pFacetNode.getID();
			// Every nested level is marked type 3, however deep, while direct children of the
			// container are type 2.
			int typeID = 3; // facet
			Iterator i = childList.iterator();
			while (i.hasNext())
				{
				Facet facet = (Facet) i.next();
				NavigationTreeNode node =
					new NavigationTreeNode(facet.getDescription(), parentID, ++mNextFacetID, typeID);
				mAllNodes.put(new Integer(mNextFacetID), node);
				pFacetNode.add(node);
				// Depth-first recursion; a facet that is its own descendant would recurse without
				// end.
				addChildFacetsToTree(node, facet);
				}
			}
		}

	/**
	 * Given a node ID, return the node
	 */
	public NavigationTreeNode getNodeByID(int pID)
		{
		Integer key = new Integer(pID);
		// Unknown IDs return null rather than throwing.
		return mAllNodes.containsKey(key) ? (NavigationTreeNode) mAllNodes.get(key) : null;
		}

	/**
	 * Display error from Kit
	 */
	public void showWarning(String pTitle, String pMessage)
		{
		JFrame frame = (JFrame) GUIKit.getWindow(this);
		JOptionPane.showMessageDialog(frame, pMessage, pTitle, JOptionPane.WARNING_MESSAGE);
		}

	/**
	 * Add constructed tree to frame. Handle null case first.
	 */
	public void addTreeToFrame(boolean pRetainExpanded)
		{
		ArrayList expandedIds = new ArrayList();

		// Expansion can only be kept when an older tree exists; otherwise the flag is cleared so
		// the later branch expands the root instead.
		if (pRetainExpanded && mTree != null)
			{
			// Remember which nodes were expanded
			int rowCount = mTree.getRowCount();
			for (int i = 0; i < rowCount; i++)
				{
				if (mTree.isExpanded(i))
					{
					TreePath nodePath = mTree.getPathForRow(i);
					NavigationTreeNode node = (NavigationTreeNode) nodePath.getLastPathComponent();
					// Rows are matched by node ID rather than path, because the rebuilt model
					// holds fresh node objects.
					expandedIds.add(new Integer(node.getID()));
					}
				}
			}
		else
			{
			// This is used for other calls here that test ! pRetainExpanded.
			pRetainExpanded = false;
			}

		if (mTreeScrollPane != null)
			{
			// The old scroll pane is removed first so the single-cell GridLayout holds only the
			// new tree.
			remove(mTreeScrollPane);
			}
		DefaultTreeModel treeModel = new DefaultTreeModel(mTopNode);
		mTree = new FacetTree(treeModel, this);
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mTree.putClientProperty("JTree.lineStyle", "angled");
		mTree.setCellRenderer(new MyRenderer());
		mTree.setRootVisible(true);
		mTree.addMouseListener(this);

		if (pRetainExpanded)
			{
			// Re-apply expansions to the re-built tree
			for (int i = 0; i < mTree.getRowCount(); i++)
				{
				TreePath nodePath = mTree.getPathForRow(i);
				NavigationTreeNode node = (NavigationTreeNode) nodePath.getLastPathComponent();
				Integer nodeId = new Integer(node.getID());
				if (expandedIds.indexOf(nodeId) >= 0)
					{
					mTree.expandRow(i);
					}

				}// for each row

			}
		else
			{
			// Expand the root, which is the facet container
			for (int row = 0; row < mTree.getRowCount(); row++)
				{
				TreePath nodePath = mTree.getPathForRow(row);
				// A path of length 1 is the root; only it is expanded, showing the top-level
				// facets.
				if (nodePath.getPathCount() < 2)
					{
					mTree.expandRow(row);
					}
				}
			}

		mTree.setBorder(BorderFactory.createEmptyBorder(4, 4, 4, 4));
		mTreeScrollPane = new JScrollPane(mTree);
		add(mTreeScrollPane);
		// Lays out and paints the new tree when the panel is already on screen.
		revalidate();
		repaint();
		}

	/**
	 * Sets the selected node
	 * @param pNode
	 */
	public void setSelectedNode(NavigationTreeNode pNode)
		{
		if (pNode != null)
			{
			TreePath nodePath = new TreePath(pNode.getPath());
			if (nodePath != null)
				{
				mTree.setSelectionPath(nodePath);
				}
			}
		}

	/**
	 * Get the selected node
	 */
	public NavigationTreeNode getSelectedNode()
		{
		if (mTree.getSelectionPath() == null)
			{
			// With nothing selected, row 0 (the root) is selected as a side effect before reading.
			mTree.setSelectionRow(0);
			}
		TreePath path = mTree.getSelectionPath();
		return (NavigationTreeNode) (path != null ? path.getLastPathComponent() : null);
		}

	/**
	 * Required by MouseListener. Just 'implement' these methods
	 */
	public void mouseEntered(MouseEvent pMouseEvent)
		{
		}

	public void mouseExited(MouseEvent pMouseEvent)
		{
		}

	public void mouseClicked(MouseEvent pMouseEvent)
		{
		}

	/**
	 * Handle mouse press. Used to set tree selection.
	 * @param pMouseEvent
	 */
	public void mousePressed(MouseEvent pMouseEvent)
		{
		Point point = pMouseEvent.getPoint();
		// The closest path is used so a press beside a row still selects it.
		TreePath selectedPath = mTree.getClosestPathForLocation(point.x, point.y);
		if (selectedPath != null)
			{
			mTree.setSelectionPath(selectedPath);
			}
		}

	public void mouseReleased(MouseEvent pMouseEvent)
		{
		}

	/**
	 * Renderer that picks the icon by node type
	 */
	class MyRenderer extends DefaultTreeCellRenderer
		{
		private static final long serialVersionUID = 8100L;
		ImageIcon mTaxonomyGroupIcon = WizardKit.taxonomyGroupIcon();
		ImageIcon mFacetIcon = WizardKit.facetIcon();

		public MyRenderer()
			{
			}

		/**
		 * Method used to return customized component.
		 */
		public Component getTreeCellRendererComponent(
			JTree pTree,
			Object pValue,
			boolean pSelected,
			boolean pExpanded,
			boolean pLeaf,
			int pRow,
			boolean pHasFocus)
			{
			// Call super
			Component component =
				super.getTreeCellRendererComponent(
					pTree,
					pValue,
					pSelected,
					pExpanded,
					pLeaf,
					pRow,
					pHasFocus);

			// What kind of node is this?
			component.setFont(Kit.PLAIN_FONT_12);
			NavigationTreeNode node = (NavigationTreeNode) pValue;
			int typeID = node.getTypeID();

			// Types other than 1, 2 and 3 keep the icon chosen by the default renderer.
			switch (typeID)
				{
				case 1 : // Taxonomy group
					{
					setIcon(mTaxonomyGroupIcon);
					break;
					}
				case 2 : // facet
				case 3 : // subfacet
					{
					setIcon(mFacetIcon);
					break;
					}
				}

			// Use the closed folder icon for leaves
			setLeafIcon(getClosedIcon());

			return component;
			}

		} // class MyRenderer
	}
