/*
 * Swing panel for editing one facet, with a "Facet Settings" tab for the facet's own options and a
 * "Classifiers" tab for its classifiers. Each classifier added from the type combo box is cloned,
 * attached to the facet and shown as its own config tab. setUiFacet must run with a non-null
 * UiFacet before classifiers can be added, because addClassifier does nothing while mFacet is
 * null. The radio buttons and the advanced checkbox refilter the combo through loadClassifiers,
 * which remembers the chosen type in user preferences. Two maps keyed by each tab's
 * ConfigBundlePanel let removeConfigBundle drop both the tab and the classifier, and every edit
 * marks the owning FacetPanel dirty.
 */
package com.renrevia.workbench.navigation;

import com.renrevia.infra.Execution;
import com.renrevia.navigate.Facet;
import com.renrevia.navigate.NavigationService;
import com.renrevia.navigate.classify.Classifier;
import com.renrevia.navigate.classify.StructuredClassifierAdapter;
import com.renrevia.navigate.classify.UnstructuredClassifierAdapter;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.ConfigBundlePanel;
import com.renrevia.workbench.gui.IConfigPanel;

import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;
import java.util.prefs.Preferences;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;

public class
	AdvancedFacetSetupPanel
        extends JPanel
        implements IConfigPanel
{
	/**
	 * Overwritten by every constructor call, so getInstance returns the most recently built panel,
	 * or null before any has been built.
	 */
	private static AdvancedFacetSetupPanel sAdvancedFacetSetupPanel;

	private static final long serialVersionUID = 8100;

	public static AdvancedFacetSetupPanel getInstance(){
		return sAdvancedFacetSetupPanel;
	}

	/**
	 * Codes held in mClassifierGroup; OTHER matches classifiers that are neither a
	 * StructuredClassifierAdapter nor an UnstructuredClassifierAdapter.
	 */
	public static final int STRUCTURED_CLASSIFIERS = 0, UNSTRUCTURED_CLASSIFIERS = 1, OTHER_CLASSIFIERS =2;

    /**
     * Key "DefaultClassifier" in this node holds the name of the last classifier type selected in
     * the combo box.
     */
    private Preferences mPrefs = Preferences.userNodeForPackage(NavigationFrame.class);

	private FacetPanel mFacetPanel;

    /**
     * Facet being edited; it is set only by setUiFacet and is null until then.
     */
    private Facet mFacet;

    private JTabbedPane mFacetTabPane;

    private JTabbedPane mClassifiersTabPane;

    private JComboBox mClassifiersComboBox;

    private JButton mAddClassifierButton;

	/**
	 * Maps each classifier's ConfigBundlePanel to the Classifier it edits.
	 */
	private HashMap mClassifierMap;

	/**
	 * Maps each classifier's ConfigBundlePanel to the JScrollPane that wraps it, which is the
	 * component actually held by the tab pane.
	 */
	private HashMap mTabMap;

	private ConfigBundlePanel mFacetOptionsPanel;

    private JCheckBox mAdvancedClassifiersCB;

	// Classifier Group
	private ButtonGroup mClassifierGroupGroup;
	private JRadioButton mStructuredButton, mUnstructuredButton, mOtherButton;

	/**
	 * Starts as STRUCTURED to match the structured radio button, which is selected below.
	 */
	private int mClassifierGroup = STRUCTURED_CLASSIFIERS;

    public
		AdvancedFacetSetupPanel(
			FacetPanel pFacetPanel)
    {
		// getInstance returns this panel from here on, even while the rest of the constructor is
		// still running.
		sAdvancedFacetSetupPanel = this;

    	mFacetPanel = pFacetPanel;
		mClassifierMap = new HashMap();
		mTabMap = new HashMap();

    	mClassifiersTabPane = new JTabbedPane();
		// The options panel starts with no target; setUiFacet later points it at the facet.
		mFacetOptionsPanel = new ConfigBundlePanel(this, "Facet", "Facet", null, null, false);

		mStructuredButton = new JRadioButton("Structured");
		mUnstructuredButton = new JRadioButton("Unstructured");
		mOtherButton = new JRadioButton("Other");
		mClassifierGroupGroup = new ButtonGroup();
		mClassifierGroupGroup.add(mStructuredButton);
		mClassifierGroupGroup.add(mUnstructuredButton);
		mClassifierGroupGroup.add(mOtherButton);
		// Places each radio button's label centred above its button.
		mStructuredButton.setHorizontalTextPosition(SwingConstants.CENTER);
		mStructuredButton.setVerticalTextPosition(SwingConstants.TOP);
		mUnstructuredButton.setHorizontalTextPosition(SwingConstants.CENTER);
		mUnstructuredButton.setVerticalTextPosition(SwingConstants.TOP);
		mOtherButton.setHorizontalTextPosition(SwingConstants.CENTER);
		mOtherButton.setVerticalTextPosition(SwingConstants.TOP);
		mStructuredButton.setSelected(true);
		// Each radio handler stores its group before reloading, because loadClassifiers filters on
		// mClassifierGroup.
		mStructuredButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						mClassifierGroup = STRUCTURED_CLASSIFIERS;
						loadClassifiers();
					}
		});
		mUnstructuredButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						mClassifierGroup = UNSTRUCTURED_CLASSIFIERS;
						loadClassifiers();
					}
		});
		mOtherButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						mClassifierGroup = OTHER_CLASSIFIERS;
						loadClassifiers();
					}
		});

		final JLabel classifierGroupLabel = new JLabel("Classifier Group:");
		final JPanel radioButtonPanel = new JPanel();
		radioButtonPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 0, 0));
		radioButtonPanel.add(mStructuredButton);
		radioButtonPanel.add(mUnstructuredButton);
		radioButtonPanel.add(mOtherButton);

		final JLabel classifierTypeLabel = new JLabel("Classifier Type:");
		mClassifiersComboBox = new JComboBox();
		mClassifiersComboBox.addActionListener(
			new ActionListener() {
				public
					void actionPerformed(
							ActionEvent pEvent)
				{
					Classifier classifier = (Classifier) mClassifiersComboBox.getSelectedItem();
					// The null check covers events fired while the combo is being emptied or
					// refilled.
					if (classifier != null) mPrefs.put("DefaultClassifier", classifier.getName());
				}
			});

		mAddClassifierButton = new JButton("Add Classifier");
		mAddClassifierButton.setToolTipText("Add a classifier of the selected type");
		mAddClassifierButton.addActionListener(
				new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						addClassifier();
					}
		});

		mAdvancedClassifiersCB = new JCheckBox("Advanced Classifiers");
		mAdvancedClassifiersCB.setToolTipText("Include Advanced Classifiers in the choice list");
		mAdvancedClassifiersCB.addActionListener(
			new ActionListener() {
				public void actionPerformed(ActionEvent pEvent) {
					loadClassifiers();
				}
			});

		// Must stay after the checkbox and add button are created: loadClassifiers reads the
		// checkbox and validateActions enables or disables the button.
		loadClassifiers();

		JPanel basicSettingsPanel = new JPanel();
		GridBagLayout gridbag2 = new GridBagLayout();
		GridBagConstraints constraints2 = new GridBagConstraints();
		basicSettingsPanel.setLayout(gridbag2);
		constraints2.insets = new Insets(0, 0, 0, 0);
		constraints2.gridwidth = 1;
		constraints2.gridx = 0;
		constraints2.gridy = 0;
		constraints2.weightx = 1;
		constraints2.weighty = 2;
		constraints2.anchor = GridBagConstraints.NORTHWEST;
		constraints2.fill = GridBagConstraints.BOTH;
		gridbag2.setConstraints(mFacetOptionsPanel, constraints2);
		basicSettingsPanel.add(mFacetOptionsPanel);

		JPanel addClassifierPanel = new JPanel();
		GridBagLayout gridbag3 = new GridBagLayout();
		GridBagConstraints constraints3 = new GridBagConstraints();
		addClassifierPanel.setLayout(gridbag3);
		constraints3.insets = new Insets(10, 0, 0, 0);
		constraints3.gridwidth = 1;
		constraints3.gridx = 0;
		constraints3.gridy = 0;
		constraints3.weightx = 0;
		constraints3.weighty = 0;
		constraints3.anchor = GridBagConstraints.EAST;
		constraints3.fill = GridBagConstraints.NONE;
		// The controls sit in one grid row, and gridx advances by one for each: group label, radio
		// buttons, type label, combo box, add button, checkbox.
		gridbag3.setConstraints(classifierGroupLabel, constraints3);
		addClassifierPanel.add(classifierGroupLabel);

		constraints3.insets = new Insets(0, 0, 0, 5);
		constraints3.gridwidth = 1;
		constraints3.gridx++;
		constraints3.gridy = 0;
		constraints3.weightx = 0;
		constraints3.weighty = 0;
		constraints3.anchor = GridBagConstraints.WEST;
		constraints3.fill = GridBagConstraints.NONE;
		gridbag3.setConstraints(radioButtonPanel, constraints3);
		addClassifierPanel.add(radioButtonPanel);

		constraints3.insets = new Insets(10, 0, 0, 0);
		constraints3.gridwidth = 1;
		constraints3.gridx++;
		constraints3.gridy = 0;
		constraints3.weightx = 0;
		constraints3.weighty = 0;
		constraints3.anchor = GridBagConstraints.EAST;
		constraints3.fill = GridBagConstraints.NONE;
		gridbag3.setConstraints(classifierTypeLabel, constraints3);
		addClassifierPanel.add(classifierTypeLabel);
		  
		constraints3.insets = new Insets(10, 0, 0, 5);
		constraints3.gridwidth = 1;
		constraints3.gridx++;
		constraints3.gridy = 0;
		constraints3.weightx = 0;
		constraints3.weighty = 0;
		constraints3.anchor = GridBagConstraints.WEST;
		constraints3.fill = GridBagConstraints.NONE;
		gridbag3.setConstraints(mClassifiersComboBox, constraints3);
		addClassifierPanel.add(mClassifiersComboBox);
		  
		constraints3.insets = new Insets(10, 5, 2, 5);
		constraints3.gridwidth = 1;
		constraints3.gridx++;
		constraints3.gridy = 0;
		constraints3.weightx = 0;
		constraints3.weighty = 0;
		constraints3.anchor = GridBagConstraints.EAST;
		constraints3.fill = GridBagConstraints.NONE;
		gridbag3.setConstraints(mAddClassifierButton, constraints3);
		addClassifierPanel.add(mAddClassifierButton);
		  
		constraints3.insets = new Insets(10, 0, 2, 0);
		constraints3.gridwidth = 1;
		constraints3.gridx++;
		constraints3.gridy = 0;
		constraints3.weightx = 0;
		constraints3.weighty = 0;
		constraints3.anchor = GridBagConstraints.WEST;
		constraints3.fill = GridBagConstraints.NONE;
		gridbag3.setConstraints(mAdvancedClassifiersCB, constraints3);
		addClassifierPanel.add(mAdvancedClassifiersCB);

		JPanel classifiersPanel = new JPanel();
		GridBagLayout gridbag4 = new GridBagLayout();
		GridBagConstraints constraints4 = new GridBagConstraints();
		classifiersPanel.setLayout(gridbag4);
		constraints4.insets = new Insets(0, 0, 0, 0);
		constraints4.gridwidth = 1;
		constraints4.gridx = 0;
		constraints4.gridy = 0;
		constraints4.weightx = 0;
		constraints4.weighty = 0;
		constraints4.anchor = GridBagConstraints.NORTH;
		constraints4.fill = GridBagConstraints.NONE;
		// The control row keeps its natural size at the top, while the classifier tab pane below
		// gets all spare space (weight 1 and fill BOTH).
		gridbag4.setConstraints(addClassifierPanel, constraints4);
		classifiersPanel.add(addClassifierPanel);
		  
		constraints4.insets = new Insets(0, 0, 2, 0);
		constraints4.gridwidth = 1;
		constraints4.gridx = 0;
		constraints4.gridy++;
		constraints4.weightx = 1;
		constraints4.weighty = 5;
		constraints4.anchor = GridBagConstraints.WEST;
		constraints4.fill = GridBagConstraints.BOTH;
		gridbag4.setConstraints(mClassifiersTabPane, constraints4);
		classifiersPanel.add(mClassifiersTabPane);

		mFacetTabPane = new JTabbedPane();
		mFacetTabPane.add("Facet Settings", basicSettingsPanel);
		mFacetTabPane.add("Classifiers", classifiersPanel);

		GridBagLayout gridbag5 = new GridBagLayout();
		GridBagConstraints constraints5 = new GridBagConstraints();
		this.setLayout(gridbag5);
		constraints5.gridwidth = 1;
		constraints5.gridx = 0;
		constraints5.gridy = 0;
		constraints5.weightx = 1;
		constraints5.weighty = 5;
		constraints5.anchor = GridBagConstraints.SOUTHWEST;
		constraints5.fill = GridBagConstraints.BOTH;
		gridbag5.setConstraints(mFacetTabPane, constraints5);
		this.add(mFacetTabPane);
    }

    /**
     * Load the available classifiers of the selected group into the combo box.
     */
    public
    	void loadClassifiers()
    {
        // Any exception from the service lookup or the classifier calls goes to
        // Kit.handleProgramException, which can leave the combo partly filled.
        try {
			// Emptied first, so a null list from the service leaves the combo empty;
			// validateActions is then skipped and the add button keeps its current state.
			mClassifiersComboBox.removeAllItems();

            NavigationService ns = Execution.context().navigation();
            List classifierList = ns.getPossibleClassifiers();
            if (classifierList != null) {
                boolean showAdvanced = mAdvancedClassifiersCB != null && mAdvancedClassifiersCB.isSelected();
                // Read once before refilling. Adding the first item to an empty combo selects it
                // and fires the listener, which overwrites the stored preference. If the preferred
                // name is not in this group, the first item in sorted order therefore becomes the
                // new stored preference.
                String preferredClassifierName = mPrefs.get("DefaultClassifier", "Document Type");
                Classifier selectedClassifier = null;
                // Sorted by toString text. Entries with equal text are treated as duplicates, so
                // only the first one met is kept.
                TreeSet classifierSet = new TreeSet(new toStringComparator());
                Iterator i = classifierList.iterator();
                while (i.hasNext()) {
                    Classifier classifier = (Classifier) i.next();
                    boolean advanced = classifier.isAdvanced();
                    // Same as "not advanced, or the checkbox is ticked"; with the checkbox clear,
                    // every advanced classifier is skipped.
                    if (!advanced || (advanced && showAdvanced)) {
	                    // Keeps only classifiers belonging to the current group: structured
	                    // adapters, unstructured adapters, or everything else.
	                    if (
		                   	(mClassifierGroup == STRUCTURED_CLASSIFIERS && classifier instanceof StructuredClassifierAdapter) ||
		                   	(mClassifierGroup == UNSTRUCTURED_CLASSIFIERS && classifier instanceof UnstructuredClassifierAdapter) ||
							(mClassifierGroup == OTHER_CLASSIFIERS && !(classifier instanceof StructuredClassifierAdapter) && !(classifier instanceof UnstructuredClassifierAdapter))
							) {
							String classifierName = classifier.getName();
	                        // If several classifiers carry the preferred name, the last one met is
	                        // the one selected.
	                        if (classifierName.equals(preferredClassifierName)) {
	                            selectedClassifier = classifier;
			                }
	                        classifierSet.add(classifier);
		                }
	                }
                }
                Iterator i1 = classifierSet.iterator();
                while (i1.hasNext()) {
		            Classifier classifier = (Classifier) i1.next();
		            mClassifiersComboBox.addItem(classifier);
		        }
				// With no match, the combo keeps the first sorted item, which it selected
				// automatically when that item was added.
				if (selectedClassifier != null) {
					mClassifiersComboBox.setSelectedItem(selectedClassifier);
				}
				validateActions();
            }
        }
        catch (Exception ex) {
            Kit.handleProgramException(ex);
        }
    }

    private void validateActions() {
        // The add button is enabled only while the combo offers at least one type.
        boolean classifiers = (mClassifiersComboBox.getItemCount() > 0);
        mAddClassifierButton.setEnabled(classifiers);
    }

	private
		void addClassifier()
	{
	    // Combo entries act as templates; the facet gets a clone, so the listed object itself is
	    // never attached.
	    Classifier classifierTemplate = (Classifier) mClassifiersComboBox.getSelectedItem();
	    if (mFacet != null && classifierTemplate != null) {
	        Classifier classifier = (Classifier) classifierTemplate.clone();
	        mFacet.addClassifier(classifier);
	        // Marks the facet dirty before the tab is built; addClassifierTab also selects the new
	        // tab.
	        setIsDirty();
	        addClassifierTab(classifier);
	    }
	}

	private
		void addClassifierTab(
			Classifier pClassifier)
	{
		// The final true argument and the classifier target set this up as a removable classifier
		// panel, unlike the facet options panel built in the constructor.
		ConfigBundlePanel panel = new ConfigBundlePanel(this, pClassifier.getName(), pClassifier.getDescription(), pClassifier, "Classifier", true);
	    JScrollPane scrollPane = new JScrollPane(panel);
	    // JTabbedPane.add(Component) takes the tab title from the component's name, so copying the
	    // panel's name titles the tab.
	    scrollPane.setName(panel.getName());
	    // Scrolls 10 pixels per arrow click instead of the default of 1.
	    scrollPane.getVerticalScrollBar().setUnitIncrement(10);
	    scrollPane.getHorizontalScrollBar().setUnitIncrement(10);
	    mClassifiersTabPane.add(scrollPane);
	    mClassifiersTabPane.setSelectedComponent(scrollPane);
		 
		// Both maps are keyed by the inner panel, because removeConfigBundle receives the panel,
		// not the scroll pane that forms the tab.
		mClassifierMap.put(panel, pClassifier);
		mTabMap.put(panel, scrollPane);
	}

	public
		void setUiFacet(
				UiFacet pUiFacet)
	{
	    // A null argument only clears mFacet; existing tabs, maps and the options panel stay as
	    // they are.
	    if (pUiFacet != null) {
	        mFacet = pUiFacet.getFacet();
			mFacetOptionsPanel.setOptions("Facet", null, mFacet, false);

	        // Clears tabs and both maps before rebuilding, so panels belonging to a previously
	        // shown facet do not stay.
	        mClassifiersTabPane.removeAll();
			mClassifierMap.clear();
			mTabMap.clear();

	        if (pUiFacet != null) {
	            List classifiers = mFacet.getClassifiers();
	            if (classifiers != null) {
	                Iterator i = classifiers.iterator();
	                while(i.hasNext()) {
	                    Classifier classifier = (Classifier) i.next();
						// Passes the facet's own classifier objects, not clones. Each call selects
						// its new tab, so the last classifier ends up showing.
						addClassifierTab(classifier);
	                }
	            }
	        }
	    }
	    else {
	        mFacet = null;
	    }
	}

	protected
	    void setIsDirty()
	{
	    // The dirty state is kept by the owning FacetPanel, not by this panel.
	    mFacetPanel.setIsDirty(true);
	}

//-----------------------------------------------------------------------
// IConfigPanel interface
//-----------------------------------------------------------------------

	public
		JTabbedPane getTabPane()
	{
		return mFacetTabPane;
	}

	public
		JTabbedPane getComponentTabPane()
	{
		return mClassifiersTabPane;
	}

	public
		void saveConfig()
	{
		// Nothing is written here; saving only marks the facet dirty for the FacetPanel to handle.
		setIsDirty();
	}

	public
		void removeConfigBundle(
			ConfigBundlePanel pConfigBundlePanel)
	{
	    // Looks up the scroll pane because that, not the panel, is the tab's component.
	    Component tabComponent = (Component) mTabMap.get(pConfigBundlePanel);
	    mClassifiersTabPane.remove(tabComponent);
	
		// Only classifier panels appear in this map, so a panel without an entry leaves the
		// facet's classifiers unchanged.
		Classifier classifier = (Classifier) mClassifierMap.get(pConfigBundlePanel);
	    if (classifier != null) {
	        mFacet.removeClassifier(classifier);
	        setIsDirty();
	    }
	}

	public
		void refresh()
	{
		// Forces a fresh layout and repaint of this panel, then passes the refresh on to the
		// FacetPanel.
		invalidate();
		validate();
		repaint();
		mFacetPanel.refresh();
	}

	/**
	 * Orders classifiers by their toString text with case-sensitive String.compareTo, so "Zeta"
	 * sorts before "alpha". For the TreeSet it also decides which entries count as duplicates.
	 */
	class toStringComparator implements Comparator {
		public int compare(Object o1, Object o2) {
			String obj1Name = o1.toString();
			String obj2Name = o2.toString();
			return (obj1Name.compareTo(obj2Name));
		}
	}

}
