/*
 * Builds the navigation frame's main panel: a split pane with the navigation tree on the left and,
 * on the right, a header with the selected node's name and a New Taxonomy button, one of three
 * body panels, and a progress and launch strip. setNode is the entry point when the current node
 * changes: it may first ask whether to save pending facet edits, then records the node and starts
 * a background thread that runs the UI update on the Swing event thread. That update picks the
 * body panel from the node's type ID. The header text is taken from the tree's current selection,
 * not from the stored node.
 */
package com.renrevia.workbench.navigation;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.LaunchPanel;
import com.renrevia.workbench.gui.ProgressPanel;
import com.renrevia.workbench.wizard.WizardKit;

import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

/**
 * Top level panel for the navigation frame. Encapsulates several subpanels.
 */

public class NavigationTopPanel extends JPanel
	{
	private static final long serialVersionUID = 8100L;
	/**
	 * Holds the most recently constructed instance; it stays null until the constructor has run.
	 */
	private static NavigationTopPanel sNavigationTopPanel;
	//
	private NavigationTreeNode mNode;
	private JLabel mFolderNameLabel;
	/**
	 * Its left side is the tree panel and its right side is the header, body and status column
	 * built in the constructor.
	 */
	private JSplitPane mHorizontalSplitPane;
	private NavigationTreePanel mTreePanel;
	/**
	 * This is the instance returned by FacetPanel.getInstance(), not a panel created here.
	 */
	private FacetPanel mFacetPanel;
	private FacetContainerPanel mFacetContainerPanel;
	private ProgressPanel mProgressPanel;
	private LaunchPanel mLaunchPanel;
	/**
	 * Empty panel shown when the node is neither a container node nor a facet or subfacet node, or
	 * when no node has been shown yet.
	 */
	private JPanel mDefaultBodyPanel;
	private boolean mShowAdvancedSetup;

	private JButton mNewTaxonomyButton;
	/**
	 * Accessor for the singleton instance.
	 */
	public static NavigationTopPanel getInstance()
		{
		return sNavigationTopPanel;
		}

	/**
	 * Constructor
	 */
	public NavigationTopPanel()
		{
		// Assigned first, so getInstance returns this panel even while the rest of the constructor
		// is still running.
		sNavigationTopPanel = this;

		mTreePanel = new NavigationTreePanel();
		mTreePanel.setPreferredSize(new Dimension(200, 1000));
		mFacetPanel = FacetPanel.getInstance();
		mFacetContainerPanel = new FacetContainerPanel();
		mDefaultBodyPanel = new JPanel();

		// The label starts with whatever the tree selection gives at this point, or a single space
		// if nothing is selected.
		mFolderNameLabel = new JLabel(getFolderName());
		mFolderNameLabel.setFont(Kit.BOLD_FONT_14);
		mNewTaxonomyButton = new JButton("New Taxonomy");
		
		
		
		mNewTaxonomyButton.addActionListener(new ActionListener() 
				{
				  public void actionPerformed(ActionEvent e) { createNewTaxonomy(); }
				});

		
		mProgressPanel = new ProgressPanel(true);
		mLaunchPanel = new LaunchPanel("NAVIGATION_SETUP_PERMISSION");

		// Build the lower panel
		GridBagLayout gridbag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		JPanel bottomPanel = new JPanel();
		bottomPanel.setLayout(gridbag);

		// The progress panel takes all the spare width (weightx 1), which pushes the launch panel
		// to the east edge of the bottom strip.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weighty = 0.0;
		constraints.weightx = 1.0;
		constraints.insets = new Insets(2, 1, 0, 2);
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.WEST;
		gridbag.setConstraints(mProgressPanel, constraints);
		bottomPanel.add(mProgressPanel);

		constraints.gridx++;
		constraints.weightx = 0.0;
		constraints.insets = new Insets(2, 10, 0, 2);
		constraints.anchor = GridBagConstraints.EAST;
		gridbag.setConstraints(mLaunchPanel, constraints);
		bottomPanel.add(mLaunchPanel);

		JPanel rightHeaderPanel = new JPanel();
		GridBagLayout gridbag3 = new GridBagLayout();
		GridBagConstraints constraints3 = new GridBagConstraints();
		rightHeaderPanel.setLayout(gridbag3);
		
		constraints3.gridwidth = 1;
		constraints3.gridx = 0;
		constraints3.gridy = 0;
		constraints3.weightx = 1.0;
		constraints3.weighty = 0.0;
		constraints3.fill = GridBagConstraints.HORIZONTAL;
		constraints3.anchor = GridBagConstraints.NORTHWEST;		
		gridbag3.setConstraints(mFolderNameLabel, constraints3);
		rightHeaderPanel.add(mFolderNameLabel);
		
		// The button is not stretched (fill NONE, weightx 0), so the label keeps the spare width
		// of the header row.
		constraints3.weightx = 0.0;
		constraints3.weighty = 0.0;
		constraints3.fill = GridBagConstraints.NONE;
		constraints3.anchor = GridBagConstraints.NORTHEAST;
		constraints3.insets = new Insets(2, 0, 2, 5);
		gridbag3.setConstraints(mNewTaxonomyButton, constraints3);
		rightHeaderPanel.add(mNewTaxonomyButton);
		
		// Build the right panel
		JPanel rightPanel = new JPanel();
		GridBagLayout gridbag2 = new GridBagLayout();
		GridBagConstraints constraints2 = new GridBagConstraints();
		rightPanel.setLayout(gridbag2);
		
		constraints2.insets = new Insets(2, 5, 0, 0);
		constraints2.gridwidth = 1;
		constraints2.gridx = 0;
		constraints2.gridy = 0;
		constraints2.weightx = 1.0;
		constraints2.weighty = 0.0;
		constraints2.fill = GridBagConstraints.HORIZONTAL;
		constraints2.anchor = GridBagConstraints.NORTH;
		
		gridbag2.setConstraints(rightHeaderPanel, constraints2);
		rightPanel.add(rightHeaderPanel);
		
		constraints2.insets = new Insets(0, 0, 0, 0);
		constraints2.gridwidth = 1;
		constraints2.gridx = 0;
		constraints2.gridy++;
		constraints2.weightx = 1.0;
		constraints2.weighty = 5.0;
		constraints2.fill = GridBagConstraints.BOTH;
		constraints2.anchor = GridBagConstraints.NORTHWEST;
		// This panel and the next two share the same rows setup with weighty 5. A hidden component
		// takes no space in GridBagLayout, and setNode leaves only one of them visible, so that
		// one fills the body area.
		gridbag2.setConstraints(mFacetContainerPanel, constraints2);
		rightPanel.add(mFacetContainerPanel);

		constraints2.insets = new Insets(0, 0, 0, 0);
		constraints2.gridwidth = 1;
		constraints2.gridx = 0;
		constraints2.gridy++;
		constraints2.weightx = 1.0;
		constraints2.weighty = 5.0;
		constraints2.fill = GridBagConstraints.BOTH;
		constraints2.anchor = GridBagConstraints.NORTHWEST;
		gridbag2.setConstraints(mFacetPanel, constraints2);
		rightPanel.add(mFacetPanel);

		constraints2.insets = new Insets(0, 0, 0, 0);
		constraints2.gridwidth = 1;
		constraints2.gridx = 0;
		constraints2.gridy++;
		constraints2.weightx = 1.0;
		constraints2.weighty = 5.0;
		constraints2.fill = GridBagConstraints.BOTH;
		constraints2.anchor = GridBagConstraints.NORTHWEST;
		gridbag2.setConstraints(mDefaultBodyPanel, constraints2);
		rightPanel.add(mDefaultBodyPanel);

		constraints2.insets = new Insets(0, 5, 5, 5);
		constraints2.gridwidth = 1;
		constraints2.gridx = 0;
		constraints2.gridy++;
		constraints2.weightx = 1.0;
		// weighty 0 keeps the status strip at its preferred height at the bottom, with all extra
		// height going to the body rows above it.
		constraints2.weighty = 0.0;
		constraints2.fill = GridBagConstraints.HORIZONTAL;
		constraints2.anchor = GridBagConstraints.SOUTHWEST;
		gridbag2.setConstraints(bottomPanel, constraints2);
		rightPanel.add(bottomPanel);

		// Build the main layout
		mHorizontalSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, mTreePanel, rightPanel);

		GridBagLayout gridbag1 = new GridBagLayout();
		GridBagConstraints constraints1 = new GridBagConstraints();
		setLayout(gridbag1);

		constraints1.gridwidth = 1;
		constraints1.gridx = 0;
		constraints1.gridy = 0;
		constraints1.weightx = 1.0;
		constraints1.weighty = 1.0;
		constraints1.fill = GridBagConstraints.BOTH;
		constraints1.anchor = GridBagConstraints.NORTH;
		gridbag1.setConstraints(mHorizontalSplitPane, constraints1);
		add(mHorizontalSplitPane);

		// Starting state before any node is set: only the default body is shown.
		mDefaultBodyPanel.setVisible(true);
		mFacetContainerPanel.setVisible(false);
		mFacetPanel.setVisible(false);

		}

	/**
	 * Accessor
	 */
	public NavigationTreePanel getTreePanel()
		{
		return mTreePanel;
		}

	/**
	 * Accessor
	 */
	public ProgressPanel getProgressPanel()
		{
		return mProgressPanel;
		}

	/**
	 * Accessor
	 */
	public LaunchPanel getLaunchPanel()
		{
		return mLaunchPanel;
		}

	/**
	 * Accessor
	 */
	public NavigationTreeNode getNode()
		{
		return mNode;
		}

	/**
	 * Return the taxonomy group node associated with the given node. If the given node is the
	 * taxonomy group node, it's returned.
	 * 
	 */
	private NavigationTreeNode getFacetContainerNode(NavigationTreeNode pNode)
		{
		// Walks up the parent chain until it meets a node of type 1 or runs out of parents. For a
		// subfacet (3) under a facet (2) under a type 1 node, it returns that type 1 node. It
		// returns null for a null argument or for a node with no type 1 ancestor.
		NavigationTreeNode fcNode = null;
		NavigationTreeNode treeNode;
		for (treeNode = pNode;
			treeNode != null && treeNode.getTypeID() != 1;
			treeNode = (NavigationTreeNode) treeNode.getParent())
			;

		if (treeNode != null && treeNode.getTypeID() == 1)
			{
			fcNode = treeNode;
			}

		return fcNode;
		}

	/**
	 * Assigns node, and refresh panel.
	 * 
	 */
	public void setNode(NavigationTreeNode pNode)
		{
		// Check for the special case where the user was editing the set of field values for a
		// facet
		
		if (mNode != null && mFacetPanel.isDirty())
			{
			mFacetPanel.getUiFacet();
			if (pNode != null)
				{
				// A prompt is shown only when the old node has a type 1 ancestor and either the
				// new node lies under a different one, or the move is from inside that group to a
				// type 1 node. Moving between facets of the same group keeps the edits pending
				// without asking.
				NavigationTreeNode oldFcNode = getFacetContainerNode(mNode);
				NavigationTreeNode newFcNode = getFacetContainerNode(pNode);
				if (oldFcNode != null
					&& (oldFcNode != newFcNode
						|| (mNode.getTypeID() != 1 && pNode.getTypeID() == 1)))
					{
					int choice =
						JOptionPane.showOptionDialog(
							NavigationFrame.getInstance(),
							"The Taxonomy Group '"
								+ oldFcNode
								+ "' has changed since last save.\n\n"
								+ "Do you want to save or discard the changes?\n",
							"Confirm Save",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							WizardKit.warningIcon(),
							new String[] { "Save Changes", "Discard Changes" },
							"Save Changes");
					// Index 0 is the first button, "Save Changes". Any other result, including
					// closing the dialog, resets the facet panel and drops the edits.
					if (choice == 0)
						{
						mFacetPanel.save();
						}
					else
						{
						mFacetPanel.reset();
						}
					}// if facet container was changed
				}// if a new node is given
			}//  if facet field panel isDirty() 


		// The node is stored before the background work, which captures it so a later call
		// cannot change what this update shows.
		mNode = pNode;

		// A null node is stored but nothing is shown for it; the panels keep their current
		// content.
		if (mNode != null)
			{
			// Block user input and show busy indicator
			try
				{
				SwingUtilities.invokeLater(new Runnable()
					{
					public void run()
						{
						Container window = NavigationFrame.getInstance().getContentPane();
						window.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						}
					});

				} 
			catch (Exception ex)
				{
				Kit.handleProgramException(ex);
				}

			// This status text stays in place until the update below has run and clears it.
			mProgressPanel.setStatus("Loading node data...");

			final NavigationTreeNode displayNode = pNode;

			// Display data from project model
			Runnable doWaitStatus = new Runnable()
				{
				public void run()
					{
					setFolderNameLabel(getFolderName());

					int folderType = displayNode.getTypeID();

					// All three body panels are hidden first, so exactly one is visible after the
					// branch below.
					mDefaultBodyPanel.setVisible(false);
					mFacetContainerPanel.setVisible(false);
					mFacetPanel.setVisible(false);

					// A type 1 node with ID -9 is not cast to UiFacetContainer and falls through
					// to the default body.
					if (folderType == 1 && displayNode.getID() != -9)
						{
						// Facet container
						UiFacetContainer uifc = (UiFacetContainer) displayNode.getUserObject();
						mFacetContainerPanel.setFacetContainer(uifc.getFacetContainer());
						mFacetContainerPanel.setVisible(true);
						}
					else if (folderType == 2 || folderType == 3)
						{
						// Facet or subfacet
						UiFacet uiFacet = (UiFacet) displayNode.getUserObject();
						mFacetPanel.setUiFacet(uiFacet);
						mFacetPanel.setVisible(true);
						}
					else
						{
						// Default body
						mDefaultBodyPanel.setVisible(true);
						}

					// Re-runs layout after the visibility changes, then lets the frame update its
					// menu for this node before the status text is cleared.
					validate();
					NavigationFrame.getInstance().validateMenu(displayNode);
					mProgressPanel.clear();
					}
				};

			Thread appThread = new Thread()
				{
				public void run()
					{
					try
						{
						Container contentPane =
							NavigationFrame.getInstance().getContentPane();
						contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
						// invokeAndWait blocks this worker thread until the update has run on the
						// event thread, so the wait cursor stays up for the whole update. Any
						// exception is printed, and the cursor is then not reset.
						SwingUtilities.invokeAndWait(doWaitStatus);
						contentPane.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						} 
					catch (Exception ex)
						{
						ex.printStackTrace();
						}
					}
				};

			appThread.start();
			}
		}

	/**
	 * Panel feedback from facet panel
	 * 
	 */
	public void nodeNameChanged()
		{
		// With no current node this does nothing. The facet panel is told about the name change
		// only while it is the visible body.
		if (mNode != null)
			{
			setFolderNameLabel(getFolderName());

			if (mFacetPanel != null && mFacetPanel.isVisible())
				{
				mFacetPanel.facetNameChanged();
				}
			}
		}

	/**
	 * Prompts the user to save the taxonomy group if the facet panel has unsaved changes.
	 * 
	 */
	public void promptToSaveIfDirty()
		{
		// The prompt appears only when the facet panel is dirty and the current node has a type 1
		// ancestor. Unlike setNode, choosing "Discard Changes" or closing the dialog leaves the
		// panel untouched.
		if (mNode != null && mFacetPanel.isDirty())
			{
			NavigationTreeNode fcNode = getFacetContainerNode(mNode);
			if (fcNode != null)
				{
				UiFacet uiFacet = mFacetPanel.getUiFacet();
				// A null UiFacet skips the prompt even though the panel reports unsaved changes.
				if (uiFacet != null)
					{
					uiFacet.getFacet();

					int choice =
						JOptionPane.showOptionDialog(
							NavigationFrame.getInstance(),
							"The Taxonomy Group '"
								+ fcNode
								+ "' has changed since last save.\n\n"
								+ "Do you want to save or discard the changes?\n",
							"Confirm Save",
							JOptionPane.YES_NO_OPTION,
							JOptionPane.QUESTION_MESSAGE,
							WizardKit.warningIcon(),
							new String[] { "Save Changes", "Discard Changes" },
							"Save Changes");
					if (choice == 0)
						{
						mFacetPanel.save();
						}
					}
				}
			}
		}

	/**
	 * Return the node name, used on folder label
	 */
	public String getFolderName()
		{
		// A single space is returned when there is no tree or no selection, which keeps the label
		// from collapsing to zero height.
		String folderName = " ";

		if (mTreePanel != null)
			{
			NavigationTree tree = mTreePanel.getTree();
			if (tree != null)
				{
				NavigationTreeNode node =
					(NavigationTreeNode) tree.getLastSelectedPathComponent();
				if (node != null)
					{
					int typeID = node.getTypeID();

					switch (typeID)
						{
						// Types 1 and 3 are shown as the name from
						// NavigationTreeNode.getNodeTypeName, then ": ", then the node label. A
						// type 2 node labelled "Color" gives "Taxonomy -- Top Facet: Color". Any
						// other type shows the bare label.
						case 1 :
						case 3 :
							{
							String typeName = NavigationTreeNode.getNodeTypeName(typeID);
							folderName = typeName + ": " + getLabelForNode(node);
							break;
							}
						case 2 : // facet
							{
							folderName = "Taxonomy -- Top Facet: " + getLabelForNode(node);
							break;
							}
						default :
							{
							folderName = getLabelForNode(node);
							}
						}
					}// if node != null
				}
			}

		return folderName;
		}

	/**
	 * Return label for tree node.
	 */
	public String getLabelForNode(NavigationTreeNode pNode)
		{
		// Like getFolderName, a null node gives a single space rather than an empty string.
		String nodeName = " ";
		if (pNode != null)
			{
			nodeName = pNode.toString();
			}
		return nodeName;
		}

	/**
	 * Assigns label text
	 */
	public void setFolderNameLabel(String pFolderName)
		{
		mFolderNameLabel.setText(pFolderName);
		}

	/**
	 * Return for label text
	 */
	public String getFolderNameLabel()
		{
		return mFolderNameLabel.getText();
		}
	/**
	 * Called when the user presses the New Taxonomy button
	 */
	private void createNewTaxonomy()
	{
	// Adding the taxonomy is left entirely to the tree panel; this panel does not refresh itself
	// here.
	mTreePanel.addTaxonomy();
	}
	
	/**
	 * Propagates flag to FacetPanel.
	 */
	public void setShowAdvancedSetup(boolean pShowAdvancedSetup)
		{
		// Only the facet panel receives the flag; the mShowAdvancedSetup field of this class is
		// not updated.
		mFacetPanel.setShowAdvancedSetup(pShowAdvancedSetup);
		}
	} //class NavigationTopPanel
