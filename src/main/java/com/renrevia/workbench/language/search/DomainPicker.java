/*
 * Shows the chosen domains as a read-only, comma-separated field, with a Set button that opens an
 * internal frame of check boxes grouped under layer headings. Each press of Set reads the search
 * type from SearchFrame to decide which layers to list. It then records the names of the ticked
 * boxes, removes the old frame from the desktop, builds a new one and re-ticks boxes whose names
 * still appear. The outer mItemList is then pointed at the new frame's boxes, so adjustDisplay,
 * clear and getSelectedItems all read the latest frame. Ticking any box refreshes the field, and
 * getSelectedItems hides the frame and maps ticked names back to Domain objects.
 */
package com.renrevia.workbench.language.search;

import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.userdata.find.FindExpression;
import com.renrevia.userdata.find.FindFactory;
import com.renrevia.userdata.find.Operator;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteArea;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryUtilities;
import com.renrevia.workbench.language.DisplayTypes;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.StringKit;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JInternalFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

public class DomainPicker extends JPanel
{
	// Constants for types of searches
	protected static int ALL_DOMAINS = 0;
	/**
	 * These values pick the layers DomainFrame lists: CONCEPT_DOMAINS lists only the CONCEPT
	 * layer, NON_CONCEPT_DOMAINS lists BASE, INDUSTRY and COMPANY, and ALL_DOMAINS lists all four.
	 */
	protected static int CONCEPT_DOMAINS = 1;
	protected static int NON_CONCEPT_DOMAINS = 2;

	// Domain "name" for the "no domains" domain
	private static final String NO_CONCEPTS_DOMAIN = "No Concepts";

	// Set button used to set domains
	private JButton mSetButton = new JButton(Resources.get("FIND_SET_LABEL"));

	// Field used to display selected domains
	private CutAndPasteArea mField = new CutAndPasteArea();

	// Check boxes of the domains shown in the picker
	private List mItemList = new ArrayList();

	// Domain layer picker window
	private DomainFrame mDomainFrame = null;

	/**
	 * Constructor does Swing stuff.
	 */
	public DomainPicker() throws Exception
	{
		mSetButton.setMargin(new Insets(0, 0, 0, 0));

		JMenuBar menubar = new JMenuBar();
		menubar.setMargin(new Insets(0, 0, 0, 0));
		menubar.setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));

		menubar.add(mSetButton);

		mField.setFont(Kit.PLAIN_FONT_12);
		mField.setEditable(false);
		mField.setOpaque(false);
		// Borrows a fresh text field's border so the read-only area looks like an input field.
		mField.setBorder(new JTextField().getBorder());

		setLayout(new BorderLayout());
		add(mField, BorderLayout.CENTER);
		add(menubar, BorderLayout.EAST);

		// Make sure we start with a clean slate
		adjustDisplay();

		// Set button starts the picker
		mSetButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				try
				{
					// Determine which types of find items to display
					int searchType = SearchFrame.getInstance().getSearchType();
					// CONCEPT and CLUSTER searches show concept domains only, GENERAL shows every
					// layer, and any other search type shows only the non-concept layers.
					int domainTypes = ALL_DOMAINS;
					if (searchType == DisplayTypes.CONCEPT
							|| searchType == DisplayTypes.CLUSTER)
					{
						domainTypes = CONCEPT_DOMAINS;
					}
					else if (searchType == DisplayTypes.GENERAL)
					{
						domainTypes = ALL_DOMAINS;
					}
					else
					{
						domainTypes = NON_CONCEPT_DOMAINS;
					}

					// These domain names will be kept if they are still in the master list
					List selectedDomains = null;

					// On the first press there is no earlier frame, so no selections carry over.
					if (mDomainFrame != null)
					{
						// Get list of selected domains
						mDomainFrame.getItemList();
						// mItemList still holds the previous frame's boxes, assigned when that
						// frame was built.
						Iterator i = mItemList.iterator();
						while (i.hasNext())
						{
							JCheckBox item = (JCheckBox) i.next();

							if (item.isSelected())
							{
								// trim removes the leading spaces added to each box label, so bare
								// domain names are compared.
								String domainName = item.getText().trim();
								if (selectedDomains == null)
								{
									selectedDomains = new ArrayList();
								}
								selectedDomains.add(domainName);

							}
						}

						// Remove the old frame from the desktop
						LEKSKit.DESKTOP.remove(mDomainFrame);
					}

					// initializing domain definitions window
					mDomainFrame = new DomainFrame(domainTypes);
					// The frame is kept hidden while it is added and its selections are restored,
					// and is shown only afterwards.
					mDomainFrame.setVisible(false);
					LEKSKit.DESKTOP.add(mDomainFrame);

					// Restore previous selections
					mItemList = mDomainFrame.getItemList();
					// Selections are matched by name, so a domain absent from the new layer set is
					// silently dropped; adjustDisplay then rebuilds the field from the surviving
					// ticks.
					if (selectedDomains != null)
					{
						Iterator i = mItemList.iterator();
						while (i.hasNext())
						{
							JCheckBox item = (JCheckBox) i.next();
							String domainName = item.getText().trim();
							if (selectedDomains.contains(domainName))
							{
								item.setSelected(true);
							}
						}
						adjustDisplay();
					}
					else
					{
						// Nothing was ticked before, so the field is emptied to match the fresh
						// frame.
						mField.setText("");
					}

					// display new domains picker and bring it to front
					mDomainFrame.setVisible(true);
					mDomainFrame.toFront();
					// Positions the frame relative to the Set button, 200 pixels higher,
					// converting the point into desktop coordinates.
					Rectangle buttonRect = mSetButton.getBounds();
					Point framePoint = SwingUtilities.convertPoint(mSetButton, buttonRect.x
							+ buttonRect.width - 2, buttonRect.y - (200), LEKSKit.DESKTOP);
					mDomainFrame.setLocation(framePoint);
				}
				catch (Exception ex)
				{
					// A failure is reported and swallowed, which can leave the old frame removed
					// and the new one partly set up.
					Kit.handleProgramException(ex);
				}
			}
		});
	}

	/**
	 * Returns a set of the selected Domain objects, or null if none are selected.
	 */
	public Set getSelectedItems()
	{
		// Stays null until Set has been pressed at least once.
		HashSet set = null;
		if (mDomainFrame != null)
		{
			// Reading the selection also hides the picker frame as a side effect.
			mDomainFrame.setVisible(false);
			set = new HashSet();
			Iterator i = mItemList.iterator();
			while (i.hasNext())
			{
				JCheckBox item = (JCheckBox) i.next();

				if (item.isSelected())
				{
					String domainName = item.getText().trim();
					// A failed lookup is reported and that name skipped, so the set can hold fewer
					// entries than there are ticks.
					try
					{
						// Find the corresponding domain and add it to the set
						Domain domain = (Domain) DictionaryUtilities.getObjectByName(
								"DOMAIN", domainName);
						set.add(domain);
					}
					catch (Exception ex)
					{
						Kit.handleProgramException(ex);
					}
				}
			}

			// An empty result becomes null, so callers check only one case.
			if (set.size() == 0)
			{
				set = null;
			}
		}

		return set;
	}

	/**
	 * Sorts the selected domains in name order and displays them in the field.
	 */
	public void adjustDisplay()
	{
		// At construction mItemList is an empty list, so the field starts as an empty string.
		if (mItemList != null)
		{
			// Get only the selected domain names and sort them
			ArrayList selectedItems = new ArrayList();
			Iterator i = mItemList.iterator();
			while (i.hasNext())
			{
				JCheckBox item = (JCheckBox) i.next();

				if (item.isSelected())
				{
					String domainName = item.getText().trim();
					selectedItems.add(domainName);
				}
			}
			StringKit.sortIgnoringCase(selectedItems);

			// Build domain string for display
			StringBuffer sb = new StringBuffer();
			// A separator goes before every name except the first; for example, ticks "beta" and
			// "Alpha" display as "Alpha, beta".
			boolean first = true;
			Iterator selectedIterator = selectedItems.iterator();
			while (selectedIterator.hasNext())
			{
				if (first)
				{
					first = false;
				}
				else
				{
					sb.append(", ");
				}

				sb.append((String) selectedIterator.next());
			}

			// Put it on the field
			mField.setText(sb.toString());
			validate();
		}
	}

	/**
	 * Clears the display of any selections.
	 */
	public void clear()
	{
		// Only unticks the current frame's boxes; the frame itself stays as it is.
		if (mItemList != null)
		{
			Iterator i = mItemList.iterator();
			while (i.hasNext())
			{
				JCheckBox item = (JCheckBox) i.next();
				item.setSelected(false);
			}

			mField.setText("");
		}
	}

	/**
	 * Declared as an inner class so the check box listeners can call the outer adjustDisplay.
	 */
	class DomainFrame extends JInternalFrame
	{
		/**
		 * Filled by addDomainsToPanel and adopted by the outer picker as its own mItemList.
		 */
		List mItemList = new ArrayList();

		public DomainFrame(int pDomainTypes) throws Exception
		{
			// The frame is resizable, but it cannot be closed, maximized or iconified; it is
			// hidden by getSelectedItems instead.
			super(Resources.get("FIND_DOMAIN_PICKER_TITLE"), true, false, false, false);

			setFrameIcon(GUIKit.icon("DOMAIN_SMALL"));

			Container contentPane = getContentPane();

			GridBagConstraints constraints = new GridBagConstraints();
			GridBagLayout gridBag = new GridBagLayout();
			contentPane.setLayout(gridBag);

			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = (double) 1;
			constraints.weighty = (double) 1;
			constraints.gridwidth = 2;
			constraints.anchor = GridBagConstraints.NORTHWEST;
			constraints.insets = new Insets(5, 5, 0, 0);
			constraints.fill = GridBagConstraints.BOTH;

			// Add scrollable panel of domains
			JPanel domainsPanel = getDomainsPanel(pDomainTypes);
			JScrollPane domainScrollPane = new JScrollPane(domainsPanel);
			gridBag.setConstraints(domainScrollPane, constraints);
			contentPane.add(domainScrollPane);

			// pack sizes the frame to fit every box, and the height is then capped at 600 while
			// the width is kept; the scroll pane reaches the rest.
			pack();

			// Limit default size
			Dimension frameSize = getSize();
			if (frameSize.height > 600)
			{
				frameSize.height = 600;
				setSize(frameSize);
			}
		}

		/**
		 * One constraints object is shared by every addDomainsToPanel call, so gridy keeps growing
		 * and the layers stack in a single column in call order.
		 */
		private JPanel getDomainsPanel(int pDomainTypes) throws Exception
		{

			JPanel domainsPanel = new JPanel();

			// Layer Labels
			WLabel baseLabel = new WLabel(Resources.get("LAYER_BASE"));
			WLabel industryLabel = new WLabel(Resources.get("LAYER_INDUSTRY"));
			WLabel companyLabel = new WLabel(Resources.get("LAYER_COMPANY"));
			WLabel conceptLabel = new WLabel(Resources.get("CONCEPT_DOMAINS"));

			GridBagConstraints constraints = new GridBagConstraints();
			GridBagLayout gridBag = new GridBagLayout();
			domainsPanel.setLayout(gridBag);

			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.weightx = (double) 0;
			constraints.weighty = (double) 0;
			constraints.gridwidth = 1;
			constraints.insets = new Insets(2, 5, 0, 5);
			constraints.anchor = GridBagConstraints.NORTHWEST;

			// Add layer labels and domain names to GridBagLayout
			if (pDomainTypes != CONCEPT_DOMAINS)
			{
				addDomainsToPanel(domainsPanel, "BASE", baseLabel, gridBag,
						constraints);
				addDomainsToPanel(domainsPanel, "INDUSTRY",
						industryLabel, gridBag, constraints);
				addDomainsToPanel(domainsPanel, "COMPANY", companyLabel,
						gridBag, constraints);
			}

			if (pDomainTypes != NON_CONCEPT_DOMAINS)
			{
				addDomainsToPanel(domainsPanel, "CONCEPT", conceptLabel,
						gridBag, constraints);
			}

			return domainsPanel;
		}

		/**
		 * Adds a heading row with a 10-pixel top gap, then one check box row per domain, advancing
		 * gridy after each row.
		 */
		private void addDomainsToPanel(JPanel pDomainsPanel, String pDomainType, WLabel pLayerLabel,
				GridBagLayout pGridBag, GridBagConstraints pConstraints)
		{
			// Add title to panel
			pConstraints.insets = new Insets(10, 5, 0, 5);
			pGridBag.setConstraints(pLayerLabel, pConstraints);
			pDomainsPanel.add(pLayerLabel);
			pConstraints.gridy++;
			pConstraints.insets = new Insets(0, 5, 0, 5);

			try
			{
				// Get all domains of the supplied type
				FindExpression domainLayerExpr = FindFactory.atom(Domain.LAYER, Operator.EQUALS,
						pDomainType);
				Iterator domainIterator = Execution.context().domainDataService().find(
						"DOMAIN", domainLayerExpr);
				// With no iterator, only the heading is added.
				if (domainIterator != null)
				{
					List domainNameList = new ArrayList();
					while (domainIterator.hasNext())
					{
						Domain domain = (Domain) domainIterator.next();
						String domainName = domain.getName();
						// Skips names containing a dot and the "No Concepts" domain.
						if (domainName.indexOf('.') < 0 && !domainName.equals(NO_CONCEPTS_DOMAIN))
						{
							domainNameList.add(domainName);
						}
					}

					// Sort domain names in ascending order
					StringKit.sortIgnoringCase(domainNameList);

					// Add domains to panel
					Insets noInsets = new Insets(0, 0, 0, 0);
					Iterator i = domainNameList.iterator();
					while (i.hasNext())
					{
						String domainName = (String) i.next();
						// The leading spaces indent boxes under their heading; readers trim them
						// off again.
						JCheckBox checkBox = new JCheckBox("     " + domainName);

						checkBox.setMargin(noInsets);
						checkBox.addActionListener(new ActionListener()
						{
							public void actionPerformed(ActionEvent e)
							{
								adjustDisplay();
							}
						});

						pGridBag.setConstraints(checkBox, pConstraints);
						pDomainsPanel.add(checkBox);
						mItemList.add(checkBox);
						pConstraints.gridy++;
					}
				}
			}
			catch (Exception ex)
			{
				// A failed find leaves the heading plus whatever boxes were already added.
				Kit.handleProgramException(ex);
			}
		}

		protected List getItemList()
		{
			return mItemList;
		}
	}

}
