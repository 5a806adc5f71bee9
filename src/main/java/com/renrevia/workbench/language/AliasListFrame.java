/*
 * Provides a Swing editor frame for one alias list: a key/value table plus controls for list type
 * (standard, concept property or context property), a UEM flag and the overriding mode.
 * populateFromObject copies an AliasList into the widgets, and getDomainDataObject reads them
 * back, rebuilding every entry and the metadata map from the table rows. isHealthy checks the
 * form, and validateAliasList also runs the dictionary validator through a StatusTask. Rows can be
 * exported to and imported from CSV or plain text files, and the last directory used for each is
 * kept in user preferences. delete warns first when any rule text contains an ALIAS(LIST="name")
 * expression for this list.
 */
package com.renrevia.workbench.language;

import au.com.bytecode.opencsv.CSVReader;

import com.renrevia.content.CharacterEncoding;
import com.renrevia.dictionary.DictionaryException;
import com.renrevia.dictionary.ontology.userdata.ConceptData;
import com.renrevia.dictionary.rules.bizrules.BizRuleException;
import com.renrevia.dictionary.rules.userdata.ActionRule;
import com.renrevia.dictionary.rules.userdata.AliasList;
import com.renrevia.dictionary.rules.userdata.AnswerPart;
import com.renrevia.dictionary.rules.userdata.AnswerSource;
import com.renrevia.dictionary.rules.userdata.SearchComponent;
import com.renrevia.infra.Execution;
import com.renrevia.preference.Preference;
import com.renrevia.swingx.sun.TableSorter;
import com.renrevia.userdata.domain.DomainDataObject;
import com.renrevia.userdata.domain.DomainList;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Launcher;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.StatusTask;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.ontology.ConceptDoubleTreeFrame;
import com.renrevia.workbench.language.ontology.OntologyKit;
import com.renrevia.workbench.util.Debug;
import com.renrevia.workbench.util.StringKit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.beans.PropertyVetoException;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.filechooser.FileFilter;
import javax.swing.table.DefaultTableModel;

/**
 * Relies on fields and menus inherited from DomainDataObjectFrame (mNamePanel, mDataObject,
 * mTopPanel, mToolsMenu, mEditMenu, mAdvancedMenu and the cut, copy and paste items), so those
 * must exist before the constructor uses them.
 */
public class AliasListFrame extends DomainDataObjectFrame {
	private static final String STANDARD_LABEL = Resources
			.get("ALIASLIST_STANDARD_TYPE");
	private static final String CONCEPT_PROPERTY_LABEL = Resources
			.get("ALIASLIST_CONCEPT_PROPERTY_TYPE");
	private static final String CONTEXT_PROPERTY_LABEL = Resources
			.get("ALIASLIST_CONTEXT_PROPERTY_TYPE");

	private static final String EXPORT_DIR_PREF = "aliaslist_export_dir";
	private static final String IMPORT_DIR_PREF = "aliaslist_import_dir";

	/**
	 * Codes returned by getListType. They are mapped from the selected label of the type combo
	 * box, not from its index, so the label constants above and these codes must stay paired.
	 */
	public static final int STANDARD_LIST = 0;
	public static final int CONCEPT_PROPERTY_LIST = 1;
	public static final int CONTEXT_PROPERTY_LIST = 2;

	/**
	 * Export always writes with this UTF-8 charset name, while import uses the encoding picked in
	 * the chooser accessory and falls back to UTF-8 only when no match is found.
	 */
	private static String sCharsetName = CharacterEncoding.UTF_8().getName();

	/**
	 * Node for the Launcher class's package, shared with other parts of the workbench. This file
	 * stores only the two directory keys above in it.
	 */
	private static Preferences sPrefs = Preferences
			.userNodeForPackage(Launcher.class);

	/**
	 * Shared by every alias list frame and filled by getVariableNamesList on its first successful
	 * call. After that it is returned as is, so preferences added later do not appear in new
	 * frames.
	 */
	private static List sVariableNamesList;

	/**
	 * Applied by createFrame after construction, replacing the LEKSKit.FRAME_SIZE set at the end
	 * of the constructor.
	 */
	private static Dimension DEFAULT_FRAME_SIZE = new Dimension(750, 700);

	private AliasList mAliasList;
	private DefaultTableModel mTableModel;
	private TableSorter mSorter;
	private AliasListTable mTable;
	private NamePanel mLocalNamePanel;
	private JRadioButton mGlobalOverrideRB = new JRadioButton(
			Resources.get("ALIASLIST_GLOBAL_OVERRIDING"));
	private JRadioButton mEntryOverrideRB = new JRadioButton(
			Resources.get("ALIASLIST_ENTRY_OVERRIDING"));
	private WLabel mOverridingLabel = new WLabel(
			Resources.get("ALIASLIST_OVERRIDING_LABEL") + ":");
	private JList mEncodingList;
	private JFileChooser mExportFileChooser;
	private JFileChooser mImportFileChooser;
	/**
	 * Mirrors the UEM check box. It is written by the check box listener, the type combo listener
	 * and populateFromObject, and read by getMetaDataMap and getDomainDataObject to decide whether
	 * "UEM" metadata is stored.
	 */
	private boolean mUemEnabled = false;
	private JCheckBox mUemEnabledCheckBox;
	private JComboBox mTypeComboBox;
	private JComboBox mVariableComboBox;
	private JTextField mRootConceptField;
	private JLabel mTypeLabel = new WLabel(Resources
			.get("ALIASLIST_TYPE_LABEL") + ':');
	private JButton mRootTreeButton;
	private JLabel mRootConceptLabel = new WLabel(Resources
			.get("ALIASLIST_ROOT_CONCEPT_LABEL") + ':');
	private JLabel mVariableLabel = new WLabel(Resources
			.get("ALIASLIST_CONTEXT_VARIABLE_LABEL") + ':');
	private JPanel mTypePanel;

	public AliasListFrame() throws Exception {
		super(Resources.get("NEW_ALIASLIST"), true, true, true, true);

		// Assigns to both the inherited mNamePanel and the local field, so the base class and this
		// class see the same panel object.
		mNamePanel = mLocalNamePanel = new NamePanel(this);
		mTable = new AliasListTable(this);
		mTable.setIsEditable(true);
		// The table starts unbound. populateFromObject binds it to a copied alias list when an
		// existing object is opened.
		mTable.setAliasList(null);

		// Cached model reference; populateFromObject fetches it again after rebinding the table,
		// because later reads of rows go through this field.
		mTableModel = mTable.getTableModel();

		// Check box for the UEM setting of the alias list
		mUemEnabledCheckBox = new JCheckBox(Resources
				.get("ALIASLIST_UEM_ENABLED_LABEL"));
		// The check box is hidden and disabled, so its state changes only through the type combo
		// listener and populateFromObject, never by direct user clicks.
		mUemEnabledCheckBox.setSelected(false);
		mUemEnabledCheckBox.setEnabled(false);
		mUemEnabledCheckBox.setVisible(false);
		mUemEnabledCheckBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mUemEnabled= mUemEnabledCheckBox.isSelected();
			}
		});

		// Action listeners for root concept text field (when added, will
		// check against ontology)
		mRootConceptField = new JTextField(15);
		// Validation runs both when Enter is pressed and when focus leaves the field, so a bad
		// name can raise the warning dialog twice in a row.
		mRootConceptField.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				validateRootConcept();
			}
		});
		mRootConceptField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent e) {
			}

			public void focusLost(FocusEvent e) {
				validateRootConcept();
			}
		});

		// Tree button for root concept menu
		mRootTreeButton = new JButton(Resources.get("ALIASLIST_ROOT_TREE_LABEL"));
		mRootTreeButton.setToolTipText(Resources
				.get("ALIASLIST_CONCEPT_TREE_TOOLTIP"));
		mRootTreeButton.setEnabled(false);
		// Opens the concept tree only when the typed name resolves to a concept; an unknown name
		// does nothing here, and lookup errors go to the program exception handler.
		mRootTreeButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					String conceptName = mRootConceptField.getText();
					ConceptData concept = OntologyKit
							.getConceptByName(conceptName);
					if (concept != null)
						ConceptDoubleTreeFrame.createFrame(conceptName);
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		});

		// ComboBox for available contexts
		mVariableComboBox = getVariablesComboBox();

		// Standard, concept property or context property alias list
		mTypeComboBox = new JComboBox();
		mTypeComboBox.addItem(STANDARD_LABEL);
		mTypeComboBox.addItem(CONCEPT_PROPERTY_LABEL);
		mTypeComboBox.addItem(CONTEXT_PROPERTY_LABEL);
		// Shows the root concept controls only for concept property lists and the variable
		// controls only for context property lists. It also forces UEM off for standard lists and
		// on for both property types. mUemEnabled is copied afterwards because
		// JCheckBox.setSelected does not fire the action listener that normally keeps it in sync.
		mTypeComboBox.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				int type = getListType();
				if (type == STANDARD_LIST) {
					mRootConceptLabel.setVisible(false);
					mRootConceptField.setVisible(false);
					mRootTreeButton.setVisible(false);
					mVariableLabel.setVisible(false);
					mVariableComboBox.setVisible(false);
					mUemEnabledCheckBox.setSelected(false);
				} else if (type == CONCEPT_PROPERTY_LIST) {
					mRootConceptLabel.setVisible(true);
					mRootConceptField.setVisible(true);
					mRootTreeButton.setVisible(true);
					mVariableLabel.setVisible(false);
					mVariableComboBox.setVisible(false);
					mUemEnabledCheckBox.setSelected(true);
				} else if (type == CONTEXT_PROPERTY_LIST) {
					mRootConceptLabel.setVisible(false);
					mRootConceptField.setVisible(false);
					mRootTreeButton.setVisible(false);
					mVariableLabel.setVisible(true);
					mVariableComboBox.setVisible(true);
					mUemEnabledCheckBox.setSelected(true);
				}
				mUemEnabled= mUemEnabledCheckBox.isSelected();
				// JComboBox.setSelectedItem fires action events even when the item does not
				// change, so the selection below runs this listener before mTypePanel has been
				// built; the null check covers that first call.
				if (mTypePanel != null) {
					mTypePanel.invalidate();
					mTypePanel.repaint();
				}
			}
		});
		// Runs the listener once so the initial layout hides the concept and variable controls and
		// leaves UEM off.
		mTypeComboBox.setSelectedItem(STANDARD_LABEL);

		// Button for adding a new table row
		JButton addLineButton = new JButton(Resources.get("LIST_ADD_A_LINE"));
		addLineButton.setMargin(new Insets(0, 2, 0, 2));
		addLineButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				mTable.addNewRow();
			}
		});

		// Panel containing type options
		mTypePanel = new JPanel();
		mTypePanel.add(mTypeLabel);
		mTypePanel.add(mTypeComboBox);
		mTypePanel.add(new JLabel("   "));
		mTypePanel.add(mRootConceptLabel);
		mTypePanel.add(mRootConceptField);
		mTypePanel.add(mRootTreeButton);
		mTypePanel.add(mVariableLabel);
		mTypePanel.add(mVariableComboBox);

		// Entry overriding is the default. The three overriding controls stay hidden until the
		// Advanced menu action makes them visible; they cannot be hidden again from this frame.
		mEntryOverrideRB.setSelected(true);
		mEntryOverrideRB.setVisible(false);
		mGlobalOverrideRB.setVisible(false);
		mOverridingLabel.setVisible(false);
		Action showOverridingAction = new AbstractAction(
				Resources.get("ALIASLIST_MENU_SET_OVERRIDING")) {
			public void actionPerformed(ActionEvent e) {
				try {
					mEntryOverrideRB.setVisible(true);
					mGlobalOverrideRB.setVisible(true);
					mOverridingLabel.setVisible(true);
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};

		// The group makes the two buttons mutually exclusive, so getDomainDataObject can derive
		// the flag from mEntryOverrideRB alone.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(mGlobalOverrideRB);
		buttonGroup.add(mEntryOverrideRB);

		Action exportFileAction = new AbstractAction(Resources
				.get("LIST_MENU_EXPORT_TO_FILE")) {
			public void actionPerformed(ActionEvent pEvent) {
				exportToFile();
			}
		};

		Action importFileAction = new AbstractAction(Resources
				.get("LIST_MENU_IMPORT_FROM_FILE")) {
			public void actionPerformed(ActionEvent pEvent) {
				importFromFile();
			}
		};

		Action validateAction = new AbstractAction(Resources
				.get("ALIASLIST_MENU_VALIDATE_ALIASLIST")) {
			public void actionPerformed(ActionEvent e) {
				try {
					validateAliasList();
				} catch (Exception ex) {
					Kit.handleProgramException(ex);
				}
			}
		};

		// The delete item is shown but starts disabled in this frame.
		mDeleteMenuItem.setVisible(true);
		mDeleteMenuItem.setEnabled(false);
		mToolsMenu.add(exportFileAction);
		mToolsMenu.add(importFileAction);
		mToolsMenu.add(validateAction);

		// TODO: should have table selection listeners
		mEditMenu.add(mCutItem);
		mEditMenu.add(mCopyItem);
		mEditMenu.add(mPasteItem);

		mAdvancedMenu.add(showOverridingAction);

		JScrollPane scrollpane = new JScrollPane(mTable);

		// Rows top to bottom: top panel, name panel, overriding label, the two radio buttons, type
		// panel, then the UEM check box with the add-line button to its right, and last the table.
		// Only the table row has weighty 1.0, so it takes all spare height.
		GridBagConstraints constraints = new GridBagConstraints();
		GridBagLayout gridbag = new GridBagLayout();

		getContentPane().setLayout(gridbag);

		constraints.weightx = 1.0;
		constraints.weighty = 0.0;
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0, 0, 5, 0);
		gridbag.setConstraints(mTopPanel, constraints);
		getContentPane().add(mTopPanel);

		constraints.weighty = 0.0;
		constraints.gridy++;
		constraints.insets = new Insets(0, 5, 0, 5);
		gridbag.setConstraints(mLocalNamePanel, constraints);
		getContentPane().add(mLocalNamePanel);

		constraints.gridy++;
		gridbag.setConstraints(mOverridingLabel, constraints);
		getContentPane().add(mOverridingLabel);

		constraints.gridy++;
		gridbag.setConstraints(mEntryOverrideRB, constraints);
		getContentPane().add(mEntryOverrideRB);

		constraints.gridy++;
		gridbag.setConstraints(mGlobalOverrideRB, constraints);
		getContentPane().add(mGlobalOverrideRB);
		
		constraints.gridy++;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		constraints.insets = new Insets(0, 0, 2, 5);
		gridbag.setConstraints(mTypePanel, constraints);
		getContentPane().add(mTypePanel);

		constraints.gridy++;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(0, 0, 2, 5);
		gridbag.setConstraints(mUemEnabledCheckBox, constraints);
		getContentPane().add(mUemEnabledCheckBox);
		
		// Moving to gridx 1 on the same row right-aligns the add-line button next to the check
		// box.
		constraints.gridx++;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		constraints.insets = new Insets(0, 0, 2, 5);
		gridbag.setConstraints(addLineButton, constraints);
		getContentPane().add(addLineButton);
		
		constraints.weighty = 1.0;
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.BOTH;
		constraints.insets = new Insets(0, 5, 5, 5);
		gridbag.setConstraints(scrollpane, constraints);
		getContentPane().add(scrollpane);

		// Interim size; createFrame later sets DEFAULT_FRAME_SIZE.
		this.setSize(LEKSKit.FRAME_SIZE);
	}

	/**
	 * Validate text field corresponding to root concept for alias list - must
	 * be a valid and existent concept
	 */
	private synchronized void validateRootConcept() {
		// The tree button ends up enabled only when the trimmed name passes the syntax check and
		// resolves to a concept. An empty field disables it silently, and an invalid or unknown
		// name disables it after a warning dialog.
		boolean rootConceptValid = false;
		try {
			String conceptName = mRootConceptField.getText().trim();
			if (conceptName.length() > 0) {
				if (OntologyKit.isConceptNameValid(conceptName)) {
					ConceptData concept = OntologyKit
							.getConceptByName(conceptName);
					if (concept == null)
						JOptionPane.showMessageDialog(DictionaryManager
								.getInstance(), Resources.get(
								"INVALID_ROOT_CONCEPT_MSG",
								new String[] { conceptName }), Resources
								.get("INVALID_ROOT_CONCEPT_TITLE"),
								JOptionPane.WARNING_MESSAGE);
					else
						rootConceptValid = true;
				} else
					JOptionPane.showMessageDialog(DictionaryManager
							.getInstance(), Resources.get(
							"INVALID_ROOT_CONCEPT_NAME_MSG",
							new String[] { conceptName }), Resources
							.get("INVALID_ROOT_CONCEPT_TITLE"),
							JOptionPane.WARNING_MESSAGE);
			}
		} catch (Exception ex) {
			Kit.handleProgramException(ex);
		}
		mRootTreeButton.setEnabled(rootConceptValid);
	}

	/**
	 * When the variable name list cannot be built, the combo box is returned empty, and isHealthy
	 * then reports a missing variable for context property lists.
	 */
	private JComboBox getVariablesComboBox() {
		JComboBox variableNamesComboBox = new JComboBox();
		List variableNamesList = getVariableNamesList();
		if (variableNamesList != null) {
			Iterator i = variableNamesList.iterator();
			while (i.hasNext())
				variableNamesComboBox.addItem(i.next());
		}
		return variableNamesComboBox;
	}

	public int getType() {
		return DisplayTypes.ALIASLIST;
	}

	protected JTable getTable() {
		return mTable;
	}

	/**
	 * Builds the metadata keys "UEM", "ROOT_CONCEPT" and "CONTEXT_PROPERTY". For example, a
	 * concept property list with root "Vehicle" and UEM on gives {UEM="true",
	 * ROOT_CONCEPT="Vehicle"}. A standard list with UEM off gives an empty map.
	 */
	private Map getMetaDataMap() {
		Map metaDataMap = new HashMap();
		if (mUemEnabled)
			metaDataMap.put("UEM", Boolean.TRUE.toString());
		int type = getListType();
		if (type == CONCEPT_PROPERTY_LIST) {
			String rootConceptName = getRootConceptName();
			if (rootConceptName != null)
				metaDataMap.put("ROOT_CONCEPT", rootConceptName);
		} else if (type == CONTEXT_PROPERTY_LIST) {
			String contextVariable = getContextVariable();
			if (contextVariable != null)
				metaDataMap.put("CONTEXT_PROPERTY", contextVariable);
		}
		return metaDataMap;
	}

	/**
	 * Translates the panel components into an alias list object. The boolean
	 * parameter determines whether to update the existing alias list object
	 * or create a new one.
	 */
	public DomainDataObject getDomainDataObject(boolean pCreateNewID)
			throws Exception {
		// Commits any cell still being edited, so the typed text is in the model before the rows
		// are read.
		this.saveChangeInEditedCell();

		// A new ID, or the absence of a bound object, creates a fresh ALIAS_LIST through the
		// domain data service and rebinds mDataObject to it. Otherwise the existing object is
		// renamed and moved to the current domain in place.
		if (pCreateNewID || mAliasList == null) {
			mAliasList = (AliasList) Execution.context().domainDataService()
					.create("ALIAS_LIST", getDomain(), getName());
			mDataObject = mAliasList;
		} else {
			mAliasList.setName(getName());
			mAliasList.setDomain(getDomain());
		}

		// Set the general file properties
		mAliasList.setDescription(getDescription());
		mAliasList.setNotes(getNotes());
		mAliasList.setEnabled(mNamePanel.isEnabled());
		mAliasList.setEntryOverriding(mEntryOverrideRB.isSelected());

		String rootConceptName = getRootConceptName();
		String contextVariable = getContextVariable();
		// Metadata is replaced only when there is something to record, so a standard list with UEM
		// off keeps whatever metadata map it already carried.
		if (mUemEnabled
				|| (rootConceptName != null || contextVariable != null)) {
			mAliasList.setMetaData(getMetaDataMap());
		}

		// Get rid of the old entries
		mAliasList.removeAllEntries();

		// Walk through the list control and add the labels one by one
		Vector dataVector = mTableModel.getDataVector();
		for (int i = 0; i < dataVector.size(); i++) {
			// Get the current row
			Vector rowVector = (Vector) dataVector.elementAt(i);
			// Cells are cast to String and trimmed, so the table must hold non-null strings in its
			// first two columns.
			String key = (String) rowVector.elementAt(0);
			String value = (String) rowVector.elementAt(1);
			key = key.trim();
			value = value.trim();

			// Avoid any empty keys
			if (!key.equals("")) {
				// Empty values are stored as null
				if (value.equals(""))
					value = null;

				// Fill in the attribute type based on the key value
				if (key.startsWith("#")
						|| ((key.startsWith("\"") || key.startsWith("'")) && key
								.charAt(1) == '#'))
					mAliasList.putVariableAlias(key, value);
				else if (contextVariable != null
						|| key.startsWith("<")
						|| ((key.startsWith("\"") || key.startsWith("'")) && key
								.charAt(1) == '<'))
					mAliasList.putLabelAlias(key, value);
				else
					mAliasList.putWordAlias(key, value);
			}
		}
		return mAliasList;
	}

	/**
	 * This method populates all of the components associated with the panel
	 * with the contents of an alias list object.
	 */
	public void populateFromObject(DomainDataObject pObject) throws Exception {
		// Edits act on a copy, so the passed object stays unchanged until getDomainDataObject
		// writes the copy back.
		mDataObject = mAliasList = (AliasList) pObject.copy();

		// Set general attributes
		populateGeneralValues(mDataObject);

		// Set override radio buttons
		if (mAliasList.getEntryOverriding())
			mEntryOverrideRB.setSelected(true);
		else
			mGlobalOverrideRB.setSelected(true);

		// Set checkbox for use of UEMonly list
		mUemEnabled = isUemEnabled(mAliasList);
		mUemEnabledCheckBox.setSelected(mUemEnabled);

		// Set alias list type as necessary
		String rootConceptName = getRootConceptName(mAliasList);
		String contextProperty = getContextProperty(mAliasList);
		if (rootConceptName != null) {
			// Setting columns to 0 makes the field's preferred width follow its text instead of a
			// fixed column count.
			mRootConceptField.setColumns(0); // shouldn't ever have to grow,
			mRootConceptField.setText(rootConceptName); // but just in case
			mRootTreeButton.setEnabled(true);
			mTypeComboBox.setSelectedItem(CONCEPT_PROPERTY_LABEL);
		} else if (contextProperty != null) {
			mRootConceptField.setText("");
			mVariableComboBox.setSelectedItem(contextProperty);
			mTypeComboBox.setSelectedItem(CONTEXT_PROPERTY_LABEL);
		} else {
			mRootConceptField.setText("");
			mTypeComboBox.setSelectedItem(STANDARD_LABEL);
		}
		// The type is locked once an existing list is loaded; only a new, empty frame lets the
		// user pick it.
		mTypeComboBox.setEnabled(false);

		// Set the table values
		mTable.setAliasList(mAliasList);
		mTableModel = mTable.getTableModel();
	}

	/**
	 * Counts as empty only when the general fields are empty and the table has no rows or a single
	 * row whose key or value is blank. For example, one row ("a", "") is still empty, while two
	 * blank rows are not.
	 */
	public boolean isEmpty() {
		this.saveChangeInEditedCell();
		if (!isGeneralEmpty())
			return false;
		if (mTableModel.getRowCount() > 1)
			return false;
		else if (mTableModel.getRowCount() == 1) {
			String key = (String) mTableModel.getValueAt(0, 0);
			String value = (String) mTableModel.getValueAt(0, 1);
			if (!key.equals("") && !value.equals(""))
				return false;
		}
		return true;
	}

	/**
	 * Appends one message per problem to pMsgBuffer and keeps checking. A row with only a key or
	 * only a value is the exception: it returns false at once, skipping later rows and the
	 * no-entries check. A disabled list is checked for its name only.
	 */
	public boolean isHealthy(StringBuffer pMsgBuffer, String pType) {
		this.saveChangeInEditedCell();
		boolean healthy = true;
		if (!isNameHealthy(pMsgBuffer))
			healthy = false;
		boolean isEnabled = getNamePanel().isEnabled();
		if (isEnabled) {
			String rootConceptName = null;
			boolean rootFound = false;
			int type = getListType();
			// A concept property list needs a root name that is syntactically valid and exists in
			// the ontology. rootFound then turns on the per-key child checks below.
			if (type == CONCEPT_PROPERTY_LIST) {
				rootConceptName = mRootConceptField.getText().trim();
				if (rootConceptName.length() > 0) {
					if (OntologyKit.isConceptNameValid(rootConceptName)) {
						try {
							ConceptData concept = OntologyKit
									.getConceptByName(rootConceptName);
							if (concept == null) {
								pMsgBuffer.append(Resources.get(
										"ALIASLIST_ROOT_NOT_FOUND_MSG",
										new String[] { rootConceptName }));
								healthy = false;
							} else
								rootFound = true;
						} catch (Exception ex) {
							Kit.handleProgramException(ex);
							healthy = false;
						}
					} else {
						pMsgBuffer.append(Resources.get(
								"INVALID_ROOT_CONCEPT_NAME_MSG",
								new String[] { rootConceptName }));
						healthy = false;
					}
				} else {
					pMsgBuffer.append(Resources.get("ALIASLIST_NO_ROOT_CONCEPT_MSG"));
					healthy = false;
				}
			} else if (type == CONTEXT_PROPERTY_LIST) {
				// The chosen variable must still be one of the preference names returned by
				// getVariableNamesList.
				String variable = (String) mVariableComboBox.getSelectedItem();
				if (variable != null) {
					List variableList = getVariableNamesList();
					if (variableList == null
							|| (!variableList.contains(variable))) {
						pMsgBuffer
								.append(Resources.get(
										"ALIASLIST_VARIABLE_NOT_FOUND_MSG",
										new String[] { variable }));
						healthy = false;
					}
				} else {
					pMsgBuffer.append(Resources.get("ALIASLIST_NO_VARIABLE_MSG"));
					healthy = false;
				}
			}
			try {
				int nonBlankRows = 0;
				Set keySet = new HashSet();
				Vector dataVector = mTableModel.getDataVector();
				for (int i = 0; i < dataVector.size(); i++) {
					Vector rowVector = (Vector) dataVector.elementAt(i);
					String key = (String) rowVector.elementAt(0);
					String value = (String) rowVector.elementAt(1);
					key = key.trim();
					value = value.trim();

					// A key without a value, or a value without a key, is an error
					if ((key.equals("") && !value.equals(""))
							|| (!key.equals("") && value.equals(""))) {
						pMsgBuffer.append(Resources.get("LIST_MISSING_VALUE_MSG"));
						return false;
					} else if (!key.equals("") && !value.equals("")) {
						nonBlankRows++;
						// Make sure that no key is used more than once
						if (keySet.contains(key)) {
							pMsgBuffer.append(Resources.get(
									"LIST_DUPLICATE_KEY_MSG",
									new String[] { key }));
							healthy = false;
						} else
							keySet.add(key);
						// For concept keys, the name between the first '<' and the first '>' is
						// looked up; for example "<Car>" gives "Car". It must exist and, in a
						// concept property list with a found root, must descend from that root.
						// Non-concept keys are rejected in that case.
						if (AliasList.isConcept(key)) {
							int startIndex = key.indexOf('<');
							int endIndex = key.indexOf('>');
							if (startIndex >= 0 && endIndex > startIndex) {
								try {
									String conceptName = key.substring(
											startIndex + 1, endIndex);
									ConceptData concept = OntologyKit
											.getConceptByName(conceptName);
									if (concept == null) {
										pMsgBuffer
												.append(Resources.get(
														"ALIASLIST_CONCEPT_NOT_FOUND_MSG",
														new String[] { key }));
										healthy = false;
									} else if (rootFound
											&& type == CONCEPT_PROPERTY_LIST
											&& !OntologyKit
													.isConceptTypeOfRoot(
															conceptName,
															rootConceptName)) {
										pMsgBuffer.append(Resources.get(
												"ALIASLIST_CONCEPT_NOT_CHILD_MSG",
												new String[] { key }));
										healthy = false;
									}
								} catch (Exception ex) {
									Kit.handleProgramException(ex);
									healthy = false;
								}
							}
						} else if (rootFound && type == CONCEPT_PROPERTY_LIST) {
							pMsgBuffer.append(Resources.get(
									"ALIASLIST_KEY_NOT_CONCEPT_MSG",
									new String[] { key }));
							healthy = false;
						}
					}
				}
				// At least one row with both key and value is required.
				if (nonBlankRows == 0) {
					pMsgBuffer.append(Resources.get("LIST_NO_ENTRIES_MSG",
							new String[] { Resources.get("ALIASLIST") }));
					healthy = false;
				}
				return healthy;
			} catch (Exception ex) {
				Kit.handleProgramException(ex);
				return healthy;
			}
		} else
			return healthy;
	}

	/**
	 * Returns STANDARD_LIST when the combo box does not exist yet or nothing matches. The selected
	 * item is compared against the same label constants that the constructor added.
	 */
	public int getListType() {
		int type = STANDARD_LIST;
		if (mTypeComboBox != null) {
			String typeLabel = (String) mTypeComboBox.getSelectedItem();
			if (typeLabel == CONCEPT_PROPERTY_LABEL)
				type = CONCEPT_PROPERTY_LIST;
			else if (typeLabel == CONTEXT_PROPERTY_LABEL)
				type = CONTEXT_PROPERTY_LIST;
		}
		return type;
	}

	/**
	 * Returns null unless the list is a concept property list with a non-blank root field, so
	 * callers can test for null alone.
	 */
	public String getRootConceptName() {
		String rootConceptName = null;
		int type = getListType();
		if (type == CONCEPT_PROPERTY_LIST && mRootConceptField != null) {
			rootConceptName = mRootConceptField.getText().trim();
			if (rootConceptName.length() == 0)
				rootConceptName = null;
		}
		return rootConceptName;
	}

	/**
	 * Returns null unless the list is a context property list with a non-empty selected variable.
	 */
	public String getContextVariable() {
		String contextVariable = null;
		int type = getListType();
		if (type == CONTEXT_PROPERTY_LIST && mVariableComboBox != null) {
			contextVariable = (String) mVariableComboBox.getSelectedItem();
			if (contextVariable != null && contextVariable.length() == 0)
				contextVariable = null;
		}
		return contextVariable;
	}

	private void saveChangeInEditedCell() {
		GUIKit.saveChangeInEditedCell(mTable);
	}

	/**
	 * This method highlights any inconsistencies between the values in one of
	 * these frames and the values in another one of these frames with the
	 * assumption that the other frame represents a known accepted
	 * representation. The method uses compareComponents of
	 * DomainDataObjectFrame.
	 */
	public void highlightConflicts(DomainDataObjectFrame pOtherFrame) {
		this.saveChangeInEditedCell();
		((AliasListFrame) pOtherFrame).saveChangeInEditedCell();

		compareComponents(this, pOtherFrame);
	}

	/**
	 * Validates an already built alias list against the dictionary manager's domain list and
	 * reports through a dialog. mMessageBuf may already hold duplicate key lines from
	 * validateAliasList, and any of them is enough to show the invalid-list message.
	 */
	class ValidateAliasList extends StatusTask {
		AliasList mAliasList;
		Component mPanel;
		StringBuffer mMessageBuf;

		public ValidateAliasList(AliasList pAliasList, StringBuffer pMessageBuf, Component pPanel) {
			super(null, false);
			mAliasList = pAliasList;
			mMessageBuf = pMessageBuf;
			mPanel = pPanel;
		}
		
		public void task() {
			mPanel.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

			DomainList targetDomainList = DictionaryManager.getInstance()
					.getDomainList();
			// The validator cache is cleared first, so results reflect current dictionary data
			// rather than an earlier run.
			Validate.resetCache();
			List errorList = Validate.validateAliasList(mAliasList,
					targetDomainList);
			// Each validator error becomes a line of the form " - message", matching the format of
			// the duplicate key lines added earlier.
			if (errorList != null && errorList.size() > 0) {
				Iterator i = errorList.iterator();
				while (i.hasNext()) {
					mMessageBuf.append(" - ");
					mMessageBuf.append((String) i.next());
					mMessageBuf.append('\n');
				}
			}

			mPanel.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			String alName = mAliasList.getName();
			if (mMessageBuf.length() > 0) {
				LEKSKit.showHealthMessage(Resources
						.get("ALIASLIST_INVALID_TITLE"), Resources.get(
						"ALIASLIST_INVALID_MESSAGE",
						new String[] { alName }), mMessageBuf.toString());
			} else {
				JOptionPane
						.showMessageDialog(AliasListFrame.this, Resources.get(
								"ALIASLIST_VALID_MESSAGE",
								new String[] { alName }), Resources
								.get("ALIASLIST_VALID_TITLE"),
								JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}
	
	/**
	 * getDomainDataObject(false) rewrites the frame's own mAliasList from the table. Duplicate
	 * keys are found by scanning the table rows themselves before the task starts, and are passed
	 * to the task in the message buffer.
	 */
	private void validateAliasList() {
		try {
			AliasList al = (AliasList) getDomainDataObject(false);
			if (al != null) {
				StringBuffer messageBuf = new StringBuffer();

				// Check the table for duplicate keys
				Set keySet = new HashSet();
				Vector dataVector = mTableModel.getDataVector();
				for (int i = 0; i < dataVector.size(); i++) {
					Vector rowVector = (Vector) dataVector.elementAt(i);
					String key = ((String) rowVector.elementAt(0)).trim();
					String value = ((String) rowVector.elementAt(1)).trim();
					if (!key.equals("")) {
						if (keySet.contains(key))
							messageBuf.append(" - DUPLICATE KEY '" + key
									+ "'\n");
						else
							keySet.add(key);
					}
				}
				ValidateAliasList task = new ValidateAliasList(al, messageBuf, this.getContentPane());
				task.go();
			}
		} catch (Exception ex) {
			Kit.handleProgramException(ex);
		}
	}

	/**
	 * Exports only the selected rows. The chooser loops until a file is accepted or the dialog is
	 * cancelled: an existing file is deleted only after confirmation, and declining shows the
	 * chooser again. The parent directory is created if missing and remembered for the next
	 * export.
	 */
	private void exportToFile() {
		final int[] selectedRows = mTable.getSelectedRows();
		if (selectedRows != null && selectedRows.length > 0) {
			if (mExportFileChooser == null) {
				mExportFileChooser = new JFileChooser();
			}
			mExportFileChooser.setDialogTitle(Resources
					.get("ALIASLIST_EXPORT_CHOOSER_TITLE"));
			mExportFileChooser.setFileFilter(null);
			String exportDirPath = sPrefs.get(EXPORT_DIR_PREF, null);
			if (exportDirPath != null) {
				File exportDir = new File(exportDirPath);
				mExportFileChooser.setCurrentDirectory(exportDir);
			}
			File defaultFile = new File("exportedAliasList.csv");
			mExportFileChooser.setSelectedFile(defaultFile);
			mExportFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
			File selectedFile = null;
			boolean needFile = true;
			do {
				int returnVal = mExportFileChooser.showDialog(this, Resources
						.get("BUTTON_EXPORT"));
				if (returnVal == JFileChooser.APPROVE_OPTION) {
					selectedFile = mExportFileChooser.getSelectedFile();
					if (selectedFile.exists()) {
						if (LEKSKit.confirmed(this, Resources
								.get("LIST_EXPORT_FILE_EXISTS_MSG"), Resources
								.get("LIST_EXPORT_FILE_EXISTS_TITLE"))) {
							selectedFile.delete();
							needFile = false;
						}
					} else
						needFile = false;
				} else
					return;
			} while (needFile);
			if (selectedFile != null) {
				final File exportFile = selectedFile;
				File newExportDir = exportFile.getParentFile();
				if (!newExportDir.exists())
					newExportDir.mkdirs();
				sPrefs.put(EXPORT_DIR_PREF, newExportDir.getAbsolutePath());
				this.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
				LEKSKit.STATUS.set(Resources.get("ALIASLIST_EXPORT_STATUS"));
				LEKSKit.STATUS.showProgress(true);
				final int[] rows = selectedRows;
				StatusTask task = new StatusTask(LEKSKit.STATUS) {
					public void task() throws Exception {
						try {
							OutputStreamWriter listOut = null;
							// Rows are walked from the last selected to the first, so the file
							// lists them in reverse selection order. The output file is created
							// only when the first complete row is written, so a selection with no
							// complete rows leaves no file.
							for (int i = rows.length - 1; i >= 0; i--) {
								int row = rows[i];
								String key = (String) mTable.getValueAt(row, 0);
								String value = (String) mTable.getValueAt(row,
										1);
								if (key != null && value != null) {
									if (listOut == null)
										listOut = new OutputStreamWriter(
												new FileOutputStream(exportFile),
												sCharsetName);
									listOut.write(csvEncodeString(key) + ","
											+ csvEncodeString(value) + "\n");
								}
							}
							if (listOut != null)
								listOut.close();
							LEKSKit.STATUS.showProgress(false);
							LEKSKit.STATUS.clear();
							setCursor(Cursor
									.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
						} catch (Exception ex) {
							Kit.handleProgramException(ex);
						}
					}
				};
				task.go();
			}
		} else
			JOptionPane.showMessageDialog(this, Resources
					.get("LIST_EXPORT_NO_SELECTION_MSG"), Resources
					.get("LIST_EXPORT_FAILED_TITLE"),
					JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * Wraps the text in double quotes and doubles any embedded quote, so He said "hi" becomes "He
	 * said ""hi""".
	 */
	private String csvEncodeString(String pString) {
		return '"' + pString.replaceAll("\"", "\"\"") + '"';
	}

	/**
	 * The chooser is built once, with an encoding list accessory that defaults to ISO-8859-1.
	 * Later calls reuse it and only refresh the starting directory from preferences. Files with
	 * the csv extension are parsed as CSV; every other file is parsed line by line.
	 */
	private void importFromFile() {
		try {
			if (mImportFileChooser == null) {
				JPanel encodingPanel = new JPanel();
				if (mEncodingList == null) {
					mEncodingList = GUIKit.getEncodingList();
					mEncodingList.setSelectedValue("ISO-8859-1", true);
				}
				encodingPanel.setBorder(BorderFactory
						.createEmptyBorder(0, 5, 0, 0));
				encodingPanel.setLayout(new BorderLayout());
				encodingPanel.add(new JLabel("  "
						+ Resources.get("LIST_FILE_ENCODING_LABEL") + ":"),
						BorderLayout.NORTH);
				encodingPanel.add(new JScrollPane(mEncodingList),
						BorderLayout.CENTER);
				mImportFileChooser = new JFileChooser();
				mImportFileChooser.setDialogTitle(Resources
						.get("ALIASLIST_IMPORT_CHOOSER_TITLE"));
				mImportFileChooser.setFileFilter(new TextFilter());
				mImportFileChooser.setAccessory(encodingPanel);
			}
			String importDirPath = sPrefs.get(IMPORT_DIR_PREF, null);
			if (importDirPath != null) {
				File import_dir = new File(importDirPath);
				mImportFileChooser.setCurrentDirectory(import_dir);
			}
			int returnVal = mImportFileChooser.showDialog(this, Resources
					.get("BUTTON_IMPORT"));
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File file = mImportFileChooser.getSelectedFile();
				sPrefs.put(IMPORT_DIR_PREF, file.getParentFile()
						.getAbsolutePath());
				boolean csvFile = false;
				String extension = Kit.getExtension(file);
				if (extension != null)
					csvFile = extension.equals("csv");
				// Removes the blank entry row first, so imported rows are appended after the real
				// ones.
				mTable.removeNewRow();
				BufferedReader br = null;
				try {
					String charsetName = CharacterEncoding.UTF_8().getName();
					// Maps the selected display name to a CharacterEncoding through the encoding
					// map; any missing step leaves the UTF-8 default.
					if (mEncodingList != null) {
						String encodingKey = (String) mEncodingList
								.getSelectedValue();
						if (encodingKey != null) {
							HashMap encodingMap = GUIKit.getEncodingMap();
							if (encodingMap != null) {
								CharacterEncoding encoding = (CharacterEncoding) encodingMap
										.get(encodingKey);
								if (encoding != null)
									charsetName = encoding.getName();
							}
						}
					}
					InputStreamReader inputReader = new InputStreamReader(
							new FileInputStream(file), charsetName);
					br = new BufferedReader(inputReader);
					String line = null;
					String key = null;
					String value = null;

					// Imported rows are appended straight into the model's data vector, which
					// still holds the existing rows, and the table is then told to import that
					// combined vector.
					Vector dataVector = mTableModel.getDataVector();
					if (csvFile) {
						StringBuffer errBuffer = new StringBuffer();
						CSVReader csvReader = new CSVReader(br);
						String[] values;
						Vector rowVector;
						int lineNo = 0;
						while ((values = csvReader.readNext()) != null) {
							lineNo++;
							// Each CSV record must have exactly two fields. For example, a line
							// with three fields, or one with a single field, is skipped with a
							// warning naming its record number. Kept keys are lowercased unless
							// they are quoted or concept keys.
							if (values.length == 2) {
								key = values[0] == null ? null : values[0]
										.trim();
								value = values[1] == null ? null : values[1]
										.trim();
								if (key == null)
									errBuffer.append("WARNING: line " + lineNo
											+ " IGNORED -- NO KEY"	+'\n');
								else if (value == null)
									errBuffer.append("WARNING: line " + lineNo
											+ " IGNORED -- NO VALUE" + '\n');
								else {
									if (!AliasList.isQuoted(key)
											&& !AliasList.isConcept(key))
										key = key.toLowerCase();
									rowVector = new Vector();
									rowVector.add(key);
									rowVector.add(value);
									rowVector
											.add(AliasListTable.DELETE_LABEL);
									dataVector.add(rowVector);
								}
							} else
								errBuffer.append("WARNING: line " + lineNo
										+ " IGNORED -- MORE or LESS than 2 VALUES" + '\n');
						}
						// All skipped CSV lines are reported together in one warning dialog after
						// the whole file has been read.
						if (errBuffer.length() > 0) {
							JOptionPane
									.showMessageDialog(
											DictionaryManager.getInstance(),
											Resources
													.get(
															"LIST_IMPORT_ERRORS_MSG",
															new String[] { errBuffer
																	.toString() }),
											Resources
													.get("ALIASLIST_IMPORT_ERRORS_TITLE"),
											JOptionPane.WARNING_MESSAGE);
						}
					} else {
						while ((line = br.readLine()) != null) {
							key = null;
							value = null;
							// Each line splits at the first '=', else the first tab, else the
							// first space. For example, "Color = red" gives key "color" and value
							// "red", "big\tlarge" splits at the tab, and a line with no separator,
							// such as "foo", is skipped without a warning.
							int equalIndex = line.indexOf('=');
							if (equalIndex != -1) {
								key = line.substring(0, equalIndex).trim();
								value = line.substring(equalIndex + 1).trim();
							} else {
								int tabIndex = line.indexOf('\t');
								if (tabIndex != -1) {
									key = line.substring(0, tabIndex).trim();
									value = line.substring(tabIndex + 1)
											.trim();
								} else {
									int spaceIndex = line.indexOf(' ');
									if (spaceIndex != -1) {
										key = line.substring(0, spaceIndex)
												.trim();
										value = line.substring(spaceIndex + 1)
												.trim();
									}
								}
							}
							if (key != null && value != null) {
								if (!AliasList.isQuoted(key)
										&& !AliasList.isConcept(key))
									key = key.toLowerCase();
								Vector rowVector = new Vector();
								rowVector.add(key);
								rowVector.add(value);
								rowVector.add(AliasListTable.DELETE_LABEL);
								dataVector.add(rowVector);
							}
						}
					}
					// The size check counts existing rows too, so importData runs even when the
					// file added nothing.
					if (dataVector != null && dataVector.size() > 0)
						mTable.importData(dataVector);
				} catch (IOException ex) {
					// Read errors only print a stack trace; rows already appended before the error
					// stay in the vector.
					ex.printStackTrace();
				} finally {
					if (br != null) {
						try {
							br.close();
						} catch (IOException ex) {
						}
					}
				}
			}
		} catch (Exception ex) {
			Kit.handleProgramException(ex);
		}
	}

	/**
	 * Opening an object that already has a frame brings that frame to the front instead of opening
	 * a second one. A null object opens an empty frame, and a MissingDataException during
	 * construction is only logged, leaving no frame. A vetoed selection is ignored.
	 */
	public static void createFrame(DomainDataObject pObject) throws Exception {
		AliasListFrame frame = null;
		if (pObject != null) {
			DomainDataObjectFrame ddoFrame = findObjectFrame(pObject.getUuid());
			if (ddoFrame != null) {
				frontAndCenterFrame(ddoFrame);
				return;
			} else {
				frame = new AliasListFrame();
				frame.populateFromObject(pObject);
			}
		} else {
			try {
				frame = new AliasListFrame();
			} catch (MissingDataException ex) {
				Debug.pl("Error creating alias list frame: " + ex.getMessage());
			}
		}
		if (frame != null) {
			frame.setSize(DEFAULT_FRAME_SIZE);
			LEKSKit.center(frame);
			LEKSKit.DESKTOP.add(frame);
			frame.setVisible(true);
			try {
				frame.setSelected(true);
			} catch (PropertyVetoException ex) {
			}
		}
	}

	/**
	 * True only when the "UEM" metadata value equals "true" ignoring case; missing metadata or a
	 * missing key gives false.
	 */
	public static boolean isUemEnabled(AliasList pAliasList) {
		boolean uemEnabled = false;
		Map metaData = pAliasList.getMetaData();
		if (metaData != null
				&& Boolean.TRUE.toString().equalsIgnoreCase(
						(String) metaData.get("UEM")))
			uemEnabled = true;
		return uemEnabled;
	}

	/**
	 * An empty ROOT_CONCEPT value is treated the same as a missing one.
	 */
	public static String getRootConceptName(AliasList pAliasList) {
		String rootConceptName = null;
		Map metaData = pAliasList.getMetaData();
		if (metaData != null) {
			rootConceptName = (String) metaData.get("ROOT_CONCEPT");
			if (rootConceptName != null && rootConceptName.length() == 0)
				rootConceptName = null;
		}
		return rootConceptName;
	}

	/**
	 * An empty CONTEXT_PROPERTY value is treated the same as a missing one.
	 */
	public static String getContextProperty(AliasList pAliasList) {
		String contextProperty = null;
		Map metaData = pAliasList.getMetaData();
		if (metaData != null) {
			contextProperty = (String) metaData.get("CONTEXT_PROPERTY");
			if (contextProperty != null && contextProperty.length() == 0)
				contextProperty = null;
		}
		return contextProperty;
	}

	/**
	 * Collects the names of all preferences, sorted ignoring case, and caches the list in a static
	 * field. If building fails, the field stays null and the next call tries again.
	 */
	public static List getVariableNamesList() {
		if (sVariableNamesList == null) {
			try {
				ArrayList variableNamesList = new ArrayList();
				Collection preferences = Execution.context().preferences()
						.getPreferences();
				Iterator i = preferences.iterator();
				while (i.hasNext())
					variableNamesList.add(((Preference) i.next()).getName());

				if (variableNamesList.size() > 0)
					StringKit.sortIgnoringCase(variableNamesList);

				sVariableNamesList = variableNamesList;
			} catch (Exception ex) {
				Kit.handleProgramException(ex);
			}
		}
		return sVariableNamesList;
	}

	/**
	 * Always shows directories so the user can navigate, and otherwise accepts files with the txt,
	 * csv or tdt extension. Only csv files are parsed as CSV on import; the others go through the
	 * line-based parser.
	 */
	public class TextFilter extends FileFilter {
		public boolean accept(File pFile) {
			if (pFile.isDirectory())
				return true;
			String extension = Kit.getExtension(pFile);
			if (extension != null) {
				return extension.equals("txt") || extension.equals("csv")
						|| extension.equals("tdt");
			}
			return false;
		}

		public String getDescription() {
			return "Text or CSV Files";
		}
	}
	
	/**
	 * Collects the rules whose sentence condition, business condition, answer source text or
	 * search component text contains the ALIAS(LIST="name") expression. For a list named "color"
	 * the expression is ALIAS(LIST="color"), which does not match ALIAS(LIST="colors") because the
	 * closing quote is part of the text. The result is a "RULES: [...]" line, or null when nothing
	 * matches.
	 */
	public static String getNamesOfAliasListReferences(AliasList pAliasList) throws BizRuleException {
		StringBuffer refsBuffer = new StringBuffer();
		if (pAliasList != null) {
			String aliasListIMLExpr = "ALIAS(LIST=\"" + pAliasList.getName() + "\")";
			Set ruleSet = new TreeSet();
			try {
				Iterator it = Execution.context().rules().getRules();
				if (it != null) {
					while (it.hasNext()) {
						boolean flagRule = false;
						ActionRule rule = (ActionRule) it.next();
						if (rule != null) {
							String name = rule.getName();
							String sentenceCondition = rule.getSentenceCondition();
							String businessCondition = rule.getBusinessCondition(); 
							if (sentenceCondition != null && sentenceCondition.contains(aliasListIMLExpr))
								flagRule = true;
							if (businessCondition != null && businessCondition.contains(aliasListIMLExpr))
								flagRule = true;

							List answerbookEntries = rule.getAnswerBookEntries();
							if (answerbookEntries != null) {
								Iterator sit = answerbookEntries.iterator();
								if (sit != null) {
									while (sit.hasNext()) {
										AnswerPart ansPart = (AnswerPart) sit.next();
										if (ansPart != null) {
											AnswerSource src = ansPart.getSource();
											if (src != null) {
												String text = src.getTextStrings().toString();
												if (text != null && text.contains(aliasListIMLExpr))
													flagRule = true;
											}
										}
									}
								}
							}
							
							List searchComponents = rule.getSearchComponents();
							if (searchComponents != null) {
								Iterator srcComp = searchComponents.iterator();
								if (srcComp != null) {
									while (srcComp.hasNext()) {
										SearchComponent srcComponent = (SearchComponent) srcComp.next();
										if (srcComponent != null) {
											String text = srcComponent.toString();
											if (text != null && text.contains(aliasListIMLExpr))
												flagRule = true;
										}
									}
								}
							}
							// The TreeSet keeps each rule only once, even when several of its
							// parts contain the expression, and keeps the names in sorted order.
							if (flagRule)
								ruleSet.add(rule);
						}
					}
				}
				if (ruleSet != null && ruleSet.size() > 0) {
					refsBuffer.append(Resources.get("RULES"));
					refsBuffer.append(": ");
					refsBuffer.append(ruleSet.toString());
					refsBuffer.append("\n");
				}
			} catch (DictionaryException ex) {
				//don't throw
			} 
		}
		return (refsBuffer.length() > 0) ? refsBuffer.toString() : null; 
	}
	/**
	 * Asks for confirmation only when references are found, and returns false without deleting if
	 * the user does not answer yes. Otherwise deletion is left to the base class.
	 */
	public boolean delete() throws Exception {
			String namesOfReferences = getNamesOfAliasListReferences(mAliasList);
			if (namesOfReferences != null) {
				String msg = namesOfReferences;
			    if (msg != null) {
			      msg="This alias list is referenced by \n"+ msg + "\n Do you still want to delete?";
			      int deleteAliasList = JOptionPane.showConfirmDialog(this, msg, "ALIASLIST_DELETE_WARNING_TITLE", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
			      if (deleteAliasList != JOptionPane.YES_OPTION)
			        return false;
			    }
			} 
			final boolean aliasListDeleted = super.delete();
			return aliasListDeleted;
	}
}
