package com.renrevia.workbench.language.ontology;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusPanel;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.beans.PropertyVetoException;

import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTree;
import javax.swing.WindowConstants;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Concept double tree frame containing 2 trees:
 *	left: ancestors and right: descendants
 */
public class ConceptDoubleTreeFrame
extends JInternalFrame {
	// Parent tree
	private ConceptTree mParentTree; 
	// Child tree
	private ConceptTree mChildTree;

	/**
	 * Constructor.
	 * @param pConceptName the concept name which will be the selected node
	 * of the double tree
	 */
	public ConceptDoubleTreeFrame(
			String pConceptName)
	throws Exception {
		setTitle(Resources.get("CONCEPTS_FRAME_TITLE"));
		setFrameIcon(GUIKit.icon("CONCEPT_TREE_SMALL"));
		setResizable(true);
		setClosable(true);
		setMaximizable(true);
		setIconifiable(true);
		setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		// The parent tree is built without leaves and the child tree with them; the two boolean
		// flags of ConceptTreeModel are not otherwise described here, so keep them as they are.
		mParentTree =
			new ConceptTree(this, new ConceptTreeModel(pConceptName, false, false));

		// init child tree model
		mChildTree =
			new ConceptTree(this, new ConceptTreeModel(pConceptName, true, true));

		// The child tree renders every node with the concept icon, while the parent tree shows
		// open or closed folder icons depending on expansion.
		mParentTree.setCellRenderer(new ConceptTreeCellRenderer(false));
		mChildTree.setCellRenderer(new ConceptTreeCellRenderer(true));

		// Keep ordinary clicks on a row from toggling its expansion
		mChildTree.setToggleClickCount(100);

		// Make sure nodes select properly
		mChildTree.addMouseListener(new TreeClickListener(mChildTree));
		// Both trees get a click listener; the parent tree keeps Swing's default toggle click
		// count.
		mParentTree.addMouseListener(new TreeClickListener(mParentTree));

		/*
		 * When a user expands a node on the child tree, the corresponding
		 * node in the parent tree should be selected since you cannot
		 * expand a node in a tree without selecting it.
		 */
		mChildTree.addTreeWillExpandListener(
			new TreeWillExpandListener() {
				// Vetoes nothing; it only mirrors the expansion into the parent tree's selection.
				public void treeWillExpand(TreeExpansionEvent e)
				throws ExpandVetoException {
					// The clicked on node
					ConceptNode expanding_node = (ConceptNode)e.getPath().getLastPathComponent();

					// The child model's upward path plus the expanding node gives the matching
					// path in the parent tree, e.g. [Root, A] plus B becomes [Root, A, B].
					TreePath upward_path =
						((ConceptTreeModel)mChildTree.getModel()).getUpwardPath();

					upward_path = upward_path.pathByAddingChild(expanding_node);
					// Selecting in the parent tree fires fill_tree2_listener, which reloads the
					// child tree from the new path.
					mParentTree.setSelectionPath(upward_path);

					revalidate();
				}

				public void treeWillCollapse(TreeExpansionEvent e)
				throws ExpandVetoException {
				}
			});

		// If a user selects any node in the upward side, the selected node's
		// remaining children go into the downward side.
		TreeSelectionListener fill_tree2_listener =
			new TreeSelectionListener() {
				// Reads the tree's current selection path rather than the event's path, so with
				// several paths selected the lead path drives the reload; a cleared selection
				// leaves the child tree as it is.
				public void valueChanged(TreeSelectionEvent e) {
					LEKSKit.STATUS.clear();

					TreePath tree_path = mParentTree.getSelectionPath();

					if (tree_path != null) {
						try {
							LoadChildTreeModel task = new LoadChildTreeModel(
								LEKSKit.STATUS, mChildTree, tree_path);

							task.go();
						} catch (Exception ex) {
							Kit.handleProgramException(ex);
						}
					}
				}
			};

		// The listener must be registered before the initial selection below, so that selection
		// fills the child tree.
		mParentTree.addTreeSelectionListener(fill_tree2_listener);

		boolean selectedNode = false;

		// Falls back to the first row when no name is given or the concept is not found in the
		// parent model.
		if (pConceptName != null) {
			TreePath treePath =
				((ConceptTreeModel)mParentTree.getModel())
				.getPathForConcept(pConceptName);

			if (treePath != null) {
				mParentTree.setSelectionPath(treePath);
				selectedNode = true;
			}
		}
		// Row 0 is the parent tree's first visible row; selecting it still triggers a child tree
		// load.
		if (!selectedNode) {
			mParentTree.setSelectionRow(0);
		}

		// Allow discontiguous selection in both trees
		mParentTree.getSelectionModel().
			setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		mChildTree.getSelectionModel().
			setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);

		mParentTree.setShowsRootHandles(true);
		mChildTree.setShowsRootHandles(true);

		JScrollPane tree_scrollpane = new JScrollPane(mParentTree);
		JScrollPane tree_scrollpane2 = new JScrollPane(mChildTree);

		JPanel left_column = new JPanel();

		GridBagLayout left_gridbag = new GridBagLayout();
		GridBagConstraints left_constraints = new GridBagConstraints();

		left_column.setLayout(left_gridbag);
		left_constraints.weightx = 1.0;
		left_constraints.weighty = 1.0;
		left_constraints.fill = GridBagConstraints.BOTH;
		left_constraints.gridy = 1;
		left_constraints.gridx = 0;
		left_constraints.gridwidth = 3;

		left_gridbag.setConstraints(tree_scrollpane, left_constraints);
		left_column.add(tree_scrollpane);

		JPanel right_column = new JPanel();

		GridBagLayout right_gridbag = new GridBagLayout();
		GridBagConstraints right_constraints = new GridBagConstraints();

		right_column.setLayout(right_gridbag);
		right_constraints.weightx = 1.0;
		right_constraints.weighty = 1.0;
		right_constraints.fill = GridBagConstraints.BOTH;
		right_constraints.gridx = 0;
		right_constraints.gridy = 1;
		right_constraints.gridwidth = 3;

		right_gridbag.setConstraints(tree_scrollpane2, right_constraints);
		right_column.add(tree_scrollpane2);

		JSplitPane splitpane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
				left_column, right_column);

		splitpane.setContinuousLayout(true);
		// Divider starts at 60% of the width; extra space after resizing is split equally between
		// the two trees.
		splitpane.setDividerLocation(0.6);
		splitpane.setResizeWeight(0.5);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(splitpane, BorderLayout.CENTER);

		// pack computes a preferred size, but createFrame later overrides it with
		// LEKSKit.FRAME_SIZE.
		pack();

		// Keep the frame's title bar from being moved above the desktop
		addComponentListener(new ComponentAdapter() {
			public void componentMoved(ComponentEvent pEvent) {
				// Only the top edge is clamped; the frame may still be dragged past the left,
				// right or bottom edges.
				Point location = getLocation();

				if (location.y < 0) {
					location.y = 0;
					setLocation(location);
				}
			}
		});
	}

	/**
	 * Get the parent tree
	 */
	public JTree getParentTree() {
		return mParentTree;
	}

	/**
	 * Set the parent's tree model
	 * @param pParentTreeModel the parent's tree model
	 */
	public void setParentTreeModel(TreeModel pParentTreeModel) {
		// A null model is ignored rather than cleared, so the tree keeps its current model.
		if (mParentTree != null && pParentTreeModel != null) {
			mParentTree.setModel(pParentTreeModel);
		}
	}

	/**
	 * Get the parent's tree model
	 * @return parent's tree model
	 */
	public TreeModel getParentTreeModel() {
		return mParentTree != null ? mParentTree.getModel() : null;
	}

	/**
	 * Set the child's tree model
	 * @param pChildTreeModel child' tree model
	 */
	public void setChildTreeModel(TreeModel pChildTreeModel) {
		if (mChildTree != null && pChildTreeModel != null) {
			mChildTree.setModel(pChildTreeModel);
		}
	}

	/**
	 * Get the child's tree model
	 * @return the child's tree model
	 */
	public TreeModel getChildTreeModel() {
		return mChildTree != null ? mChildTree.getModel() : null;
	}

	/**
	 * Reset the models of both the child and parent trees
	 */
	protected void resetModels() throws Exception {
		mParentTree.resetModels();
		mChildTree.resetModels();

		mParentTree.revalidate(); 
		mChildTree.revalidate();
	}
	
	/**
	 * Reset the tree model of the child tree
	 */
	public void refreshChildTree() throws Exception { 
		// Rebuilds the model from the same root and leaf setting so the tree reloads its data;
		// expansion state of the old model is not carried over.
		ConceptTreeModel oldChildTreeModel = (ConceptTreeModel) mChildTree.getModel();
		ConceptNode childTreeRoot = (ConceptNode) oldChildTreeModel.getRoot();
		
		mChildTree.setModel(
			new ConceptTreeModel(
				new TreePath(childTreeRoot), 
				oldChildTreeModel.getShowLeaves()));
		
		validate();
	}

	/**
	 * Reset the tree models of both the parent and child trees
	 */
	public void refreshTree() throws Exception { 
		// Assumes both trees still hold ConceptTreeModel instances; any other model set through
		// the setters causes a ClassCastException here.
		ConceptTreeModel oldParentTreeModel = (ConceptTreeModel) mParentTree.getModel();
		ConceptNode parentTreeRoot = (ConceptNode) oldParentTreeModel.getRoot();
		
		mParentTree.setModel(
			new ConceptTreeModel(
				new TreePath(parentTreeRoot), 
				oldParentTreeModel.getShowLeaves()));
		
		ConceptTreeModel oldChildTreeModel =
			(ConceptTreeModel) mChildTree.getModel();
		
		ConceptNode childTreeRoot =
			(ConceptNode) oldChildTreeModel.getRoot();
		
		mChildTree.setModel(
			new ConceptTreeModel(
				new TreePath(childTreeRoot), 
				oldChildTreeModel.getShowLeaves()));
		
		validate();
	}

	/**
	 * Create a double concept frame tree which contains:
	 * - Parent tree which contains the concept's ancestors
	 * - Child tree which contains the concept's descendants
	 * @param pConceptName the concept name
	 */
	public static void createFrame(String pConceptName) throws Exception {
		// Only one concept double tree frame is reused: the first one found gets the concept added
		// and is brought to the front.
		Kit.assureUser();

		JInternalFrame[] openFrames = LEKSKit.DESKTOP.getAllFrames();

		if (openFrames != null) {
			for (int i = 0; i < openFrames.length; ++i) {
				JInternalFrame frame = openFrames[i];

				if (frame instanceof ConceptDoubleTreeFrame) {
					try {
						if (pConceptName != null) {
							ConceptDoubleTreeFrame treeFrame = (ConceptDoubleTreeFrame)frame;
							ConceptTreeModel treeModel =
								(ConceptTreeModel)treeFrame.getParentTreeModel();

							// The concept is added as a root of the existing parent model before
							// refreshTree rebuilds it, so the new model starts from that root.
							TreePath conceptPath = treeModel.addRootConcept(pConceptName);
							treeFrame.refreshTree();

							if (conceptPath != null) {
								treeFrame.getParentTree().setSelectionPath(conceptPath);
								treeFrame.revalidate();
							}
						}

						// Restores an iconified frame; a vetoed de-iconify is ignored and the
						// frame is still brought to front.
						frame.setIcon(false);					
					} catch (PropertyVetoException e) {}

					frame.toFront();

					return;
				}
			}
		}

		// No frame open yet: build a new one in a status task
		StatusTask task = new StatusTask(LEKSKit.STATUS) {
			
			// Built inside a StatusTask so the loading message appears while the constructor loads
			// both trees.
			public void task() {
				try {
					LEKSKit.STATUS.set(Resources.get("CONCEPTS_STATUS_LOADING"));
					
					ConceptDoubleTreeFrame frame =
						new ConceptDoubleTreeFrame(pConceptName);

					// Must be added to the desktop before centering, since centering uses the
					// frame's placement on the desktop.
					LEKSKit.DESKTOP.add(frame);
					frame.setSize(LEKSKit.FRAME_SIZE);
					LEKSKit.center(frame);
					frame.setVisible(true);

					LEKSKit.STATUS.set(Resources.get("CONCEPTS_STATUS_FINISHED_LOADING"));

				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}

		};

		task.go();
	}

	/**
	 * Concept tree cell renderer.
	 */
	public class ConceptTreeCellRenderer
	extends DefaultTreeCellRenderer {
		// Should we use the icon or the open/closed icon?
		boolean mUseIcon = false;

		/**
		 * Constructor.
		 * @param pUseIcon should we use the regular concept icon for the tree?
		 */
		public ConceptTreeCellRenderer(boolean pUseIcon) {
			mUseIcon = pUseIcon;
		}

		public Component getTreeCellRendererComponent(JTree pTree,
				Object pValue, boolean pSelected, boolean pExpanded,
				boolean pLeaf, int pRow, boolean pHasFocus) {

			// Needed because DefaultTreeCellRenderer is not opaque by default, so the background
			// set below would not be painted.
			setOpaque(true);

			if (mUseIcon) {
				setIcon(GUIKit.icon("CONCEPT_SMALL"));
			} else {
				setIcon(pExpanded ? getOpenIcon() : getClosedIcon());
			}

			if (pSelected) {
				Color bg_selection = new Color(10, 36, 106);
				setBackground(bg_selection);
				setForeground(Color.white);
			} else {
				setForeground(getTextNonSelectionColor());
				setBackground(getBackgroundNonSelectionColor());
			}

			// pValue must be non-null; a null value throws here.
			setText(pValue.toString());

			return this;
		}
	}

	/**
	 * Used to load models with a status window.
	 */
	class LoadChildTreeModel
	extends StatusTask {
		// The tree to load
		ConceptTree mChildTree;
		// The path to fill the tree with
		TreePath mTreePath;

		/**
		 * Constructor.
		 * @param pStatusPanel status panel
		 * @param pChildTree child tree
		 * @param pTreePath treepath to fill into the tree
		 */
		public LoadChildTreeModel(
				StatusPanel pStatusPanel,
				ConceptTree pChildTree,
				TreePath pTreePath) {
			// The false flag is passed to StatusTask unchanged; its meaning is defined by
			// StatusTask.
			super(pStatusPanel, false);

			mChildTree = pChildTree;
			mTreePath = pTreePath;
		}

		/**
		 * The wait cursor goes on the grandparent of the status panel; if the model build throws,
		 * the default cursor is not restored.
		 */
		public void task() {
			// Display waiting cursor
			LEKSKit.STATUS.getParent().getParent().
				setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			LEKSKit.STATUS.set(Resources.get("CONCEPTS_STATUS_LOADING_SELECTED"));

			// Build child trees
			ConceptTreeModel treeModel = new ConceptTreeModel(mTreePath, true);
			mChildTree.setModel(treeModel);

			// Clean up
			System.gc();
			LEKSKit.STATUS.clear();

			// Display default cursor
			LEKSKit.STATUS.getParent().getParent().
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
		}
	}
}
