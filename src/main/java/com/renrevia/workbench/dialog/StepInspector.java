/*
 * Shows one step of a process wizard in a Swing panel: an id label, an editable name, and three
 * tabs for the step's fields, its transitions with their conditions, and an HTML preview. setStep
 * loads a wizard and step into every table, selects the first field and, when the same step is
 * reloaded, restores the previous transition row; setSelectedField then shows or hides the option
 * and search-map sections by field type. Edits flow back into the model: name-field document
 * events relabel the step, the shared checkbox converts a field between local and shared, and the
 * description field stores its text, each marking the wizard dirty. The static getJavaHTML
 * rewrites step HTML for the preview pane by dropping a META tag, replacing the base href and
 * swapping stylesheet names. A static slot holds the most recently constructed inspector, which
 * getInstance returns.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.config.Key;
import com.renrevia.infra.Execution;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.HtmlTextField;
import com.renrevia.workbench.language.rule.conditions.bus.BForm;
import com.renrevia.workbench.wizard.GradingPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.List;
import java.util.SortedSet;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.TableCellEditor;
import javax.swing.text.Document;
import javax.swing.text.html.HTMLEditorKit;

/**
  *  StepInspector pane displays a step's characteristics, including its fields
  *  and its transitions.
  */
public class StepInspector extends JPanel implements DocumentListener {
    /**
     * Holds the last inspector built; the constructor overwrites it every time, and getInstance
     * fills it lazily when it is still null.
     */
    private static StepInspector sStepInspector;
    /**
     * These indices must match the order in which the constructor calls addTab: fields, then
     * transitions, then preview.
     */
    private static final int FIELDS_TAB = 0;
    private static final int TRANSITIONS_TAB = 1;
    private static final int PREVIEW_TAB = 2;
    /**
     * Fallback stylesheet name, used whenever no locale-specific file is found.
     */
    private static final String PROCESS_WIZARD_STYLE_SHEET = "pw_style.css";
    /**
     * Prefix and suffix wrap the locale text, so a locale of de_DE yields the name
     * pw_style_de_DE.css.
     */
    private static final String STYLE_SHEET_PREFIX = "pw_style_";
    private static final String STYLE_SHEET_SUFFIX = ".css";
    /**
     * Both are set once by the static block below; if that block throws before assigning them,
     * they stay null.
     */
    private static String cssLocale;
    private static String installUrl;
    /**
     * The wizard and step shown; both stay null until setStep is first called.
     */
    private ProcessWizard mWizard;
    private Step mStep;
    /**
     * The field that the shared checkbox and the description field act on; it is set only through
     * setSelectedField.
     */
    private Field mSelectedField;
    private JLabel mIdField;
    private JTextField mNameField;
    private StepFieldsTable mFieldsTable;
    private TransitionsTable mTransitionsTable;
    private FieldOptionsTable mFieldOptionsTable;
    private SearchFieldMapTable mSearchFieldMapTable;
    private ConditionsTable mConditionsTable;
    private HtmlTextField mDescriptionField;
    private JLabel mFieldOptionsLabel;
    private JLabel mSearchFieldMapLabel;
    private JLabel mNoSettableVariablesMsg;
    private JComponent mFieldsTab;
    private JPanel mTransitionsPanel;
    private JEditorPane mPreviewPane;
    private JButton mDeleteStepButton;
    private JButton mPreviewStepButton;
    private JTabbedPane mTabPane;
    private JCheckBox mSharedCheckBox;
    private JSplitPane mFieldsDetailsSplit;
    private JSplitPane mDescriptionOptionsSplit;
    private JScrollPane mOptionsScrollPane;
    private JScrollPane mVariablesScrollPane;
    private JPanel mOptionsPanel;

    static {
        // Any failure is printed and swallowed, so a null cssLocale later makes getLocalStyleSheet
        // fall back to the default stylesheet.
        try {
            cssLocale = Resources.getLocale().toString();
            installUrl = (String) Execution.context().config().get(new Key("install.home"));
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Builds an inspector only when none exists yet; because the constructor also registers
     * itself, a later new StepInspector() replaces the one returned here.
     */
    public static StepInspector getInstance() {
        if ( sStepInspector == null )
            sStepInspector = new StepInspector();
        return sStepInspector;
    }

    /**
     * Returns null for null input; otherwise it copies the text in slices, and startIndex marks
     * how far the input has been consumed. Example: for <head><META x><link href="qna_style.css">
     * the META tag is dropped, and qna_style.css becomes the local stylesheet name, giving
     * <head><link href="pw_style.css">. The steps must run in this order, because each search
     * starts from where the previous step stopped.
     */
    public static String getJavaHTML(String pHtmlText) {
        String javaHtml = null;
        if (pHtmlText != null) {
            StringBuffer htmlBuffer = new StringBuffer(pHtmlText.length());
            int startIndex = 0;
            int maxIndex = pHtmlText.length();
            String styleSheet = PROCESS_WIZARD_STYLE_SHEET;
            // The uppercase form is tried first and then the all-lowercase one, so mixed case such
            // as <Meta is not matched.
            int metaIndex = pHtmlText.indexOf(META_TAG);
            if (metaIndex < 0) {
                metaIndex = pHtmlText.indexOf(META_TAG.toLowerCase());
            }
            // The test is greater than zero, so a tag sitting at position 0 counts as absent;
            // without a closing '>' the tag is kept and nothing is skipped.
            if (metaIndex > 0) {
                int endIndex = pHtmlText.indexOf('>', metaIndex + META_TAG.length());
                if (endIndex > 0) {
                    htmlBuffer.append(pHtmlText.substring(0, metaIndex));
                    startIndex = endIndex + 1;
                }
            }
            // The base tag is replaced only when GradingPanel supplies a URL; if it returns null,
            // the original tag passes through untouched.
            int baseIndex = pHtmlText.indexOf(BASE_TAG, startIndex);
            if (baseIndex > 0) {
                String baseURL = GradingPanel.getJavaBaseURL();
                if (baseURL != null) {
                    htmlBuffer.append(pHtmlText.substring(startIndex, baseIndex));
                    htmlBuffer.append("<base href=\"");
                    htmlBuffer.append(baseURL);
                    htmlBuffer.append("\">");
                    // Skipping to the next '<' drops the rest of the original base tag, including
                    // its attributes and closing '>'. If no '<' follows, nothing else from the
                    // input is copied.
                    startIndex = pHtmlText.indexOf('<', baseIndex + BASE_TAG.length());
                    if (startIndex < 0)
                        startIndex = maxIndex;
                }
            }
            // Only a bare file name is substituted, so the directory part of the original href is
            // kept.
            styleSheet = getLocalStyleSheet();
            if (startIndex < maxIndex) {
                // Only the first occurrence of each stylesheet name is replaced. Because the
                // second search starts after the first replacement, qna_wizard_style.css is
                // swapped only if it appears after qna_style.css.
                int cssIndex = pHtmlText.indexOf(STYLE_SHEET_1, startIndex);
                if (cssIndex > 0) {
                    int quoteIndex = cssIndex + STYLE_SHEET_1.length();
                    htmlBuffer.append(pHtmlText.substring(startIndex, cssIndex));
                    htmlBuffer.append(styleSheet);
                    startIndex = quoteIndex;
                    if (startIndex < 0)
                        startIndex = maxIndex;
                }
            }
            if (startIndex < maxIndex) {
                int cssIndex = pHtmlText.indexOf(STYLE_SHEET_2, startIndex);
                if (cssIndex > 0) {
                    int quoteIndex = cssIndex + STYLE_SHEET_2.length();
                    htmlBuffer.append(pHtmlText.substring(startIndex, cssIndex));
                    htmlBuffer.append(styleSheet);
                    startIndex = quoteIndex;
                    if (startIndex < 0)
                        startIndex = maxIndex;
                }
            }
            if (startIndex < maxIndex)
                htmlBuffer.append(pHtmlText.substring(startIndex));
            // XHTML-style break tags are turned into plain <br> before the text reaches the editor
            // pane.
            javaHtml = htmlBuffer.toString().replaceAll("<br />","<br>");
        }
        return javaHtml;
    }

    /**
     * Checks for a file named after the current locale under installUrl/webapps/css/ and returns
     * just the file name when it exists. Example: with install home /opt/app and locale fr, it
     * tests /opt/app/webapps/css/pw_style_fr.css and returns pw_style_fr.css if present, otherwise
     * pw_style.css.
     */
    private static String getLocalStyleSheet() {
        String styleSheet = "";
        if (cssLocale != null) {
            String baseUrl = installUrl + "/webapps/css/";
            String styleSheetName = STYLE_SHEET_PREFIX + cssLocale + STYLE_SHEET_SUFFIX;
            String styleSheetFullPath = baseUrl + styleSheetName;
            if (new File(styleSheetFullPath).getAbsoluteFile().exists()) {
                styleSheet = styleSheetName;
            } else {
                styleSheet = PROCESS_WIZARD_STYLE_SHEET;
            }
        } else {
            styleSheet = PROCESS_WIZARD_STYLE_SHEET;
        }
        return styleSheet;
    }
    /**
     * The tables, the shared checkbox and the description field must be created before
     * createFieldsTab runs, because the panel builders lay out those fields. createFieldsTab also
     * reads the size of ProcessWizardEditor.getInstance() without a null check, so the editor must
     * already exist.
     */
    public StepInspector() {
        JLabel inspectorTitle = new JLabel(Resources.get("STEP_INSPECTOR_TITLE_LABEL"));
        inspectorTitle.setFont(Kit.BOLD_FONT_16);
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BorderLayout());
        titlePanel.add(inspectorTitle);

        JLabel idLabel = new JLabel(Resources.get("STEP_INSPECTOR_ID_LABEL"));
        mIdField = new JLabel("");
        JLabel nameLabel = new JLabel(Resources.get("STEP_INSPECTOR_NAME_LABEL"));
        mNameField = new JTextField("");
        mNameField.setToolTipText(getToolTip(Resources.get("STEP_INSPECTOR_NAME_FIELD_TOOLTIP")));
        mFieldsTable = new StepFieldsTable();
        mTransitionsTable = new TransitionsTable();
        mFieldOptionsTable = new FieldOptionsTable(this);
        mSearchFieldMapTable = new SearchFieldMapTable();
        mConditionsTable = new ConditionsTable();
        mFieldsTable.setStepInspector(this);
        mTransitionsTable.setStepInspector(this);
        mSharedCheckBox = new JCheckBox(Resources.get("STEP_INSPECTOR_SHARED_CHECKBOX"));
        mSharedCheckBox.setToolTipText(getToolTip(Resources.get("STEP_INSPECTOR_SHARED_CHECKBOX_TOOLTIP")));
        // Finishes any open cell edit first, so a value being typed into the options table is kept
        // before the field row is replaced. A conversion runs only when the new box state
        // disagrees with the field's current kind, but the wizard is marked dirty either way.
        mSharedCheckBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ( mSelectedField != null ) {
                    boolean isChecked = mSharedCheckBox.isSelected();
                    endTableCellEdit();
                    if ( mSelectedField.isSharedType() ) {
                        if ( !isChecked ) {
                            sharedToLocal(mSelectedField);
                        }
                    } else {
                        if ( isChecked ) {
                            localToShared(mSelectedField);
                        }
                    }
                    mWizard.setDirty( true );
                }
            }
        });

        /* Copies the text into the selected field's description and marks the wizard dirty
           when the description field fires an action. */
        mDescriptionField = new HtmlTextField( Resources.get("STEP_INSPECTOR_DESCRIPTION_FIELD"), Resources.get("IM_REFERENCE_WARNING") );
        mDescriptionField.setToolTipText(getToolTip(Resources.get("STEP_INSPECTOR_DESCRIPTION_FIELD_TOOLTIP")));
        mDescriptionField.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if ( mSelectedField != null ) {
                    mSelectedField.setDescription(mDescriptionField.getText());
                    mWizard.setDirty(true);
                }
            }
        });
        // Darkens the panel background by 40 per channel for the section panels. Example:
        // (238,238,238) becomes (198,198,198); a channel that would drop below zero, such as 30,
        // is set to 128 instead.
        Color bgColor = getBackground();
        int red = bgColor.getRed() - 40;
        int green = bgColor.getGreen() - 40;
        int blue = bgColor.getBlue() - 40;
        if ( red < 0 )
            red = 128;
        if ( green < 0 )
            green = 128;
        if ( blue < 0 )
            blue = 128;
        Color sectionBgColor = new Color(red, green, blue);

        // The tabs are added in the order that FIELDS_TAB, TRANSITIONS_TAB and PREVIEW_TAB assume.
        mFieldsTab = createFieldsTab(sectionBgColor);
        mTransitionsPanel = createTransitionsPanel(sectionBgColor);
        mPreviewPane = new JEditorPane();
        mPreviewPane.setContentType("text/html");
        mPreviewPane.setEditable(false);
        mTabPane = new JTabbedPane();
        mTabPane.addTab(Resources.get("STEP_INSPECTOR_STEP_FIELDS_TABPANE"), mFieldsTab);
        mTabPane.addTab(Resources.get("STEP_INSPECTOR_STEP_TRANSITIONS_TABPANE"), mTransitionsPanel);
        mTabPane.addTab(Resources.get("STEP_INSPECTOR_STEP_PREVIEW_TABPANE"), new JScrollPane(mPreviewPane));
        // The preview is rebuilt on every switch to the preview tab, starting from a fresh HTML
        // document each time rather than reusing the previous one.
        mTabPane.addChangeListener(new ChangeListener() {
            public void stateChanged(ChangeEvent e) {
                int selectedTab = mTabPane.getSelectedIndex();
                if ( selectedTab == PREVIEW_TAB ) {    // repeat every time
                    String stepHTML = Step.getStepHTML(mWizard, mStep);
                    mPreviewPane.setDocument(new HTMLEditorKit().createDefaultDocument());
                    mPreviewPane.setText(getJavaHTML(stepHTML));
                }
            }
        });

        // Narrow horizontal margins keep both buttons compact.
        Insets buttonMargin = new Insets(0, 2, 0, 2);
        mPreviewStepButton = new JButton(Resources.get("STEP_INSPECTOR_PREVIEW_STEP_BUTTON"));
        mPreviewStepButton.setMargin(buttonMargin);
        mPreviewStepButton.setToolTipText(getToolTip(Resources.get("STEP_INSPECTOR_PREVIEW_STEP_BUTTON_TOOLTIP")));
        mPreviewStepButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Step.previewStep(mWizard, mStep);
            }
        });
        mDeleteStepButton = new JButton(Resources.get("STEP_INSPECTOR_DELETE_STEP_BUTTON"));
        mDeleteStepButton.setMargin(buttonMargin);
        mDeleteStepButton.setToolTipText(getToolTip(Resources.get("STEP_INSPECTOR_DELETE_STEP_BUTTON_TOOLTIP")));
        mDeleteStepButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                deleteStep();
            }
        });
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(mPreviewStepButton);
        buttonPanel.add(new JLabel("     "));    // Separate them
        buttonPanel.add(mDeleteStepButton);

        // Two-column grid: the title spans both columns, then the id and name rows, then the tab
        // pane, then the buttons. Only the tab pane has a vertical weight, so it takes all extra
        // height.
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(gridBag);

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(titlePanel, constraints);
        add(titlePanel);

        constraints.insets = new Insets(0, 3, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(idLabel, constraints);
        add(idLabel);

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(mIdField, constraints);
        add(mIdField);

        constraints.insets = new Insets(5, 3, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(nameLabel, constraints);
        add(nameLabel);

        constraints.insets = new Insets(5, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(mNameField, constraints);
        add(mNameField);

        constraints.insets = new Insets(5, 0, 4, 0);
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(mTabPane, constraints);
        add(mTabPane);

        constraints.insets = new Insets(2, 0, 0, 0);
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.SOUTH;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(buttonPanel, constraints);
        add(buttonPanel);

        // Registers this instance as the shared one, replacing any earlier inspector.
        sStepInspector = this;
        return;
    }

    private String getToolTip(String pText) {
        return GUIKit.getHtmlToolTip(pText);
    }

    /**
     * Builds nested vertical splits: the fields table on top, and below it a split of the
     * description over the options. The divider height is a third of the editor height minus 100;
     * for example, 700 pixels gives (700-100)/3 = 200.
     */
    private JComponent createFieldsTab(Color pBgColor) {
        JPanel fieldsPanel = createFieldsPanel(pBgColor);
        JPanel descriptionPanel = createDescriptionPanel(pBgColor);
        mOptionsPanel = createOptionsPanel(pBgColor);
        Container parent = ProcessWizardEditor.getInstance();
        Dimension parentSize = parent.getSize();
        int panelHeight = (parentSize.height - 100) / 3;

        mDescriptionOptionsSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, descriptionPanel, mOptionsPanel);
        mDescriptionOptionsSplit.setDividerSize(6);
        mDescriptionOptionsSplit.setDividerLocation(panelHeight);
        mDescriptionOptionsSplit.setLastDividerLocation(panelHeight);
        mDescriptionOptionsSplit.setOneTouchExpandable(true);

        mFieldsDetailsSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, fieldsPanel, mDescriptionOptionsSplit);
        mFieldsDetailsSplit.setDividerSize(6);
        // The outer split sets only its remembered last divider location, used by one-touch
        // expansion, and not its current one.
        mFieldsDetailsSplit.setLastDividerLocation(panelHeight);
        mFieldsDetailsSplit.setOneTouchExpandable(true);
        return mFieldsDetailsSplit;
    }

    /**
     * The shared checkbox gets the section colour so it blends into this panel.
     */
    private JPanel createFieldsPanel(Color pBgColor) {
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setBackground(pBgColor);
        mSharedCheckBox.setBackground(pBgColor);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        fieldsPanel.setLayout(gridBag);

        JScrollPane fieldsScrollPane = new JScrollPane(mFieldsTable);
        constraints.insets = new Insets(0, 0, 4, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        // gridy starts at GridBagConstraints.RELATIVE, which is -1, so the first increment places
        // the table in row 0.
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(fieldsScrollPane, constraints);
        fieldsPanel.add(fieldsScrollPane);

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(mSharedCheckBox, constraints);
        fieldsPanel.add(mSharedCheckBox);
        return fieldsPanel;
    }

    private JPanel createDescriptionPanel(Color pBgColor) {
        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setBackground(pBgColor);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        descriptionPanel.setLayout(gridBag);

        constraints.insets = new Insets(0, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(mDescriptionField, constraints);
        descriptionPanel.add(mDescriptionField);
        return descriptionPanel;
    }

    /**
     * Lays out five stacked rows: options label, options table, search-map label, no-variables
     * message, and variables table. setSelectedField toggles their visibility, so it depends on
     * these components existing.
     */
    private JPanel createOptionsPanel(Color pBgColor) {
        mFieldOptionsLabel = new JLabel(Resources.get("STEP_INSPECTOR_FIELD_OPTIONS_LABEL"));
        mSearchFieldMapLabel = new JLabel(Resources.get("STEP_INSPECTOR_SEARCH_FIELD_MAP_LABEL"));
        mNoSettableVariablesMsg = new JLabel(Resources.get("STEP_INSPECTOR_NO_SETTABLE_VARIABLE_MSG"));
        JPanel optionsPanel = new JPanel();
        optionsPanel.setBackground(pBgColor);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        optionsPanel.setLayout(gridBag);

        constraints.insets = new Insets(5, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(mFieldOptionsLabel, constraints);
        optionsPanel.add(mFieldOptionsLabel);

        mOptionsScrollPane = new JScrollPane(mFieldOptionsTable);
        constraints.insets = new Insets(0, 0, 4, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(mOptionsScrollPane, constraints);
        optionsPanel.add(mOptionsScrollPane);

        constraints.insets = new Insets(5, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(mSearchFieldMapLabel, constraints);
        optionsPanel.add(mSearchFieldMapLabel);

        constraints.insets = new Insets(5, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(mNoSettableVariablesMsg, constraints);
        optionsPanel.add(mNoSettableVariablesMsg);

        mVariablesScrollPane = new JScrollPane(mSearchFieldMapTable);
        constraints.insets = new Insets(0, 0, 4, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(mVariablesScrollPane, constraints);
        optionsPanel.add(mVariablesScrollPane);
        return optionsPanel;
    }

    /**
     * Stacks the transitions table, a conditions label and the conditions table. Both tables have
     * a vertical weight of 1.0, so extra height is split evenly between them.
     */
    private JPanel createTransitionsPanel(Color pBgColor) {
        JLabel conditionsLabel = new JLabel(Resources.get("STEP_INSPECTOR_CONDITIONS_LABEL"));
        JPanel transitionsPanel = new JPanel();
        transitionsPanel.setBackground(pBgColor);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        transitionsPanel.setLayout(gridBag);

        JScrollPane transitionsScrollPane = new JScrollPane(mTransitionsTable);
        constraints.insets = new Insets(0, 0, 4, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        // Starting from RELATIVE (-1), this increment places the transitions table in row 0.
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(transitionsScrollPane, constraints);
        transitionsPanel.add(transitionsScrollPane);

        constraints.insets = new Insets(5, 0, 0, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0.0;
        constraints.weighty = 0.0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(conditionsLabel, constraints);
        transitionsPanel.add(conditionsLabel);

        JScrollPane conditionsScrollPane = new JScrollPane(mConditionsTable);
        constraints.insets = new Insets(0, 0, 4, 0);
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1.0;
        constraints.weighty = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(conditionsScrollPane, constraints);
        transitionsPanel.add(conditionsScrollPane);
        return transitionsPanel;
    }

    /**
     * Wizards and steps are compared by id. The previously selected transition row is kept only
     * when the same step of the same wizard is reloaded; otherwise row 0 is used. Example: if row
     * 3 was selected and the reloaded step now has two transitions, 3 is out of range and the
     * selection is cleared. A previous getSelectedRow of -1 also clears it.
     */
    public void setStep(ProcessWizard pWizard, Step pStep) {
        boolean sameWizard = (mWizard != null) && (pWizard != null) && mWizard.getId().equals(pWizard.getId());
        boolean sameStep = sameWizard && (mStep != null) && (pStep != null) && ( mStep.getId().equals(pStep.getId()) );
        int selectedTransition = (sameStep) ? mTransitionsTable.getSelectedRow() : 0;
        mWizard = pWizard;
        mStep = pStep;
        Document nameDoc = mNameField.getDocument();
        // The listener is detached while the name is set from code, so loading a step does not
        // trigger stepNameChanged and mark the wizard dirty.
        nameDoc.removeDocumentListener(this);
        mIdField.setText( ( mStep != null ) ? mStep.getId() : "" );
        mNameField.setText( ( mStep != null ) ? mStep.getLabel() : "" );
        nameDoc.addDocumentListener(this);
        mFieldsTable.setStep(mStep);
        mConditionsTable.reset();
        mSearchFieldMapTable.reset();
        mTransitionsTable.setStep(mStep);

        // If the preview tab is showing, refresh the preview.
        int selectedTab = mTabPane.getSelectedIndex();
        if ( selectedTab == PREVIEW_TAB ) {
            String stepHTML = Step.getStepHTML(mWizard, mStep);
            mPreviewPane.setDocument(new HTMLEditorKit().createDefaultDocument());
            mPreviewPane.setText(getJavaHTML(stepHTML));
        }
        // With a null step, the field and transition selection is skipped, and mSelectedField
        // keeps its previous value.
        if ( mStep != null ) {
            Field selectedField = null;
            List fieldsList = mStep.getFieldsList();
            if ( ( fieldsList != null ) && ( fieldsList.size() > 0 ) ) {
                mFieldsTable.setRowSelectionInterval(0, 0);
                selectedField = (Field) fieldsList.get(0);
            }
            setSelectedField(selectedField);
            List transitionsList = mStep.getTransitionsList();
            // The conditions table is enabled only while a transition row is selected.
            if ( ( selectedTransition >= 0 ) && ( transitionsList != null ) && ( transitionsList.size() > 0 ) && ( selectedTransition < transitionsList.size() ) ) {
                mTransitionsTable.setRowSelectionInterval(selectedTransition, selectedTransition);
                mConditionsTable.setEnabled(true);
            } else {
                mTransitionsTable.clearSelection();
                mConditionsTable.setEnabled(false);
            }
        }
        return;
    }

    public TransitionsTable getTransitionsTable() {
        return mTransitionsTable;
    }

    public SearchFieldMapTable getSearchFieldMapTable() {
        return mSearchFieldMapTable;
    }

    /**
     * Reloads the current wizard and step; since the ids match, the transition row is kept, but
     * the field selection goes back to the first row.
     */
    public void refresh() {
        setStep(mWizard, mStep);
    }

    /**
     * For a shared field, the type value holds the shared field's id, so the real type is taken
     * from the shared definition. A missing definition or a failed lookup falls back to html,
     * which shows no extra section. Radio, select and checkbox types show the options table. A
     * search type shows its label, plus either the map table when BForm has criteria or the
     * no-variables message when it has none or the lookup fails. A null field hides every section.
     */
    public void setSelectedField(Field pSelectedField) {
        mSelectedField = pSelectedField;
        boolean searchField = false;
        boolean showFieldOptions = false;
        boolean showSearchFieldMap = false;
        if ( pSelectedField != null ) {
            String type;
            if ( pSelectedField.isSharedType() ) {
                mSharedCheckBox.setSelected(true);
                try {
                    SharedField sharedField = SharedField.getField(pSelectedField.getType());
                    if ( sharedField != null ) {
                        type = sharedField.getField().getType();
                    } else {
                        type = "html";
                    }
                } catch(Exception ex) {
                    Kit.handleProgramException(ex);
                    type = "html";
                }
            } else {
                mSharedCheckBox.setSelected(false);
                type = pSelectedField.getType();
            }
            // Comparisons are exact and case-sensitive, so a type such as Radio would show no
            // options.
            showFieldOptions = type.equals("radio") || type.equals("select") || type.equals("checkbox");
            searchField = type.equals("search");
            try {
                showSearchFieldMap = searchField && (BForm.getCriteria(true).size() > 0);
            } catch(Exception ex) {
                Kit.handleProgramException(ex);
            }
        }
        mFieldOptionsLabel.setVisible(showFieldOptions);
        mOptionsScrollPane.setVisible(showFieldOptions);
        mFieldOptionsTable.getTableHeader().setVisible(showFieldOptions);
        mFieldOptionsTable.setVisible(showFieldOptions);
        mSearchFieldMapLabel.setVisible(searchField);
        mNoSettableVariablesMsg.setVisible(searchField && !showSearchFieldMap);
        mVariablesScrollPane.setVisible(showSearchFieldMap);
        mSearchFieldMapTable.getTableHeader().setVisible(showSearchFieldMap);
        mSearchFieldMapTable.setVisible(showSearchFieldMap);
    }

    public ProcessWizard getWizard() {
        return mWizard;
    }

    public Step getStep() {
        return mStep;
    }

    /**
     * Sets the text and editability shown for a field; edits reach mSelectedField only through the
     * description field's action listener.
     */
    public void setFieldDescription(String pText, boolean pIsEditable) {
        mDescriptionField.setText(pText);
        mDescriptionField.setEditable(pIsEditable);
    }

    public FieldOptionsTable getFieldOptionsTable() {
        return mFieldOptionsTable;
    }

    public ConditionsTable getConditionsTable() {
        return mConditionsTable;
    }

    /**
     * Runs on every insert or removal in the name field, so each keystroke relabels the step
     * immediately. Nothing happens when the graphic editor instance is null. The trimmed text is
     * stored even when empty, and the step combo boxes in the wizard editor are then reloaded.
     */
    private void stepNameChanged() {
        if ( mStep != null ) {
            WizardGraphicEditor graphicEditor = WizardGraphicEditor.getInstance();
            if ( graphicEditor != null ) {
                String stepName = mNameField.getText().trim();
                if ( stepName.length() >= 0 ) {
                    mStep.setLabel(stepName);
                    mWizard.setDirty( true );
                    graphicEditor.repaint();
                    ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
                    if ( wizardEditor != null ) {
                        wizardEditor.loadUsedStepsComboBox();
                        wizardEditor.loadUnusedStepsComboBox();
                        wizardEditor.repaint();
                    }
                }
            }
        }
        return;
    }

    /**
     * Proposes type_id as the shared id (for example, text and email give text_email) and asks
     * again with a second message while the id is already in use. The new shared field is saved
     * and added to the shared set, and the shared fields inspector is refreshed. The step's
     * selected row is then replaced by a field that refers to the shared id. Because refresh
     * selects row 0, the row is reselected afterwards.
     */
    private void localToShared(Field pField) {
        if ( ( pField != null) && !pField.isSharedType() ) {
            String newFieldId = pField.getType() + "_" + pField.getId();
            String nameMessage = Resources.get("STEP_INSPECTOR_NAME_MESSAGE1");
            do {
                newFieldId = JOptionPane.showInputDialog(this, nameMessage, newFieldId);
                nameMessage = Resources.get("STEP_INSPECTOR_NAME_MESSAGE2");
            } while ( SharedField.isSharedFieldIdUsed(newFieldId) );
            if ( newFieldId != null ) {
                SharedField sharedField = new SharedField(newFieldId, newFieldId, "", pField);
                sharedField.save();
                SortedSet sharedFieldsSet = SharedField.getFieldsSet();
                sharedFieldsSet.add(sharedField);
                SharedFieldsInspector.getInstance().refresh();
                Field newField = new Field(pField.getId(), newFieldId, true, "", null);
                List fieldsList = mStep.getFieldsList();
                // The row replaced is the table's current selection, not a position looked up from
                // pField, so that selection must be the field being converted.
                int row = mFieldsTable.getSelectedRow();
                if ( ( fieldsList != null) && ( row >= 0 ) ) {
                    fieldsList.remove(row);
                    fieldsList.add(row, newField);
                    refresh();
                    mFieldsTable.setRowSelectionInterval(row, row);
                }
            }
        }
    }

    /**
     * Clones the shared definition and gives it the step field's own id, then replaces the
     * selected row and reselects it after refresh. If the shared id no longer resolves, a warning
     * names that id and the step is left unchanged; exceptions go to Kit.handleProgramException.
     */
    private void sharedToLocal(Field pField) {
        if ( ( pField != null ) && pField.isSharedType() ) {
            String sharedFieldId = pField.getType();
            try {
                SharedField sharedField = SharedField.getField(sharedFieldId);
                if ( sharedField != null ) {
                    List fieldsList = mStep.getFieldsList();
                    int row = mFieldsTable.getSelectedRow();
                    Field newField = (Field) sharedField.getField().clone();
                    newField.setId(pField.getId());
                    if ( ( fieldsList != null) && ( row >= 0 ) ) {
                        fieldsList.remove(row);
                        fieldsList.add(row, newField);
                        refresh();
                        mFieldsTable.setRowSelectionInterval(row, row);
                    }
                } else {
                    JOptionPane.showMessageDialog(ProcessWizardEditor.getInstance(),
                                                  Resources.get("OPTIONPANE_SHARED_FIELD_MISSING_MESSAGE", new String[] {sharedFieldId}),
                                                  Resources.get("OPTIONPANE_SHARED_FIELD_MISSING_TITLE"),
                                                  JOptionPane.WARNING_MESSAGE);
                }
            } catch(Exception ex) {
                Kit.handleProgramException(ex);
            }
        }
    }

    /**
     * Asks for confirmation using the step's label, then deletes the step by id. Afterwards the
     * graphic editor and the wizard editor select the wizard itself, and the wizard inspector
     * reloads its first-step combo box.
     */
    private void deleteStep() {
        if ( mStep != null ) {
            int selectedOption = JOptionPane.showConfirmDialog(this, Resources.get("CONFIRM_DELETE_STEP_MESSAGE", new String[] {mStep.getLabel()}),
                                                               Resources.get("CONFIRM_DELETE_STEP_TITLE"), JOptionPane.YES_NO_OPTION,
                                                               JOptionPane.WARNING_MESSAGE);
            if ( selectedOption == JOptionPane.YES_OPTION ) {
                mWizard.deleteStep( mStep.getId() );
                WizardGraphicEditor graphicEditor = WizardGraphicEditor.getInstance();
                if ( graphicEditor != null ) {
                    graphicEditor.setSelectedObject(mWizard);
                    graphicEditor.refresh();
                }
                ProcessWizardEditor wizardEditor = ProcessWizardEditor.getInstance();
                if ( wizardEditor != null ) {
                    wizardEditor.setSelectedObject(mWizard);
                }
                WizardInspector wizardInspector = WizardInspector.getInstance();
                if ( wizardInspector != null ) {
                    wizardInspector.loadFirstStepComboBox();
                }
            }
        }
    }

    /* If the field options table is editing a cell, stop the editing and accept the new value. */
    private void endTableCellEdit() {
        TableCellEditor cellEditor = mFieldOptionsTable.getCellEditor();
        if ( cellEditor != null ) {
            cellEditor.stopCellEditing();
        }
    }

    // DocumentListener implementation
    public void changedUpdate(DocumentEvent pEvent) {}

    /**
     * Only events from the name field's document trigger a rename; setStep detaches this listener
     * while it sets that text from code.
     */
    public void insertUpdate(DocumentEvent pEvent) {
        if ( pEvent.getDocument().equals(mNameField.getDocument()) ) {
            stepNameChanged();
        }
    }

    /**
     * Deletions rename the step just as insertions do, so clearing the field stores an empty
     * label.
     */
    public void removeUpdate(DocumentEvent pEvent) {
        if ( pEvent.getDocument().equals(mNameField.getDocument()) ) {
            stepNameChanged();
        }
    }

    /**
     * Both tags include a trailing space, so only tags followed by attributes match; the base tag
     * is searched only in lowercase.
     */
    static final String META_TAG   = "<META ";      // For wizard preview in editor.
    static final String BASE_TAG   = "<base ";      // For wizard preview in editor.
    static final String SCRIPT_TAG = "<script ";
    static final String END_SCRIPT_TAG= "</script>";
    /**
     * Stylesheet names in step HTML that getJavaHTML replaces with the local stylesheet name for
     * the preview.
     */
    static final String STYLE_SHEET_1 = "qna_style.css";
    static final String STYLE_SHEET_2 = "qna_wizard_style.css";

}

/* end of class StepInspector */
