/*
 * A Swing panel offering five mutually exclusive ways to assign documents to a facet: by
 * collection, type, language, content expression or URL regex. Each radio button reveals its own
 * bordered sub-panel of controls and hides the others. setSettings loads a FacetSettings object
 * into every control, with the listeners detached so that loading is not taken for a user edit.
 * After that, radio clicks, list edits, the scope combo and the two text fields write straight
 * back into that object. Text fields commit when Enter is pressed or focus leaves them, and both
 * paths end in actionPerformed.
 */
package com.renrevia.workbench.navigation.easy;

import com.renrevia.content.DocumentType;
import com.renrevia.navigate.classify.IMLClassifier;
import com.renrevia.navigate.classify.LanguageClassifier;
import com.renrevia.util.Setting;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IListEditorListener;
import com.renrevia.workbench.gui.ListEditorPanel;
import com.renrevia.workbench.navigation.SetupUtils;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Panel for choosing how documents are manually assigned to a facet
 * (by collection, type, language, content or URL).
 */
public class ManualDocumentOptionsPanel extends JPanel
	implements ActionListener, DocumentListener, FocusListener, IListEditorListener {
    private static final long serialVersionUID = 8100L;

	/**
	 * Sorted document type names, shared by every instance of this panel; getDocTypes builds it on
	 * its first call and returns the same list afterwards.
	 */
	private static ArrayList sDocTypesList;

	private EasyFacetSetupPanel mSetupPanel;
	/**
	 * The settings object that every handler reads from or writes to; it stays null until
	 * setSettings is called, so setSettings must run before the user can interact with the panel.
	 */
	private FacetSettings mFacetSettings;

	/**
	 * Background applied to the three list editors and the five sub-panels, so the nested controls
	 * match the surrounding setup screen.
	 */
	private Color mChildBgColor;

	/**
	 * Grouping the five radio buttons lets only one of them be selected at a time, which matches
	 * the single option code kept in FacetSettings.
	 */
	private ButtonGroup mDocumentOptionsGroup;
	private JRadioButton mDocCollectionsButton;
	private JRadioButton mDocTypesButton;
	private JRadioButton mDocLanguagesButton;
	private JRadioButton mDocContentButton;
	private JRadioButton mDocURLsButton;
	/**
	 * Holds the items returned by IMLClassifier.getDocumentScopesList(); setSettings and
	 * actionPerformed cast them to Setting.IdDisplayValue and store or match only their id.
	 */
	private JComboBox mScopeComboBox;
    private JTextArea mDocCollectionsDescription;
    private JTextArea mDocTypesDescription;
    private JTextArea mDocLanguagesDescription;
    private JTextArea mDocContentDescription;
    private JTextArea mDocUrlsDescription;
	/**
	 * The only field with a document listener, so each keystroke marks the settings dirty; the
	 * regex itself is stored only after isRegexValid accepts it on Enter or focus loss.
	 */
	private JTextField mUrlRegexField;
	/**
	 * Has no document listener, so typing alone does not mark the settings dirty; the expression
	 * is stored only once IMLClassifier.IML_VALIDATOR accepts it.
	 */
	private JTextField mImlField;
	/**
	 * The three list editors report edits through listChanged, which uses the editor instance to
	 * pick the FacetSettings setter.
	 */
	private ListEditorPanel mCollectionsListEditor;
	private ListEditorPanel mDocTypesListEditor;
	private ListEditorPanel mLanguageListEditor;
	/**
	 * The five option sub-panels; the constructor creates them hidden, and setSettings and the
	 * radio handler make at most one of them visible.
	 */
	private JPanel mDocCollectionsPanel;
	private JPanel mDocTypesPanel;
	private JPanel mDocLanguagesPanel;
	private JPanel mDocContentPanel;
	private JPanel mDocURLsPanel;

	/**
	 * True while isRegexValid may be showing its error dialog; focusLost reads it so that focus
	 * moving to that dialog does not repost an action event and validate the same text again.
	 */
	private boolean mInValidation = false;

	/**
	 * Builds every control, registers this panel as listener for buttons, fields, combo and list
	 * editors, and lays out five button and sub-panel pairs in one column. No option is selected
	 * until setSettings or a click.
	 */
	public ManualDocumentOptionsPanel(EasyFacetSetupPanel pSetupPanel, Color pChildBgColor) {
		super();

		mSetupPanel = pSetupPanel;
		mChildBgColor = pChildBgColor;

		// The panel starts hidden and this constructor never shows it.
		this.setVisible(false);

		JLabel optionsLabel = new JLabel("4) Select one of the following facet assignment options:");
		mDocCollectionsButton = new JRadioButton("Assign document collections to the selected facet.");
		mDocTypesButton = new JRadioButton("Assign documents by their type to the selected facet.");
		mDocLanguagesButton = new JRadioButton("Assign documents by their language to the selected facet.");
		mDocContentButton = new JRadioButton("Assign documents by their content to the selected facet.");
		mDocURLsButton = new JRadioButton("Assign documents by their URL to the selected facet.");
		mDocumentOptionsGroup = new ButtonGroup();
		mDocumentOptionsGroup.add(mDocCollectionsButton);
		mDocumentOptionsGroup.add(mDocTypesButton);
		mDocumentOptionsGroup.add(mDocLanguagesButton);
		mDocumentOptionsGroup.add(mDocContentButton);
		mDocumentOptionsGroup.add(mDocURLsButton);
		// These registrations are removed and re-added by setSettings around its programmatic
		// selection changes.
		mDocCollectionsButton.addActionListener(this);
		mDocTypesButton.addActionListener(this);
		mDocLanguagesButton.addActionListener(this);
		mDocContentButton.addActionListener(this);
		mDocURLsButton.addActionListener(this);

        // The collections panel
        mDocCollectionsDescription = new JTextArea("Include all documents in the selected document collection(s).");
        mDocCollectionsDescription.setOpaque(false);
        mDocCollectionsDescription.setLineWrap(true);
        mDocCollectionsDescription.setWrapStyleWord(true);
        mDocCollectionsDescription.setFont(Kit.PLAIN_FONT_11);
        mDocCollectionsDescription.setEditable(false);
        mDocCollectionsDescription.setForeground(Color.blue.darker());
        JLabel collectionsListLabel = new JLabel("Select the collection(s) to include:");
        // Starts with an empty value list and offers the names from
        // SetupUtils.getCollectionsList() as choices; setSettings later replaces the values with
        // the facet's stored list.
        mCollectionsListEditor = new ListEditorPanel("Collections", "Collection", new ArrayList(), SetupUtils.getCollectionsList(), false);
        mCollectionsListEditor.addListEditorListener(this);

		mDocCollectionsPanel = new JPanel();
		mDocCollectionsPanel.setVisible(false);
		mDocCollectionsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			"Settings for assigning collections of documents to the facet", TitledBorder.CENTER, TitledBorder.TOP));

		// Each sub-panel uses the same grid: row 0 holds the description spanning both columns and
		// filling horizontally, and row 1 holds a label in column 0 and its editor in column 1.
		GridBagLayout dclpGridBag = new GridBagLayout();
		GridBagConstraints dclpConstraints = new GridBagConstraints();
		mDocCollectionsPanel.setLayout(dclpGridBag);
		dclpConstraints.gridwidth = 2;
		dclpConstraints.gridx = 0;
		dclpConstraints.gridy = 0;
		// The description is the only cell with a nonzero horizontal weight, so it takes any extra
		// width and the label and editor keep their preferred sizes.
		dclpConstraints.weightx = 2.0d;
		dclpConstraints.weighty = 0.0d;
		dclpConstraints.insets = new Insets(0, 0, 5, 0);
		dclpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dclpConstraints.fill = GridBagConstraints.HORIZONTAL;
		dclpGridBag.setConstraints(mDocCollectionsDescription, dclpConstraints);
		mDocCollectionsPanel.add(mDocCollectionsDescription);
		dclpConstraints.gridwidth = 1;
		dclpConstraints.gridx = 0;
		// Moves to row 1, under the description; gridx is reset to 0 because the previous cell's
		// value is still in the reused constraints object.
		dclpConstraints.gridy++;
		dclpConstraints.weightx = 0.0d;
		dclpConstraints.weighty = 0.0d;
		dclpConstraints.insets = new Insets(0, 0, 5, 0);
		dclpConstraints.anchor = GridBagConstraints.WEST;
		dclpConstraints.fill = GridBagConstraints.NONE;
		dclpGridBag.setConstraints(collectionsListLabel, dclpConstraints);
		mDocCollectionsPanel.add(collectionsListLabel);
		dclpConstraints.gridwidth = 1;
		dclpConstraints.gridx = 1;
		dclpConstraints.weightx = 0.0d;
		dclpConstraints.weighty = 0.0d;
		dclpConstraints.insets = new Insets(0, 0, 5, 0);
		dclpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dclpConstraints.fill = GridBagConstraints.NONE;
		dclpGridBag.setConstraints(mCollectionsListEditor, dclpConstraints);
		mDocCollectionsPanel.add(mCollectionsListEditor);

        // The document type panel
        mDocTypesDescription = new JTextArea("Include all documents of the selected type(s).");
        mDocTypesDescription.setOpaque(false);
        mDocTypesDescription.setLineWrap(true);
        mDocTypesDescription.setWrapStyleWord(true);
        mDocTypesDescription.setFont(Kit.PLAIN_FONT_11);
        mDocTypesDescription.setEditable(false);
        mDocTypesDescription.setForeground(Color.blue.darker());
        JLabel docTypesListLabel = new JLabel("Select the document type(s) to include:");
        // getDocTypes fills the choice list from the shared static cache, so every panel offers
        // the same sorted type names.
        mDocTypesListEditor = new ListEditorPanel("Document Types", "Document Type", new ArrayList(), getDocTypes(), false);
        mDocTypesListEditor.addListEditorListener(this);

        mDocTypesPanel = new JPanel();
		mDocTypesPanel.setVisible(false);
		mDocTypesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			"Settings for assigning documents to the facet based on their type", TitledBorder.CENTER, TitledBorder.TOP));

		GridBagLayout dtpGridBag = new GridBagLayout();
		GridBagConstraints dtpConstraints = new GridBagConstraints();
		mDocTypesPanel.setLayout(dtpGridBag);
		dtpConstraints.gridwidth = 2;
		dtpConstraints.gridx = 0;
		dtpConstraints.gridy = 0;
		dtpConstraints.weightx = 2.0d;
		dtpConstraints.weighty = 0.0d;
		dtpConstraints.insets = new Insets(0, 0, 5, 0);
		dtpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dtpConstraints.fill = GridBagConstraints.HORIZONTAL;
		dtpGridBag.setConstraints(mDocTypesDescription, dtpConstraints);
		mDocTypesPanel.add(mDocTypesDescription);
		dtpConstraints.gridwidth = 1;
		dtpConstraints.gridx = 0;
		dtpConstraints.gridy++;
		dtpConstraints.weightx = 0.0d;
		dtpConstraints.weighty = 0.0d;
		dtpConstraints.insets = new Insets(0, 0, 5, 0);
		dtpConstraints.anchor = GridBagConstraints.WEST;
		dtpConstraints.fill = GridBagConstraints.NONE;
		dtpGridBag.setConstraints(docTypesListLabel, dtpConstraints);
		mDocTypesPanel.add(docTypesListLabel);
		dtpConstraints.gridwidth = 1;
		dtpConstraints.gridx = 1;
		dtpConstraints.weightx = 0.0d;
		dtpConstraints.weighty = 0.0d;
		dtpConstraints.insets = new Insets(0, 0, 5, 0);
		dtpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dtpConstraints.fill = GridBagConstraints.NONE;
		dtpGridBag.setConstraints(mDocTypesListEditor, dtpConstraints);
		mDocTypesPanel.add(mDocTypesListEditor);

        // The language panel
        mDocLanguagesDescription = new JTextArea("Include all documents written in the selected language(s).");
        mDocLanguagesDescription.setOpaque(false);
        mDocLanguagesDescription.setLineWrap(true);
        mDocLanguagesDescription.setWrapStyleWord(true);
        mDocLanguagesDescription.setFont(Kit.PLAIN_FONT_11);
        mDocLanguagesDescription.setEditable(false);
        mDocLanguagesDescription.setForeground(Color.blue.darker());
        JLabel languageListLabel = new JLabel("Select the language(s) to include:");
        // Language choices come from LanguageClassifier.getLanguageList(), and the initial
        // selection is empty like the other editors.
        mLanguageListEditor = new ListEditorPanel(
        	"Document Languages", "Language", new ArrayList(), LanguageClassifier.getLanguageList(), false);
        mLanguageListEditor.addListEditorListener(this);

		mDocLanguagesPanel = new JPanel();
		mDocLanguagesPanel.setVisible(false);
		mDocLanguagesPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			"Settings for assigning documents to the facet based on their language", TitledBorder.CENTER, TitledBorder.TOP));

		GridBagLayout dlpGridBag = new GridBagLayout();
		GridBagConstraints dlpConstraints = new GridBagConstraints();
		mDocLanguagesPanel.setLayout(dlpGridBag);
		dlpConstraints.gridwidth = 2;
		dlpConstraints.gridx = 0;
		dlpConstraints.gridy = 0;
		dlpConstraints.weightx = 2.0d;
		dlpConstraints.weighty = 0.0d;
		dlpConstraints.insets = new Insets(0, 0, 5, 0);
		dlpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dlpConstraints.fill = GridBagConstraints.HORIZONTAL;
		dlpGridBag.setConstraints(mDocLanguagesDescription, dlpConstraints);
		mDocLanguagesPanel.add(mDocLanguagesDescription);
		dlpConstraints.gridwidth = 1;
		dlpConstraints.gridx = 0;
		dlpConstraints.gridy++;
		dlpConstraints.weightx = 0.0d;
		dlpConstraints.weighty = 0.0d;
		dlpConstraints.insets = new Insets(0, 0, 5, 0);
		dlpConstraints.anchor = GridBagConstraints.WEST;
		dlpConstraints.fill = GridBagConstraints.NONE;
		dlpGridBag.setConstraints(languageListLabel, dlpConstraints);
		mDocLanguagesPanel.add(languageListLabel);
		dlpConstraints.gridwidth = 1;
		dlpConstraints.gridx = 1;
		dlpConstraints.weightx = 0.0d;
		dlpConstraints.weighty = 0.0d;
		dlpConstraints.insets = new Insets(0, 0, 5, 0);
		dlpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dlpConstraints.fill = GridBagConstraints.NONE;
		dlpGridBag.setConstraints(mLanguageListEditor, dlpConstraints);
		mDocLanguagesPanel.add(mLanguageListEditor);

        // The IML panel
        mDocContentDescription = new JTextArea("Include all documents for which the given search expression matches " +
            "the portion of the document specified by the 'search scope'.  Note: the search expression can be any word " +
            "or valid IML expression.");
        mDocContentDescription.setOpaque(false);
        mDocContentDescription.setLineWrap(true);
        mDocContentDescription.setWrapStyleWord(true);
        mDocContentDescription.setFont(Kit.PLAIN_FONT_11);
        mDocContentDescription.setEditable(false);
        mDocContentDescription.setForeground(Color.blue.darker());
        JLabel imlLabel = new JLabel("Enter text to match (any IML expression is valid):");
        mImlField = new JTextField(30);
        // Enter in the field fires actionPerformed, and focusLost fires the same path through
        // postActionEvent, so both ways of leaving the field validate and store the expression.
        mImlField.addActionListener(this);
        mImlField.addFocusListener(this);
        JLabel scopeLabel = new JLabel("Select the scope of the search within the document:");
        mScopeComboBox = new JComboBox();
		// Items are added in the order the classifier returns them; setSettings later finds the
		// stored scope by scanning this same order.
		List scopesList = IMLClassifier.getDocumentScopesList();
		for (Iterator i = scopesList.iterator(); i.hasNext();) {
			mScopeComboBox.addItem(i.next());
		}
        // The listener is attached only after the items are in place. Adding the first item to an
        // empty combo selects it and fires an action event, which would otherwise reach
        // actionPerformed while mFacetSettings is still null.
        mScopeComboBox.addActionListener(this);

		mDocContentPanel = new JPanel();
		mDocContentPanel.setVisible(false);
		mDocContentPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			"Settings for assigning documents to the facet based on their content", TitledBorder.CENTER, TitledBorder.TOP));

		GridBagLayout dcpGridBag = new GridBagLayout();
		GridBagConstraints dcpConstraints = new GridBagConstraints();
		mDocContentPanel.setLayout(dcpGridBag);
		dcpConstraints.gridwidth = 2;
		dcpConstraints.gridx = 0;
		dcpConstraints.gridy = 0;
		dcpConstraints.weightx = 2.0d;
		dcpConstraints.weighty = 0.0d;
		dcpConstraints.insets = new Insets(0, 0, 5, 0);
		dcpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dcpConstraints.fill = GridBagConstraints.HORIZONTAL;
		dcpGridBag.setConstraints(mDocContentDescription, dcpConstraints);
		mDocContentPanel.add(mDocContentDescription);
		dcpConstraints.gridwidth = 1;
		dcpConstraints.gridx = 0;
		// The content sub-panel has three rows: the description, then the IML label and field,
		// then the scope label and combo.
		dcpConstraints.gridy++;
		dcpConstraints.weightx = 0.0d;
		dcpConstraints.weighty = 0.0d;
		dcpConstraints.insets = new Insets(0, 0, 5, 0);
		dcpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dcpConstraints.fill = GridBagConstraints.NONE;
		dcpGridBag.setConstraints(imlLabel, dcpConstraints);
		mDocContentPanel.add(imlLabel);
		dcpConstraints.gridwidth = 1;
		dcpConstraints.gridx = 1;
		dcpConstraints.weightx = 0.0d;
		dcpConstraints.weighty = 0.0d;
		dcpConstraints.insets = new Insets(0, 0, 5, 0);
		dcpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dcpConstraints.fill = GridBagConstraints.NONE;
		dcpGridBag.setConstraints(mImlField, dcpConstraints);
		mDocContentPanel.add(mImlField);
		dcpConstraints.gridwidth = 1;
		dcpConstraints.gridx = 0;
		dcpConstraints.gridy++;
		dcpConstraints.weightx = 0.0d;
		dcpConstraints.weighty = 0.0d;
		dcpConstraints.insets = new Insets(0, 0, 5, 0);
		dcpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dcpConstraints.fill = GridBagConstraints.NONE;
		dcpGridBag.setConstraints(scopeLabel, dcpConstraints);
		mDocContentPanel.add(scopeLabel);
		dcpConstraints.gridwidth = 1;
		dcpConstraints.gridx = 1;
		dcpConstraints.weightx = 0.0d;
		dcpConstraints.weighty = 0.0d;
		dcpConstraints.insets = new Insets(0, 0, 5, 0);
		dcpConstraints.anchor = GridBagConstraints.NORTHWEST;
		dcpConstraints.fill = GridBagConstraints.NONE;
		dcpGridBag.setConstraints(mScopeComboBox, dcpConstraints);
		mDocContentPanel.add(mScopeComboBox);

        // The document URL panel
        mDocUrlsDescription = new JTextArea("Include all documents with a URL that matches the given " +
        	"'regular expression'.  Se documentation on 'regular expressions'.");
        mDocUrlsDescription.setOpaque(false);
        mDocUrlsDescription.setLineWrap(true);
        mDocUrlsDescription.setWrapStyleWord(true);
        mDocUrlsDescription.setFont(Kit.PLAIN_FONT_11);
        mDocUrlsDescription.setEditable(false);
        mDocUrlsDescription.setForeground(Color.blue.darker());
        JLabel urlRegexLabel = new JLabel("Enter regular expression to match URLs of documents to be included:");
        mUrlRegexField = new JTextField(30);
        mUrlRegexField.addActionListener(this);
        mUrlRegexField.addFocusListener(this);
        // Listening on the field's Document, not the field, catches every insert and remove,
        // including those from setText; setSettings detaches this listener around its own setText.
        mUrlRegexField.getDocument().addDocumentListener(this);

		mDocURLsPanel = new JPanel();
		mDocURLsPanel.setVisible(false);
		mDocURLsPanel.setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
			"Settings for assigning documents to the facet based on their URL", TitledBorder.CENTER, TitledBorder.TOP));

		GridBagLayout dupGridBag = new GridBagLayout();
		GridBagConstraints dupConstraints = new GridBagConstraints();
		mDocURLsPanel.setLayout(dupGridBag);
		dupConstraints.gridwidth = 2;
		dupConstraints.gridx = 0;
		dupConstraints.gridy = 0;
		dupConstraints.weightx = 2.0d;
		dupConstraints.weighty = 0.0d;
		dupConstraints.insets = new Insets(0, 0, 5, 0);
		dupConstraints.anchor = GridBagConstraints.NORTHWEST;
		dupConstraints.fill = GridBagConstraints.HORIZONTAL;
		dupGridBag.setConstraints(mDocUrlsDescription, dupConstraints);
		mDocURLsPanel.add(mDocUrlsDescription);
		dupConstraints.gridwidth = 1;
		dupConstraints.gridx = 0;
		dupConstraints.gridy++;
		dupConstraints.weightx = 0.0d;
		dupConstraints.weighty = 0.0d;
		dupConstraints.insets = new Insets(0, 0, 5, 0);
		dupConstraints.anchor = GridBagConstraints.WEST;
		dupConstraints.fill = GridBagConstraints.NONE;
		dupGridBag.setConstraints(urlRegexLabel, dupConstraints);
		mDocURLsPanel.add(urlRegexLabel);
		dupConstraints.gridwidth = 1;
		dupConstraints.gridx = 1;
		dupConstraints.weightx = 0.0d;
		dupConstraints.weighty = 0.0d;
		dupConstraints.insets = new Insets(0, 0, 5, 0);
		dupConstraints.anchor = GridBagConstraints.NORTHWEST;
		dupConstraints.fill = GridBagConstraints.NONE;
		dupGridBag.setConstraints(mUrlRegexField, dupConstraints);
		mDocURLsPanel.add(mUrlRegexField);

		// Colours are set after all components exist, so the list editors and every sub-panel
		// share the one background passed to the constructor.
		mCollectionsListEditor.setBackground(mChildBgColor);
		mDocTypesListEditor.setBackground(mChildBgColor);
		mLanguageListEditor.setBackground(mChildBgColor);

		mDocCollectionsPanel.setBackground(mChildBgColor);
		mDocTypesPanel.setBackground(mChildBgColor);
		mDocLanguagesPanel.setBackground(mChildBgColor);
		mDocContentPanel.setBackground(mChildBgColor);
		mDocURLsPanel.setBackground(mChildBgColor);

		// The outer layout is a single column: the heading in row 0, then each radio button
		// indented 10 pixels with its sub-panel on the next row indented 30. A revealed sub-panel
		// therefore appears directly under its button, in rows 1 to 10.
		GridBagLayout hpGridBag = new GridBagLayout();
		GridBagConstraints hpConstraints = new GridBagConstraints();
		this.setLayout(hpGridBag);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy = 0;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 0, 5, 0);
		hpConstraints.anchor = GridBagConstraints.NORTHWEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(optionsLabel, hpConstraints);
		this.add(optionsLabel);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 10, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocCollectionsButton, hpConstraints);
		this.add(mDocCollectionsButton);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 30, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocCollectionsPanel, hpConstraints);
		this.add(mDocCollectionsPanel);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 10, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocTypesButton, hpConstraints);
		this.add(mDocTypesButton);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 30, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocTypesPanel, hpConstraints);
		this.add(mDocTypesPanel);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 10, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocLanguagesButton, hpConstraints);
		this.add(mDocLanguagesButton);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 30, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocLanguagesPanel, hpConstraints);
		this.add(mDocLanguagesPanel);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 10, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocContentButton, hpConstraints);
		this.add(mDocContentButton);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 30, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocContentPanel, hpConstraints);
		this.add(mDocContentPanel);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 10, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocURLsButton, hpConstraints);
		this.add(mDocURLsButton);
		hpConstraints.gridwidth = 1;
		hpConstraints.gridx = 0;
		hpConstraints.gridy++;
		hpConstraints.weightx = 0.0d;
		hpConstraints.weighty = 0.0d;
		hpConstraints.insets = new Insets(0, 30, 0, 0);
		hpConstraints.anchor = GridBagConstraints.WEST;
		hpConstraints.fill = GridBagConstraints.NONE;
		hpGridBag.setConstraints(mDocURLsPanel, hpConstraints);
		this.add(mDocURLsPanel);
	}

	/**
	 * Loads pFacetSettings into every control and shows the sub-panel for its stored option.
	 * Button and combo listeners are removed first and restored at the end, so the selection
	 * changes made here do not run actionPerformed and write back into the settings being loaded.
	 */
	public void setSettings(FacetSettings pFacetSettings) {
		mFacetSettings = pFacetSettings;

		mDocCollectionsButton.removeActionListener(this);
		mDocTypesButton.removeActionListener(this);
		mDocLanguagesButton.removeActionListener(this);
		mDocContentButton.removeActionListener(this);
		mDocURLsButton.removeActionListener(this);
		mScopeComboBox.removeActionListener(this);

		// All sub-panels are hidden first so that only the one for the new facet's option is
		// shown; for an option value outside 1 to 5, none is shown.
		mDocCollectionsPanel.setVisible(false);
		mDocTypesPanel.setVisible(false);
		mDocLanguagesPanel.setVisible(false);
		mDocContentPanel.setVisible(false);
		mDocURLsPanel.setVisible(false);

		// Option codes map as 1 collections, 2 types, 3 languages, 4 content, 5 URL, the same
		// mapping actionPerformed writes on a radio click.
		int option = mFacetSettings.getManualDocumentOption();

		// Every option's lists and texts are filled from the settings, so switching to another
		// option shows this facet's values, not those of the previous facet. The document
		// listener is detached while the stored regex is loaded, because setText fires insert and
		// remove events that would mark the settings dirty when nothing changed.
		mCollectionsListEditor.setValues(mFacetSettings.getCollectionsList());
		mDocTypesListEditor.setValues(mFacetSettings.getDocTypesList());
		mLanguageListEditor.setValues(mFacetSettings.getLanguageList());
		mImlField.setText(mFacetSettings.getImlExpression());
		mUrlRegexField.getDocument().removeDocumentListener(this);
		mUrlRegexField.setText(mFacetSettings.getUrlRegex());
		mUrlRegexField.getDocument().addDocumentListener(this);
		if (option == 1) {
			mDocCollectionsButton.setSelected(true);
			mDocCollectionsPanel.setVisible(true);
		} else if (option == 2) {
			mDocTypesButton.setSelected(true);
			mDocTypesPanel.setVisible(true);
		} else if (option == 3) {
			mDocLanguagesButton.setSelected(true);
			mDocLanguagesPanel.setVisible(true);
		} else if (option == 4) {
			// A linear scan matches the stored scope against each item's id. If the stored id
			// equals the third item's id, the loop stops at i = 2 and that item is selected; if
			// nothing matches, selectedItem stays null and the combo's selection is cleared.
			String searchScope = mFacetSettings.getSearchScope();
			int itemCount = mScopeComboBox.getItemCount();
			Setting.IdDisplayValue selectedItem = null;
			for (int i = 0; i < itemCount; i++) {
				Setting.IdDisplayValue item = (Setting.IdDisplayValue) mScopeComboBox.getItemAt(i);
				if (item.id.equals(searchScope)) {
					selectedItem = item;
					break;
				}
			}
			// The combo's action listener is still detached here, so this selection does not call
			// setSearchScope.
			mScopeComboBox.setSelectedItem(selectedItem);
			mDocContentButton.setSelected(true);
			mDocContentPanel.setVisible(true);
		} else if (option == 5) {
			mDocURLsButton.setSelected(true);
			mDocURLsPanel.setVisible(true);
		}

		// Listeners come back only after all values and selections are in place, so from here on
		// only user actions reach the handlers.
		mDocCollectionsButton.addActionListener(this);
		mDocTypesButton.addActionListener(this);
		mDocLanguagesButton.addActionListener(this);
		mDocContentButton.addActionListener(this);
		mDocURLsButton.addActionListener(this);
		mScopeComboBox.addActionListener(this);
	}

	/**
	 * Builds the cache on first use from the names of DocumentType.getInstances() and sorts them
	 * by String.compareTo, which is case-sensitive. For example, "pdf" and "HTML" come out as
	 * "HTML", "pdf" because upper-case letters sort first. Later calls return the same list
	 * object.
	 */
	private static ArrayList getDocTypes() {
		if (sDocTypesList == null) {
		    List typeSet = DocumentType.getInstances();
		    ArrayList types = new ArrayList(typeSet.size());
		    for (Iterator i = typeSet.iterator(); i.hasNext();) {
		        String type = ((DocumentType) i.next()).getName();
		        types.add(type);
		    }
			Collections.sort(types);
			sDocTypesList = types;
		}

		return sDocTypesList;
	}

    /**
     * Shows a warning dialog owned by the window holding pComponent. A Throwable contributes its
     * message; any other object is joined into the text through string conversion, so null shows
     * as "null". The title comes from the resource key OBCP_INVALID_VALUE_TITLE.
     */
    private void displayError(Component pComponent, Object pErrorObject) {
        if (pErrorObject instanceof Throwable) {
			JOptionPane.showMessageDialog(GUIKit.getWindow(pComponent),
				"The value entered is not valid:\n\t" + ((Throwable) pErrorObject).getMessage() + "!",
	            Resources.get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);
        } else {
			JOptionPane.showMessageDialog(GUIKit.getWindow(pComponent),
				"The value entered is not valid:\n\t" + pErrorObject + "!",
	            Resources.get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);
        }
    }

    // checks to see if the current regular expression is valid (true) or not (false)
    private boolean isRegexValid(String pRegex) {
    	// The flag is raised before the dialog can open, because a modal dialog takes focus from
    	// the field and would otherwise trigger focusLost and a second validation.
    	mInValidation = true;

    	boolean isValid = false;
    	// Pattern.compile either returns a pattern or throws, so isValid becomes true exactly when
    	// the text compiles. An empty string compiles and is accepted; a syntax error shows its
    	// message in a dialog and returns false.
    	try {
    		isValid = Pattern.compile(pRegex) != null;
    	} catch(Exception ex) {
    		JOptionPane.showMessageDialog(GUIKit.getWindow(this),
        		"The Regular Expression entered is not valid:\n\t" + ex.getMessage() + "!",
            	Resources.get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);
    	}

    	// free focus lost flag
    	mInValidation = false;

    	return isValid;
	}

	/**
	 * Routes each action to its source: the scope combo stores the selected item's id, the IML and
	 * URL fields validate and then store their text, and a radio button stores its option code and
	 * swaps the visible sub-panel.
	 */
	public void actionPerformed(ActionEvent pEvent) {
		Object source = pEvent.getSource();

		if (source == mScopeComboBox) {
			// Only the id of the selected IdDisplayValue is stored; its display text is not kept
			// in the settings.
			mFacetSettings.setSearchScope(((Setting.IdDisplayValue) mScopeComboBox.getSelectedItem()).id);
		} else if (source == mImlField) {
			String imlExpression = mImlField.getText();

			// On failure the validator's error property is passed to displayError, which handles
			// both a Throwable and a plain message object. The stored expression keeps its
			// previous value.
			if (IMLClassifier.IML_VALIDATOR.isValid(imlExpression)) {
			    mFacetSettings.setImlExpression(imlExpression);
			} else {
			    displayError(mImlField, IMLClassifier.IML_VALIDATOR.error);
			}
		} else if (source == mUrlRegexField) {
			String regex = mUrlRegexField.getText();
			// An invalid regex leaves the stored value unchanged, although the document listener
			// has already marked the settings dirty while it was typed.
			if (isRegexValid(regex)) {
				mFacetSettings.setUrlRegex(regex);
			}
		} else if (source instanceof JRadioButton) {
			// All five sub-panels are hidden before the chosen one is shown, which keeps at most
			// one visible at a time.
			mDocCollectionsPanel.setVisible(false);
			mDocTypesPanel.setVisible(false);
			mDocLanguagesPanel.setVisible(false);
			mDocContentPanel.setVisible(false);
			mDocURLsPanel.setVisible(false);

			if (source == mDocCollectionsButton) {
				mFacetSettings.setManualDocumentOption(1);
				mDocCollectionsPanel.setVisible(true);
			} else if (source == mDocTypesButton) {
				mFacetSettings.setManualDocumentOption(2);
				mDocTypesPanel.setVisible(true);
			} else if (source == mDocLanguagesButton) {
				mFacetSettings.setManualDocumentOption(3);
				mDocLanguagesPanel.setVisible(true);
			} else if (source == mDocContentButton) {
				mFacetSettings.setManualDocumentOption(4);
				mDocContentPanel.setVisible(true);
			} else if (source == mDocURLsButton) {
				mFacetSettings.setManualDocumentOption(5);
				mDocURLsPanel.setVisible(true);
			}
			// The visible sub-panel changes the panel's height, so any enclosing viewport is asked
			// to scroll this panel's bounds into view.
			this.scrollRectToVisible(this.getBounds());
		}
	}

	/**
	 * The three document callbacks mark the settings dirty on any change to the URL field's text,
	 * the only Document this panel listens to.
	 */
	public void changedUpdate(DocumentEvent pEvent) {
		mFacetSettings.setDirty();
	}

	public void insertUpdate(DocumentEvent pEvent) {
		mFacetSettings.setDirty();
	}

	public void removeUpdate(DocumentEvent pEvent) {
		mFacetSettings.setDirty();
	}

	public void focusGained(FocusEvent pEvent) {
	}

	/**
	 * Turns leaving a text field into the same commit path as pressing Enter: postActionEvent
	 * fires the field's action listeners, so actionPerformed validates and stores the value. It is
	 * skipped while isRegexValid is running, so the error dialog taking focus does not start
	 * another validation.
	 */
	public void focusLost(FocusEvent pEvent) {
		if (!mInValidation) {
			Object source = pEvent.getSource();
			if (source instanceof JTextField) {
				JTextField field = (JTextField) source;
				field.postActionEvent();
			}
		}
	}

    /**
     * Passes the edited list to the FacetSettings setter that matches the editor that reported it;
     * a source that is none of the three editors is ignored.
     */
    public void listChanged(Object pSource, List pValueList) {
    	if (pSource == mCollectionsListEditor) {
    		mFacetSettings.setCollectionsList(pValueList);
    	} else if (pSource == mDocTypesListEditor) {
    		mFacetSettings.setDocTypesList(pValueList);
    	} else if (pSource == mLanguageListEditor) {
    		mFacetSettings.setLanguageList(pValueList);
    	}
    }
}
