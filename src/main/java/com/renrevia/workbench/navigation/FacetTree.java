package com.renrevia.workbench.navigation;

import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.TreeModel;

/**
 * Encapsulates a tree of Navigation facets
 */

class FacetTree extends JTree implements TreeSelectionListener
	{
	private static final long serialVersionUID = 8100L;
	//
	private FacetTreePanel mTreePanel;

	/**
	 * Constructor for FacetTree.
	 */
	public FacetTree(TreeModel pTreeModel, FacetTreePanel pTreePanel)
		{
		// The panel reference is kept for later use; this tree registers itself as its own
		// selection listener.
		super (pTreeModel);
		mTreePanel = pTreePanel;
		addTreeSelectionListener(this);
		
		}

	/**
	 * Handle click on node in tree
	 */
	public void valueChanged(TreeSelectionEvent pEvent)
		{
		// The selected node is read but not yet used; it is null when the selection is cleared.
		NavigationTreeNode node = (NavigationTreeNode) getLastSelectedPathComponent();
		}
	}
