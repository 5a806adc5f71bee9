package com.renrevia.workbench.gui;

import com.renrevia.infra.RenreviaException;
import com.renrevia.navigate.classify.SettingsHelper;
import com.renrevia.util.LanguageLabelMap;
import com.renrevia.util.RuleSet;
import com.renrevia.util.Setting;
import com.renrevia.util.SettingUser;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.LEKSKit;
import com.renrevia.workbench.util.StringKit;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * This is a <code>JPanel</code> subclass for configuring a constant, set of
 * components by <code>Setting</code> objects. The options
 * are displayed for the user when the class is instantiated using one of the
 * class constructors. As a user changes the options, they are stored back in
 * the set of options, and the option panel is updated based on user activity.
 *
 * @has       0..n Setting
 * @depends 	1..1 Setting
 * @depends 	1..1 GUIKit
 */

@SuppressWarnings({"unchecked", "rawtypes", "deprecation"})
public class ConfigBundlePanel 
		extends JPanel
		implements FocusListener, IConfigPanel {

    /**
     * Constant for the enabled property of those bundles that have such an
     * option
     */
    public final static String ENABLED = "Enabled";

    /**
     * Map of Object (the field) to Setting
     */
    private HashMap mOptionMap;

    /**
     * Set of Setting objects for the contained components
     */
    private SettingUser mSettingUser;

    /**
     * Array of options that have been copied from the <code>mSettingUser</code>
     * on setOptions() calls
     */
    private Setting[] mOptions;

    /**
     * Setting for the config bundle panel itself, if there is one
     */
    private Setting mOption;

    /**
     * Checkbox used to enable/disable a component when that option is present
     * in the option set
     */
    private JCheckBox mEnabledCB;

    /**
     * Checkbox used to enable/disable display of the advanced options panel
     */
    private JCheckBox mAdvancedCB;

    /**
     * The parent configuration panel
     */
    private IConfigPanel mConfigPanel;

    /**
     * Name of the kind of configuration this panel represents
     */
    private String mTypeName;

    /**
     * Basic options panel
     */
    private JComponent mBasicOptionsPanel;

    /**
     * Advanced options panel
     */
    private JComponent mAdvancedOptionsPanel;

    /**
     * Background color of parent (used when this panel is a sub-panel)
     */
    private Color mParentBgColor;

    /**
     * Indicates if the current set of options panel is vertically resizable
     */
    private boolean mOptionsResizeable;

    /**
     * Indicates if the basic options panel is vertically resizable
     */
    private boolean mBasicResizeable;

    /**
     * Indicates if the advanced options panel is vertically resizable
     */
    private boolean mAdvancedResizeable;

    /***
     * Indicates if this config panel is vertically re-sizable.
     */
    private boolean mIsVerticallyResizeable;

    /**
     * GridBagLayout object
     */
    private GridBagLayout mGridBag;

    /**
     * GridBagConstraints object for a vertical fill "label"
     */
    private GridBagConstraints mVerticalFillConstraints;

    /**
     * Vertical fill for sizing purposes
     */
    private JLabel mVerticalFill;

    /**
     * Optional text box for providing a description of the panel represented
     * by this bundle panel
     */
    private JTextArea mDescriptionArea;

    /**
     * Creates the bundle configuration panel.
     *
     * @param pConfigPanel the parent configuration panel
     * @param pName the name of the bundle
     * @param pDescription the description of the bundle (may be null)
     * @param pSettingUser the Settings for the contained components
     */
    public ConfigBundlePanel(IConfigPanel pConfigPanel, String pName,
			     String pDescription, SettingUser pSettingUser){
	this(pConfigPanel, pName, pDescription, pSettingUser, null);
    }

    /**
     * Creates the bundle configuration panel.
     *
     * @param pConfigPanel the parent configuration panel
     * @param pName the name of the bundle
     * @param pDescription the description of the bundle (may be null)
     * @param pSettingUser the Settings for the contained components
     * @param pParentBgColor the background color of the parent panel (may be 
     *        null)
     */
    public ConfigBundlePanel(IConfigPanel pConfigPanel, String pName,
			     String pDescription, SettingUser pSettingUser,
			     Color pParentBgColor){
	// A null parent color here falls back to this panel's own default background in the main
	// constructor.
	this(pConfigPanel, pName, pDescription, pSettingUser, "Component", 
	     false, pParentBgColor);
    }

    /**
     * Creates the bundle configuration panel.
     *
     * @param pConfigPanel the parent configuration panel
     * @param pName the name of the bundle
     * @param pDescription the description of the bundle (may be null)
     * @param pSettingUser the Settings for the contained components
     * @param pParentBgColor the background color of the parent panel (may be 
     *        null)
     * @param pOption the Setting for this panel, if it has one
     */
    public ConfigBundlePanel(IConfigPanel pConfigPanel, String pName,
	    String pDescription, SettingUser pSettingUser,
	    Color pParentBgColor, Setting pOption){
	this(pConfigPanel, pName, pDescription, pSettingUser, "Component",
		false, pParentBgColor, pOption);
    }

    /**
     * Creates the bundle configuration panel.
     *
     * @param pConfigPanel the parent configuration panel
     * @param pName the name of the bundle
     * @param pDescription the description of the bundle (may be null)
     * @param pSettingUser the Settings for the contained components
     * @param pTypeName the name of the bundle type (for use in "delete xxx"
     *        string)
     * @param pDeleteable if true, the bundle can be deleted
     */
    public ConfigBundlePanel(IConfigPanel pConfigPanel, String pName,
			     String pDescription, SettingUser pSettingUser,
			     String pTypeName, boolean pDeleteable){
	this(pConfigPanel, pName, pDescription, pSettingUser, pTypeName, 
	     pDeleteable, null);
    }

    /**
     * Creates the bundle configuration panel.
     *
     * @param pConfigPanel the parent configuration panel
     * @param pName the name of the bundle
     * @param pDescription the description of the bundle (may be null)
     * @param pSettingUser the Settings for the contained components
     * @param pTypeName the name of the bundle type (for use in "delete xxx"
     *        string)
     * @param pDeleteable if true, the bundle can be deleted
     * @param pParentBgColor the background color of the parent panel (may be 
     *        null)
     */
    public ConfigBundlePanel(IConfigPanel pConfigPanel, String pName,
			     String pDescription, SettingUser pSettingUser,
			     String pTypeName, boolean pDeleteable,
			     Color pParentBgColor){
	this(pConfigPanel, pName, pDescription, pSettingUser, pTypeName,
	     pDeleteable, pParentBgColor, null);
    }

    /**
     * Creates the bundle configuration panel.
     *
     * @param pConfigPanel the parent configuration panel
     * @param pName the name of the bundle
     * @param pDescription the description of the bundle (may be null)
     * @param pSettingUser the Settings for the contained components
     * @param pTypeName the name of the bundle type (for use in "delete xxx"
     *        string)
     * @param pDeleteable if true, the bundle can be deleted
     * @param pParentBgColor the background color of the parent panel (may be 
     *        null)
     * @param pOption the Setting for this panel, if it has one
     */
    public ConfigBundlePanel(IConfigPanel pConfigPanel, String pName,
	    String pDescription, SettingUser pSettingUser,
	    String pTypeName, boolean pDeleteable,
	    Color pParentBgColor, Setting pOption){
	mConfigPanel = pConfigPanel;
	mTypeName = pTypeName;
	mOption = pOption;
	// Must be set before setOptions, since createOptionsPanel darkens this color for every nested
	// container and would fail on null.
	mParentBgColor = pParentBgColor == null ? getBackground() :
	    pParentBgColor;
	setName(pName);
	// setOptions reads mTypeName, mOption and mParentBgColor, so those fields must be assigned
	// first.
	setOptions(pName, pDescription, pSettingUser, pDeleteable);
    }

    /**
     * Gets the configuration panel, if there is one
     *
     * @return the config panel, null if not defined
     */
    protected IConfigPanel getConfigPanel(){
	return mConfigPanel;
    }

    /**
     * Sets the options for which the optionsd panel is to be created.
     *
     * @param pName the name of the configuration bundle
     * @param pDescription the description of the configuration bundle
     * @param pSettingUser the SettingUser containing the Settings
     *        to be used for the optionsd panel
     * @param pDeleteable if true, the components can be deleted
     */
    public void setOptions(String pName, String pDescription,
			   SettingUser pSettingUser, boolean pDeleteable){
	setName(pName);
	mSettingUser = pSettingUser;
	// Reset on every call, so a panel rebuilt with a null SettingUser or null settings array shows
	// only the vertical fill.
	mOptions = null;
	mOptionMap = new HashMap();
	if (pSettingUser != null){
	    Setting[] settings = pSettingUser.getSettings();
	    if (settings != null){
		int optionCount = settings.length;
		mOptions = new Setting[optionCount];
		for (int i = 0; i < optionCount; i++){
		    // Each Setting is cloned, so edits land in this panel's copies; they reach the
		    // SettingUser only when saveConfig hands the array back.
		    mOptions[i] = (Setting)settings[i].clone();
		}
	    }
	}

	// Remove all components
	removeAll();

	// Create the "delete" button
	JButton deleteButton = null;
	if (pDeleteable){
	    AbstractAction deleteAction = new AbstractAction("", 
		    GUIKit.icon("REMOVE_ELEMENT")){
		public void actionPerformed(ActionEvent e){
		    try {
			Kit.assureUser();
			// mTypeName is dereferenced here, so a deletable panel built with a null type name
			// fails when the button is used.
			if (LEKSKit.confirmed(ConfigBundlePanel.this, "Do you " +
					      "really want to delete this " +
					      mTypeName.toLowerCase() + "?", 
					      Resources.get(
					      "CONFIRM_DELETE_TITLE"), 
					      GUIKit.icon("DELETE_BIG"))){
			    // Removal is left to the parent; this class's own removeConfigBundle does nothing,
			    // so a nested bundle cannot delete itself this way.
			    mConfigPanel.removeConfigBundle(
				    ConfigBundlePanel.this);
			}
		    }
		    catch (Exception ex){
			Kit.handleProgramException(ex);
		    }
		}
	    };
	    deleteButton = new JButton(deleteAction);
	    deleteButton.setToolTipText("Delete this " + mTypeName);
	    deleteButton.setBorder(null);
	}

	// Create and configure the GridBagLayout
	GridBagLayout gridBag = new GridBagLayout();
	GridBagConstraints constraints = new GridBagConstraints();
	setLayout(gridBag);
	mGridBag = gridBag;
	constraints.gridx = 0;
	// gridy starts at -1 so the first "gridy++" places the first row at 0.
	constraints.gridy = -1;
	constraints.weighty = 0.0;
	constraints.anchor = GridBagConstraints.NORTH;
	constraints.insets = new Insets(2, 10, 0, 10);

	if (mOptions != null){
	    if (pDescription != null  &&  pDescription.length () > 0){
		// Create JTextArea to hold the description
		mDescriptionArea = new JTextArea();
		mDescriptionArea.setOpaque(false);
		mDescriptionArea.setLineWrap(true);
		mDescriptionArea.setWrapStyleWord(true);
		mDescriptionArea.setFont(Kit.PLAIN_FONT_12);
		mDescriptionArea.setEditable(false);
		mDescriptionArea.setForeground(Color.blue.darker());
		mDescriptionArea.setText(pDescription);
		mDescriptionArea.setBorder(
			BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(),
				Resources.get("OBCP_DESCRIPTION_LABEL")));

		// Add the description panel region in the gridbag
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(10, 5, 0, 0);
		constraints.fill = GridBagConstraints.BOTH ;
		gridBag.setConstraints(mDescriptionArea, constraints);
		add(mDescriptionArea);
		mDescriptionArea.setMinimumSize(
			mDescriptionArea.getPreferredSize());
		constraints.gridwidth = 1;
	    }

	    if (pDeleteable){
		// Add the delete button in the gridbag
		constraints.insets = new Insets(4, 5, 0, 0);
		constraints.gridwidth = 1;
		constraints.gridx = 1;
		// The delete button goes in column 1 of row 0, beside the first row, which is why the
		// options panels below span two columns when it is present.
		constraints.gridy = 0;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.insets = new Insets(3, 3, 3, 3);
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(deleteButton, constraints);
		add(deleteButton);
	    }

	    // Collect the non-hidden options as basic options
	    ArrayList basicOptionsList = new ArrayList();
	    ArrayList advancedOptionsList = new ArrayList();
	    int optionCount = mOptions.length;
	    for (int i = 0; i < optionCount; i++){
		Setting option = mOptions[i];
		if (!option.isHidden()){
		    basicOptionsList.add(option);
		}
	    }

	    // Create the basic options panel
	    if (basicOptionsList.size() > 0) {
		mBasicOptionsPanel =
		    createOptionsPanel(basicOptionsList, false);
		// mOptionsResizeable is scratch state written by createOptionsPanel, so it must be copied
		// right after each call before the next call overwrites it.
		mBasicResizeable = mOptionsResizeable;

		// Add the "enabled" checkbox
		if (mEnabledCB != null){
		    constraints.insets = new Insets(4, 5, 0, 0);
		    constraints.gridwidth = 1;
		    constraints.gridx = 0;
		    constraints.gridy++;
		    constraints.weightx = 0.0;
		    constraints.weighty = 0.0;
		    constraints.anchor = GridBagConstraints.NORTHWEST;
		    constraints.fill = GridBagConstraints.NONE;
		    gridBag.setConstraints(mEnabledCB, constraints);
		    add(mEnabledCB);
		}

		// Add the basic options panel
		constraints.insets = new Insets(4, 5, 0, 0);
		constraints.gridwidth = pDeleteable ? 2 : 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1.0;
		constraints.weighty = mOptionsResizeable ? 1.0 : 0.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(mBasicOptionsPanel, constraints);
		add(mBasicOptionsPanel);
		mBasicOptionsPanel.setMinimumSize(
			mBasicOptionsPanel.getPreferredSize());
	    }
	    else{
		// Create a dummy component so we can firmly locate the enabled
		// checkbox at the top of the bundle panel if target component
		// is disabled
		Dimension dotSize = new Dimension(1, 1);
		mBasicOptionsPanel =
		    new Box.Filler(dotSize, dotSize, dotSize);
		constraints.insets = new Insets(0, 5, 0, 0);
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(mBasicOptionsPanel, constraints);
		add(mBasicOptionsPanel);
	    }

	    // Create the advanced options panel
	    if (advancedOptionsList.size() > 0){
		mAdvancedOptionsPanel =
		    createOptionsPanel(advancedOptionsList, true);
		mAdvancedResizeable = mOptionsResizeable;

		// Set up the advanced options checkbox
		mAdvancedCB =
		    new JCheckBox(Resources.get("OBCP_ADVANCED_SETTING_LABEL"));
		mAdvancedCB.setSelected(false);
		mAdvancedCB.setBackground(mParentBgColor);
		mAdvancedCB.addActionListener(new ActionListener(){
		    public void actionPerformed(ActionEvent pEvent){
			try {
			    Kit.assureUser();
			    if (mAdvancedOptionsPanel != null){
				mAdvancedOptionsPanel.setVisible(
					mAdvancedCB.isSelected());
				refresh();
			    }
			}
			catch (Exception ex){
			    Kit.handleProgramException(ex);
			}
		    }
		});

		// Add the advanced options checkbox
		constraints.insets = new Insets(4, 5, 0, 0);
		constraints.gridwidth = 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0.0;
		constraints.weighty = 0.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(mAdvancedCB, constraints);
		add(mAdvancedCB);

		// Add the advanced options panel
		constraints.insets = new Insets(4, 5, 0, 0);
		constraints.gridwidth = pDeleteable ? 2 : 1;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 1.0;
		constraints.weighty = mAdvancedResizeable ? 1.0 : 0.0;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		gridBag.setConstraints(mAdvancedOptionsPanel, constraints);
		add(mAdvancedOptionsPanel);
		// The advanced panel starts hidden to match the unselected checkbox; toggling it calls
		// refresh so the layout is recomputed.
		mAdvancedOptionsPanel.setVisible(false);
	    }
	}

	// Add the vertical fill label
	mVerticalFill = new JLabel("");
	constraints.gridwidth = 1;
	constraints.gridx = 0;
	constraints.gridy++;
	constraints.weightx = 0.0;
	// A small weight lets this empty label soak up spare height and push the content to the top
	// when no options panel is resizable.
	constraints.weighty = 0.1;
	constraints.anchor = GridBagConstraints.NORTHWEST;
	constraints.fill = GridBagConstraints.VERTICAL;
	gridBag.setConstraints(mVerticalFill, constraints);
	// The stored constraints are a copy taken after setConstraints.
	mVerticalFillConstraints = gridBag.getConstraints(mVerticalFill);
	add(mVerticalFill);
	// Nested bundle panels never show the fill, so spare space is left to the outermost panel.
	mVerticalFill.setVisible(
		!(mConfigPanel instanceof ConfigBundlePanel)  &&
		!isVerticallyResizeable());
    }

    /**
     * Make certain the panel is shown as it really is.
     */
    public void refresh(){
	// Re-derives each scroll pane's preferred size from its view, since child panels can change
	// the view's size after creation.
	if (mBasicOptionsPanel != null  &&
		mBasicOptionsPanel instanceof JScrollPane){
	    JScrollPane scrollPane = (JScrollPane)mBasicOptionsPanel;
	    Component optionsPanel = scrollPane.getViewport().
		    getView();
	    Dimension panelPrefSize = optionsPanel.getPreferredSize();
	    scrollPane.setPreferredSize(
		    new Dimension(panelPrefSize.width, 
			    panelPrefSize.height + 27));
	}
	if (mAdvancedOptionsPanel != null  &&
		mAdvancedOptionsPanel instanceof JScrollPane){
	    JScrollPane scrollPane = (JScrollPane)mAdvancedOptionsPanel;
	    Component optionsPanel = scrollPane.getViewport().
		    getView();
	    Dimension panelPrefSize = optionsPanel.getPreferredSize();
	    scrollPane.setPreferredSize(
		    new Dimension(panelPrefSize.width, 
			    panelPrefSize.height + 27));
	}

	int prefHeight = getPreferredSize().height;
	int actHeight = getSize().height;
	// The fill is shown only when the top-level panel is taller than it needs, so extra space is
	// not spread over the content.
	if (actHeight > prefHeight &&
		!(mConfigPanel instanceof ConfigBundlePanel)){
	    mVerticalFill.setVisible(true);
	}
	else{
	    mVerticalFill.setVisible(false);
	}
	// invalidate marks this panel's layout stale; the parent's refresh then carries the update up
	// the tree.
	invalidate(); // This forces newly hidden/shown components to be rebuilt
	// mConfigPanel is used without a null check, so every panel that can refresh needs a parent.
	mConfigPanel.refresh();
    }

    /**
     * Creates a scrollable panel containing the current set
     * of components options.
     * @param pOptionList ArrayList of options
     * @param pAdvanced if true, the options are advanced options
     * @return a scrollable panel containing the set of components
     */
    private JComponent createOptionsPanel(ArrayList pOptionList,
	    boolean pAdvanced){
	// Reset per call; set true below when a rule set, language label map or resizable child bundle
	// needs vertical growth.
	mOptionsResizeable = false;
	JPanel optionsPanel = new JPanel();
	JScrollPane scrollPane = new JScrollPane(optionsPanel);
	String panelTitle = getName() +
	                    " -- " + 
	                    (pAdvanced ? "Advanced Settings" : "Settings");
	scrollPane.setBorder(
		BorderFactory.createTitledBorder(
			BorderFactory.createEtchedBorder(),
			panelTitle));
	scrollPane.setBackground(mParentBgColor);
	scrollPane.getVerticalScrollBar().setUnitIncrement(10);
	scrollPane.getHorizontalScrollBar().setUnitIncrement(10);

	// Darken the background of mParentBgColor to be used as the background
	// color for the enclosed containers
	Color bgColor = mParentBgColor;
	// Each channel is darkened by 20; any channel that would go negative becomes 128, for example
	// (10, 200, 200) becomes (128, 180, 180).
	int red = bgColor.getRed() - 20;
	int green = bgColor.getGreen() - 20;
	int blue = bgColor.getBlue() - 20;
	if (red < 0){
	    red = 128;
	}
	if (green < 0){
	    green = 128;
	}
	if (blue < 0){
	    blue = 128;
	}
	Color newBgColor = new Color(red, green, blue);
	optionsPanel.setBackground(newBgColor);
	scrollPane.getHorizontalScrollBar().setBackground(newBgColor);
	scrollPane.getVerticalScrollBar().setBackground(newBgColor);

	// Create an ordered map of the position-specified fields
	TreeMap orderedFieldMap = new TreeMap();

	// Groupings of fields of other types
	ArrayList checkBoxList = new ArrayList();
	ArrayList comboBoxList = new ArrayList();
	ArrayList numComboBoxList = new ArrayList();
	ArrayList numTextFieldList = new ArrayList();
	ArrayList strComboBoxList = new ArrayList();
	ArrayList textFieldList = new ArrayList();
	ArrayList listEditorList = new ArrayList();
	ArrayList mapEditorList = new ArrayList();
	ArrayList selectableList = new ArrayList();
	ArrayList settingUserList = new ArrayList();
	ArrayList orderedSettingUserList = new ArrayList();

	// Populate the field map and field grouping lists
	JLabel optionLabel = null;
	JComponent optionField = null;
	int optionCount = mOptions.length;
	Iterator i = pOptionList.iterator();
	while (i.hasNext()){
	    Setting option = (Setting)i.next();
	    int optionOrder = option.getLayoutPosition();
	    Class optionType = option.getType();
	    // The checks run in order, so a setting matching several branches takes the first one; a
	    // List-typed setting with list values goes to ConfigList only when multiselect.
	    if (optionType == Object.class  &&
		    option.getListValues() != null){
		// Combo box
		optionField = new ConfigComboBox(option);
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    comboBoxList.add(optionField);
		}
	    }
	    else if (Integer.class.isAssignableFrom(optionType) ||
		    Long.class.isAssignableFrom(optionType)){
		// Numeric text field (Integer/Long)
		optionField = new ConfigTextField(option, 5);
		// Focus loss posts an action event, so typed values are validated and saved without
		// pressing Enter.
		optionField.addFocusListener(this);
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    numTextFieldList.add(optionField);
		}
	    }
	    else if (Double.class.isAssignableFrom(optionType) ||
		    Float.class.isAssignableFrom(optionType)){
		// Numeric text field (Double/Float)
		optionField = new ConfigTextField(option, 10);
		optionField.addFocusListener(this);
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    numTextFieldList.add(optionField);
		}
	    }
	    else if (String.class.isAssignableFrom(optionType)){
		// String text field
		optionField = new ConfigTextField(option);
		optionField.addFocusListener(this);
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    textFieldList.add(optionField);
		}
	    }
	    else if (Boolean.class.isAssignableFrom(optionType)){
		// Boolean/checkbox
		optionField = new ConfigCheckBox(option, option.getName());
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    // Only an unordered Boolean named ENABLED becomes the panel-level enabled checkbox; an
		    // ordered one stays an ordinary checkbox.
		    if (option.getName().equals(ENABLED)){
			mEnabledCB = (JCheckBox)optionField;
		    }
		    else{
			checkBoxList.add(optionField);
		    }
		}
	    }
	    else if (optionType == RuleSet.class){
		// Rule set
		optionField = new RuleSelectorPanel(this, option);
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    mapEditorList.add(optionField);
		}
		mOptionsResizeable = true;
	    }
	    else if (List.class.isAssignableFrom(optionType) ||
		    Set.class.isAssignableFrom(optionType)){
		if (option.getListValues() != null  &&  option.isMultiselect()){
		    // Multi-select selectable checkbox list
		    ConfigList optionList = new ConfigList(option);
		    optionList.setToolTipText(option.getDescription());
		    // The ConfigList is wrapped in a scroll pane, so the ordered loop below sees a
		    // JScrollPane, not a ConfigList, and only logs it as missed.
		    optionField = new JScrollPane(optionList);
		    if (optionOrder >= 0){
			orderedFieldMap.put(new Integer(optionOrder), 
					    optionField);
		    }
		    else{
			selectableList.add(optionField);
		    }
		}
		else {
		    // List editor
		    optionField = new ConfigListEditorPanel(this, option);
		    if (optionOrder >= 0){
			orderedFieldMap.put(new Integer(optionOrder), 
					    optionField);
		    }
		    else{
			listEditorList.add(optionField);
		    }
		}
	    }
	    else if (optionType == LanguageLabelMap.class) {
		// Language label map editor
		optionField = new LanguageLabelMapPanel(this, option);
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    mapEditorList.add(optionField);
		}
		mOptionsResizeable = true;
	    }
	    else if (Map.class.isAssignableFrom(optionType)) {
		// Map editor
		optionField = new ConfigMapEditorPanel(this, option);
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    mapEditorList.add(optionField);
		}
	    }
	    else if (SettingUser.class.isAssignableFrom(optionType)){
		// SettingUser
		optionField = null;
		if (optionOrder >= 0){
		    // The Setting itself goes into the map, not a component; the ordered loop passes
		    // such an entry on to the sub-panel list.
		    orderedFieldMap.put(new Integer(optionOrder), option);
		}
		else{
		    settingUserList.add(option);
		}
	    }
	    else{
		// Unknown
		optionField = new JLabel("Unknown optionType: " +
			optionType.getName());
		if (optionOrder >= 0){
		    orderedFieldMap.put(new Integer(optionOrder), optionField);
		}
		else{
		    textFieldList.add(optionField);
		}
	    }
	    // Maps the field to its setting for the add* helpers; for SettingUser settings the key is
	    // null.
	    mOptionMap.put(optionField, option);
	}

	// Create and configure the GridBagLayout
	GridBagLayout gridBag = new GridBagLayout();
	GridBagConstraints constraints = new GridBagConstraints();
	optionsPanel.setLayout(gridBag);
	constraints.gridx = 0;
	constraints.gridy = 0;
	constraints.weighty = 0.0;
	constraints.anchor = GridBagConstraints.NORTHWEST;
	constraints.insets = new Insets(2, 10, 0, 10);

	// Display all the ordered component fields
	if (orderedFieldMap.size() > 0) {
	    ArrayList checkBoxFieldList = null;
	    ArrayList listFieldList = null;
	    Iterator i1 = orderedFieldMap.keySet().iterator();
	    while (i1.hasNext()){
		Integer fieldKey = (Integer)i1.next();
		Object orderedField = orderedFieldMap.get(fieldKey);
		if (orderedField instanceof Setting){
		    orderedSettingUserList.add(orderedField);
		    continue;
		}
		optionField = (JComponent)orderedField;
		// Consecutive ordered checkboxes are grouped into one grid panel, and consecutive list
		// editors into one two-column panel; any other field type first flushes the pending group
		// so position order is kept.
		if (optionField instanceof ConfigTextField){
		    // Text fields
		    if (checkBoxFieldList != null) {
			addCheckBoxFields(optionsPanel, checkBoxFieldList,
				gridBag, constraints, newBgColor);
			checkBoxFieldList = null;
		    }
		    else if (listFieldList != null) {
			addListFields(optionsPanel, listFieldList,
				gridBag, constraints, newBgColor);
			listFieldList = null;
		    }
		    addTextField(optionsPanel, optionField, gridBag,
			    constraints);
		}
		else if (optionField instanceof ConfigComboBox) {
		    // Combo boxes
		    if (checkBoxFieldList != null) {
			addCheckBoxFields(optionsPanel, checkBoxFieldList,
				gridBag, constraints, newBgColor);
			checkBoxFieldList = null;
		    }
		    else if (listFieldList != null) {
			addListFields(optionsPanel, listFieldList,
				gridBag, constraints, newBgColor);
			listFieldList = null;
		    }
		    addComboBoxField(optionsPanel, optionField, gridBag,
			    constraints, newBgColor);
		}
		else if (optionField instanceof ConfigList) {
		    // Config lists
		    if (checkBoxFieldList != null) {
			addCheckBoxFields(optionsPanel, checkBoxFieldList,
				gridBag, constraints, newBgColor);
			checkBoxFieldList = null;
		    }
		    else if (listFieldList != null) {
			addListFields(optionsPanel, listFieldList,
				gridBag, constraints, newBgColor);
			listFieldList = null;
		    }
		    addListField(optionsPanel, optionField, gridBag,
			    constraints);
		}
		else if (optionField instanceof ConfigCheckBox){
		    if (listFieldList != null) {
			addListFields(optionsPanel, listFieldList,
				gridBag, constraints, newBgColor);
			listFieldList = null;
		    }
		    if (checkBoxFieldList == null) {
			checkBoxFieldList = new ArrayList();
		    }
		    checkBoxFieldList.add(optionField);
		}
		else if (optionField instanceof ConfigListEditorPanel) {
		    if (checkBoxFieldList != null) {
			addCheckBoxFields(optionsPanel, checkBoxFieldList,
				gridBag, constraints, newBgColor);
			checkBoxFieldList = null;
		    }
		    if (listFieldList == null) {
			listFieldList = new ArrayList();
		    }
		    listFieldList.add(optionField);
		}
		else if (optionField instanceof JScrollPane  ||
			optionField instanceof JLabel  ||
			optionField instanceof RuleSelectorPanel  ||
			optionField instanceof LanguageLabelMapPanel  ||
			optionField instanceof ConfigMapEditorPanel) {
		    if (checkBoxFieldList != null) {
			addCheckBoxFields(optionsPanel, checkBoxFieldList,
				gridBag, constraints, newBgColor);
			checkBoxFieldList = null;
		    }
		    else if (listFieldList != null) {
			addListFields(optionsPanel, listFieldList,
				gridBag, constraints, newBgColor);
			listFieldList = null;
		    }
		    if (optionField instanceof JScrollPane  ||
			    optionField instanceof JLabel) {
			addListField(optionsPanel, optionField, gridBag,
				constraints);
		    }
		    else {
			Setting option = (Setting)mOptionMap.get(optionField);
			optionField.setToolTipText(option.getDescription());
			optionField.setBackground(newBgColor);
			addOptionField(optionsPanel, null, optionField, gridBag,
				constraints);
		    }
		}
		else {
		    System.err.println(
			    "CBP.createOptionsPanel() MISSED ordered optionField = " + 
			    optionField.getClass().getName());		    
		}
	    }
	    // Flushes whichever group is still pending after the last ordered field.
	    if (checkBoxFieldList != null) {
		addCheckBoxFields(optionsPanel, checkBoxFieldList,
			gridBag, constraints, newBgColor);
		checkBoxFieldList = null;
	    }
	    else if (listFieldList != null) {
		addListFields(optionsPanel, listFieldList,
			gridBag, constraints, newBgColor);
		listFieldList = null;
	    }
	}

	// Display ordinarily sequenced fields on the panel
	// Display Checkbox fields
	addCheckBoxFields(optionsPanel, checkBoxList, gridBag, constraints,
		newBgColor);

	// Display numeric text fields
	int numericFieldCount = numTextFieldList.size();
	if (numericFieldCount > 0){
	    JPanel numTextFieldPanel = new JPanel();
	    GridBagLayout npGridBag = new GridBagLayout();
	    GridBagConstraints npConstraints = new GridBagConstraints();
	    numTextFieldPanel.setLayout(npGridBag);
	    npConstraints.gridx = 0;
	    npConstraints.gridy = 0;
	    npConstraints.weightx = 0.0;
	    npConstraints.weighty = 0.0;
	    npConstraints.anchor = GridBagConstraints.WEST;
	    numTextFieldPanel.setBackground(newBgColor);
	    int field = 1;
	    Iterator i1 = numTextFieldList.iterator();
	    while (i1.hasNext()){
		optionField = (JComponent)i1.next();
		Setting option = (Setting)mOptionMap.get(optionField);
		optionLabel =
		    new JLabel(option.getName().trim() + ": ",
			    SwingConstants.RIGHT);
		optionLabel.setBackground(newBgColor);
		optionField.setToolTipText(option.getDescription());

		// Add the component field's label
		if (field % 2 == 0){
		    npConstraints.gridx++;
		    npConstraints.insets = new Insets(2, 30, 0, 0);
		}
		else{
		    npConstraints.gridx = 0;
		    npConstraints.insets = new Insets(2, 0, 0, 0);
		}
		npGridBag.setConstraints(optionLabel, npConstraints);
		numTextFieldPanel.add(optionLabel);

		// Add the component field in the gridbag
		npConstraints.gridx++;
		npConstraints.weighty = 0.0;
		npConstraints.anchor = GridBagConstraints.WEST;
		npConstraints.insets = new Insets(2, 0, 0, 0);
		npGridBag.setConstraints(optionField, npConstraints);
		numTextFieldPanel.add(optionField);

		if (field % 2 == 0){
		    npConstraints.gridx = 0;
		    npConstraints.gridy++;
		}
		field++;
	    }

	    // Add a panel to hold all the numeric text fields in the gridbag
	    constraints.insets = new Insets(4, 10, 0, 0);
	    constraints.gridwidth = 2;
	    constraints.gridx = 0;
	    constraints.weightx = 0.0;
	    constraints.weighty = 0.0;
	    // A single field is anchored west, several are anchored north.
	    constraints.anchor = numericFieldCount == 1 ?
		    GridBagConstraints.WEST : GridBagConstraints.NORTH;
	    constraints.fill = GridBagConstraints.NONE;
	    gridBag.setConstraints(numTextFieldPanel, constraints);
	    optionsPanel.add(numTextFieldPanel);
	    constraints.gridy++;
	}

	// Display String text fields
	i = textFieldList.iterator();
	while (i.hasNext()){
	    addTextField(optionsPanel, (JComponent)i.next(), gridBag,
		    constraints);
	}

	// Display combo boxes
	i = comboBoxList.iterator();
	while (i.hasNext()){
	    addComboBoxField(optionsPanel, (JComponent)i.next(), gridBag,
		    constraints, newBgColor);
	}

	// Display list fields
	i = selectableList.iterator();
	while (i.hasNext()){
	    addListField(optionsPanel, (JComponent)i.next(), gridBag,
		    constraints);
	}
	addListFields(optionsPanel, listEditorList, gridBag, constraints,
		newBgColor);

	// Display map editor fields
	i = mapEditorList.iterator();
	while (i.hasNext()){
	    optionField = (JComponent)i.next();
	    Setting option = (Setting)mOptionMap.get(optionField);
	    optionField.setToolTipText(option.getDescription());
	    optionField.setBackground(newBgColor);
	    addOptionField(optionsPanel, null, optionField, gridBag,
		    constraints);
	}

	// Display sub-panels for SettingUser options
	settingUserList.addAll(0, orderedSettingUserList);
	i = settingUserList.iterator();
	while (i.hasNext()){
	    Setting option = (Setting)i.next();

	    // Get the current option's name and value/default value
	    Object optionValue = option.getValue();
	    // The default stands in when no value is set; a non-SettingUser value gives no sub-panel.
	    if (optionValue == null){
		optionValue = option.getDefault();
	    }
	    if (optionValue != null  &&  optionValue instanceof SettingUser){
		SettingUser childOption = (SettingUser)optionValue;
		ConfigBundlePanel childPanel =
		    new ConfigBundlePanel(this, optionValue.toString(), null,
			    childOption, newBgColor, option);
		if (childPanel != null){
		    // We use a titled border here to allow the bundles to be
		    // placed compactly next to each other
		    childPanel.setBorder(
			    BorderFactory.createTitledBorder(
				    BorderFactory.createEtchedBorder(), 
				    option.getName()));
		    // A resizable child makes this options panel resizable, which the caller copies into
		    // the basic or advanced flag.
		    boolean verticallyResizeable = 
			childPanel.isVerticallyResizeable();
		    if (verticallyResizeable){
			mOptionsResizeable = true;
		    }
		    childPanel.setBackground(newBgColor);
		    constraints.insets = new Insets(4, 0, 0, 0);
		    constraints.gridwidth = 1;
		    constraints.gridx = 0;
		    constraints.weightx = 1.0;
		    constraints.weighty = verticallyResizeable ? 1.0 : 0.0;
		    constraints.anchor = GridBagConstraints.NORTHWEST;
		    constraints.fill = GridBagConstraints.BOTH;
		    gridBag.setConstraints(childPanel, constraints);
		    optionsPanel.add(childPanel);
		    constraints.gridy++;
		}
	    }
	}

	// This is a fudge to get options panels containing ONLY a combo box to
	// come out squat rather than somewhere in the middle of the panel
	if (optionsPanel.getComponentCount() == 1){
	    Dimension dotSize = new Dimension(1, 1);
	    JComponent dummyComponent =
		new Box.Filler(dotSize, dotSize, dotSize);
	    constraints.insets = new Insets(0, 5, 0, 0);
	    constraints.gridwidth = 1;
	    constraints.gridx = 0;
	    constraints.gridy++;
	    constraints.weightx = 1.0;
	    constraints.weighty = 0.0;
	    constraints.anchor = GridBagConstraints.NORTHWEST;
	    constraints.fill = GridBagConstraints.NONE;
	    gridBag.setConstraints(dummyComponent, constraints);
	    optionsPanel.add(dummyComponent);
	}

	Dimension optionsSize = optionsPanel.getPreferredSize();
	scrollPane.setPreferredSize(
		new Dimension(optionsSize.width, optionsSize.height + 27));
	return scrollPane;
    }

    /**
     * Add a text field with label to the options panel
     *
     * @param pOptionsPanel the target options panel
     * @param pOptionField the option's JComponent
     * @param pGridBag the options panel's GridBagLayout
     * @param pConstraints the GridBagConstraints to use with pGridBag
     */
    private void addTextField(JPanel pOptionsPanel, JComponent pOptionField,
	    GridBagLayout pGridBag, GridBagConstraints pConstraints){
	Setting option = (Setting)mOptionMap.get(pOptionField);
	JLabel optionLabel =
	    new JLabel(option.getName().trim() + ": ");
	pOptionField.setToolTipText(option.getDescription());
	addOptionField(pOptionsPanel, optionLabel, pOptionField, pGridBag,
		pConstraints);
    }

    /**
     * Add a combo box field with label to the options panel
     *
     * @param pOptionsPanel the target options panel
     * @param pOptionField the option's JComponent
     * @param pGridBag the options panel's GridBagLayout
     * @param pConstraints the GridBagConstraints to use with pGridBag
     * @param pNewBgColor the background color for sub-options panel, if there
     *        is one
     */
    private void addComboBoxField(JPanel pOptionsPanel,
	    JComponent pOptionField, GridBagLayout pGridBag,
	    GridBagConstraints pConstraints, Color pNewBgColor){
	Setting option = (Setting)mOptionMap.get(pOptionField);
	JLabel optionLabel =
	    new JLabel(option.getName().trim() + ": ");
	pOptionField.setToolTipText(option.getDescription());
	addOptionField(pOptionsPanel, optionLabel, pOptionField, pGridBag,
		pConstraints);

	// If the option value is a SettingUser then create an option panel
	// for it and add it as a sub-panel
	Object optionValue = option.getValue();
	if (optionValue == null){
	    optionValue = option.getDefault();
	}
	if (optionValue != null  &&  optionValue instanceof SettingUser){
	    SettingUser childOption = (SettingUser)optionValue;
	    final ConfigBundlePanel childPanel =
		new ConfigBundlePanel(this, optionValue.toString(), null,
			childOption, pNewBgColor, option);
	    if (childPanel != null){
		boolean verticallyResizeable = 
		    childPanel.isVerticallyResizeable();
		if (verticallyResizeable){
		    mOptionsResizeable = true;
		}
		childPanel.setBackground(pNewBgColor);
		pConstraints.insets = new Insets(4, 0, 0, 0);
		pConstraints.gridwidth = 1;
		// The child bundle goes in column 1 under the combo box, since addOptionField already
		// advanced gridy.
		pConstraints.gridx = 1;
		pConstraints.weightx = 1.0;
		pConstraints.weighty = verticallyResizeable ? 1.0 : 0.0;
		pConstraints.anchor = GridBagConstraints.NORTHWEST;
		pConstraints.fill = GridBagConstraints.BOTH;
		pGridBag.setConstraints(childPanel, pConstraints);
		pOptionsPanel.add(childPanel);
		pConstraints.gridy++;
		((ConfigComboBox)pOptionField).setOptionsPanel(childPanel);
		final SettingUser childOption_f = childOption;
		// setOptions is run again once the current event has finished, rebuilding the child from
		// the same SettingUser after it is in the component tree.
		SwingUtilities.invokeLater(new Runnable(){
		    public void run(){
			childPanel.setOptions(childOption_f.toString(), null,
				childOption_f, false);
		    }
		});
	    }
	}
    }

    /**
     * Add a list field with label to the options panel
     *
     * @param pOptionsPanel the target options panel
     * @param pOptionField the option's JComponent
     * @param pGridBag the options panel's GridBagLayout
     * @param pConstraints the GridBagConstraints to use with pGridBag
     */
    private void addListField(JPanel pOptionsPanel, JComponent pOptionField,
	    GridBagLayout pGridBag, GridBagConstraints pConstraints){
	Setting option = (Setting)mOptionMap.get(pOptionField);
	JLabel optionLabel =
	    new JLabel(option.getName().trim() + ": ");
	pOptionField.setToolTipText(option.getDescription());
	addOptionField(pOptionsPanel, optionLabel, pOptionField, pGridBag,
		pConstraints);
    }

    /**
     * Add a set of boolean configuration check boxes to the options panel
     *
     * @param pOptionsPanel the target options panel
     * @param pFieldList the set of checkboxes to be added
     * @param pGridBag the options panel's GridBagLayout
     * @param pConstraints the GridBagConstraints to use with pGridBag
     * @param pNewBgColor the background color of the check boxes
     */
    private void addCheckBoxFields(JPanel pOptionsPanel, List pFieldList,
	    GridBagLayout pGridBag, GridBagConstraints pConstraints,
	    Color pNewBgColor){
	int checkBoxCount = pFieldList.size();
	if (checkBoxCount > 0) {
	    int cbWidth = 0;
	    int maxCbWidth = 0;
	    Iterator i = pFieldList.iterator();
	    while (i.hasNext()){
		JComponent optionField = (JComponent)i.next();
		cbWidth = optionField.getPreferredSize().width; 
		maxCbWidth = Math.max(cbWidth, maxCbWidth);
	    }
	    // The parent is cast to JComponent, so every IConfigPanel passed in must be one. Columns
	    // are the parent width minus 100, divided by the widest checkbox.
	    int panelWidth = ((JComponent)mConfigPanel).getPreferredSize().width -
	                     100;
	    // maxCbWidth is at least 1 for visible checkboxes, but a zero preferred width would throw
	    // here.
	    int maxColumns = (panelWidth / maxCbWidth);
	    // When even one checkbox is too wide, two columns are used anyway; for example a width of
	    // 80 and a widest box of 150 gives 0, then 2.
	    if (maxColumns == 0) maxColumns = 2;
	    JPanel checkBoxPanel = new JPanel();
	    checkBoxPanel.setBackground(pNewBgColor);
	    checkBoxPanel.setLayout(
		    new GridLayout(0, Math.min(checkBoxCount, maxColumns)));
	    Iterator i1 = pFieldList.iterator();
	    while (i1.hasNext()){
		JComponent optionField = (JComponent)i1.next();
		Setting option = (Setting)mOptionMap.get(optionField);
		optionField.setToolTipText(option.getDescription());
		optionField.setBackground(pNewBgColor);
		checkBoxPanel.add(optionField);
	    }

	    // Add a panel to hold all the fields in the gridbag
	    pConstraints.insets = new Insets(4, 10, 0, 0);
	    pConstraints.gridwidth = 2;
	    pConstraints.gridx = 0;
	    pConstraints.weightx = 0.0;
	    pConstraints.weighty = 0.0;
	    pConstraints.anchor = checkBoxCount == 1 ?
		    GridBagConstraints.WEST : GridBagConstraints.NORTH;
	    pConstraints.fill = GridBagConstraints.NONE;
	    pGridBag.setConstraints(checkBoxPanel, pConstraints);
	    pOptionsPanel.add(checkBoxPanel);
	    pConstraints.gridy++;
	}
    }

    /**
     * Add a panel containing the set of list fields to the options panel
     *
     * @param pOptionsPanel the target options panel
     * @param pFieldList the set of list fields to be added
     * @param pGridBag the options panel's GridBagLayout
     * @param pConstraints the GridBagConstraints to use with pGridBag
     * @param pNewBgColor the background color of the check boxes
     */
    private void addListFields(JPanel pOptionsPanel, List pFieldList,
	    GridBagLayout pGridBag, GridBagConstraints pConstraints,
	    Color pNewBgColor){
	int listsCount = pFieldList.size();
	if (listsCount > 0){
	    JPanel listsPanel = new JPanel();

	    // Create and configure the GridBagLayout for the listsPanel
	    GridBagLayout lpGridBag = new GridBagLayout();
	    GridBagConstraints lpConstraints = new GridBagConstraints();

	    listsPanel.setLayout(lpGridBag);
	    listsPanel.setBackground(pNewBgColor);
	    lpConstraints.gridx = 0;
	    lpConstraints.gridy = 0;
	    lpConstraints.weightx = 0.0;
	    lpConstraints.weighty = 0.0;
	    lpConstraints.anchor = GridBagConstraints.WEST;
	    lpConstraints.fill = GridBagConstraints.NONE;

	    // Add the components to the listsPanel in 2 columns
	    int field = 1;
	    Iterator i = pFieldList.iterator();
	    while (i.hasNext()){
		JComponent optionField = (JComponent)i.next();
		Setting option = (Setting)mOptionMap.get(optionField);
		optionField.setToolTipText(option.getDescription());
		optionField.setBackground(pNewBgColor);

		// Odd-numbered lists go in column 0 and even-numbered ones in column 1, after a 25-pixel
		// gap.
		if (field % 2 == 0){
		    lpConstraints.gridx = 1;
		    lpConstraints.insets = new Insets(2, 25, 0, 0);
		}
		else{
		    lpConstraints.gridx = 0;
		    lpConstraints.insets = new Insets(2, 0, 0, 0);
		}
		lpGridBag.setConstraints(optionField, lpConstraints);
		listsPanel.add(optionField);
		if (field % 2 == 0){
		    lpConstraints.gridy++;
		}
		field++;
	    }

	    // Add a panel to hold all the fields in the gridbag
	    pConstraints.insets = new Insets(4, 2, 0, 0);
	    pConstraints.gridwidth = 2;
	    pConstraints.gridx = 0;
	    pConstraints.weightx = 0.0;
	    pConstraints.weighty = 0.0;
	    pConstraints.anchor = GridBagConstraints.NORTHWEST;
	    pConstraints.fill = GridBagConstraints.NONE;
	    pGridBag.setConstraints(listsPanel, pConstraints);
	    pOptionsPanel.add(listsPanel);
	    pConstraints.gridy++;
	}
    }

    /**
     * Add an option field (and optional label) to the options panel
     *
     * @param pPanel the target options panel
     * @param pLabel the option's label component; may be null if there are
     *        multiple fields to be grouped by a heading, like "SQL Server
     *        Settings: Server, Database, User, Password, etc."
     * @param pField the option's JComponent
     * @param pGridBag the options panel's GridBagLayout
     * @param pConstraints the GridBagConstraints to use with pGridBag
     */
    private void addOptionField(Container pPanel, JComponent pLabel,
	    JComponent pField, GridBagLayout pGridBag,
	    GridBagConstraints pConstraints){
	// Add the component field's label
	if (pLabel != null){
	    pConstraints.insets = new Insets(4, 10, 0, 0);
	    pConstraints.gridwidth = 1;
	    pConstraints.gridx = 0;
	    pConstraints.weightx = 0.0;
	    pConstraints.weighty = 0.0;
	    pConstraints.anchor = GridBagConstraints.EAST;
	    pConstraints.fill = GridBagConstraints.NONE;
	    pGridBag.setConstraints(pLabel, pConstraints);
	    pPanel.add(pLabel);
	}

	// Add the component field in the gridbag
	if (pField != null){
	    pConstraints.anchor = GridBagConstraints.WEST;
	    if (pLabel != null){
		pConstraints.gridx = 1;
		pConstraints.gridwidth = 1;
	    }
	    else{
		pConstraints.gridx = 0;
		pConstraints.gridwidth = 2;
	    }
	    pConstraints.weightx = 1.0;
	    // Large editors stretch both ways and take vertical weight, so they grow with the panel.
	    if (pField instanceof JList  ||
		    pField instanceof ConfigListEditorPanel  ||
		    pField instanceof LanguageLabelMapPanel  ||
		    pField instanceof RuleSelectorPanel  ||
		    pField instanceof ConfigMapEditorPanel){
		pConstraints.insets = new Insets(2, 2, 0, 2);
		pConstraints.weighty = 1.0;
		pConstraints.fill = GridBagConstraints.BOTH;
	    }
	    else{
		pConstraints.insets = new Insets(4, 2, 0, 2);
		pConstraints.weighty = 0.0;
		// Combo boxes keep their preferred width; other single-line fields stretch horizontally.
		pConstraints.fill = (pField instanceof JComboBox) ?
			GridBagConstraints.NONE : GridBagConstraints.HORIZONTAL;
	    }
	    pGridBag.setConstraints(pField, pConstraints);
	    pPanel.add(pField);
	}
	// Always advances the row, even with no label and no field.
	pConstraints.gridy++;
    }

    /**
     * Indicates if this config panel is vertically re-sizable.
     *
     * @return boolean true if this config panel may change size
     *         vertically, false otherwise
     */
    public boolean isVerticallyResizeable(){
	// Advanced resizing counts only while the advanced checkbox is selected.
	return mBasicResizeable ||
	       (mAdvancedCB != null  &&
	        mAdvancedCB.isSelected() &&
	        mAdvancedResizeable);
    }

    /**
     * Check for changes in the "enabled" checkbox
     */
    public void checkEnabled(){
	if (mEnabledCB != null){
	    boolean enabled = mEnabledCB.isSelected();
	    JTabbedPane componentTabPane = mConfigPanel.getComponentTabPane();
	    if (componentTabPane != null){
		// Finds the tab titled with this bundle's name and colors it blue when enabled, dark gray
		// when not; a missing tab or tab pane is ignored.
		int tabIndex = componentTabPane.indexOfTab(getName().intern());
		if (tabIndex >= 0){
		    componentTabPane.setForegroundAt(tabIndex,
			    enabled ? Color.BLUE : Color.DARK_GRAY);
		}
	    }
	}
    }

    /**
     * @return always null; a bundle panel has no component tab pane
     */
    public JTabbedPane getComponentTabPane(){
	return null;
    }

    /**
     * Saves the configuration value in the configuration, and notifies 
     * the configuration's parent panel
     */
    public void saveConfig(){
	// Writes the edited copies back, then pushes the SettingUser into this panel's own setting, so
	// nested bundles update their parent before the parent saves.
	if (mSettingUser != null  &&  mConfigPanel != null){
	    try {
		// A thrown RenreviaException is reported, but the parent's saveConfig still runs.
		mSettingUser.setSettings(mOptions);
		if (mOption != null){
		    mOption.setValue(mSettingUser);
		}
	    }
	    catch (RenreviaException ex){
		Kit.handleProgramException(ex);
	    }
	    mConfigPanel.saveConfig();
	}
    }

    private void printSettings(Setting[] pSettings, String pTab){
	if (pSettings != null){
	    int optionCount = pSettings.length;
	    for (int i = 0; i < optionCount; i++){
		Setting option = pSettings[i];
		Object optionValue = option.getValue();
		if (optionValue == null){
		    optionValue = option.getDefault();
		}
		// Walks nested SettingUser values recursively, indenting by four spaces per level.
		if (optionValue instanceof SettingUser){
		    SettingUser settingUser = (SettingUser)optionValue;
		    printSettings(settingUser.getSettings(), pTab + "    ");
		}
	    }
	}
    }

    /**
     * Notifies the parent configuration panel that a component has been
     * removed from the panel.
     *
     * @param pConfigBundlePanel the component whose bundle panel was removed
     */
    public void removeConfigBundle(ConfigBundlePanel pConfigBundlePanel){
	// Do nothing
    }

    //*********************************************************************
    // INTERFACE  :  FocusListener
    //*********************************************************************

    /**
     * On focus gained, do nothing.
     * @param pEvent the focus event for the target component
     */
    public void focusGained(FocusEvent pEvent){
	// Do nothing
    }

    /**
     * On focus lost, force a post action event for the target component
     * @param pEvent the focus event for the target component
     */
    public void focusLost(FocusEvent pEvent){
	Object source = pEvent.getSource();
	if (source instanceof JTextField){
	    JTextField field = (JTextField)source;
	    // Posting an action event runs the same validate-and-save path as pressing Enter.
	    field.postActionEvent();
	}
    }

    //=========================================================================
    // INNER CLASSES
    //
    /**
     * Inner extension of the <code>JTextField</code> class for a single
     * configuration option
     */
    class ConfigTextField
    		extends JTextField {

        /**
         * Setting represented by the field
         */
        private Setting mOption;

        /**
         * Indicator used to prevent re-entrant processing of an action
         */
        private boolean mInAction = false;

        /**
         * Creates a <code>JTextField</code> for a configuration option
         *
         * @param pOption the Setting represented by this field
         */
        public ConfigTextField(Setting pOption){
            this(pOption, 0);
        }

        /**
         * Creates a <code>JTextField</code> for a configuration option
         *
         * @param pOption the Setting represented by this field
         * @param pColumns the width of the text box in columns
         */
        public ConfigTextField(Setting pOption, int pColumns){
            super(pColumns);
            mOption = pOption;
            setValue();
            addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent pEvent){
                    try {
                        Kit.assureUser();
                        processAction();
                    }
                    catch (Exception ex){
                        Kit.handleProgramException(ex);
                    }
                }
            });
        }

        /**
         * Actions on text change.
         */
        private void processAction() {
            // Guards against re-entry, since error dialogs can shift focus and trigger focusLost
            // during processing.
            if (!mInAction) {
                mInAction = true;

                // Validate the text field based on its type
                String textValue = getText();
                Class optionType = mOption.getType();
                Object value = null;
                // Each numeric type is parsed to its own class; other types leave value null
                // and nothing is saved.
                if (Integer.class.isAssignableFrom(optionType)){
                    try {
                        value = new Integer(textValue);
                    }
                    catch (NumberFormatException ex){
                        JOptionPane.showMessageDialog (
                            GUIKit.getWindow(this),
                            Resources.get("OBCP_INVALID_INTEGER_MSG",
                                new String[]{mOption.getName(), textValue}),
                                Resources.get("OBCP_INVALID_VALUE_TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        // Bad input restores the stored value and leaves value null, so nothing is
                        // saved.
                        setValue();
                    }
                }
                else if (Double.class.isAssignableFrom(optionType)){
                    try {
                        value = new Double(textValue);
                    }
                    catch (NumberFormatException ex){
                        JOptionPane.showMessageDialog (
                            GUIKit.getWindow(this),
                            Resources.get("OBCP_INVALID_DOUBLE_MSG",
                                new String[]{mOption.getName(), textValue}),
                                Resources.get("OBCP_INVALID_VALUE_TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        setValue();
                    }
                }
                else if (Long.class.isAssignableFrom(optionType)){
                    try {
                        value = new Long(textValue);
                    }
                    catch (NumberFormatException ex){
                        JOptionPane.showMessageDialog (
                            GUIKit.getWindow(this),
                            Resources.get("OBCP_INVALID_INTEGER_MSG",
                                new String[]{mOption.getName(), textValue}),
                                Resources.get("OBCP_INVALID_VALUE_TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        setValue();
                    }
                }
                else if (Float.class.isAssignableFrom(optionType)){
                    try {
                        value = new Float(textValue);
                    }
                    catch (NumberFormatException ex){
                        JOptionPane.showMessageDialog (
                            GUIKit.getWindow(this),
                            Resources.get("OBCP_INVALID_DOUBLE_MSG",
                                new String[]{mOption.getName(), textValue}),
                                Resources.get("OBCP_INVALID_VALUE_TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        setValue();
                    }
                }
                else if (String.class.isAssignableFrom(optionType)){
                    value = textValue;
                }
                if (value != null) {
                    // saveConfig runs only if the setting accepts the value; otherwise the
                    // validator error is shown.
                    if (mOption.setValue(value)) {
                        saveConfig();
                    }
                    else{
                        Object errorObject = mOption.getValidatorError();
                        if (errorObject instanceof Throwable){
                            JOptionPane.showMessageDialog(GUIKit.getWindow(this),
                                "The value entered is not valid:\n\t" +
                                ((Throwable)errorObject).getMessage() + "!",
                                Resources.get("OBCP_INVALID_VALUE_TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        }
                        else{
                            JOptionPane.showMessageDialog(GUIKit.getWindow(this),
                                "The value entered is not valid:\n\t" +
                                errorObject + "!",
                                Resources.get("OBCP_INVALID_VALUE_TITLE"),
                                JOptionPane.WARNING_MESSAGE);
                        }
                    }
                }
                // Only reached normally; an exception above leaves mInAction true, and later
                // actions on this field are then ignored.
                mInAction = false;
            }
        }

        /**
         * Gets the Setting represented by this text field
         *
         * @return the Setting object
         */
        public Setting getOption(){
            return mOption;
        }

        /**
         * Set the text field value from the Setting value/default value
         */
        private void setValue(){
            Object optionValue = mOption.getValue();
            if (optionValue == null){
                optionValue = mOption.getDefault();
            }

            String textValue = null;
            Class optionType = mOption.getType();
            if (Integer.class.isAssignableFrom(optionType)){
                Integer value = (Integer)optionValue;
                // Missing numeric values show as "0" or "0.0"; other types, or a null String, show
                // as empty.
                textValue = value != null ? value.toString() : "0";
            }
            else if (Long.class.isAssignableFrom(optionType)){
                Long value = (Long)optionValue;
                textValue = value != null ? value.toString() : "0";
            }
            else if (Double.class.isAssignableFrom(optionType)){
                Double value = (Double)optionValue;
                textValue = value != null ? value.toString() : "0.0";
            }
            else if (Float.class.isAssignableFrom(optionType)){
                Float value = (Float)optionValue;
                textValue = value != null ? value.toString() : "0.0";
            }
            else if (String.class.isAssignableFrom(optionType)){
                textValue = (String)optionValue;
            }
            if (textValue == null){
                textValue = "";
            }
            setText(textValue);
        }
    }

    /**
     * Inner extension of the <code>JCheckBox</code> class for a single
     * configuration option.
     */
    class ConfigCheckBox
    		extends JCheckBox {
        /**
         * Setting represented by the field
         */
        private Setting mOption;

        /**
         * Creates a <code>JCheckBox</code> for a configuration option
         *
         * @param pOption the Setting represented by this field
         * @param pTitle the title/label for the check box
         */
        public ConfigCheckBox(Setting pOption, String pTitle){
            super(pTitle);
            mOption = pOption;

            Object optionValue = pOption.getValue();
            if (optionValue == null){
                optionValue = pOption.getDefault();
            }
            Boolean booleanValue = null;
            if (optionValue instanceof Boolean){
                booleanValue = (Boolean)optionValue;
            }
            else{
                // A non-Boolean value or default is logged and the box starts unchecked.
                System.err.println("\nINTERNAL ERROR: value or default for " +
                    "setting " + pOption.getName() + " is not a Boolean, " +
                    "but a " + (optionValue == null ? "null" :
                    optionValue.getClass().getName()) +
                    " value\n");
            }

            setSelected(booleanValue != null ?
                booleanValue.booleanValue() : false);
            addActionListener(new ActionListener(){
                public void actionPerformed(ActionEvent pEvent){
                    try {
                        Kit.assureUser();
                        mOption.setValue(isSelected());
                        saveConfig();
                        // Checking enabled after saving recolors the bundle's tab when the ENABLED
                        // box is toggled.
                        checkEnabled();
                    }
                    catch (Exception ex){
                        Kit.handleProgramException(ex);
                    }
                }
            });
        }

        /**
         * Gets the Setting represented by this check box
         *
         * @return the Setting object
         */
        public Setting getOption(){
            return mOption;
        }
    }

    /**
     * Inner extension of the <code>JComboBox</code> class for a single
     * configuration option
     */
    class ConfigComboBox
    		extends JComboBox {
        /**
         * Setting represented by the field
         */
        private Setting mOption;

        /**
         * ConfigBundlePanel containing the field
         */
        private ConfigBundlePanel mOptionsPanel;

        /**
         * Creates a <code>JComboBox</code> for a configuration option
         *
         * @param pOption the Setting represented by this field
         */
        public ConfigComboBox(Setting pOption){
            mOption = pOption;
            setEditable(pOption.isEditable());
            List values = pOption.getListValues();
            // An empty value list builds an empty combo box with no listener, so it never updates
            // the setting.
            if (values != null  &&  values.size() > 0){
                Object selectedValue = pOption.getValue();
                if (selectedValue == null){
                    selectedValue = pOption.getDefault();
                }
                String selectedName = selectedValue != null ?
                    selectedValue.toString() : "";
                int selectedIndex = 0;
                int valueCount = values.size();
                for (int i = 0; i < valueCount; i++){
                    Object value = values.get(i);
                    // Matches by string form; if several match, the last one wins, and no match
                    // selects index 0.
                    if (value.toString().equals(selectedName)){
                        selectedIndex = i;
                    }
                    addItem(value);
                }
                setSelectedIndex(selectedIndex);

                // Add action listener to track user interaction
                addActionListener(new ActionListener(){
                    public void actionPerformed(ActionEvent pEvent){
                        try {
                            Kit.assureUser();
                            Object value = getSelectedItem();
                            if (value != null){
                                if (value instanceof SettingUser){
                                    // If it's a setting helper then
                                    // clone a copy so that any changes
                                    // by the user don't affect the
                                    // original template
                                    if (value instanceof SettingsHelper){
                                        SettingsHelper templateValue =
                                            (SettingsHelper)value;
                                        // SettingsHelper items are cloned before use, so the list
                                        // entry itself is not edited.
                                        value = templateValue.clone();
                                    }

                                    // Refresh the options panel with
                                    // that object's SettingUser
                                    if (mOptionsPanel != null &&
                                            value instanceof SettingUser){
                                        SettingUser option =
                                            (SettingUser)value;
                                        mOptionsPanel.setOptions(
                                                value.toString(), null,
                                                option, false);
                                        refresh();
                                    }
                                }
                                mOption.setValue(value);
                                saveConfig();
                            }
                        }
                        catch (Exception ex){
                            Kit.handleProgramException(ex);
                        }
                    }
                });
            }
        }

        /**
         * Sets the options panel for this combo box.
         *
         * @param pOptionsPanel the <code>ConfigBundlePanel</code> for this
         *        configuration option
         */
        public void setOptionsPanel(ConfigBundlePanel pOptionsPanel){
            mOptionsPanel = pOptionsPanel;
        }

        /**
         * Gets the Setting represented by this combo box
         *
         * @return the Setting object
         */
        public Setting getOption(){
            return mOption;
        }
    }

    /**
     * Inner extension of the <code>JList</code> class for a single
     * configuration option
     */
    class ConfigList
    		extends JList {
        /**
         * Setting represented by the field
         */
        private Setting mOption;

        /**
         * Creates a <code>JList</code> for a configuration option
         *
         * @param pOption the Setting represented by this field
         */
        public ConfigList(Setting pOption){
            mOption = pOption;
            List values = pOption.getListValues();
            // Sorts the setting's list in place before display.
            StringKit.sortIgnoringCase(values);
            setListData(values.toArray());
            int listSize = values.size();
            setVisibleRowCount(listSize <= 5 ? listSize : 5);

            // A null value falls back to the default, which must then be non-null.
            Collection selections = (Collection)pOption.getValue();
            if (selections == null){
                selections = (Collection)pOption.getDefault();
            }
            ListModel listModel = getModel();
            int modelSize = listModel.getSize();
            // Sized for all selections; unmatched ones leave unused trailing slots, which are
            // dropped before selecting.
            int[] selectedIndices = new int[selections.size()];
            Iterator selectionIter = selections.iterator();
            int i = 0;
            while (selectionIter.hasNext()) {
                Object selectedObject = selectionIter.next();
                // String selections match String items or the toString of IdDisplayValue items;
                // other objects use equals.
                if (selectedObject instanceof String) {
                    String selectedValue = (String)selectedObject;
                    for (int j = 0; j < modelSize; j++) {
                        Object listObject = listModel.getElementAt(j);
                        String listValue;
                        if (listObject instanceof String) {
                            listValue = (String)listObject;
                        }
                        else if (listObject instanceof Setting.IdDisplayValue) {
                            listValue = listObject.toString();
                        }
                        else {
                            listValue = null;
                        }
                        if (listValue != null  &&
                                selectedValue.equals(listValue)) {
                            selectedIndices[i++] = j;
                            break;
                        }
                    }
                }
                else {
                    for (int j = 0; j < modelSize; j++) {
                        Object listObject = listModel.getElementAt(j);
                        if (selectedObject.equals(listObject)) {
                            selectedIndices[i++] = j;
                            break;
                        }
                    }
                }
            }
            // Called before the listener is added, so the initial selection is not saved back.
            setSelectedIndices(Arrays.copyOf(selectedIndices, i));
            addListSelectionListener(new ListSelectionListener(){
                public void valueChanged(ListSelectionEvent pEvent){
                    // Every selection change replaces the setting's value with a new list of the
                    // selected items and saves.
                    Object[] selection = getSelectedValues();
                    if (selection != null){
                        ArrayList selectionList = new ArrayList();
                        int count = selection.length;
                        for (int i = 0; i < count; i++){
                            selectionList.add(selection[i]);
                        }
                        mOption.setValue(selectionList);
                        saveConfig();
                    }
                }
            });
        }

        /**
         * Gets the Setting represented by this list
         *
         * @return the Setting object
         */
        public Setting getOption(){
            return mOption;
        }
    }
}
