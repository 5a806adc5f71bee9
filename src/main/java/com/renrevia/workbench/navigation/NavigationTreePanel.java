/*
 * Shows a Swing tree of taxonomy groups, taxonomies and facets under a "Personalized Navigation"
 * root, loaded from the navigation service of the execution context. createNode builds the node
 * hierarchy: facet containers become type 1 nodes, their top-level facets type 2 nodes, and
 * subfacets, recursively, type 3 nodes. addTreeToFrame then wraps mTopNode in a new model and a
 * new NavigationTree, replacing the old view each time it runs. Popup menu actions open modal
 * dialogs whose FolderMaker and FolderRenamer listeners, along with the delete path, change both
 * the tree model and the underlying Facet and FacetContainer objects. Node IDs come from two
 * counters held in fields.
 */
package com.renrevia.workbench.navigation;

import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.impl.FacetContainerImpl;
import com.renrevia.navigate.impl.NavigationUtil;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.navigation.easy.EasyFacetSetupPanel;
import com.renrevia.workbench.wizard.WizardKit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Tree panel that lets a user define taxonomy groups, taxonomies and facets.
 */

public class NavigationTreePanel extends JPanel implements MouseListener {
	private static final long serialVersionUID = 8100L;
	public static final int TOP_NODE_ID = -9999;
	/**
	 * ID given to the root node in createNodes. The renderer picks the top icon by this ID, and
	 * because it is negative, doPopupMenu's nodeID > 0 test keeps Rename and Delete off the root.
	 */
	public static final int TAXONOMIES_NODE_ID = -9;
	/**
	 * Name of the container that buildFacetTree creates when the service reports no collections; a
	 * container with this ID always becomes mDefaultGroupNode.
	 */
	public static final String DEFAULT_TAXONOMY_GROUP_NAME = "Default";

	public NavigationTreePanel() {
		// A 1x1 grid makes the single scroll pane added by addTreeToFrame fill the whole panel.
		setLayout(new GridLayout(1, 1));
		// Must run before addTreeToFrame, because the tree model is rooted at the mTopNode that
		// this call sets.
		createNodes();
		// With false every row is expanded, so the whole hierarchy starts open.
		addTreeToFrame(false); // no expanded nodes to retain
		setPreferredSize(new Dimension(200, 750));
	}

	public NavigationTree getTree() {
		// addTreeToFrame replaces mTree with a new instance, so a reference kept from an earlier
		// call stops reflecting the displayed tree.
		return mTree;
	}

	public void setTopNode(NavigationTreeNode pTopNode) {
		// Only changes the field; the view shows the new root after the next addTreeToFrame.
		mTopNode = pTopNode;
	}

	public NavigationTreeNode getTopNode() {
		return mTopNode;
	}

	public NavigationTreeNode getTaxonomiesNode() {
		return mTaxonomiesNode;
	}

	public int getMaxDepth() {
		return 9;
	}

	/**
	 * Create the tree nodes
	 */
	public void createNodes() {
		// createNode also assigns mTopNode and loads all containers below the new node, so this
		// one call both sets the root and fills it. The arguments put ID -9 before parent 0, with
		// type 0.
		mTaxonomiesNode = createNode("Personalized Navigation", TAXONOMIES_NODE_ID, 0, 0);
	}

	/**
	 * Create a node.
	 */
	public NavigationTreeNode createNode(String pName, int pID, int pParentID, int pTypeID) {
		NavigationTreeNode node = null;
		// A null or empty name returns null and leaves mTopNode and the tree unchanged.
		if (pName != null && pName.length() != 0) {
			// The constructor takes parent ID before node ID, the reverse of this method's
			// parameter order. The new node becomes the shared root used by addTreeToFrame.
			mTopNode = node = new NavigationTreeNode(pName, pParentID, pID, pTypeID);
			buildFacetTree(node);

		}
		return node;
	}

	/* ==================================================================================== *
	 * Hierarchy operations:
	 * ==================================================================================== */
	/**
	 * Builds the facet tree below the given node from the facet containers of the navigation service.
	 */
	private void buildFacetTree(NavigationTreeNode pTopFacetsNode) {
		try {
			// Without a navigation service the node is left with no children.
			NavigationService navigationService = Execution.context().navigation();
			if (navigationService != null) {
				// merge the top-level category facets into the taxonomies
				try {
					// A failed merge is reported, and building continues with whatever containers
					// the service lists.
					NavigationUtil.mergeCategoryTopFacets();
				} catch (Exception e) {
					Kit.handleProgramException(e);
				}
				Set facetCollectionIDs = navigationService.getFacetCollectionIDs();
				// check if default group exists if not create it
				if (facetCollectionIDs == null || facetCollectionIDs.size() == 0) {
					createTaxonomyGroup(DEFAULT_TAXONOMY_GROUP_NAME);
					if (facetCollectionIDs == null) {
						facetCollectionIDs = new TreeSet();
					}
					facetCollectionIDs.add(DEFAULT_TAXONOMY_GROUP_NAME);
				}
				if (facetCollectionIDs != null) {
					// Copying into a TreeSet sorts the container IDs by name, so groups appear
					// alphabetically whatever order the service's set has. Each ID must be a
					// String for the cast.
					TreeSet fcSet = new TreeSet();
					Iterator idIter = facetCollectionIDs.iterator();
					while (idIter.hasNext()) {
						fcSet.add((String) idIter.next());
					}
					Iterator fcIter = fcSet.iterator();
					while (fcIter.hasNext()) {
						String fcID = (String) fcIter.next();
						FacetContainer fc = navigationService.getFacetContainerDefinition(fcID);
						// IDs whose definition comes back null get no node.
						if (fc != null) {
							UiFacetContainer uifc = new UiFacetContainer(fc);
							int typeID = 1;
							// Group nodes also draw from the facet counter; with the initial
							// value, the first node built here gets ID 20000001.
							NavigationTreeNode fcNode = new NavigationTreeNode(uifc, pTopFacetsNode.getID(),
									++mNextFacetID, typeID);
							pTopFacetsNode.add(fcNode);
							// A container named "Default" always wins the default slot; otherwise
							// the first one in sorted order keeps it. For IDs {"Alpha",
							// "Default"}, Alpha is set first and Default then replaces it.
							if (fcID.equals(DEFAULT_TAXONOMY_GROUP_NAME)) {
								mDefaultGroupNode = fcNode;
							} else {
								// pick as default first found that is not "default"
								if (mDefaultGroupNode == null) {
									mDefaultGroupNode = fcNode;
								}
							}
							// Each top-level facet becomes a type 2 child of its group, and its
							// subfacets are added below it depending on depth.
							Collection facets = fc.getTopLevelFacets();
							if (facets != null) {
								typeID = 2;
								// now add all child facets
								Iterator facetIter = facets.iterator();
								while (facetIter.hasNext()) {
									Facet facet = (Facet) facetIter.next();
									NavigationTreeNode fNode = new NavigationTreeNode(new UiFacet(facet),
											fcNode.getID(), ++mNextFacetID, typeID);
									fcNode.add(fNode);
									addChildFacetsToTree(fNode);
								}
							} // if there are facets for this facet container
						} // if a valid facet container was returned
					} // while there are facet containers at this level

				} // if facet containers exist

			} // if we have a navigation service
		} catch (NavigationException ex) {
			// A NavigationException from the service is reported, and any nodes already added stay
			// in the tree.
			Kit.handleProgramException(ex);
		}
	}

	/**
	 * Recursively adds the subfacets of the given facet node to the tree.
	 *
	 * @param pFacetNode
	 */
	private void addChildFacetsToTree(NavigationTreeNode pFacetNode) {
		if (pFacetNode != null) {
			// The node's user object must be a UiFacet, which holds for every type 2 and 3 node
			// built in this class.
			UiFacet parentUiFacet = (UiFacet) pFacetNode.getUserObject();
			Facet parentFacet = parentUiFacet.getFacet();
			// Recursion stops at facets whose subfacet list is null or empty. Every descendant
			// gets type 3 and the next facet ID, depth first.
			ArrayList childList = parentFacet.getSubfacets();
			if (childList != null) {
				int parentID = pFacetNode.getID();
				int typeID = 3;
				Iterator childIter = childList.iterator();
				while (childIter.hasNext()) {
					Facet facet = (Facet) childIter.next();
					NavigationTreeNode node = new NavigationTreeNode(new UiFacet(facet), parentID, ++mNextFacetID,
							typeID);
					pFacetNode.add(node);
					addChildFacetsToTree(node);
				}
			}
		}
	}

	private void showWarning(String pTitle, String pMessage) {
		// The panel must sit inside a JFrame, or this cast fails.
		JFrame frame = (JFrame) GUIKit.getWindow(this);
		JOptionPane.showMessageDialog(frame, pMessage, pTitle, JOptionPane.WARNING_MESSAGE);
	}

	public void addFolder() {
		// With single selection this is the one selected node, or null, which the overload below
		// reports as a warning.
		NavigationTreeNode node = (NavigationTreeNode) mTree.getLastSelectedPathComponent();
		addFolder(node, true);
	}

	public void addFolder(NavigationTreeNode pParentNode, boolean pSelectNewNode) {
		// Child type mapping: the root gives 1, type 1 gives 2, type 2 gives 3, and type 3 stays
		// 3. The root is matched by identity because its own type is 0.
		int nodeTypeID = pParentNode != null ? pParentNode.getTypeID() : 0;
		int childTypeID = nodeTypeID;
		if (pParentNode == mTaxonomiesNode) {
			childTypeID = 1;
		} else if (nodeTypeID == 1) {
			childTypeID = 2;
		} else if (nodeTypeID == 2) {
			childTypeID = 3;
		}
		String typeName = NavigationTreeNode.getNodeTypeName(childTypeID);
		// The type name is worked out before the null check, so the warning title still names a
		// type when nothing is selected.
		String errorTitle = "Error in Creating " + typeName;
		if (pParentNode == null) {
			showWarning(errorTitle, "Please select a node");
		} else {
			// Prompt for a folder name.
			JFrame frame = (JFrame) GUIKit.getWindow(this);
			final JDialog nameDialog = new JDialog(frame, "New " + typeName, true);
			String nameLabel;
			// Facet dialogs are wider and centred horizontally on the frame, 200 pixels below its
			// top. For a frame 1000 wide, the 550-wide dialog sits 225 pixels in from the frame's
			// left edge.
			if (childTypeID == 2 || childTypeID == 3) {
				nameLabel = "Enter " + typeName + " Name (displayed in Web Interface):";
				nameDialog.setSize(550, 100);
				Dimension windowSize = frame.getSize();
				Point windowLocation = frame.getLocation();
				nameDialog.setLocation(windowLocation.x + (windowSize.width - nameDialog.getSize().width) / 2,
						windowLocation.y + 200);
			} else {
				nameLabel = "Enter " + typeName + " Name:";
				nameDialog.setSize(350, 100);
				// Group dialogs open at a fixed screen position instead.
				nameDialog.setLocation(200, 200);
			}

			WLabel label = new WLabel(nameLabel);
			JTextField nameField = new JTextField(15);

			JButton addButton = new JButton("Add " + typeName);
			JButton cancelButton = new JButton(Resources.get("BUTTON_CANCEL"));
			// The same FolderMaker serves the Add button and Enter in the text field, so both go
			// through the same validation and creation.
			FolderMaker folderMaker = new FolderMaker(nameDialog, nameField, pParentNode, pSelectNewNode);
			addButton.addActionListener(folderMaker);
			nameField.addActionListener(folderMaker);
			cancelButton.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent pEvent) {
					try {
						// Closing here creates nothing; the tree and the data objects stay
						// untouched.
						nameDialog.dispose();
					} catch (Exception ex) {
						Kit.handleProgramException(ex);
					}
				}
			});
			JPanel newNamePanel = new JPanel();
			newNamePanel.add(label);
			newNamePanel.add(nameField);
			JPanel buttonPanel = new JPanel();
			buttonPanel.add(addButton);
			buttonPanel.add(cancelButton);
			Container contentPane = nameDialog.getContentPane();
			contentPane.setLayout(new BorderLayout());
			contentPane.add(newNamePanel, BorderLayout.CENTER);
			contentPane.add(buttonPanel, BorderLayout.SOUTH);
			// The dialog is modal, so this call blocks until FolderMaker or Cancel disposes it.
			nameDialog.setVisible(true);
		}
	}

	public void addTaxonomy() {
		NavigationTreeNode node = (NavigationTreeNode) mTree.getLastSelectedPathComponent();
		int nodeTypeID = node != null ? node.getTypeID() : 0;
		// Only a selected type 1 node takes the new taxonomy directly. Any other selection, facets
		// included, sends it to mDefaultGroupNode.
		if (node != null && nodeTypeID == 1) {
			addFolder(node, true);
		} else {
			// user selected Taxonomies node.  Can't add taxonomy under that.  Have to pick "default", if it exists.
			if (mDefaultGroupNode != null) {
				addFolder(mDefaultGroupNode, true);
			} else {
				showWarning("Failed to create new Taxonomy", "Select the Taxonomy Group node for the new Taxonomy first.");
			}
		}
	}

	public void resetTaxonomyGroup(NavigationTreeNode pFcNode) {
		// A current selection is required, since its path length is read below to restore the
		// selection.
		TreePath oldSelectionPath = mTree.getSelectionPath();
		// pFcNode stays the same object after the rebuild, so this path stays valid in the new
		// tree.
		TreePath newSelectionPath = new TreePath(pFcNode.getPath());
		DefaultTreeModel treeModel = (DefaultTreeModel) mTree.getModel();
		// remove existing taxonomies, if any
		while (pFcNode.getChildCount() > 0) {
			NavigationTreeNode fNode = (NavigationTreeNode) pFcNode.getChildAt(0);
			treeModel.removeNodeFromParent(fNode);
		}
		// now reset all of the facets
		UiFacetContainer uiFc = (UiFacetContainer) pFcNode.getUserObject();
		FacetContainer fc = uiFc.getFacetContainer();
		// Rebuilds the children from the container's current top-level facets, with fresh IDs from
		// the facet counter.
		Collection facets = fc.getTopLevelFacets();
		if (facets != null) {
			int typeID = 2;
			// now add all child facets
			Iterator facetIter = facets.iterator();
			while (facetIter.hasNext()) {
				Facet facet = (Facet) facetIter.next();
				NavigationTreeNode fNode = new NavigationTreeNode(new UiFacet(facet), pFcNode.getID(), ++mNextFacetID,
						typeID);
				pFcNode.add(fNode);
				addChildFacetsToTree(fNode);
			}
		}
		// The JTree is replaced here, so the old selection is gone and is rebuilt below from
		// names.
		addTreeToFrame(false); // no expanded nodes to retain
		validate(); //show tree in updated state
		// reattempt to restore selection
		int oldPathCount = oldSelectionPath.getPathCount();
		int newPathCount = newSelectionPath.getPathCount();
		if (oldPathCount > newPathCount) {
			DefaultMutableTreeNode parentNode = pFcNode;
			for (int i = newPathCount; i < oldPathCount; i++) {
				int childCount = parentNode.getChildCount();
				if (childCount > 0) {
					Object oldComponent = oldSelectionPath.getPathComponent(i);
					String oldName = oldComponent.toString();
					for (int j = 0; j < parentNode.getChildCount(); j++) {
						DefaultMutableTreeNode childNode = (DefaultMutableTreeNode) parentNode.getChildAt(j);
						String newName = childNode.toString();
						if (oldName.equals(newName)) {
							parentNode = childNode;
							newSelectionPath = new TreePath(childNode.getPath());
						}
					}
				} else {
					// Stops descending once the current node has no children.
					break;
				}
			}
		}
		mTree.setSelectionPath(newSelectionPath);
	}

	public void deleteFolder() {
		NavigationTreeNode node = (NavigationTreeNode) mTree.getLastSelectedPathComponent();
		int nodeTypeID = node != null ? node.getTypeID() : 0;
		String typeName = NavigationTreeNode.getNodeTypeName(nodeTypeID);
		TreePath nodeTreepath = mTree.getSelectionPath(); // the selection and its full path
		// The parent path is captured before removal, for use when the parent ends up with no
		// children.
		TreePath parentNodeTreepath = nodeTreepath != null ? nodeTreepath.getParentPath() : null;
		String errorTitle = "Error in Deleting " + typeName;
		if (node == null) {

			showWarning(errorTitle, "Please select a node");
		} else {
			Object nodeInfo = node.getUserObject(); // displayed name
			String name = nodeInfo.toString();
			// Nodes that the tree treats as roots can be neither deleted nor renamed.
			if (mTree.isRootNode(node)) {
				showWarning(errorTitle, "You cannot delete " + name);
			} else {
				// make sure user really wants to do this
				int option = JOptionPane.showOptionDialog(NavigationFrame.getInstance(), "Are you sure you want to delete "
						+ node.toString() + " and all of its children?", Resources.get("CONFIRM_DELETE_TITLE"),
						JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE, WizardKit.warningIcon(), new String[] {
								"Yes", "No" }, "Yes");
				// Index 0 is the "Yes" option. Closing the dialog returns a different value, so
				// nothing is deleted.
				if (option == 0) // yes
				{
					NavigationTreeNode parentNode = (NavigationTreeNode) node.getParent();
					int childIndex = parentNode.getIndex(node);
					DefaultTreeModel treeModel = (DefaultTreeModel) mTree.getModel();
					// This runs before the node is detached because removeFromDB walks getParent,
					// which returns null once the node is out of the model.
					removeFromDB(node);
					treeModel.removeNodeFromParent(node);
					// now select the parent or sibling node, not the "deleted" node
					int childCount = parentNode.getChildCount();
					TreePath nextSelectionPath;
					// Selection falls back to the parent only when no siblings remain.
					if (childCount <= 0) {
						nextSelectionPath = parentNodeTreepath;
					} else {
						DefaultMutableTreeNode newSelection;
						// The next sibling moves into the removed index. If the removed node was
						// last, the new last child is chosen instead. For example, removing index
						// 2 of 3 leaves 2 children, so index 1 is selected.
						if (childCount > childIndex) {
							newSelection = (DefaultMutableTreeNode) parentNode.getChildAt(childIndex);
						} else {
							newSelection = (DefaultMutableTreeNode) parentNode.getChildAt(childCount - 1);
						}
						nextSelectionPath = new TreePath(newSelection.getPath());
					}
					mTree.setSelectionPath(nextSelectionPath);
				}
			}
		}
	}

	public void removeFromDB(NavigationTreeNode pNode) {
		NavigationTreeNode parentNode = (NavigationTreeNode) pNode.getParent();
		UiFacetContainer uiFc = null;
		// Only type 2 and 3 nodes change data here. Each facet is detached from its owner, and the
		// owning container is flagged dirty.
		int typeID = pNode.getTypeID();
		if (typeID != 1) {
			if (typeID == 2 || typeID == 3) {
				// remove the facet from its parent and the taxonomy
				UiFacet uiFacet = (UiFacet) pNode.getUserObject();
				Facet facet = uiFacet.getFacet();
				int parentTypeID = parentNode.getTypeID();
				// For a nested facet, the facet is removed from its parent facet's subfacets. The
				// container is then found by walking up to the nearest type 1 ancestor.
				if (parentTypeID == 2 || parentTypeID == 3) {
					// get parent facet
					UiFacet parentUiFacet = (UiFacet) parentNode.getUserObject();
					parentUiFacet.getFacet().removeSubfacet(facet);
					// get taxonomy for this facet
					do {
						// The walk starts above the parent facet, since that node has already been
						// checked.
						parentNode = (NavigationTreeNode) parentNode.getParent();
					} while (parentNode != null && parentNode.getTypeID() != 1);
					if (parentNode != null) {
						uiFc = (UiFacetContainer) parentNode.getUserObject();
					}
				} else if (parentTypeID == 1) {
					// A top-level facet is removed directly from its container.
					uiFc = (UiFacetContainer) parentNode.getUserObject();
					uiFc.removeFacet(facet);
				}
				uiFc.setIsDirty(true);
			}
		}
	}

	public void renameFolder() {
		NavigationTreeNode node = (NavigationTreeNode) mTree.getLastSelectedPathComponent();
		int nodeTypeID = node != null ? node.getTypeID() : 0;
		String typeName = NavigationTreeNode.getNodeTypeName(nodeTypeID);
		String errorTitle = "Error in Renaming " + typeName;
		if (node == null) {
			showWarning(errorTitle, "You must select a node");
		} else {
			Object nodeInfo = node.getUserObject(); //the folder name
			String name = nodeInfo.toString();
			if (mTree.isRootNode(node)) {
				showWarning(errorTitle, "You cannot rename " + name);
			} else {
				// Prompt for a folder name.
				JFrame frame = (JFrame) GUIKit.getWindow(this);
				final JDialog renameDialog = new JDialog(frame, "Rename " + typeName, true);
				renameDialog.setSize(350, 100);
				renameDialog.setLocation(200, 200);
				WLabel label = new WLabel("New " + typeName + " Name:");
				JTextField nameField = new JTextField(15);
				JButton renameButton = new JButton("Rename " + typeName);
				JButton cancelButton = new JButton(Resources.get("BUTTON_CANCEL"));
				// One renamer serves both the Rename button and Enter in the field.
				FolderRenamer folderRenamer = new FolderRenamer(renameDialog, nameField, node);
				// change display of facet name to just contain the name, no path name, if it's a facet
				String nodeName = node.toString();
				// Strips a trailing parenthesised part so only the bare name is offered for
				// editing. For "Red (x)", '(' is at index 4; backing off the space gives 3, so the
				// field shows "Red". This assumes a space before the parenthesis.
				int leftParenIndex = nodeName.lastIndexOf('(');
				String displayName = nodeName;
				if (leftParenIndex >= 0) // if -1, default to full name
				{
					leftParenIndex--; // back off for space
					displayName = nodeName.substring(0, leftParenIndex);
				}
				nameField.setText(displayName);
				renameButton.addActionListener(folderRenamer);
				nameField.addActionListener(folderRenamer);
				cancelButton.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent pEvent)
					{
						renameDialog.dispose();
					}
				});
				JPanel newNamePanel = new JPanel();
				newNamePanel.add(label);
				newNamePanel.add(nameField);
				JPanel buttonPanel = new JPanel();
				buttonPanel.add(renameButton);
				buttonPanel.add(cancelButton);
				Container contentPane = renameDialog.getContentPane();
				contentPane.setLayout(new BorderLayout());
				contentPane.add(newNamePanel, BorderLayout.CENTER);
				contentPane.add(buttonPanel, BorderLayout.SOUTH);
				renameDialog.setVisible(true);

			}
		}
	}

	public void addTreeToFrame(boolean pRetainExpanded) {
		ArrayList expandedIds = new ArrayList();
		// Expansion is remembered by node ID, because the rows and paths of the old JTree do not
		// carry over to the new one.
		if (pRetainExpanded && mTree != null) {
			int rowCount = mTree.getRowCount();
			for (int i = 0; i < rowCount; i++) {
				if (mTree.isExpanded(i)) {
					TreePath nodePath = mTree.getPathForRow(i);
					NavigationTreeNode node = (NavigationTreeNode) nodePath.getLastPathComponent();
					expandedIds.add(new Integer(node.getID()));
				}
			}
		} else {
			// Without an existing tree there is nothing to retain, so the branch below expands
			// everything.
			pRetainExpanded = false;
		}
		if (mTreeScrollPane != null) {
			// Only one scroll pane may be in the 1x1 grid, so the old one is removed first.
			remove(mTreeScrollPane);
		}
		// The nodes themselves are reused; only the model, the view and the expansion state are
		// new.
		DefaultTreeModel treeModel = new DefaultTreeModel(mTopNode);
		mTree = new NavigationTree(treeModel, this);
		// Single selection lets the edit methods rely on getLastSelectedPathComponent being the
		// one chosen node.
		mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		mTree.putClientProperty("JTree.lineStyle", "angled");
		mTree.setCellRenderer(new MyRenderer());
		mTree.setRootVisible(true);
		// The panel listens for presses so the node under the cursor is selected before a popup
		// opens.
		mTree.addMouseListener(this);
		if (pRetainExpanded) {
			// getRowCount is re-read on each pass, so rows revealed by an expansion are visited
			// later in the same loop. Nested expanded nodes are therefore restored too.
			for (int i = 0; i < mTree.getRowCount(); i++) {
				TreePath nodePath = mTree.getPathForRow(i);
				NavigationTreeNode node = (NavigationTreeNode) nodePath.getLastPathComponent();
				Integer nodeId = new Integer(node.getID());
				if (expandedIds.indexOf(nodeId) >= 0) {
					mTree.expandRow(i);
				}
			}
		} else {
			// Expanding a row adds its children after it, and the loop reaches them too, so every
			// node down to the leaves ends up expanded.
			for (int i = 0; i < mTree.getRowCount(); i++) {
				mTree.expandRow(i);
			}
		}
		mTreeScrollPane = new JScrollPane(mTree);
		add(mTreeScrollPane);

	}

	/**
	 * Check if <b>new</b> node name is valid for the proposed parent node. <br>
	 */
	public boolean isNameOK(NavigationTreeNode pParentNode, int pTypeID, String pName, StringBuffer pMsgBuffer) {
		boolean healthy = true;
		String typeName = NavigationTreeNode.getNodeTypeName(pTypeID);
		// Only the blank check trims. FolderMaker passes a trimmed name, but FolderRenamer passes
		// the raw field text.
		if (pName == null || pName.trim().equals("")) {
			pMsgBuffer.append(Resources.get("BLANK_NAME_ERROR", new String[] { typeName }));
			healthy = false;
		} else {
			Enumeration children = pParentNode.children();
			while (children.hasMoreElements()) {
				NavigationTreeNode childNode = (NavigationTreeNode) children.nextElement();
				String childName = childNode.toString();
				// Duplicates are matched case-insensitively against every child's display text.
				// Adding "red" beside "Red" is refused, and renaming a node to its own name fails
				// because the node is one of its parent's children.
				if (childName.equalsIgnoreCase(pName)) {
					pMsgBuffer.append("A " + typeName + " with the name '" + pName + " already exists.\n");
					healthy = false;
					break;
				}
			}
		}
		return healthy;
	}

	public void setSelectedNode(NavigationTreeNode pNode) {
		if (pNode != null) {
			TreePath nodePath = new TreePath(pNode.getPath());
			// The message text is appended to the caller's buffer, which is shown as the warning
			// body.
			if (nodePath != null) {
				mTree.setSelectionPath(nodePath);
			}
		}
	}

	public NavigationTreeNode getSelectedNode() {
		NavigationTreeNode node = null;
		// A side effect: with no selection, the root row is selected, so this returns the root
		// rather than null whenever the tree has rows.
		if (mTree.getSelectionPath() == null) {
			mTree.setSelectionRow(0);
		}
		TreePath path = mTree.getSelectionPath();
		node = (NavigationTreeNode) (path != null ? path.getLastPathComponent() : null);
		return node;
	}

	@Override
	public void mouseEntered(MouseEvent pMouseEvent) {
	}

	@Override
	public void mouseExited(MouseEvent pMouseEvent) {
	}

	@Override
	public void mouseClicked(MouseEvent pMouseEvent) {
	}

	@Override
	public void mousePressed(MouseEvent pMouseEvent) {
		Point point = pMouseEvent.getPoint();
		// The closest path is used, so a press beside a label still selects the nearest row.
		TreePath selectedPath = mTree.getClosestPathForLocation(point.x, point.y);
		if (selectedPath != null) {
			mTree.setSelectionPath(selectedPath);
		}
		// Both pressed and released are checked because Swing platforms differ in which of the two
		// events is the popup trigger.
		if (pMouseEvent.isPopupTrigger()) {
			doPopupMenu(pMouseEvent);
		}
	}

	@Override
	public void mouseReleased(MouseEvent pMouseEvent) {
		if (pMouseEvent.isPopupTrigger()) {
			doPopupMenu(pMouseEvent);
		}
	}

	public void doPopupMenu(MouseEvent pMouseEvent) {
		NavigationTreeNode selectedNode = getSelectedNode();
		// Double clicks get no menu.
		if (pMouseEvent.isPopupTrigger() && selectedNode != null && pMouseEvent.getClickCount() != 2) {
			JPopupMenu popup = new JPopupMenu();
			int nodeTypeID = selectedNode.getTypeID();
			int childTypeID = nodeTypeID;
			if (selectedNode == mTaxonomiesNode) {
				// the top node only offers a menu while Ctrl is held down
				int modifiers = pMouseEvent.getModifiersEx();
				// Without Ctrl held, the root shows no menu at all.
				if ((modifiers & MouseEvent.CTRL_DOWN_MASK) == 0) {
					return;
				}
				childTypeID = 1;
			} else if (nodeTypeID == 1) {
				childTypeID = 2;
			} else if (nodeTypeID == 2) {
				childTypeID = 3;
			}
			String nodeTypeName = NavigationTreeNode.getNodeTypeName(nodeTypeID);
			String childTypeName = NavigationTreeNode.getNodeTypeName(childTypeID);

			// create menu items
			Action newFolderAction = new AbstractAction("Add " + childTypeName) {
				private static final long serialVersionUID = 8100L;

				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					try {
						addFolder();
					} catch (Exception ex) {
						Kit.handleProgramException(ex);
					}
				}
			};
			Action renameFolderAction = new AbstractAction("Rename " + nodeTypeName) {
				private static final long serialVersionUID = 8100L;

				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					try {
						renameFolder();
					} catch (Exception ex) {
						Kit.handleProgramException(ex);
					}
				}
			};
			Action deleteFolderAction = new AbstractAction("Delete " + nodeTypeName) {
				private static final long serialVersionUID = 8100L;

				@Override
				public void actionPerformed(ActionEvent actionEvent) {
					try {
						deleteFolder();
					} catch (Exception ex) {
						Kit.handleProgramException(ex);
					}
				}
			};
			// Nodes built or added here get positive counter IDs, while the root has -9, so the
			// test below separates the root from all other nodes.
			int nodeID = selectedNode.getID();
			int nodeType = selectedNode.getTypeID();

			//add menu items
			popup.add(newFolderAction);
			if (nodeID > 0 && nodeType != 1) //no rename or delete options for the root or taxonomy groups
			{
				popup.add(renameFolderAction);
				popup.add(deleteFolderAction);

			}
			//show the popup menu
			popup.show(pMouseEvent.getComponent(), pMouseEvent.getX() + 10, pMouseEvent.getY() + 10);
		}
	}

	/**
	 * Add a node to the tree.
	 */
	protected NavigationTreeNode addTreeNode(Object pLabel, NavigationTreeNode pParentNode, int pNewNodeID, int pTypeID) {
		int parentNodeID = pParentNode.getID();
		NavigationTreeNode newNode = new NavigationTreeNode(pLabel, parentNodeID, pNewNodeID, pTypeID);
		DefaultTreeModel treeModel = (DefaultTreeModel) mTree.getModel();
		// Inserting through the model appends the node as the last child and notifies the view,
		// which a plain add would not do.
		treeModel.insertNodeInto(newNode, pParentNode, pParentNode.getChildCount());
		// Make sure the user can see the new node.
		mTree.scrollPathToVisible(new TreePath(newNode.getPath()));
		return newNode;
	}

	private FacetContainer createTaxonomyGroup(String pGroupName) {
		FacetContainer newTaxonomyGroup = null;
		try {
			// The new container is persisted at once. A save failure is reported but not thrown,
			// and the caller goes on.
			FacetContainer newFacetContainer = new FacetContainerImpl(pGroupName);
			NavigationUtil.saveFacetContainerDefinition(newFacetContainer);
		} catch (NavigationException ex) {
			Kit.handleProgramException(ex);
		}
		return newTaxonomyGroup;
	}

	//---------------------------------------------

	// Renderer that sets the font, icon and tooltip of each tree cell by node type
	class MyRenderer extends DefaultTreeCellRenderer {
		private static final long serialVersionUID = 8100L;
		ImageIcon mTopIcon = WizardKit.navigationIcon();
		ImageIcon mTaxonomyGroupIcon = WizardKit.taxonomyGroupIcon();
		ImageIcon mTaxonomyIcon = WizardKit.facetIcon();
		/**
		 * Taxonomies and facets share the facet icon, so only tooltips tell types 2 and 3 apart.
		 */
		ImageIcon mFacetIcon = WizardKit.facetIcon();

		public MyRenderer() {
		}

		@Override
		public Component getTreeCellRendererComponent(JTree pTree, Object pValue, boolean pSelected, boolean pExpanded,
				boolean pLeaf, int pRow, boolean pHasFocus) {
			Component component = super.getTreeCellRendererComponent(pTree, pValue, pSelected, pExpanded, pLeaf, pRow,
					pHasFocus);

			component.setFont(Kit.PLAIN_FONT_12);
			NavigationTreeNode node = (NavigationTreeNode) pValue;
			int nodeID = node.getID();
			int typeID = node.getTypeID();
			// The root is matched by ID, and every other node by type.
			if (nodeID == TAXONOMIES_NODE_ID) {
				setIcon(mTopIcon);
			} else if (typeID == 1) {
				setIcon(mTaxonomyGroupIcon);
				setToolTipText("Application");
			} else if (typeID == 2) {
				setIcon(mTaxonomyIcon);
				setToolTipText("Root Facet of Taxonomy");
			} else if (typeID == 3) {
				setIcon(mFacetIcon);
				setToolTipText("Facet");
			}
			// The super call has already picked this cell's default icon, so this change to the
			// leaf icon takes effect from the next cell rendered.
			setLeafIcon(getClosedIcon());
			return component;
		}
	}

	//---------------------------------------------

	// ---------------------------------------------
	// Instance variables
	// ---------------------------------------------

	private NavigationTree mTree;
	private JScrollPane mTreeScrollPane;
	/**
	 * mTopNode is the model root used by every rebuild. mDefaultGroupNode is where addTaxonomy
	 * puts a taxonomy when no group is selected.
	 */
	private NavigationTreeNode mTopNode, mDefaultGroupNode;
	private NavigationTreeNode mTaxonomiesNode;
	/**
	 * Used only for new type 1 groups created by FolderMaker. Pre-incremented, so the first new
	 * group gets 10000001.
	 */
	private int mNextTaxonomyID = 10000000;
	/**
	 * Used for every node loaded from the service and for new facets. Starting ten million above
	 * the taxonomy counter keeps the two ID ranges apart.
	 */
	private int mNextFacetID = 20000000;

	/* ==================================================================================== *
	 * Utilities for 'New Folder' and 'Rename Folder' dialogs
	 * ==================================================================================== */
	// ---- inner class for creating a new folder ----
	class FolderMaker implements ActionListener {
		JTextField mFolderField;
		JDialog mParentDialog;
		NavigationTreeNode mParentNode;
		boolean mSelectNewNode;

		public FolderMaker(JDialog pParentDialog, JTextField pFolderField, NavigationTreeNode pParentNode,
				boolean pSelectNewNode) {
			mFolderField = pFolderField;
			mParentNode = pParentNode;
			mParentDialog = pParentDialog;
			mSelectNewNode = pSelectNewNode;
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			try {
				// capture necessary info from dialog
				TreePath parentNodeTreepath = mTree.getSelectionPath();
				int parentTypeID = mParentNode.getTypeID();
				int childTypeID = parentTypeID;
				if (mParentNode == mTaxonomiesNode) {
					childTypeID = 1;
				} else if (parentTypeID == 1) {
					childTypeID = 2;
				} else if (parentTypeID == 2) {
					childTypeID = 3;
				}
				String typeName = NavigationTreeNode.getNodeTypeName(childTypeID);
				String name = mFolderField.getText();
				StringBuffer msgBuffer = new StringBuffer();
				// The trimmed text is both validated and stored as the new node's name.
				name = name.trim();
				// Check name - not "", no duplicates
				if (isNameOK(mParentNode, childTypeID, name, msgBuffer)) // checks for valid text and against duplicates
				{
					// generate next ID for this node and add the node to the tree
					// IDs must be positive
					int newFolderID;
					// Facet types draw from the facet counter, and groups from the taxonomy
					// counter.
					if (childTypeID == 2 || childTypeID == 3) {
						newFolderID = ++mNextFacetID;
					} else {
						newFolderID = ++mNextTaxonomyID;
					}
					// Guards against the counter wrapping: one step past Integer.MAX_VALUE gives a
					// negative value, and then nothing is created and the dialog stays open.
					if (newFolderID > 0) {
						Object nodeObject = name;
						// Also create the corresponding navigation object and add it to local structures
						if (childTypeID == 1) {
							try {
								// The group is saved before its node is added. On failure the
								// error is reported and the dialog stays open with no node.
								UiFacetContainer newFacetContainer = new UiFacetContainer(name);
								// persist
								NavigationUtil.saveFacetContainerDefinition(newFacetContainer.getFacetContainer());
								nodeObject = newFacetContainer;
							} catch (NavigationException ex) {
								Kit.handleProgramException(ex);
								return;
							}
						} else if (childTypeID == 2 || childTypeID == 3) {
							// identify the correct parent facet container in order to add this new facet
							UiFacetContainer uiFc = null;
							UiFacet uiFacet = new UiFacet(name);
							// A taxonomy under a group goes straight into that container's
							// top-level facets.
							if (parentTypeID == 1) {
								uiFc = (UiFacetContainer) mParentNode.getUserObject();
								uiFc.addFacet(uiFacet.getFacet());
							} else if (parentTypeID == 2 || parentTypeID == 3) {
								//walk upwards until a taxonomy group node is encountered
								NavigationTreeNode parentNode = mParentNode;
								// For a nested facet, the walk finds the owning container to flag
								// dirty, and the facet is attached as a subfacet of the selected
								// parent facet.
								do {
									parentNode = (NavigationTreeNode) parentNode.getParent();
								} while (parentNode != null && parentNode.getTypeID() != 1);
								// should always find a facet container for this facet 
								if (parentNode != null && parentNode.getTypeID() == 1) {
									uiFc = (UiFacetContainer) parentNode.getUserObject();
									// add this new one to the parent
									UiFacet parentUiFacet = (UiFacet) mParentNode.getUserObject();
									parentUiFacet.getFacet().addSubfacet(uiFacet.getFacet());
									uiFc.setIsDirty(true);
								}
							}
							// Without a container nothing is added and the dialog stays open.
							if (uiFc == null) {
								// for some reason we were unable to add it to a parent
								return;
							}
							nodeObject = uiFacet;
						}
						// add the new taxonomy, facet, or facet value to navigation tree
						NavigationTreeNode newNode = addTreeNode(nodeObject, mParentNode, newFolderID, childTypeID);
						mParentDialog.dispose();

						// Be sure to select the new node.
						mTree.setSelectionPath(mSelectNewNode ? new TreePath(newNode.getPath()) : parentNodeTreepath);
						validate();
					} // if next folder ID is still positive
				} else {
					// The dialog stays open after the warning so the name can be corrected.
					showWarning("Invalid " + typeName + " Name", msgBuffer.toString());
				}
			} catch (Exception ex) {
				// Any other failure is reported and leaves the dialog open.
				Kit.handleProgramException(ex);
			}
		} // actionPerformed()
	}

	class FolderRenamer implements ActionListener {
		NavigationTreeNode mNode;
		JDialog mParentDialog;
		JTextField mFolderField;

		public FolderRenamer(JDialog pParentDialog, JTextField pFolderField, NavigationTreeNode pNode) {
			mParentDialog = pParentDialog;
			mFolderField = pFolderField;
			mNode = pNode;
		}

		@Override
		public void actionPerformed(ActionEvent pEvent) {
			try {
				StringBuffer msgBuffer = new StringBuffer();
				String newName = mFolderField.getText();
				int typeID = mNode.getTypeID();
				// Validated against the node's siblings under its own parent, using the untrimmed
				// text.
				if (isNameOK((NavigationTreeNode) mNode.getParent(), typeID, newName, msgBuffer)) {
					if (typeID != 1) {
						if (typeID == 2 || typeID == 3) {
							Facet facet = ((UiFacet) mNode.getUserObject()).getFacet();
							// Both the facet name and its DESCRIPTION setting are set to the new
							// text.
							facet.setName(newName);
							facet.setSetting("DESCRIPTION", newName);
							EasyFacetSetupPanel easySetupPanel = EasyFacetSetupPanel.getInstance();
							// Keeps an open easy setup panel showing the same name.
							if (easySetupPanel != null && easySetupPanel.isVisible()) {
								easySetupPanel.getSettings().setName(newName);
							}
							FacetPanel.getInstance().setIsDirty(true);
						}
					}
					mParentDialog.dispose();
					// nodeChanged makes the tree repaint the node, whose toString now returns the
					// new name.
					NavigationTopPanel.getInstance().nodeNameChanged();
					DefaultTreeModel treeModel = (DefaultTreeModel) mTree.getModel();
					treeModel.nodeChanged(mNode);
					validate();
				} else {
					showWarning("Invalid Folder", msgBuffer.toString());
				}
			} catch (Exception ex) {
				Kit.handleProgramException(ex);
			}
		}
	}
}
