/*
 * Runs a modal dialog that adds the concept shown in a ConceptFrame to a cluster, either by
 * creating a new cluster named after that concept or by finding an existing cluster through the
 * name of a concept already in it. The dialog's content pane keeps a cancel row at the bottom and
 * swaps its centre panel as the user moves on: first the two-button choice, then
 * ExistingClusterPanel, then, when the looked-up concept belongs to several clusters,
 * ClusterChoicePanel with one radio row per cluster. Every successful path ends in
 * openClusterWithAddedConcept, which closes the dialog and opens a ClusterFrame for the chosen
 * cluster together with the parent frame's concept. Exceptions in handlers are passed to
 * Kit.handleProgramException rather than thrown.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.dictionary.ontology.userdata.ClusterData;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.infra.Execution;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.CutAndPasteField;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.ScrollablePanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.DictionaryManager;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.StringKit;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class ClusterDialog extends JDialog
{
	/**
	 * Initial centre panel, kept as a field so the existing-cluster handler can remove it when it
	 * swaps in the lookup panel.
	 */
	private JPanel mNewClusterPanel = new JPanel();
	/**
	 * The concept is read from this frame each time it is needed, not captured at construction, so
	 * it can be null when a button is pressed.
	 */
	private ConceptFrame mParentFrame;

	public ClusterDialog(final ConceptFrame pParentFrame)
	{
		// The final argument makes the dialog modal, so setVisible in createFrame blocks until
		// dispose is called.
		super(DictionaryManager.getInstance(), Resources.get("CLUSTER_DIALOG_TITLE"), true);
		mParentFrame = pParentFrame;

		JButton cancel_button = new JButton(Resources.get("BUTTON_CANCEL"));
		cancel_button.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						dispose();
					}
				}
			);

		JButton new_cluster_button = new JButton(Resources.get("CLUSTER_ADD_NEW_LABEL"));
		new_cluster_button.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						try
						{
							ConceptData concept = mParentFrame.getConcept();

							// With no concept nothing is created and the dialog simply stays open.
							if (concept != null)
							{
								// Create a new cluster
								int count = 0;
								ClusterData new_cluster;
								Domain conceptDomain = concept.getDomain();
								String conceptName = concept.getName();
								String newClusterName = conceptName;
								new_cluster = null;
								// Tries the bare concept name first, then appends 1, 2, 3 and so
								// on until a free name is found; for example, if "Tree" and
								// "Tree1" exist, the cluster is created as "Tree2". The loop only
								// ends once create returns a non-null cluster.
								do
								{									
									//lookup to ensure there is no current cluster with this name
									ClusterData existingCluster = OntologyKit.getClusterByName(newClusterName);
									if (existingCluster == null)
									{
										//if not then persist it and add concept to it
										new_cluster = (ClusterData)Execution.context().ontologyDomainDataService().create("CLUSTER", conceptDomain,
												newClusterName);
										// This disposes the dialog immediately; the name increment
										// below still runs once more but the loop then exits.
										openClusterWithAddedConcept(new_cluster);
									}
									//generate a new name to try and lookup
									newClusterName = conceptName + ++count;
								}
								while (new_cluster == null);
							}
						}
						catch (Exception ex)
						{
							Kit.handleProgramException(ex);
						}
					}
				}
			);

		JButton existing_cluster_button = new JButton(Resources.get("CLUSTER_ADD_EXISTING_LABEL"));
		existing_cluster_button.addActionListener(new ActionListener()
				{
					public void actionPerformed(ActionEvent e)
					{
						try
						{
							ExistingClusterPanel existingClusterPanel = new ExistingClusterPanel();
							// The old panel must be removed before the new one is added to the
							// same BorderLayout slot, and validate is needed so the swapped layout
							// is recomputed at the fixed 300x200 size.
							getContentPane()
									.remove(mNewClusterPanel);
							getContentPane()
									.add(existingClusterPanel, BorderLayout.CENTER);
							setSize(300, 200);
							validate();
						}
						catch (Exception ex)
						{
							Kit.handleProgramException(ex);
						}
					}
				}
			);

		// New Cluster Layout
		GridBagLayout gridbag = new GridBagLayout();
		// The two choice buttons share row 0 side by side, each stretching horizontally with equal
		// weight.
		GridBagConstraints constraints = new GridBagConstraints();
		mNewClusterPanel.setLayout(gridbag);

		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.insets = new Insets(5, 10, 5, 10);
		constraints.weightx = 1.0;
		constraints.weighty = 0;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		gridbag.setConstraints(existing_cluster_button, constraints);

		mNewClusterPanel.add(existing_cluster_button);
		constraints.gridx++;
		// Only the bottom inset differs for the second button, giving it extra space below.
		constraints.insets = new Insets(5, 10, 15, 10);
		gridbag.setConstraints(new_cluster_button, constraints);
		mNewClusterPanel.add(new_cluster_button);

		JPanel cancel_panel = new JPanel();
		cancel_panel.add(cancel_button);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(mNewClusterPanel, BorderLayout.CENTER);
		getContentPane().add(cancel_panel, BorderLayout.SOUTH);
		pack();
	}

	/**
	 * Disposes first, so the dialog closes even when nothing is opened; the concept is re-read
	 * afterwards, and a null cluster or concept means no ClusterFrame is shown.
	 */
	private void openClusterWithAddedConcept(ClusterData pCluster) throws Exception
	{
		dispose();
		ConceptData concept = mParentFrame.getConcept();
		if (pCluster != null && concept != null)
		{
			ClusterFrame.createFrame(pCluster, concept);
		}
	}

	/**
	 * Centre panel that asks for the name of a concept and opens or offers the clusters that
	 * concept belongs to.
	 */
	public class ExistingClusterPanel extends JPanel
	{
		public ExistingClusterPanel()
		{
			final CutAndPasteField conceptNameField = new CutAndPasteField(15);
			conceptNameField.requestFocus();
			Blurb blurb = new Blurb(Resources.get("CLUSTER_LOOKUP_CLUSTER_MSG"));
			WLabel conceptNameLabel = new WLabel(Resources.get("CLUSTER_CONCEPT_NAME_LABEL") + ": ");

			// Existing Cluster Panel
			JButton existing_ok_button = new JButton(Resources.get("CLUSTER_LOOKUP_CLUSTER_LABEL"));
			JPanel existing_button_panel = new JPanel();
			existing_button_panel.add(existing_ok_button);

			GridBagLayout existing_gridbag = new GridBagLayout();
			GridBagConstraints existing_constraints = new GridBagConstraints();
			setLayout(existing_gridbag);

			existing_constraints.gridx = 0;
			existing_constraints.gridy = 0;
			existing_constraints.anchor = GridBagConstraints.NORTHWEST;
			existing_constraints.weightx = 1;
			existing_constraints.weighty = 0;
			// Rows are stacked in column 0 by incrementing gridy; the blurb fills both ways so its
			// wrapped text gets room.
			existing_constraints.fill = GridBagConstraints.BOTH;
			existing_constraints.insets = new Insets(10, 10, 10, 10);
			existing_gridbag.setConstraints(blurb, existing_constraints);
			add(blurb);

			existing_constraints.insets = new Insets(0, 10, 0, 10);
			existing_constraints.gridy++;
			existing_gridbag.setConstraints(conceptNameLabel, existing_constraints);
			add(conceptNameLabel);

			existing_constraints.fill = GridBagConstraints.HORIZONTAL;
			existing_constraints.gridy++;
			existing_gridbag.setConstraints(conceptNameField, existing_constraints);
			add(conceptNameField);

			existing_constraints.anchor = GridBagConstraints.CENTER;
			existing_constraints.gridy++;
			existing_gridbag.setConstraints(existing_button_panel, existing_constraints);
			add(existing_button_panel);

			ActionListener existing_actionlistener = new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					try
					{
						// Input is trimmed and then has angle brackets removed, so " <Tree> "
						// becomes "Tree" before the lookup.
						String text = conceptNameField.getText()
								.trim();

						// scrub out illegal characters
						text = StringKit.replaceChars(text, ">", "");
						text = StringKit.replaceChars(text, "<", "");

						// An entry made only of spaces or brackets becomes empty here and gets a
						// message, leaving the panel in place for another try.
						if (text.equals(""))
						{
							JOptionPane.showMessageDialog(ClusterDialog.this, Resources.get("CLUSTER_ENTER_CONCEPT_NAME_MSG"),
									Resources.get("CLUSTER_NO_CONCEPT_NAME_TITLE"), JOptionPane.INFORMATION_MESSAGE);
							return;
						}

						ConceptData concept = OntologyKit.getConceptByName(text);
						if (concept == null)
						{
							JOptionPane.showMessageDialog(ClusterDialog.this, Resources.get("CLUSTER_CONCEPT_NOT_FOUND_MSG"),
									Resources.get("CLUSTER_CONCEPT_NOT_FOUND_TITLE"), JOptionPane.INFORMATION_MESSAGE);
							return;
						}

						// Determine if the concept belongs to a cluster
						Iterator clusterIter = concept.getClusters();
						// A null iterator is treated the same as a concept with no clusters.
						if (clusterIter == null || !clusterIter.hasNext()) // no clusters found
						{
							JOptionPane.showMessageDialog(ClusterDialog.this, Resources.get("CLUSTER_NO_CLUSTER_FOUND_MSG"),
									Resources.get("CLUSTER_NO_CLUSTER_FOUND_TITLE"), JOptionPane.INFORMATION_MESSAGE);
						}
						else
						// clusters found
						{
							// Taking the first cluster and then testing hasNext separates the
							// one-cluster case from the many-cluster case without building a list.
							ClusterData cluster = (ClusterData)clusterIter.next();
							if (!clusterIter.hasNext()) // Only one cluster found
							{
								// A single match skips the choice step and goes straight to the
								// cluster frame.
								openClusterWithAddedConcept(cluster);
							}
							else
							// Multiple clusters found
							{
								List clusterList = new ArrayList();
								// The first cluster has already been taken from the iterator, so
								// it is added by hand before the rest are drained.
								clusterList.add(cluster);
								while (clusterIter.hasNext())
								{
									clusterList.add(clusterIter.next());
								}

								ClusterChoicePanel clusterChoicePanel = new ClusterChoicePanel(clusterList);

								getContentPane()
										.remove(ExistingClusterPanel.this);
								getContentPane()
										.add(clusterChoicePanel, BorderLayout.CENTER);
								// Widens the dialog to 50 pixels less than the LEKSKit frame width
								// at a height of 300, then recentres it because the size change
								// moves its centre.
								ClusterDialog.this.setSize((int) LEKSKit.FRAME_SIZE.getWidth() - 50, 300);
								LEKSKit.center(ClusterDialog.this);
								ClusterDialog.this.validate();
							}
						}
					}
					catch (Exception ex)
					{
						Kit.handleProgramException(ex);
					}
				}
			};

			// The same listener serves the button and the Enter key in the text field, so both run
			// the lookup.
			existing_ok_button.addActionListener(existing_actionlistener);
			conceptNameField.addActionListener(existing_actionlistener);
		}
	}

	/**
	 * Builds the dialog for the given frame, centres it and shows it; because the dialog is modal,
	 * this returns only after it is disposed.
	 */
	public static void createFrame(ConceptFrame pFrame)
			throws Exception
	{
		ClusterDialog frame = new ClusterDialog(pFrame);
		Kit.center(frame);
		frame.setVisible(true);
	}

	/**
	 * Centre panel listing each candidate cluster as a selectable row with its concepts, plus a
	 * button that opens the selected one.
	 */
	public class ClusterChoicePanel extends JPanel
	{
		ScrollablePanel mClusterPanel = new ScrollablePanel();

		public ClusterChoicePanel(Collection pClusterList)
		{
			GridBagLayout gridbag = new GridBagLayout();
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.weightx = 1;
			// Each row has weighty 1, so extra height in the scrolled panel is shared equally
			// among rows.
			constraints.weighty = 1;
			constraints.gridx = 0;
			constraints.gridy = 0;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.anchor = GridBagConstraints.WEST;
			mClusterPanel.setLayout(gridbag);

			// The group lets at most one radio button be selected; none is selected at the start.
			ButtonGroup button_group = new ButtonGroup();
			// One selectable row per cluster
			for (Iterator i = pClusterList.iterator(); i.hasNext();)
			{
				ClusterData cluster = (ClusterData)i.next();
				// The entries of this collection are cast to String concept names inside
				// ConceptViewList.
				Collection clusterConcepts = cluster.getConcepts();

				// Render the cluster
				ConceptViewList list = new ConceptViewList(clusterConcepts);
				JRadioButton radio = new JRadioButton();
				button_group.add(radio);
				ClusterViewPanel view_panel = new ClusterViewPanel(cluster, radio, list);
				gridbag.setConstraints(view_panel, constraints);
				mClusterPanel.add(view_panel);
				constraints.gridy++;
			}

			Blurb blurb = new Blurb(Resources.get("CLUSTER_CHOOSE_CLUSTER_MSG"));
			JScrollPane scrollpane = new JScrollPane(mClusterPanel);
			JButton ok_button = new JButton(Resources.get("CLUSTER_ADD_SELECTED_LABEL"));
			JPanel button_panel = new JPanel();
			button_panel.add(ok_button);

			setLayout(new BorderLayout());
			add(blurb, BorderLayout.NORTH);
			add(scrollpane, BorderLayout.CENTER);
			add(button_panel, BorderLayout.SOUTH);
			setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

			ok_button.addActionListener(new ActionListener()
					{
						public void actionPerformed(ActionEvent e)
						{
							try
							{
								// Walks the rows in order and opens only the first selected
								// cluster; if no radio is selected the click does nothing and the
								// dialog stays open. The cast relies on mClusterPanel holding only
								// ClusterViewPanel rows.
								for (int i = 0; i < mClusterPanel.getComponents().length; i++)
								{
									ClusterViewPanel view_panel = (ClusterViewPanel)mClusterPanel.getComponents()[i];
									if (view_panel.isSelected())
									{
										// get cluster
										ClusterData selectedCluster = view_panel.getCluster();

										try
										{
											openClusterWithAddedConcept(selectedCluster);
										}
										catch (Exception ex)
										{
											Kit.handleProgramException(ex);
										}
										break;
									}
								}
							}
							catch (Exception ex)
							{
								Kit.handleProgramException(ex);
							}
						}
					}
				);
		}
	}

	/**
	 * One row pairing a cluster with its radio button, so the OK handler can map a selection back
	 * to its cluster.
	 */
	public class ClusterViewPanel extends JPanel
	{
		ClusterData mCluster;
		JRadioButton mRadioButton;

		public ClusterViewPanel(ClusterData pCluster, JRadioButton pRadioButton, ConceptViewList pList)
		{
			setLayout(new BorderLayout());
			mCluster = pCluster;
			mRadioButton = pRadioButton;
			add(mRadioButton, BorderLayout.WEST);
			add(pList, BorderLayout.CENTER);
		}

		public ClusterData getCluster()
		{
			return mCluster;
		}

		public boolean isSelected()
		{
			return mRadioButton.isSelected();
		}
	}

	/**
	 * Compact list of a cluster's concepts; double-clicking or the popup menu opens a ConceptFrame
	 * for each selected entry.
	 */
	public class ConceptViewList extends JList
	{
		ConceptViewList(Collection pConceptCollection)
		{
			setOpaque(false);
			setBorder(BorderFactory.createEtchedBorder());
			setLayoutOrientation(JList.HORIZONTAL_WRAP);
			// With HORIZONTAL_WRAP, a visible row count of -1 lets entries flow across the
			// available width and wrap into as many rows as they need.
			setVisibleRowCount(-1);
			addMouseListener(new MiniListClickListener(this));
			setCellRenderer(new NodeInfoListItemRenderer());

			DefaultListModel model = new DefaultListModel();
			setModel(model);

			try
			{
				for (Iterator i = pConceptCollection.iterator(); i.hasNext();)
				{
					// Each name is looked up again to build a NodeInfo for the renderer; an
					// exception stops the loop, but items already added stay in the list.
					String conceptName = (String)i.next();
					ConceptData concept = OntologyKit.getConceptByName(conceptName);
					NodeInfo nodeinfo = new NodeInfo(concept);
					NodeInfoListItem item = new NodeInfoListItem(nodeinfo, null);
					model.addElement(item);
				}
			}
			catch (Exception ex)
			{
				Kit.handleProgramException(ex);
			}
		}
	}

	/**
	 * Read-only, transparent, word-wrapped text area used for instructions at the top of a panel.
	 */
	private class Blurb extends JTextArea
	{
		Blurb(String pText)
		{
			setLineWrap(true);
			setWrapStyleWord(true);
			setFont(Kit.PLAIN_FONT_12);
			setText(pText);
			setOpaque(false);
			setEditable(false);
		}
	}

	/**
	 * Mouse listener for one ConceptViewList that opens the concepts selected in it.
	 */
	public class MiniListClickListener extends MouseAdapter
	{
		ConceptViewList mList;

		public MiniListClickListener(ConceptViewList pList)
		{
			mList = pList;
		}

		private void showItems(MouseEvent pMouseEvent)
				throws Exception
		{
			// Opens one ConceptFrame per selected item, in selection order.
			for (int i = 0; i < mList.getSelectedValues().length; i++)
			{
				NodeInfoListItem selected_item = (NodeInfoListItem)mList.getSelectedValues()[i];
				ConceptData entity = selected_item.getNodeInfo()
						.getConcept();
				ConceptFrame.createFrame(entity);
			}
		}

		public void mouseClicked(MouseEvent pMouseEvent)
		{
			// Only a double click with at least one selected item opens frames; single clicks just
			// change the selection.
			if (pMouseEvent.getClickCount() == 2) // double click
			{
				if (mList.getSelectedValues().length > 0)
				{
					try
					{
						showItems(pMouseEvent);
					}
					catch (Exception ex)
					{
						Kit.handleProgramException(ex);
					}
				}
			}
		}

		public void mouseReleased(MouseEvent pMouseEvent)
		{
			// The popup is offered on release where the platform reports that as the popup
			// trigger, only with a selection and not as part of a double click.
			if (pMouseEvent.isPopupTrigger() && (mList.getSelectedValues().length > 0) && pMouseEvent.getClickCount() != 2)
			{
				final MouseEvent me2 = pMouseEvent;
				JPopupMenu popup = new JPopupMenu();
				Action display_action = new AbstractAction(Resources.get("CLUSTER_MENU_DISPLAY"), GUIKit.icon("FIND_SMALL"))
				{
					public void actionPerformed(ActionEvent e)
					{
						try
						{
							showItems(me2);
						}
						catch (Exception ex)
						{
							Kit.handleProgramException(ex);
						}
					}
				};

				popup.add(display_action);
				// The menu is placed 10 pixels right of and below the click point, relative to the
				// clicked component.
				popup.show(me2.getComponent(), me2.getX() + 10, me2.getY() + 10);
			}
		}
	}
}
