package com.renrevia.workbench.navigation;

import com.renrevia.infra.Execution;
import com.renrevia.navigate.FacetContainer;
import com.renrevia.navigate.NavigationException;
import com.renrevia.navigate.NavigationService;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.navigation.easy.EasyFacetSetupPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.prefs.Preferences;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * This class shows the UI panel responsible for the Facet field of
 * the Facet containe that is currently expanded in the tree top 
 * panel. It will show an easy-facet-setup panel with a minimal set of properties
 * by default, or a panel with all properties and options to enable editing
 * of all settings. Which panel is shown depends on the user's
 * advanced setup preference.
 */
public class FacetPanel extends JPanel
{
	/**
	 * Fixed serialization version; changing it makes previously serialized instances unreadable.
	 */
	private static final long serialVersionUID = 8100L;

	// used by static methods and inner classes
	private static FacetPanel sFacetPanel;

	private boolean mShowAdvancedSetup;

	private EasyFacetSetupPanel mEasySetupPanel;
	private AdvancedFacetSetupPanel mAdvancedSetupPanel;

	private JScrollPane mEasySetupScrollPane;

	/*
	 * Save/cancel buttons.
	 */
	private JButton mSaveButton;
	private JButton mCancelButton;
	
	/*
	 * Current facet's facet container.
	 */
	private UiFacetContainer mUiFacetContainer;

	/*
	 * UiFacet instance that will be changed in this tab.
	 */
	private UiFacet mUiFacet;

	private Preferences mPrefs;

	/**
	 * Returns the singleton FacetPanel.
	 */
	public static FacetPanel getInstance()
	{
		if (sFacetPanel == null)
		{
			sFacetPanel = new FacetPanel();
		}
		return sFacetPanel;
	}

	/**
	 * Constructor for the FacetPanel.
	 */
	public FacetPanel()
	{
		super();

		// The latest constructed panel becomes the one getInstance returns.
		sFacetPanel = this;

		// get preferences
		mPrefs = Preferences.userNodeForPackage(NavigationFrame.class);
		// The user preference decides which setup panel is visible; it defaults to the easy panel.
		mShowAdvancedSetup = mPrefs.getBoolean("NAV_SHOW_ADVANCED_SETUP", false);

		// easy facet setup panel will have scroll bars
		mEasySetupScrollPane = new JScrollPane(new JPanel());
		// Exactly one of the two setup panels is visible at a time, chosen by mShowAdvancedSetup.
		mEasySetupScrollPane.setVisible(!mShowAdvancedSetup);
		mEasySetupScrollPane.getVerticalScrollBar().setUnitIncrement(10);
		mEasySetupScrollPane.getHorizontalScrollBar().setUnitIncrement(10);

		// advanced setup panel
		mAdvancedSetupPanel = new AdvancedFacetSetupPanel(this);
		mAdvancedSetupPanel.setVisible(mShowAdvancedSetup);

		mSaveButton = new JButton("Save");
		mSaveButton.setEnabled(false);
		mSaveButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent pEvent)
			{
				save();
			}
		});

		mCancelButton = new JButton("Cancel");
		mCancelButton.setEnabled(false);
		mCancelButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent pEvent)
			{
				if (LEKSKit.confirmed(FacetPanel.this, 
					Resources.get("NAVIGATION_CONFIRM_CANCEL_MSG"), 
					Resources.get("NAVIGATION_CONFIRM_CANCEL_TITLE"), 
					null))
				{
					reset();
				}
			}
		});

		JPanel buttonPanel = new JPanel();
		buttonPanel.add(mSaveButton);
		buttonPanel.add(new JLabel("   "));
		buttonPanel.add(mCancelButton);

		// layout main panel
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		setLayout(gridBag);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		// gridy starts as GridBagConstraints.RELATIVE (-1), so the three increments place the
		// components in rows 0, 1 and 2.
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.weighty = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints(mEasySetupScrollPane, constraints);
		add(mEasySetupScrollPane);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.weighty = 1;
		constraints.insets = new Insets(5, 0, 0, 0);
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints(mAdvancedSetupPanel, constraints);
		add(mAdvancedSetupPanel);

		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1;
		constraints.weighty = 0;
		constraints.anchor = GridBagConstraints.SOUTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(buttonPanel, constraints);
		add(buttonPanel);
	}

	/**
	 * Get/set the facet to be shown in this tab.
	 *
	 * @param pUiFacet The facet
	 * @see #getUiFacet
	 */
	public void setUiFacet(UiFacet pUiFacet)
	{
		mUiFacet = pUiFacet;
		mUiFacetContainer = null;
		// The owning container is taken from the tree selection, not from the facet, and it stays
		// null unless a facet-level node is selected.
		NavigationTreeNode selectedNode = NavigationTopPanel.getInstance().getNode();
		if (selectedNode != null)
		{
			// now select the top-most facet container for this facet
			// (type 2 and 3 are facet-level nodes, type 1 is a facet container)
			int nodeTypeID = selectedNode.getTypeID();
			if (nodeTypeID == 2 ||
			    nodeTypeID == 3)
			{
				NavigationTreeNode parentNode = selectedNode;
				// The walk starts at the parent, so the selected node itself is never treated as
				// the container.
				do
				{
					parentNode = (NavigationTreeNode)parentNode.getParent();
				} while (parentNode != null && parentNode.getTypeID() != 1);
				
				if (parentNode != null)
				{
					mUiFacetContainer = (UiFacetContainer)parentNode.getUserObject();
				}
			}
		}

		// set the facet into the appropriate panel
		if (mShowAdvancedSetup)
		{
			mAdvancedSetupPanel.setUiFacet(pUiFacet);
			mAdvancedSetupPanel.setVisible(true);
		}
		else
		{
			// A new easy panel is built for each facet instead of reusing the old one.
			mEasySetupPanel = new EasyFacetSetupPanel(this);
			mEasySetupPanel.setUiFacet(pUiFacet);
			mEasySetupScrollPane.getViewport().setView(mEasySetupPanel);
			mEasySetupScrollPane.setVisible(true);
		}

		// Layout is refreshed after swapping panels, and the buttons are then set from the
		// container's dirty state.
		refresh();
		validateControls();
	}

	public UiFacet getUiFacet()
	{
		// if easy setup is being shown, get best-guess facet
		// object from it instead of the one passed into this panel
		if (!mShowAdvancedSetup && mEasySetupPanel != null)
		{
			// Replaces the stored facet with the one built from the easy panel's current fields.
			mUiFacet = mEasySetupPanel.getUiFacet();
		}
		
		return mUiFacet;
	}

	public void facetNameChanged()
	{
		// if advanced panel is visible, tell it that the facet name has
		// changed so it will auto-update the facet's label if necessary
		if (mAdvancedSetupPanel != null &&
		    mAdvancedSetupPanel.isVisible())
		{
			// Passing the facet again lets the advanced panel pick up the new name.
			mAdvancedSetupPanel.setUiFacet(mUiFacet);
		}
	}

	/**
	 * Set whether the advanced facet setup panel should be shown.
	 *
	 * @param pShowAdvancedSetup True to show the advanced facet setup panel
	 */
	public void setShowAdvancedSetup(boolean pShowAdvancedSetup)
	{
		mShowAdvancedSetup = pShowAdvancedSetup;

		// pass the uiFacet from the previous panel to the newly visible one
		if (mShowAdvancedSetup && 
			mEasySetupScrollPane.isVisible())
		{
			// show advanced panel
			mEasySetupScrollPane.setVisible(false);
			// Passes null when no easy panel has been created yet.
			mUiFacet = mEasySetupPanel != null ? mEasySetupPanel.getUiFacet() : null;
			mAdvancedSetupPanel.setUiFacet(mUiFacet);
			mAdvancedSetupPanel.setVisible(true);
		}
		else if (!mShowAdvancedSetup && 
				 mAdvancedSetupPanel.isVisible())
		{
			// show easy panel
			mAdvancedSetupPanel.setVisible(false);
			mEasySetupPanel = new EasyFacetSetupPanel(this);
			mEasySetupScrollPane.getViewport().setView(mEasySetupPanel);
			// The view is installed before the facet is set on the new easy panel.
			mEasySetupPanel.setUiFacet(mUiFacet);
			mEasySetupScrollPane.setVisible(true);
		}
		refresh();
	}

	/**
	 * Called by the facet setup panels to signal that controls should be 
	 * validated, based on whether settings have changed.
	 */
	public void validateControls()
	{
		// enable or disable buttons
		mSaveButton.setEnabled(isDirty());
		// Save and Cancel are always enabled or disabled together, following the dirty state.
		mCancelButton.setEnabled(isDirty());
	}

	public FacetContainer getFacetContainer()
	{
		return mUiFacetContainer != null ? mUiFacetContainer.getFacetContainer() : null;
	}

	public void setIsDirty(boolean pIsDirty)
	{
		// With no owning container, the dirty flag is dropped and both buttons are disabled.
		if (mUiFacetContainer != null)
		{
			mUiFacetContainer.setIsDirty(pIsDirty);
			mSaveButton.setEnabled(pIsDirty);
			mCancelButton.setEnabled(pIsDirty);
		}
		else
		{
			mSaveButton.setEnabled(false);
			mCancelButton.setEnabled(false);
		}
	}

	public boolean isDirty()
	{
		return (mUiFacetContainer != null) ? mUiFacetContainer.isDirty() : false;
	}

	public void save()
	{
		if (mUiFacetContainer != null)
		{
			if (!mShowAdvancedSetup)
			{
				try
				{
					// Building the facet from the easy panel validates the input. Any exception
					// aborts the save and leaves the dirty state unchanged.
					mEasySetupPanel.getUiFacet();
				}
				catch (Exception ex)
				{
					JFrame frame = (JFrame)GUIKit.getWindow(this);
					JOptionPane.showMessageDialog(
						frame, 
						Resources.get("CP_SAVE_FACET_FAILED_MSG", new String[] { ex.getMessage() }), 
						Resources.get("CP_SAVE_FACET_FAILED_TITLE"), 
						JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			// The container is saved as a whole, not only this facet.
			mUiFacetContainer.save();
			mSaveButton.setEnabled(false);
			mCancelButton.setEnabled(false);
		}
	}

	public void reset()
	{
		if (mUiFacetContainer != null)
		{
			try
			{
				// reload the facet container from metadata repository
				NavigationService ns = Execution.context().navigation();
				FacetContainer changedFc = mUiFacetContainer.getFacetContainer();
				if (changedFc != null)
				{
					// Reloads the stored definition by name, discarding unsaved edits.
					FacetContainer fc = ns.getFacetContainerDefinition(changedFc.getName());
					mUiFacetContainer.setFacetContainer(fc);
				}

				// get the facet container group (type 1) that owns this facet
				NavigationTopPanel topPanel = NavigationTopPanel.getInstance();
				NavigationTreeNode fcNode = null;
				NavigationTreeNode selectedNode = topPanel.getNode();
				NavigationTreeNode treeNode = selectedNode;
				// Unlike setUiFacet, this walk includes the selected node itself.
				while (treeNode != null && treeNode.getTypeID() != 1)
					treeNode = (NavigationTreeNode)treeNode.getParent();

				// if facet container group exists, reset its panels
				if (treeNode != null && treeNode.getTypeID() == 1)
				{
					fcNode = treeNode;
					NavigationTreePanel treePanel = topPanel.getTreePanel();
					treePanel.resetTaxonomyGroup(fcNode);
				}
			}
			catch (NavigationException ex)
			{
				Kit.handleProgramException(ex);
			}
		}
		// The buttons are disabled even when no container is set or the reload failed.
		mSaveButton.setEnabled(false);
		mCancelButton.setEnabled(false);
	}

	public void refresh()
	{
		// Forces a new layout after the visible setup panel changes.
		invalidate();
		validate();
		repaint();
	}
}
