/*
 * Builds a Swing panel for inspecting and editing shared fields: a table of shared fields, an
 * editable description, an options table and Save / Save As buttons. The fields table calls back
 * into this panel to change the current shared field, and setSharedField offers to save unsaved
 * changes before it switches to a field with another id. Edits to the description mark the current
 * shared field dirty, and validateActions turns that dirty flag into the enabled state of the
 * buttons. One instance is kept in a static slot so other code can reach it through getInstance.
 */
package com.renrevia.workbench.dialog;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.HtmlTextField;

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

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

public class SharedFieldsInspector extends JPanel {

    /**
     * Single shared instance; both getInstance and the constructor assign it, so the most recently
     * constructed panel is the one returned.
     */
    private static SharedFieldsInspector sSharedFieldsInspector = null;
    /**
     * Shared field being inspected; null when nothing is selected, which disables both buttons.
     */
    private SharedField mSharedField;
    /**
     * Field held by mSharedField; the description and option edits are written to it.
     */
    private Field mSelectedField;
    private SharedFieldsTable mFieldsTable;
    private FieldOptionsTable mFieldOptionsTable;
    private HtmlTextField mDescriptionField;
    private JLabel mFieldOptionsLabel;
    private JComponent mFieldsTab;
    private JButton mSaveAsButton;
    private JButton mSaveButton;
    private JSplitPane mFieldsDetailsSplit;
    private JSplitPane mDescriptionOptionsSplit;
    private JScrollPane mOptionsScrollPane;

    /**
     * Creates an instance lazily on first call; later calls return the stored one without building
     * a new panel.
     */
    public static SharedFieldsInspector getInstance() {
        if (sSharedFieldsInspector == null) {
            sSharedFieldsInspector = new SharedFieldsInspector();
        }
        return sSharedFieldsInspector;
    }

    /**
     * The tables and the description field must exist before createFieldsTab runs, because the
     * panels built there wrap those components.
     */
    public SharedFieldsInspector() {
        // initialize title
        JLabel inspectorTitle = new JLabel(Resources.get("SHARED_FIELDS_INSPECTOR_TITLE"));
        inspectorTitle.setFont(Kit.BOLD_FONT_16);
        JPanel titlePanel = new JPanel();
        titlePanel.setLayout(new BorderLayout());
        titlePanel.add(inspectorTitle);

        // initialize tables
        mFieldsTable = new SharedFieldsTable();
        // Both tables receive this panel so they can report selection changes and edits back to
        // it.
        mFieldOptionsTable = new FieldOptionsTable(this);
        mFieldsTable.setFieldsInspector(this);

        // initialize description field
        mDescriptionField = new HtmlTextField(Resources.get("SHARED_FIELDS_INSPECTOR_DESCRIPTION_FIELD"));
        mDescriptionField.setToolTipText(getToolTip(Resources.get("SHARED_FIELDS_DESCRIPTION_TOOLTIP")));
        // Copies the text into the selected field only when the description field fires an action;
        // typing alone does not update the field.
        mDescriptionField.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                if (mSelectedField != null) {
                    mSelectedField.setDescription(mDescriptionField.getText());
                    // Marks the shared field dirty so Save becomes enabled the next time
                    // validateActions runs.
                    mSharedField.setDirty(true);
                }
            }
        });
        
        // initialize background color
        Color bgColor = getBackground();
        // Darkens each channel by 0x28 for the section background. For example, a gray of 238
        // becomes 198. A channel that would go negative falls back to 0x80, so 32 gives 128 and
        // not -8.
        int red = bgColor.getRed() - 0x28;
        int green = bgColor.getGreen() - 0x28;
        int blue = bgColor.getBlue() - 0x28;
        if (red < 0) {
            red = 0x80;
        }
        if (green < 0) {
            green = 0x80;
        }
        if (blue < 0) {
            blue = 0x80;
        }
        Color sectionBgColor = new Color(red, green, blue);

        // Built after the color is known and before setSelectedField runs, because
        // createOptionsPanel creates the label and scroll pane that setSelectedField shows and
        // hides.
        mFieldsTab = createFieldsTab(sectionBgColor);

        // create buttons
        Insets buttonMargin = new Insets(0, 2, 0, 2);
        mSaveButton = new JButton(Resources.get("SHARED_FIELDS_SAVE_BUTTON"));
        mSaveButton.setMargin(buttonMargin);
        mSaveButton.setToolTipText(getToolTip(Resources.get("SHARED_FIELDS_SAVE_BUTTON_TOOLTIP")));
        mSaveButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveField();
            }
        });
        mSaveAsButton = new JButton(Resources.get("SHARED_FIELDS_SAVE_AS_BUTTON"));
        mSaveAsButton.setMargin(buttonMargin);
        mSaveAsButton.setToolTipText(getToolTip(Resources.get("SHARED_FIELDS_SAVE_AS_BUTTON_TOOLTIP")));
        mSaveAsButton.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                saveAsField();
            }
        });

        // initialize sub-panel for buttons
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.add(mSaveButton);
        // Blank label used only as a spacer between the two buttons.
        buttonPanel.add(new JLabel("     "));
        buttonPanel.add(mSaveAsButton);

        // initialize the layout manager
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        setLayout(gridBag);

        // construct main panel
        // add the title
        constraints.insets = new Insets(0, 0, 0, 0); // top,left,bottom,right
        // All three rows span both columns. Only the middle row gets vertical weight, so the
        // fields area takes all extra height while the title and the buttons keep their preferred
        // size.
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(titlePanel, constraints);
        add(titlePanel);

        // add the attributes panel for fields attributes
        constraints.insets = new Insets(3, 0, 4, 0); // top,left,bottom,right
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(mFieldsTab, constraints);
        add(mFieldsTab);

        // add save buttons
        constraints.insets = new Insets(2, 0, 0, 0); // top,left,bottom,right
        constraints.gridwidth = 2;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.SOUTH;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(buttonPanel, constraints);
        add(buttonPanel);

        // initial state
        setSelectedField(null);
        validateActions();
        sSharedFieldsInspector = this;
    }

    private String getToolTip(String pText) {
        return GUIKit.getHtmlToolTip(pText);
    }

    /**
     * Nests two vertical splits: the fields list above, and below it a second split holding the
     * description over the options.
     */
    private JComponent createFieldsTab(Color pBgColor) {
        JPanel fieldsPanel = createFieldsPanel(pBgColor);
        JPanel descriptionPanel = createDescriptionPanel(pBgColor);
        JPanel optionsPanel = createOptionsPanel(pBgColor);
        // Set the split pane location as 1/3 of the size of the ProcessWizardEditor window
        Container parent = ProcessWizardEditor.getInstance();
        Dimension parentSize = parent.getSize();
        // Removes 100 pixels from the editor height and takes a third of the rest. For example, an
        // editor 700 pixels tall gives (700 - 100) / 3 = 200.
        int panelHeight = (((parentSize.height - (53 + 47)) / 3));
        mDescriptionOptionsSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, descriptionPanel, optionsPanel);
        mDescriptionOptionsSplit.setDividerSize(6);
        mDescriptionOptionsSplit.setDividerLocation(100);
        mDescriptionOptionsSplit.setLastDividerLocation(100);
        mDescriptionOptionsSplit.setOneTouchExpandable(true);
        mFieldsDetailsSplit = new JSplitPane(JSplitPane.VERTICAL_SPLIT, true, fieldsPanel, mDescriptionOptionsSplit);
        mFieldsDetailsSplit.setDividerSize(6);
        // Only the remembered last location is set here, not the current divider location.
        mFieldsDetailsSplit.setLastDividerLocation(panelHeight);
        mFieldsDetailsSplit.setOneTouchExpandable(true);

        return mFieldsDetailsSplit;
    }

    private JPanel createFieldsPanel(Color pBgColor) {
        JPanel fieldsPanel = new JPanel();
        fieldsPanel.setBackground(pBgColor);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        fieldsPanel.setLayout(gridBag);

        JScrollPane fieldsScrollPane = new JScrollPane(mFieldsTable);
        constraints.insets = new Insets(5, 0, 4, 0); // top,left,bottom,right
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(fieldsScrollPane, constraints);
        fieldsPanel.add(fieldsScrollPane);

        return fieldsPanel;
    }

    private JPanel createDescriptionPanel(Color pBgColor) {
        JPanel descriptionPanel = new JPanel();
        descriptionPanel.setBackground(pBgColor);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        descriptionPanel.setLayout(gridBag);

        constraints.insets = new Insets(0, 0, 0, 0); // top,left,bottom,right
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(mDescriptionField, constraints);
        descriptionPanel.add(mDescriptionField);

        return descriptionPanel;
    }

    private JPanel createOptionsPanel(Color pBgColor) {
        // add the label
        mFieldOptionsLabel = new JLabel(Resources.get("SHARED_FIELDS_OPTIONS_LABEL"));
        JPanel optionsPanel = new JPanel();
        optionsPanel.setBackground(pBgColor);
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        optionsPanel.setLayout(gridBag);
        constraints.insets = new Insets(5, 0, 0, 0); // top,left,bottom,right
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.weighty = 0;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.NONE;
        gridBag.setConstraints(mFieldOptionsLabel, constraints);
        optionsPanel.add(mFieldOptionsLabel);

        // add the table
        mOptionsScrollPane = new JScrollPane(mFieldOptionsTable);
        constraints.insets = new Insets(0, 0, 4, 0); // top,left,bottom,right
        constraints.gridwidth = 1;
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 1;
        constraints.weighty = 1;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.BOTH;
        gridBag.setConstraints(mOptionsScrollPane, constraints);
        optionsPanel.add(mOptionsScrollPane);

        return optionsPanel;
    }

    /**
     * Save needs a dirty shared field, while Save As needs only a selected one, so Save As stays
     * enabled after a save.
     */
    public void validateActions() {
        boolean fieldIsDirty = (mSharedField != null) && (mSharedField.isDirty());
        mSaveButton.setEnabled(fieldIsDirty);
        mSaveAsButton.setEnabled(mSharedField != null);
    }

    /**
     * Reselects the current shared field after reloading the table so the selection is kept across
     * the reload.
     */
    public void refresh() {
        mFieldsTable.refresh();
        mFieldsTable.selectField(mSharedField);
        validateActions();
    }

    /**
     * Option editing is shown only for radio, select and checkbox types. A null argument or any
     * other type hides the options label and table.
     */
    public void setSelectedField(SharedField pSharedField) {
        setSharedField(pSharedField);
        mSelectedField = (pSharedField != null) ? (pSharedField.getField()) : (null);
        boolean searchField = false;
        boolean showFieldOptions = false;
        if (mSelectedField != null) {
            String type = mSelectedField.getType();
            showFieldOptions = type.equals("radio") || type.equals("select") || type.equals("checkbox");
        }
        mFieldOptionsLabel.setVisible(showFieldOptions);
        mOptionsScrollPane.setVisible(showFieldOptions);
        validateActions();
    }

    /**
     * Prompts only when the previous field is non-null and the new one is null or has a different
     * id. A different object with the same id is swapped in silently, without a prompt.
     */
    public void setSharedField(SharedField pSharedField) {
        if (mSharedField != pSharedField) {
            if ((mSharedField != null) && ((pSharedField == null) || (!mSharedField.getId().equals(pSharedField.getId())))) {
                saveIfDirty(Resources.get("SHARED_FIELDS_SAVE_SHARED_FIELD_MESSAGE"));
            }
            mSharedField = pSharedField;
        }
    }

    /**
     * The boolean from SharedField.saveIfDirty is treated as "save of a new field cancelled". In
     * that case the table is reloaded so it no longer lists what was not saved.
     */
    public void saveIfDirty(String pAction) {
        if (mSharedField != null) {
            boolean saveOfNewFieldCancelled = mSharedField.saveIfDirty(pAction, ProcessWizardEditor.getInstance());
            if (saveOfNewFieldCancelled) {
                mFieldsTable.refresh();
            }
        }
    }

    public SharedField getSharedField() {
        return mSharedField;
    }

    public void setFieldDescription(String pText) {
        mDescriptionField.setText(pText);
    }

    public FieldOptionsTable getFieldOptionsTable() {
        return mFieldOptionsTable;
    }

    private void saveField() {
        if (mSharedField != null) {
            mSharedField.save();
        }
    }

    /**
     * Starts with the current id as the proposal and keeps prompting while the entered id is
     * already in use. From the second prompt on, the message changes to say the name is taken.
     */
    private void saveAsField() {
        if (mSharedField != null) {
            String newFieldId = mSharedField.getId();
            String nameMessage = Resources.get("SHARED_FIELDS_SAVE_AS_SHARED_FIELD_MESSAGE");
            while (SharedField.isSharedFieldIdUsed(newFieldId)) {
                newFieldId = JOptionPane.showInputDialog(mSaveAsButton, nameMessage, newFieldId);
                nameMessage = Resources.get("SHARED_FIELDS_OPTIONPANE_NAME_ALREADY_USED");
            }
            // A null id, which JOptionPane returns when the dialog is cancelled, leaves the
            // current field unchanged.
            if (newFieldId != null) {
                // The label is set on the current object before saveAs, and the object saveAs
                // returns then becomes the inspected shared field.
                mSharedField.setLabel(newFieldId);
                mSharedField = mSharedField.saveAs(newFieldId);
                // Reloads the table so it lists the field under its new id, then re-evaluates the
                // buttons for the new object.
                mFieldsTable.refresh();
                validateActions();
            }
        }
    }
}
