/*
 * Builds a Swing panel where the user picks one of four ways to generate a taxonomy from database
 * table columns (date, numeric range, one column, several columns), writing each choice straight
 * into a shared FacetSettings object. The constructor lays out four radio buttons, each followed
 * by a hidden settings panel, then calls tableChanged to fill the column combo boxes from
 * EasyFacetSetupPanel and enable only the options that have columns. setSettings must run before
 * the user touches any control, because every listener writes into that object without a null
 * check. Two inner panels edit the date and numeric details of the same FacetSettings and ask the
 * setup panel to re-layout after each change. Programmatic updates detach listeners first, since
 * combo box selection changes fire action events that would otherwise write back into the
 * settings.
 */
package com.renrevia.workbench.navigation.easy;

import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.GUIKit;
import com.renrevia.workbench.gui.IListEditorListener;
import com.renrevia.workbench.gui.ListEditorPanel;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellEditor;

/**
 * Serves as the single ActionListener for the four radio buttons and the three combo boxes,
 * telling them apart by event source, and as the list-editor listener for the multi-column list.
 */
public class AutoDatabaseOptionsPanel extends JPanel implements ActionListener, IListEditorListener {

    private static final long serialVersionUID = 8100L;
    /**
     * Owning setup panel; the inner panels invalidate, validate and repaint it after changes that
     * alter their size. Column names are read instead through EasyFacetSetupPanel.getInstance().
     */
    private EasyFacetSetupPanel mSetupPanel;

    /**
     * Settings being edited; null until setSettings runs. The inner panels reach it through the
     * outer instance, so their listeners and this class's listeners all write into the same
     * object.
     */
    private FacetSettings mFacetSettings;
    /**
     * Background applied to nested panels and check boxes. It is assigned at the top of the
     * constructor, before the inner panels are built, because their constructors read it.
     */
    private Color mChildBgColor;

    /**
     * Keeps the four option buttons mutually exclusive; tableChanged takes the buttons out of it
     * briefly so they can be cleared.
     */
    private ButtonGroup mAutoDatabaseOptionsGroup;
    private JRadioButton mDateTaxonomyButton;
    private JRadioButton mNumericTaxonomyButton;
    private JRadioButton mColumnTaxonomyButton;
    private JRadioButton mColumnsTaxonomyButton;

    /**
     * Each combo box starts with an empty-string entry meaning no column chosen; the
     * isDateColumnSelected, isNumericColumnSelected and isTableColumnSelected methods test for
     * that entry.
     */
    private JComboBox mDateColumnComboBox;
    private JComboBox mNumericColumnComboBox;
    private JComboBox mTableColumnComboBox;
    /**
     * Editor for the ordered list of columns used by option 4; its changes arrive through
     * listChanged.
     */
    private ListEditorPanel mColumnsListEditor;

    /**
     * Read-only wrapped text explaining each option, shown at the top of the matching option
     * panel.
     */
    private JTextArea mDateTaxonomyDescription;
    private JTextArea mNumericTaxonomyDescription;
    private JTextArea mColumnDescription;
    private JTextArea mColumnsDescription;

    /**
     * Detail panels nested inside the date and numeric option panels; each is shown only while a
     * column of its kind is chosen.
     */
    private DateSettingsPanel mDateSettingsPanel;
    private NumericRangePanel mNumericRangePanel;
    /**
     * Bordered containers, one per option; actionPerformed shows only the one belonging to the
     * clicked radio button.
     */
    private JPanel mDateTaxonomyPanel;
    private JPanel mNumericTaxonomyPanel;
    private JPanel mColumnTaxonomyPanel;
    private JPanel mColumnsTaxonomyPanel;

    /**
     * Builds every component hidden or disabled: the panel itself, the four option panels and both
     * detail panels start invisible, and the buttons stay disabled until tableChanged finds
     * columns. mChildBgColor is stored before the inner panels are created because their
     * constructors read it.
     */
    public AutoDatabaseOptionsPanel(EasyFacetSetupPanel pSetupPanel, Color pChildBgColor) {
        mSetupPanel = pSetupPanel;
        mChildBgColor = pChildBgColor;
        // The whole panel starts hidden, and nothing in this class makes it visible again.
        setVisible(false);

        // Create the supporting components for the settings panel.
        JLabel optionsLabel = new JLabel("4) Select one of the following taxonomy generation options:");
        mDateTaxonomyButton = new JRadioButton(" Generate a date taxonomy for a date column ");
        mNumericTaxonomyButton = new JRadioButton(" Generate a numeric range taxonomy for a numeric column ");
        mColumnTaxonomyButton = new JRadioButton(" Generate a taxonomy based on the contents of one table column ");
        mColumnsTaxonomyButton = new JRadioButton(
                " Generate a taxonomy based on the contents of multiple table columns ");

        // Grouping makes selecting one option deselect the previous one.
        mAutoDatabaseOptionsGroup = new ButtonGroup();
        mAutoDatabaseOptionsGroup.add(mDateTaxonomyButton);
        mAutoDatabaseOptionsGroup.add(mNumericTaxonomyButton);
        mAutoDatabaseOptionsGroup.add(mColumnTaxonomyButton);
        mAutoDatabaseOptionsGroup.add(mColumnsTaxonomyButton);

        // Disabled until tableChanged finds columns of the matching kind.
        mDateTaxonomyButton.setEnabled(false);
        mNumericTaxonomyButton.setEnabled(false);
        mColumnTaxonomyButton.setEnabled(false);
        mColumnsTaxonomyButton.setEnabled(false);

        // Registered before tableChanged runs at the end of the constructor; tableChanged detaches
        // and reattaches them around its own changes.
        mDateTaxonomyButton.addActionListener(this);
        mNumericTaxonomyButton.addActionListener(this);
        mColumnTaxonomyButton.addActionListener(this);
        mColumnsTaxonomyButton.addActionListener(this);

        // Each description area is made non-opaque, wrapping and read-only so it reads like a
        // wrapped label over the child background; the same settings repeat for all four
        // descriptions.
        mDateTaxonomyDescription = new JTextArea(
                "Creates a date taxonomy, using the values of a selected date table column and the date parameters you specify below.");
        mDateTaxonomyDescription.setOpaque(false);
        mDateTaxonomyDescription.setLineWrap(true);
        mDateTaxonomyDescription.setWrapStyleWord(true);
        mDateTaxonomyDescription.setFont(Kit.PLAIN_FONT_11);
        mDateTaxonomyDescription.setEditable(false);
        mDateTaxonomyDescription.setForeground(Color.blue.darker());

        JLabel dateColumnLabel = new JLabel("Select the date column to use:");
        mDateColumnComboBox = new JComboBox();
        // Selection changes reach actionPerformed, which shows or hides the date detail panel and
        // records the column name.
        mDateColumnComboBox.addActionListener(this);

        // Stays hidden until a date column other than the empty entry is chosen.
        mDateSettingsPanel = new DateSettingsPanel();
        mDateSettingsPanel.setVisible(false);

        mDateTaxonomyPanel = new JPanel();
        mDateTaxonomyPanel.setVisible(false);
        mDateTaxonomyPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "Settings for generating a date taxonomy", TitledBorder.CENTER, TitledBorder.TOP));

        // Date option layout: the description spans both grid columns on row 0, the label and
        // combo box share row 1, and the detail panel spans row 2.
        GridBagLayout dtpGridBag = new GridBagLayout();
        GridBagConstraints dtpConstraints = new GridBagConstraints();
        mDateTaxonomyPanel.setLayout(dtpGridBag);

        dtpConstraints.gridwidth = 2;
        dtpConstraints.gridx = 0;
        dtpConstraints.gridy = 0;
        dtpConstraints.weightx = 1.0;
        dtpConstraints.weighty = 0.0;
        dtpConstraints.insets = new Insets(0, 0, 5, 0);
        dtpConstraints.anchor = GridBagConstraints.NORTHWEST;
        dtpConstraints.fill = GridBagConstraints.HORIZONTAL;
        dtpGridBag.setConstraints(mDateTaxonomyDescription, dtpConstraints);
        mDateTaxonomyPanel.add(mDateTaxonomyDescription);

        dtpConstraints.gridwidth = 1;
        dtpConstraints.gridx = 0;
        dtpConstraints.gridy++;
        dtpConstraints.weightx = 0.0;
        dtpConstraints.weighty = 0.0;
        dtpConstraints.insets = new Insets(0, 0, 5, 0);
        dtpConstraints.anchor = GridBagConstraints.WEST;
        dtpConstraints.fill = GridBagConstraints.NONE;
        dtpGridBag.setConstraints(dateColumnLabel, dtpConstraints);
        mDateTaxonomyPanel.add(dateColumnLabel);

        dtpConstraints.gridwidth = 1;
        dtpConstraints.gridx = 1;
        dtpConstraints.weightx = 0.0;
        dtpConstraints.weighty = 0.0;
        dtpConstraints.insets = new Insets(0, 0, 5, 0);
        dtpConstraints.anchor = GridBagConstraints.NORTHWEST;
        dtpConstraints.fill = GridBagConstraints.NONE;
        dtpGridBag.setConstraints(mDateColumnComboBox, dtpConstraints);
        mDateTaxonomyPanel.add(mDateColumnComboBox);

        dtpConstraints.gridwidth = 2;
        dtpConstraints.gridx = 0;
        dtpConstraints.gridy++;
        dtpConstraints.weightx = 1.0;
        dtpConstraints.weighty = 0.0;
        dtpConstraints.insets = new Insets(0, 2, 5, 0);
        dtpConstraints.anchor = GridBagConstraints.NORTHWEST;
        dtpConstraints.fill = GridBagConstraints.HORIZONTAL;
        dtpGridBag.setConstraints(mDateSettingsPanel, dtpConstraints);
        mDateTaxonomyPanel.add(mDateSettingsPanel);

        mNumericTaxonomyDescription = new JTextArea(
                "Creates a numeric range taxonomy, using the values of a selected price table column and the range parameters you specify below.");
        mNumericTaxonomyDescription.setOpaque(false);
        mNumericTaxonomyDescription.setLineWrap(true);
        mNumericTaxonomyDescription.setWrapStyleWord(true);
        mNumericTaxonomyDescription.setFont(Kit.PLAIN_FONT_11);
        mNumericTaxonomyDescription.setEditable(false);
        mNumericTaxonomyDescription.setForeground(Color.blue.darker());

        JLabel numericColumnLabel = new JLabel("Select the numeric column to use:");
        mNumericColumnComboBox = new JComboBox();
        mNumericColumnComboBox.addActionListener(this);

        // Stays hidden until a numeric column other than the empty entry is chosen.
        mNumericRangePanel = new NumericRangePanel();
        mNumericRangePanel.setVisible(false);

        mNumericTaxonomyPanel = new JPanel();
        mNumericTaxonomyPanel.setVisible(false);
        mNumericTaxonomyPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "Settings for generating a numeric range taxonomy", TitledBorder.CENTER, TitledBorder.TOP));

        // Numeric option layout mirrors the date one: description on row 0, label and combo box on
        // row 1, range detail panel across row 2.
        GridBagLayout ntpGridBag = new GridBagLayout();
        GridBagConstraints ntpConstraints = new GridBagConstraints();
        mNumericTaxonomyPanel.setLayout(ntpGridBag);

        ntpConstraints.gridwidth = 2;
        ntpConstraints.gridx = 0;
        ntpConstraints.gridy = 0;
        ntpConstraints.weightx = 1.0;
        ntpConstraints.weighty = 0.0;
        ntpConstraints.insets = new Insets(0, 2, 5, 0);
        ntpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ntpConstraints.fill = GridBagConstraints.HORIZONTAL;
        ntpGridBag.setConstraints(mNumericTaxonomyDescription, ntpConstraints);
        mNumericTaxonomyPanel.add(mNumericTaxonomyDescription);

        ntpConstraints.gridwidth = 1;
        ntpConstraints.gridx = 0;
        ntpConstraints.gridy++;
        ntpConstraints.weightx = 0.0;
        ntpConstraints.weighty = 0.0;
        ntpConstraints.insets = new Insets(0, 2, 5, 0);
        ntpConstraints.anchor = GridBagConstraints.WEST;
        ntpConstraints.fill = GridBagConstraints.NONE;
        ntpGridBag.setConstraints(numericColumnLabel, ntpConstraints);
        mNumericTaxonomyPanel.add(numericColumnLabel);

        ntpConstraints.gridwidth = 1;
        ntpConstraints.gridx = 1;
        ntpConstraints.weightx = 0.0;
        ntpConstraints.weighty = 0.0;
        ntpConstraints.insets = new Insets(0, 0, 5, 0);
        ntpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ntpConstraints.fill = GridBagConstraints.NONE;
        ntpGridBag.setConstraints(mNumericColumnComboBox, ntpConstraints);
        mNumericTaxonomyPanel.add(mNumericColumnComboBox);

        ntpConstraints.gridwidth = 2;
        ntpConstraints.gridx = 0;
        ntpConstraints.gridy++;
        ntpConstraints.weightx = 1.0;
        ntpConstraints.weighty = 0.0;
        ntpConstraints.insets = new Insets(0, 2, 5, 0);
        ntpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ntpConstraints.fill = GridBagConstraints.HORIZONTAL;
        ntpGridBag.setConstraints(mNumericRangePanel, ntpConstraints);
        mNumericTaxonomyPanel.add(mNumericRangePanel);

        mColumnDescription = new JTextArea(
                "Creates a single-level taxonomy, using the values of a selected table column.  One facet is created for each unique value in the column.");
        mColumnDescription.setOpaque(false);
        mColumnDescription.setLineWrap(true);
        mColumnDescription.setWrapStyleWord(true);
        mColumnDescription.setFont(Kit.PLAIN_FONT_11);
        mColumnDescription.setEditable(false);
        mColumnDescription.setForeground(Color.blue.darker());

        JLabel columnLabel = new JLabel("Select the table column to use:");
        mTableColumnComboBox = new JComboBox();
        mTableColumnComboBox.addActionListener(this);

        mColumnTaxonomyPanel = new JPanel();
        mColumnTaxonomyPanel.setVisible(false);
        mColumnTaxonomyPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "Settings for generating a taxonomy from a table column", TitledBorder.CENTER, TitledBorder.TOP));

        GridBagLayout ctpGridBag = new GridBagLayout();
        GridBagConstraints ctpConstraints = new GridBagConstraints();
        mColumnTaxonomyPanel.setLayout(ctpGridBag);

        // Single-column option layout uses three grid columns: the description spans them all,
        // then label, combo box and a filler panel on row 1.
        ctpConstraints.gridwidth = 3;
        ctpConstraints.gridx = 0;
        ctpConstraints.gridy = 0;
        ctpConstraints.weightx = 2.0;
        ctpConstraints.weighty = 0.0;
        ctpConstraints.insets = new Insets(0, 0, 5, 0);
        ctpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ctpConstraints.fill = GridBagConstraints.HORIZONTAL;
        ctpGridBag.setConstraints(mColumnDescription, ctpConstraints);
        mColumnTaxonomyPanel.add(mColumnDescription);

        ctpConstraints.gridwidth = 1;
        ctpConstraints.gridx = 0;
        ctpConstraints.gridy++;
        ctpConstraints.weightx = 0.0;
        ctpConstraints.weighty = 0.0;
        ctpConstraints.insets = new Insets(0, 0, 5, 0);
        ctpConstraints.anchor = GridBagConstraints.WEST;
        ctpConstraints.fill = GridBagConstraints.NONE;
        ctpGridBag.setConstraints(columnLabel, ctpConstraints);
        mColumnTaxonomyPanel.add(columnLabel);

        ctpConstraints.gridwidth = 1;
        ctpConstraints.gridx = 1;
        ctpConstraints.weightx = 0.0;
        ctpConstraints.weighty = 0.0;
        ctpConstraints.insets = new Insets(0, 0, 5, 0);
        ctpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ctpConstraints.fill = GridBagConstraints.NONE;
        ctpGridBag.setConstraints(mTableColumnComboBox, ctpConstraints);
        mColumnTaxonomyPanel.add(mTableColumnComboBox);

        // The filler's weightx 5.0 takes up the spare width, so the combo box stays beside its
        // label instead of spreading out.
        JPanel columnFillerPanel = new JPanel();
        ctpConstraints.gridwidth = 1;
        ctpConstraints.gridx++;
        ctpConstraints.weightx = 5.0;
        ctpConstraints.weighty = 0.0;
        ctpConstraints.insets = new Insets(0, 0, 5, 0);
        ctpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ctpConstraints.fill = GridBagConstraints.HORIZONTAL;
        ctpGridBag.setConstraints(columnFillerPanel, ctpConstraints);
        mColumnTaxonomyPanel.add(columnFillerPanel);

        mColumnsDescription = new JTextArea(
                "Creates a multi-level taxonomy, using the unique values of each selected database table column to create subfacets of the preceding column.  "
                        + "The unique values of the first column will appear as subfacets of this facet.  "
                        + "Thus specifying 3 columns will result in a 4-level taxonomy including this facet.");
        mColumnsDescription.setOpaque(false);
        mColumnsDescription.setLineWrap(true);
        mColumnsDescription.setWrapStyleWord(true);
        mColumnsDescription.setFont(Kit.PLAIN_FONT_11);
        mColumnsDescription.setEditable(false);
        mColumnsDescription.setForeground(Color.blue.darker());

        // Choices for the list editor are supplied later, by tableChanged through setChoices.
        mColumnsListEditor = new ListEditorPanel("Tabel Columns", "Column", null, null, true);
        mColumnsListEditor.addListEditorListener(this);

        JLabel columnsLabel = new JLabel("Select the column(s) to use:");

        mColumnsTaxonomyPanel = new JPanel();
        mColumnsTaxonomyPanel.setVisible(false);
        mColumnsTaxonomyPanel.setBorder(BorderFactory.createTitledBorder(
                BorderFactory.createEtchedBorder(), "Settings for generating a taxonomy from multiple table columns", TitledBorder.CENTER,
                TitledBorder.TOP));

        GridBagLayout cstpGridBag = new GridBagLayout();
        GridBagConstraints cstpConstraints = new GridBagConstraints();
        mColumnsTaxonomyPanel.setLayout(cstpGridBag);

        // Multi-column option layout: description across row 0, label and list editor on row 1.
        cstpConstraints.gridwidth = 3;
        cstpConstraints.gridx = 0;
        cstpConstraints.gridy = 0;
        cstpConstraints.weightx = 3.0;
        cstpConstraints.weighty = 0.0;
        cstpConstraints.insets = new Insets(0, 0, 5, 0);
        cstpConstraints.anchor = GridBagConstraints.NORTHWEST;
        cstpConstraints.fill = GridBagConstraints.HORIZONTAL;
        cstpGridBag.setConstraints(mColumnsDescription, cstpConstraints);
        mColumnsTaxonomyPanel.add(mColumnsDescription);

        cstpConstraints.gridwidth = 1;
        cstpConstraints.gridx = 0;
        cstpConstraints.gridy++;
        cstpConstraints.weightx = 0.0;
        cstpConstraints.weighty = 0.0;
        cstpConstraints.insets = new Insets(0, 0, 5, 0);
        cstpConstraints.anchor = GridBagConstraints.WEST;
        cstpConstraints.fill = GridBagConstraints.NONE;
        cstpGridBag.setConstraints(columnsLabel, cstpConstraints);
        mColumnsTaxonomyPanel.add(columnsLabel);

        cstpConstraints.gridwidth = 1;
        cstpConstraints.gridx = 1;
        cstpConstraints.weightx = 0.0;
        cstpConstraints.weighty = 0.0;
        cstpConstraints.insets = new Insets(0, 0, 5, 0);
        cstpConstraints.anchor = GridBagConstraints.NORTHWEST;
        cstpConstraints.fill = GridBagConstraints.NONE;
        cstpGridBag.setConstraints(mColumnsListEditor, cstpConstraints);
        mColumnsTaxonomyPanel.add(mColumnsListEditor);

        JPanel columnsFillerPanel = new JPanel();
        ctpConstraints.gridwidth = 1;
        ctpConstraints.gridx++;
        ctpConstraints.weightx = 5.0;
        ctpConstraints.weighty = 0.0;
        ctpConstraints.insets = new Insets(0, 0, 5, 0);
        ctpConstraints.anchor = GridBagConstraints.NORTHWEST;
        ctpConstraints.fill = GridBagConstraints.HORIZONTAL;
        ctpGridBag.setConstraints(columnsFillerPanel, ctpConstraints);
        mColumnsTaxonomyPanel.add(columnsFillerPanel);

        // Apply the child panel background color to supporting components.
        mDateTaxonomyPanel.setBackground(mChildBgColor);
        mNumericTaxonomyPanel.setBackground(mChildBgColor);
        mColumnTaxonomyPanel.setBackground(mChildBgColor);
        columnFillerPanel.setBackground(mChildBgColor);
        mColumnsTaxonomyPanel.setBackground(mChildBgColor);
        columnsFillerPanel.setBackground(mChildBgColor);
        mColumnsListEditor.setBackground(mChildBgColor);
        mDateSettingsPanel.setBackground(mChildBgColor);
        mNumericRangePanel.setBackground(mChildBgColor);

        // Create the settings panel.
        GridBagLayout hpGridBag = new GridBagLayout();
        GridBagConstraints hpConstraints = new GridBagConstraints();
        setLayout(hpGridBag);

        // The outer layout is a single grid column: the options label, then each radio button
        // (left inset 10) followed on the next row by its option panel (left inset 30), so a shown
        // panel appears directly under its button.
        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy = 0;
        hpConstraints.weightx = 0.0;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0, 0, 5, 0);
        hpConstraints.anchor = GridBagConstraints.NORTHWEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(optionsLabel, hpConstraints);
        add(optionsLabel);

        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.0;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0, 10, 0, 0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.HORIZONTAL;
        hpGridBag.setConstraints(mDateTaxonomyButton, hpConstraints);
        add(mDateTaxonomyButton);

        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.0;
        // Only the date panel row has weighty 2.0, so it takes any extra vertical space when this
        // panel is taller than its preferred size.
        hpConstraints.weighty = 2.0;
        hpConstraints.insets = new Insets(0, 30, 0, 0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.HORIZONTAL;
        hpGridBag.setConstraints(mDateTaxonomyPanel, hpConstraints);
        add(mDateTaxonomyPanel);

        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.0;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0, 10, 0, 0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mNumericTaxonomyButton, hpConstraints);
        add(mNumericTaxonomyButton);

        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.0;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0, 30, 0, 0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.HORIZONTAL;
        hpGridBag.setConstraints(mNumericTaxonomyPanel, hpConstraints);
        add(mNumericTaxonomyPanel);

        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.0;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0, 10, 0, 0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mColumnTaxonomyButton, hpConstraints);
        add(mColumnTaxonomyButton);

        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.0;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0, 30, 0, 0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mColumnTaxonomyPanel, hpConstraints);
        add(mColumnTaxonomyPanel);

        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.0;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0, 10, 0, 0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mColumnsTaxonomyButton, hpConstraints);
        add(mColumnsTaxonomyButton);

        hpConstraints.gridwidth = 1;
        hpConstraints.gridx = 0;
        hpConstraints.gridy++;
        hpConstraints.weightx = 0.0;
        hpConstraints.weighty = 0.0;
        hpConstraints.insets = new Insets(0, 30, 0, 0);
        hpConstraints.anchor = GridBagConstraints.WEST;
        hpConstraints.fill = GridBagConstraints.NONE;
        hpGridBag.setConstraints(mColumnsTaxonomyPanel, hpConstraints);
        add(mColumnsTaxonomyPanel);

        // Fills the combo boxes and enables options from the current table columns; mFacetSettings
        // is still null here, so tableChanged skips clearing the stored column names.
        tableChanged();
    }

    /**
     * Set the component values from the specified FacetSettings instance.
     * 
     * @param pFacetSettings a <code>FacetSettings</code> containing default facet generation settings.
     */
    public void setSettings(FacetSettings pFacetSettings) {
        // The reference is kept so later listener events and both inner panels write into this
        // same object.
        mFacetSettings = pFacetSettings;

        String dateColumnName = mFacetSettings.getDateColumnName();
        String numericColumnName = mFacetSettings.getNumericColumnName();
        String tableColumnName = mFacetSettings.getTableColumnName();
        List tableColumnNames = mFacetSettings.getTableColumnNames();

        // Listeners come off before the setSelectedItem calls below, which fire action events on
        // the combo boxes; otherwise actionPerformed would write the values straight back into the
        // settings. They are reattached at the end.
        mDateTaxonomyButton.removeActionListener(this);
        mNumericTaxonomyButton.removeActionListener(this);
        mColumnTaxonomyButton.removeActionListener(this);
        mColumnsTaxonomyButton.removeActionListener(this);

        mDateColumnComboBox.removeActionListener(this);
        mNumericColumnComboBox.removeActionListener(this);
        mTableColumnComboBox.removeActionListener(this);

        mColumnsListEditor.removeListEditorListener(this);

        // A null name selects the empty entry. In a non-editable JComboBox a name that is not in
        // the list leaves the current selection unchanged, so a stored column that no longer
        // exists keeps whatever was selected before.
        mDateColumnComboBox.setSelectedItem(dateColumnName != null ? dateColumnName : "");
        mNumericColumnComboBox.setSelectedItem(numericColumnName != null ? numericColumnName : "");
        mTableColumnComboBox.setSelectedItem(tableColumnName != null ? tableColumnName : "");

        // Everything is hidden first, so at most the one branch chosen below becomes visible.
        mDateTaxonomyPanel.setVisible(false);
        mDateSettingsPanel.setVisible(false);
        mNumericTaxonomyPanel.setVisible(false);
        mNumericRangePanel.setVisible(false);
        mColumnTaxonomyPanel.setVisible(false);
        mColumnsTaxonomyPanel.setVisible(false);

        // The stored option picks the branch (1 date, 2 numeric, 3 single column, 4 columns, as
        // written in actionPerformed), since the names of options left before stay set. It is
        // shown only with its column chosen, or with a multi-column list of more than one entry.
        // If nothing matches, no radio button is selected and all panels stay hidden.
        int option = mFacetSettings.getAutoDatabaseOption();
        if (option == 1 && isDateColumnSelected()) {
            // The detail panel loads its check boxes and labels from mFacetSettings before it is
            // shown.
            mDateSettingsPanel.setSettings();

            mDateTaxonomyButton.setSelected(true);
            mDateTaxonomyPanel.setVisible(true);
            mDateSettingsPanel.setVisible(true);

        } else if (option == 2 && isNumericColumnSelected()) {
            // The range panel loads its values and rebuilds its level table from mFacetSettings
            // before it is shown.
            mNumericRangePanel.setSettings();

            mNumericTaxonomyButton.setSelected(true);
            mNumericTaxonomyPanel.setVisible(true);
            mNumericRangePanel.setVisible(true);

        } else if (option == 3 && isTableColumnSelected()) {
            mColumnTaxonomyButton.setSelected(true);
            mColumnTaxonomyPanel.setVisible(true);

        } else if (option == 4 && tableColumnNames != null && tableColumnNames.size() > 1) {
            mColumnsTaxonomyButton.setSelected(true);
            mColumnsListEditor.setValues(tableColumnNames);
            mColumnsTaxonomyPanel.setVisible(true);

        }

        // Reattached only after every programmatic change, so from here on only user actions
        // update the settings.
        mDateTaxonomyButton.addActionListener(this);
        mNumericTaxonomyButton.addActionListener(this);
        mColumnTaxonomyButton.addActionListener(this);
        mColumnsTaxonomyButton.addActionListener(this);

        mDateColumnComboBox.addActionListener(this);
        mNumericColumnComboBox.addActionListener(this);
        mTableColumnComboBox.addActionListener(this);

        mColumnsListEditor.addListEditorListener(this);
    }

    /**
     * Notify the panel of changes to table definitions.
     */
    public void tableChanged() {
        // The combo and radio listeners come off because removeAllItems and addItem fire action
        // events; without this, the constructor's call would reach actionPerformed while
        // mFacetSettings is still null.
        mDateColumnComboBox.removeActionListener(this);
        mNumericColumnComboBox.removeActionListener(this);
        mTableColumnComboBox.removeActionListener(this);

        mDateTaxonomyButton.removeActionListener(this);
        mNumericTaxonomyButton.removeActionListener(this);
        mColumnTaxonomyButton.removeActionListener(this);
        mColumnsTaxonomyButton.removeActionListener(this);

        mDateColumnComboBox.removeAllItems();
        mNumericColumnComboBox.removeAllItems();
        mTableColumnComboBox.removeAllItems();

        // The empty entry is added first, so it becomes the selection of each emptied combo box
        // and stays selected while the column names are appended after it.
        mDateColumnComboBox.addItem("");
        mNumericColumnComboBox.addItem("");
        mTableColumnComboBox.addItem("");

        // A radio button inside a ButtonGroup cannot be turned off with setSelected(false), so the
        // buttons leave the group, are cleared and rejoin it, leaving no option selected.
        mAutoDatabaseOptionsGroup.remove(mDateTaxonomyButton);
        mAutoDatabaseOptionsGroup.remove(mNumericTaxonomyButton);
        mAutoDatabaseOptionsGroup.remove(mColumnTaxonomyButton);
        mAutoDatabaseOptionsGroup.remove(mColumnsTaxonomyButton);

        mDateTaxonomyButton.setSelected(false);
        mNumericTaxonomyButton.setSelected(false);
        mColumnTaxonomyButton.setSelected(false);
        mColumnsTaxonomyButton.setSelected(false);

        mAutoDatabaseOptionsGroup.add(mDateTaxonomyButton);
        mAutoDatabaseOptionsGroup.add(mNumericTaxonomyButton);
        mAutoDatabaseOptionsGroup.add(mColumnTaxonomyButton);
        mAutoDatabaseOptionsGroup.add(mColumnsTaxonomyButton);

        // Only the date and numeric column names are cleared; the single column name and the
        // multi-column list stay as stored.
        if (mFacetSettings != null) {
            mFacetSettings.setDateColumnName(null);
            mFacetSettings.setNumericColumnName(null);
        }

        // Column names come from the shared setup panel instance rather than from mSetupPanel.
        EasyFacetSetupPanel setupPanel = EasyFacetSetupPanel.getInstance();

        // Names for index 0 fill the single-column combo box and become the choices of the
        // multi-column list; with none, both column options are disabled and their panels hidden.
        Set columnNames = setupPanel.getTableColumnNames(0);
        if (columnNames != null && columnNames.size() > 0) {
            Iterator i = columnNames.iterator();
            while (i.hasNext()) {
                String columnName = (String) i.next();
                mTableColumnComboBox.addItem(columnName);
            }

            mColumnsListEditor.setChoices(new ArrayList(columnNames));
            // Any multi-column values already in the editor are cleared whenever the column set is
            // reloaded.
            mColumnsListEditor.setValues(null);

            mColumnTaxonomyButton.setEnabled(true);
            mColumnsTaxonomyButton.setEnabled(true);

        } else {
            mColumnTaxonomyButton.setEnabled(false);
            mColumnsTaxonomyButton.setEnabled(false);
            mColumnTaxonomyPanel.setVisible(false);
            mColumnsTaxonomyPanel.setVisible(false);
        }

        // Names for index 1 fill the date combo box and enable the date option.
        columnNames = setupPanel.getTableColumnNames(1);
        if (columnNames != null && columnNames.size() > 0) {
            Iterator i = columnNames.iterator();
            while (i.hasNext()) {
                String columnName = (String) i.next();
                mDateColumnComboBox.addItem(columnName);
            }

            mDateTaxonomyButton.setEnabled(true);
            // All buttons were deselected above, so this hides the date panel.
            mDateTaxonomyPanel.setVisible(mDateTaxonomyButton.isSelected());

        } else {
            mDateTaxonomyButton.setEnabled(false);
            mDateTaxonomyPanel.setVisible(false);
        }

        // Names for index 2 fill the numeric combo box; enabling the numeric option here does not
        // change its panel's visibility.
        columnNames = setupPanel.getTableColumnNames(2);
        if (columnNames != null && columnNames.size() > 0) {
            Iterator i = columnNames.iterator();
            while (i.hasNext()) {
                String columnName = (String) i.next();
                mNumericColumnComboBox.addItem(columnName);
            }

            mNumericTaxonomyButton.setEnabled(true);

        } else {
            mNumericTaxonomyButton.setEnabled(false);
            mNumericTaxonomyPanel.setVisible(false);
        }

        // Hidden because the numeric combo box now sits on its empty entry.
        mNumericRangePanel.setVisible(false);

        mDateColumnComboBox.addActionListener(this);
        mNumericColumnComboBox.addActionListener(this);
        mTableColumnComboBox.addActionListener(this);

        mDateTaxonomyButton.addActionListener(this);
        mNumericTaxonomyButton.addActionListener(this);
        mColumnTaxonomyButton.addActionListener(this);
        mColumnsTaxonomyButton.addActionListener(this);
    }

    /**
     * Return whether a date table column is selected, and optionally, to generate a date taxonomy.
     * 
     * @return <code>true</code> if a date column is selected.
     */
    public boolean isDateColumnSelected() {
        // True only when the combo box holds items and its selection is not the empty entry added
        // by tableChanged. Example: items "" and "created" with "created" selected gives true;
        // with "" selected it gives false.
        boolean dateColumnIsSelected = false;

        if (mDateColumnComboBox != null && mDateColumnComboBox.getItemCount() > 0
                && !mDateColumnComboBox.getSelectedItem().equals("")) {
            dateColumnIsSelected = true;
        }

        return (dateColumnIsSelected);
    }

    /**
     * Return whether a numeric table column is selected, and optionally, to generate a numeric range taxonomy.
     * 
     * @return <code>true</code> if a numeric column is selected.
     */
    public boolean isNumericColumnSelected() {
        // Same test as isDateColumnSelected, applied to the numeric combo box.
        boolean numericColumnIsSelected = false;

        if (mNumericColumnComboBox != null && mNumericColumnComboBox.getItemCount() > 0
                && !mNumericColumnComboBox.getSelectedItem().equals("")) {
            numericColumnIsSelected = true;
        }

        return (numericColumnIsSelected);
    }

    /**
     * Return whether a single table column is selected, and optionally, to generate a taxonomy.
     * 
     * @return <code>true</code> if a single column is selected.
     */
    public boolean isTableColumnSelected() {
        // Same test applied to the single-column combo box; used by setSettings to decide whether
        // option 3 can be shown.
        boolean tableColumnIsSelected = false;

        if (mTableColumnComboBox != null && mTableColumnComboBox.getItemCount() > 0
                && !mTableColumnComboBox.getSelectedItem().equals("")) {
            tableColumnIsSelected = true;
        }
        return (tableColumnIsSelected);
    }

    /**
     * Ensure editor component has stopped editing.
     */
    public void stopEditing() {
        // Commits a cell edit still open in the numeric level table, so the value reaches the
        // settings through NumericRangePanel.tableChanged.
        mNumericRangePanel.endTableCellEdit();
    }

    /**
     * Update the facet definition with component value changes.
     */
    public void actionPerformed(ActionEvent pEvent) {
        // Dispatches on the event source. Every branch writes into mFacetSettings, so setSettings
        // must have run before any user event arrives.
        Object source = pEvent.getSource();

        if (source == mDateColumnComboBox) {
            // The date detail panel shows only while a real column is selected; choosing the empty
            // entry hides it and stores the empty string as the column name.
            mDateSettingsPanel.setVisible(isDateColumnSelected());

            mFacetSettings.setDateColumnName((String) mDateColumnComboBox.getSelectedItem());
        } else if (source == mNumericColumnComboBox) {
            mNumericRangePanel.setVisible(isNumericColumnSelected());

            mFacetSettings.setNumericColumnName((String) mNumericColumnComboBox.getSelectedItem());
        } else if (source == mTableColumnComboBox) {
            // The single-column name is stored without changing any panel visibility.
            mFacetSettings.setTableColumnName((String) mTableColumnComboBox.getSelectedItem());
        } else if (source instanceof JRadioButton) {
            // A radio button hides all four option panels, stores its option number (1 date, 2
            // numeric, 3 single column, 4 multiple columns) and shows only its own panel. The
            // detail panels keep the visibility their combo boxes last gave them.
            mDateTaxonomyPanel.setVisible(false);
            mNumericTaxonomyPanel.setVisible(false);
            mColumnTaxonomyPanel.setVisible(false);
            mColumnsTaxonomyPanel.setVisible(false);

            if (source == mDateTaxonomyButton) {
                mFacetSettings.setAutoDatabaseOption(1);

                mDateTaxonomyPanel.setVisible(true);
            } else if (source == mNumericTaxonomyButton) {
                mFacetSettings.setAutoDatabaseOption(2);

                mNumericTaxonomyPanel.setVisible(true);
            } else if (source == mColumnTaxonomyButton) {
                mFacetSettings.setAutoDatabaseOption(3);

                mColumnTaxonomyPanel.setVisible(true);
            } else if (source == mColumnsTaxonomyButton) {
                mFacetSettings.setAutoDatabaseOption(4);

                mColumnsTaxonomyPanel.setVisible(true);
            }

            // Passes the panel bounds to scrollRectToVisible so an enclosing scroll pane can
            // adjust after the panel heights change.
            scrollRectToVisible(getBounds());
        }
    }

    /**
     * The user has changed the list.
     * 
     * @param pSource The origin of the change.
     * @param pValueList The new values.
     */
    public void listChanged(Object pSource, List pValueList) {
        // The list is stored as given; setSettings shows it again only when option 4 is stored and
        // the list has more than one entry.
        mFacetSettings.setTableColumnNames(pValueList);
    }

    /**
     * Inner panel for date taxonomy flags and labels; it reads and writes the outer mFacetSettings
     * and uses the outer mChildBgColor and mSetupPanel. Each current-period check box has a label
     * field beside it that is visible only while the box is checked.
     */
    class DateSettingsPanel extends JPanel implements ActionListener, FocusListener {

        private static final long serialVersionUID = 8100L;
        /**
         * One check box for the standard year/month/day levels and five for the period facets,
         * each period box paired with a label field below.
         */
        private JCheckBox mStandardCheckBox;
        private JCheckBox mTodayCheckBox;
        private JCheckBox mThisWeekCheckBox;
        private JCheckBox mThisMonthCheckBox;
        private JCheckBox mThisYearCheckBox;
        private JCheckBox mAllDatesCheckBox;
        /**
         * Editable facet labels, stored in the settings on Enter or when the field loses focus.
         */
        private JTextField mTodayLabelField;
        private JTextField mThisWeekLabelField;
        private JTextField mThisMonthLabelField;
        private JTextField mThisYearLabelField;
        private JTextField mAllDatesLabelField;

        public DateSettingsPanel() {
            mStandardCheckBox = new JCheckBox("Generate a 3-level (year/month/day) taxonomy.");
            mTodayCheckBox = new JCheckBox("Show facet for The current day:");
            mThisWeekCheckBox = new JCheckBox("Show facet for the current week:");
            mThisMonthCheckBox = new JCheckBox("Show facet for the current month:");
            mThisYearCheckBox = new JCheckBox("Show facet for the current year:");
            mAllDatesCheckBox = new JCheckBox("Show facet for all dates:");

            // Default label texts, shown until setSettings loads the stored labels.
            mTodayLabelField = new JTextField("Today", 10);
            mThisWeekLabelField = new JTextField("This Week", 10);
            mThisMonthLabelField = new JTextField("This Month", 10);
            mThisYearLabelField = new JTextField("This Year", 10);
            mAllDatesLabelField = new JTextField("All Dates", 10);

            mStandardCheckBox.addActionListener(this);
            mTodayCheckBox.addActionListener(this);
            mThisWeekCheckBox.addActionListener(this);
            mThisMonthCheckBox.addActionListener(this);
            mThisYearCheckBox.addActionListener(this);
            mAllDatesCheckBox.addActionListener(this);

            mTodayLabelField.addActionListener(this);
            mThisWeekLabelField.addActionListener(this);
            mThisMonthLabelField.addActionListener(this);
            mThisYearLabelField.addActionListener(this);
            mAllDatesLabelField.addActionListener(this);

            // Focus listeners let focusLost turn leaving a field into an action event, so a label
            // is stored without pressing Enter.
            mTodayLabelField.addFocusListener(this);
            mThisWeekLabelField.addFocusListener(this);
            mThisMonthLabelField.addFocusListener(this);
            mThisYearLabelField.addFocusListener(this);
            mAllDatesLabelField.addFocusListener(this);

            // Label fields stay hidden until their check box is checked, either by the user or by
            // setSettings.
            mTodayLabelField.setVisible(false);
            mThisWeekLabelField.setVisible(false);
            mThisMonthLabelField.setVisible(false);
            mThisYearLabelField.setVisible(false);
            mAllDatesLabelField.setVisible(false);

            mStandardCheckBox.setBackground(mChildBgColor);
            mTodayCheckBox.setBackground(mChildBgColor);
            mThisWeekCheckBox.setBackground(mChildBgColor);
            mThisMonthCheckBox.setBackground(mChildBgColor);
            mThisYearCheckBox.setBackground(mChildBgColor);
            mAllDatesCheckBox.setBackground(mChildBgColor);

            GridBagLayout nrpGridBag = new GridBagLayout();
            GridBagConstraints nrpConstraints = new GridBagConstraints();
            setLayout(nrpGridBag);

            // The standard check box spans both grid columns on row 0; each later row pairs a
            // period check box in column 0 with its label field in column 1.
            nrpConstraints.gridwidth = 2;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy = 0;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mStandardCheckBox, nrpConstraints);
            add(mStandardCheckBox);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mTodayCheckBox, nrpConstraints);
            add(mTodayCheckBox);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 1;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mTodayLabelField, nrpConstraints);
            add(mTodayLabelField);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mThisWeekCheckBox, nrpConstraints);
            add(mThisWeekCheckBox);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 1;
            nrpConstraints.weightx = 1.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mThisWeekLabelField, nrpConstraints);
            add(mThisWeekLabelField);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mThisMonthCheckBox, nrpConstraints);
            add(mThisMonthCheckBox);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 1;
            nrpConstraints.weightx = 1.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mThisMonthLabelField, nrpConstraints);
            add(mThisMonthLabelField);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mThisYearCheckBox, nrpConstraints);
            add(mThisYearCheckBox);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 1;
            nrpConstraints.weightx = 1.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mThisYearLabelField, nrpConstraints);
            add(mThisYearLabelField);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mAllDatesCheckBox, nrpConstraints);
            add(mAllDatesCheckBox);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 1;
            nrpConstraints.weightx = 1.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mAllDatesLabelField, nrpConstraints);
            add(mAllDatesLabelField);
        }

        /**
         * Loads every check box state, label text and label-field visibility from mFacetSettings,
         * with the action listeners detached during the load and reattached afterwards.
         */
        protected void setSettings() {
            mStandardCheckBox.removeActionListener(this);
            mTodayCheckBox.removeActionListener(this);
            mThisWeekCheckBox.removeActionListener(this);
            mThisMonthCheckBox.removeActionListener(this);
            mThisYearCheckBox.removeActionListener(this);
            mAllDatesCheckBox.removeActionListener(this);

            mTodayLabelField.removeActionListener(this);
            mThisWeekLabelField.removeActionListener(this);
            mThisMonthLabelField.removeActionListener(this);
            mThisYearLabelField.removeActionListener(this);
            mAllDatesLabelField.removeActionListener(this);

            mStandardCheckBox.setSelected(mFacetSettings.showStandard());
            mTodayCheckBox.setSelected(mFacetSettings.showToday());
            mThisWeekCheckBox.setSelected(mFacetSettings.showThisWeek());
            mThisMonthCheckBox.setSelected(mFacetSettings.showThisMonth());
            mThisYearCheckBox.setSelected(mFacetSettings.showThisYear());
            mAllDatesCheckBox.setSelected(mFacetSettings.showAllDates());

            mTodayLabelField.setText(mFacetSettings.getTodayLabel());
            mThisWeekLabelField.setText(mFacetSettings.getThisWeekLabel());
            mThisMonthLabelField.setText(mFacetSettings.getThisMonthLabel());
            mThisYearLabelField.setText(mFacetSettings.getThisYearLabel());
            mAllDatesLabelField.setText(mFacetSettings.getAllDatesLabel());

            // Each label field is visible exactly when its show flag is set, matching what
            // actionPerformed does for user clicks.
            mTodayLabelField.setVisible(mFacetSettings.showToday());
            mThisWeekLabelField.setVisible(mFacetSettings.showThisWeek());
            mThisMonthLabelField.setVisible(mFacetSettings.showThisMonth());
            mThisYearLabelField.setVisible(mFacetSettings.showThisYear());
            mAllDatesLabelField.setVisible(mFacetSettings.showAllDates());

            mStandardCheckBox.addActionListener(this);
            mTodayCheckBox.addActionListener(this);
            mThisWeekCheckBox.addActionListener(this);
            mThisMonthCheckBox.addActionListener(this);
            mThisYearCheckBox.addActionListener(this);
            mAllDatesCheckBox.addActionListener(this);

            mTodayLabelField.addActionListener(this);
            mThisWeekLabelField.addActionListener(this);
            mThisMonthLabelField.addActionListener(this);
            mThisYearLabelField.addActionListener(this);
            mAllDatesLabelField.addActionListener(this);
        }

        /**
         * Check boxes store their flag and show or hide their label field; label fields store
         * their current text. Every event then re-lays out this panel and the setup panel, since a
         * field appearing or disappearing changes the preferred size.
         */
        public void actionPerformed(ActionEvent pEvent) {
            Object source = pEvent.getSource();
            boolean showToday;

            boolean showThisWeek;
            boolean showThisMonth;
            boolean showThisYear;
            boolean showAllDates;

            // The standard check box has no label field, so only its flag is stored.
            if (source == mStandardCheckBox) {
                showToday = mStandardCheckBox.isSelected();

                mFacetSettings.setShowStandard(showToday);
            } else if (source == mTodayCheckBox) {
                showToday = mTodayCheckBox.isSelected();

                mFacetSettings.setShowToday(showToday);

                mTodayLabelField.setVisible(showToday);
            } else if (source == mThisWeekCheckBox) {
                showThisWeek = mThisWeekCheckBox.isSelected();

                mFacetSettings.setShowThisWeek(showThisWeek);

                mThisWeekLabelField.setVisible(showThisWeek);
            } else if (source == mThisMonthCheckBox) {
                showThisMonth = mThisMonthCheckBox.isSelected();

                mFacetSettings.setShowThisMonth(showThisMonth);

                mThisMonthLabelField.setVisible(showThisMonth);
            } else if (source == mThisYearCheckBox) {
                showThisYear = mThisYearCheckBox.isSelected();

                mFacetSettings.setShowThisYear(showThisYear);

                mThisYearLabelField.setVisible(showThisYear);
            } else if (source == mAllDatesCheckBox) {
                showAllDates = mAllDatesCheckBox.isSelected();

                mFacetSettings.setShowAllDates(showAllDates);

                mAllDatesLabelField.setVisible(showAllDates);
            } else if (source == mTodayLabelField) {
                mFacetSettings.setTodayLabel(mTodayLabelField.getText());
            } else if (source == mThisWeekLabelField) {
                mFacetSettings.setThisWeekLabel(mThisWeekLabelField.getText());
            } else if (source == mThisMonthLabelField) {
                mFacetSettings.setThisMonthLabel(mThisMonthLabelField.getText());
            } else if (source == mThisYearLabelField) {
                mFacetSettings.setThisYearLabel(mThisYearLabelField.getText());
            } else if (source == mAllDatesLabelField) {
                mFacetSettings.setAllDatesLabel(mAllDatesLabelField.getText());
            }

            // invalidate marks this panel as needing layout, and validate on the setup panel lays
            // everything out again so a field shown or hidden takes effect at once.
            invalidate();
            mSetupPanel.invalidate();
            mSetupPanel.validate();
            mSetupPanel.repaint();
        }

        public void focusGained(FocusEvent pEvent) {
        }

        /**
         * Leaving a label field posts an action event from it, so actionPerformed stores its text
         * along the same path as pressing Enter.
         */
        public void focusLost(FocusEvent pEvent) {
            Object source = pEvent.getSource();

            if (source instanceof JTextField) {
                JTextField field = (JTextField) source;

                field.postActionEvent();
            }
        }
    }

    /**
     * Inner panel for numeric range settings: the currency flag, minimum and maximum, optional
     * below-minimum and above-maximum facets with labels, the level count, and a table of
     * subdivisions per level. Text fields are parsed on Enter or focus loss; table edits reach the
     * settings through tableChanged, which is the table model callback, separate from the outer
     * class's tableChanged().
     */
    class NumericRangePanel extends JPanel implements ActionListener, FocusListener, TableModelListener {

        private static final long serialVersionUID = 8100L;
        private JCheckBox mCurrencyValuesCheckBox;
        private JCheckBox mShowBeforeCheckBox;
        private JCheckBox mShowAfterCheckBox;
        private JCheckBox mOnTheFlyCheckBox;
        private JTextField mMinimumValueField;
        private JTextField mMaximumValueField;
        private JTextField mLevelCountField;
        private JTextField mBeforeLabelField;
        private JTextField mAfterLabelField;
        /**
         * Level table; its model is replaced rather than edited whenever the level count or the
         * loaded settings change.
         */
        private JTable mLevelTable;
        /**
         * Column 0 holds the read-only level name, column 1 the editable subdivision count.
         */
        private String[] mColumnNames = { "Facet Level", "Subdivisions" };
        /**
         * Current model; each replacement registers this panel as its listener.
         */
        private DefaultTableModel mTableModel;

        public NumericRangePanel() {
            JLabel minimumValueLabel;
            JLabel maximumValueLabel;
            JLabel levelCountLabel;
            int[] rangeDivisions;
            int row;
            mTableModel = null;

            mCurrencyValuesCheckBox = new JCheckBox("Currency values");
            mShowBeforeCheckBox = new JCheckBox("Show 'less than minimum' facet:");
            mShowAfterCheckBox = new JCheckBox("Show 'greater than maximum' facet:");
            // Its text names the level count; actionPerformed rewrites it when the count changes.
            mOnTheFlyCheckBox = new JCheckBox("Generate levels beyond level 2 at runtime.");

            mMinimumValueField = new JTextField(10);
            mMaximumValueField = new JTextField(10);
            mLevelCountField = new JTextField(2);

            mBeforeLabelField = new JTextField("Under", 10);
            mAfterLabelField = new JTextField("Over", 10);

            mLevelTable = new JTable();

            minimumValueLabel = new JLabel("Minimum Value:");
            maximumValueLabel = new JLabel("Maximum Value:");
            levelCountLabel = new JLabel("Facet Levels:");

            // The default of two levels matches the two rows loaded into the table below.
            mLevelCountField.setText(String.valueOf(2));

            mCurrencyValuesCheckBox.addActionListener(this);
            mShowBeforeCheckBox.addActionListener(this);
            mShowAfterCheckBox.addActionListener(this);

            mBeforeLabelField.addActionListener(this);
            mAfterLabelField.addActionListener(this);

            mMinimumValueField.addActionListener(this);
            mMaximumValueField.addActionListener(this);
            mLevelCountField.addActionListener(this);

            mBeforeLabelField.addFocusListener(this);
            mAfterLabelField.addFocusListener(this);

            mMinimumValueField.addFocusListener(this);
            mMaximumValueField.addFocusListener(this);
            mLevelCountField.addFocusListener(this);

            mBeforeLabelField.setVisible(false);
            mAfterLabelField.setVisible(false);

            // Initial table of two levels with five subdivisions each, giving rows Level 1 / 5 and
            // Level 2 / 5.
            rangeDivisions = new int[2];

            for (row = 0; row < rangeDivisions.length; ++row)
                rangeDivisions[row] = 5;

            loadLevelTableModel(rangeDivisions);

            // The table is not inside a scroll pane, so its header would not appear by itself; it
            // is placed in the grid as a separate component directly above the table.
            JTableHeader levelTableHeader = mLevelTable.getTableHeader();
            levelTableHeader.setVisible(true);

            mCurrencyValuesCheckBox.setBackground(mChildBgColor);
            mShowBeforeCheckBox.setBackground(mChildBgColor);
            mShowAfterCheckBox.setBackground(mChildBgColor);
            mOnTheFlyCheckBox.setBackground(mChildBgColor);
            levelTableHeader.setBackground(mChildBgColor);

            GridBagLayout nrpGridBag = new GridBagLayout();
            GridBagConstraints nrpConstraints = new GridBagConstraints();
            setLayout(nrpGridBag);

            // Check boxes and value labels span grid columns 0 to 2 with their fields in column 3;
            // the level row puts the count field in column 1 and the table header and table in
            // columns 2 to 3, and the on-the-fly check box spans all four columns at the bottom.
            nrpConstraints.gridwidth = 3;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy = 0;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mCurrencyValuesCheckBox, nrpConstraints);
            add(mCurrencyValuesCheckBox);

            nrpConstraints.gridwidth = 3;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mShowBeforeCheckBox, nrpConstraints);
            add(mShowBeforeCheckBox);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 3;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mBeforeLabelField, nrpConstraints);
            add(mBeforeLabelField);

            nrpConstraints.gridwidth = 3;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHEAST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(minimumValueLabel, nrpConstraints);
            add(minimumValueLabel);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 3;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mMinimumValueField, nrpConstraints);
            add(mMinimumValueField);

            nrpConstraints.gridwidth = 3;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHEAST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(maximumValueLabel, nrpConstraints);
            add(maximumValueLabel);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 3;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mMaximumValueField, nrpConstraints);
            add(mMaximumValueField);

            nrpConstraints.gridwidth = 3;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mShowAfterCheckBox, nrpConstraints);
            add(mShowAfterCheckBox);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 3;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mAfterLabelField, nrpConstraints);
            add(mAfterLabelField);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHEAST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(levelCountLabel, nrpConstraints);
            add(levelCountLabel);

            nrpConstraints.gridwidth = 1;
            nrpConstraints.gridx = 1;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mLevelCountField, nrpConstraints);
            add(mLevelCountField);

            nrpConstraints.gridwidth = 2;
            nrpConstraints.gridx = 2;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 5, 0, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(levelTableHeader, nrpConstraints);
            add(levelTableHeader);

            nrpConstraints.gridwidth = 2;
            nrpConstraints.gridx = 2;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 5, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mLevelTable, nrpConstraints);
            add(mLevelTable);

            nrpConstraints.gridwidth = 4;
            nrpConstraints.gridx = 0;
            nrpConstraints.gridy++;
            nrpConstraints.weightx = 0.0;
            nrpConstraints.weighty = 0.0;
            nrpConstraints.insets = new Insets(0, 0, 5, 0);
            nrpConstraints.anchor = GridBagConstraints.NORTHWEST;
            nrpConstraints.fill = GridBagConstraints.NONE;
            nrpGridBag.setConstraints(mOnTheFlyCheckBox, nrpConstraints);
            add(mOnTheFlyCheckBox);
        }

        /**
         * Replaces the table model with one row per array entry: row i gets "Level i+1" and that
         * entry's count. Example: {5, 10, 4} yields Level 1 to Level 3 with 5, 10 and 4. The
         * listener is attached after the model is built, so only later cell edits reach
         * tableChanged.
         */
        private void loadLevelTableModel(int[] pRangeDivisions) {
            int rowCount;
            Object[][] tableData;
            int row;
            rowCount = pRangeDivisions.length;
            tableData = new Object[rowCount][2];

            for (row = 0; row < rowCount; ++row) {
                tableData[row][0] = "Level " + (row + 1);
                tableData[row][1] = new Integer(pRangeDivisions[row]);
            }

            mTableModel = new DefaultTableModel(tableData, mColumnNames) {

                private static final long serialVersionUID = 8100L;

                // Declaring column 1 as Integer makes JTable use its number renderer and editor,
                // which rejects text that does not parse as a number, so the cast in tableChanged
                // gets an Integer.
                public Class getColumnClass(int pColumn) {
                    return ((pColumn == 0) ? String.class : Integer.class);
                }

                // Level names are fixed; only subdivision counts can be edited.
                public boolean isCellEditable(int pRow, int pColumn) {
                    return pColumn != 0;
                }
            };
            mLevelTable.setModel(mTableModel);
            mTableModel.addTableModelListener(this);
        }

        /**
         * Rebuilds the model with the new row count, keeping counts for rows that survive and
         * giving new rows 5. Example: counts {5, 8} resized to 4 gives {5, 8, 5, 5}; resized to 1
         * gives {5}. A count of 0 leaves an empty table, and a negative count makes the array
         * allocation throw NegativeArraySizeException. The settings' division array is not
         * rewritten here; it changes on the next cell edit.
         */
        private void resizeLevelTableModel(int pNewLevelCount) {
            // Null only before the first loadLevelTableModel call, which the constructor makes.
            if (mTableModel != null) {
                int oldRowCount = mTableModel.getRowCount();
                Object[][] tableData = new Object[pNewLevelCount][2];

                for (int row = 0; row < pNewLevelCount; ++row) {
                    tableData[row][0] = "Level " + (row + 1);

                    if (row < oldRowCount)
                        tableData[row][1] = mTableModel.getValueAt(row, 1);
                    else
                        tableData[row][1] = new Integer(5);
                }

                // Same column types and editability as loadLevelTableModel, so edits in a resized
                // table behave the same way.
                mTableModel = new DefaultTableModel(tableData, mColumnNames) {

                    private static final long serialVersionUID = 8100L;

                    public Class getColumnClass(int pColumn) {
                        return ((pColumn == 0) ? String.class : Integer.class);
                    }

                    public boolean isCellEditable(int pRow, int pColumn) {
                        return pColumn != 0;
                    }
                };
                mLevelTable.setModel(mTableModel);
                mTableModel.addTableModelListener(this);
            }
        }

        /**
         * Loads every control from mFacetSettings with the action listeners detached, then
         * rebuilds the table from the stored division array.
         */
        protected void setSettings() {
            mCurrencyValuesCheckBox.removeActionListener(this);
            mShowBeforeCheckBox.removeActionListener(this);
            mShowAfterCheckBox.removeActionListener(this);
            mOnTheFlyCheckBox.removeActionListener(this);

            mLevelCountField.removeActionListener(this);
            mMinimumValueField.removeActionListener(this);
            mMaximumValueField.removeActionListener(this);
            mBeforeLabelField.removeActionListener(this);
            mAfterLabelField.removeActionListener(this);

            mCurrencyValuesCheckBox.setSelected(mFacetSettings.currencyValues());
            mShowBeforeCheckBox.setSelected(mFacetSettings.showBeforeRange());
            mShowAfterCheckBox.setSelected(mFacetSettings.showAfterRange());
            mOnTheFlyCheckBox.setSelected(mFacetSettings.onTheFlyRange());

            // Only the field text is set; the on-the-fly check box keeps whatever level number its
            // text showed before.
            mLevelCountField.setText(String.valueOf(mFacetSettings.getRangeLevels()));

            mMinimumValueField.setText(String.valueOf(mFacetSettings.getRangeMinimum()));
            mMaximumValueField.setText(String.valueOf(mFacetSettings.getRangeMaximum()));

            mBeforeLabelField.setText(mFacetSettings.getBeforeRangeLabel());
            mAfterLabelField.setText(mFacetSettings.getAfterRangeLabel());

            mBeforeLabelField.setVisible(mFacetSettings.showBeforeRange());
            mAfterLabelField.setVisible(mFacetSettings.showAfterRange());

            // The table is rebuilt from the stored divisions, so its row count follows that
            // array's length, not getRangeLevels.
            int[] rangeDivisions = mFacetSettings.getRangeDivisions();
            loadLevelTableModel(rangeDivisions);

            mCurrencyValuesCheckBox.addActionListener(this);
            mShowBeforeCheckBox.addActionListener(this);
            mShowAfterCheckBox.addActionListener(this);
            // The constructor does not register this panel on mOnTheFlyCheckBox, so its clicks
            // reach actionPerformed only after this method has run once.
            mOnTheFlyCheckBox.addActionListener(this);

            mLevelCountField.addActionListener(this);
            mMinimumValueField.addActionListener(this);
            mMaximumValueField.addActionListener(this);
            mBeforeLabelField.addActionListener(this);
            mAfterLabelField.addActionListener(this);
        }

        /**
         * stopCellEditing commits the edited value into the model, which fires an UPDATE event
         * handled by tableChanged; with no edit open there is nothing to commit.
         */
        protected void endTableCellEdit() {
            TableCellEditor cellEditor = mLevelTable.getCellEditor();

            if (cellEditor != null) {
                cellEditor.stopCellEditing();
            }
        }

        /**
         * Check boxes store flags and toggle their label field; number fields are parsed and
         * stored on success, and on failure a warning dialog appears and the field reverts to the
         * stored value. Every event ends by re-laying out this panel and the setup panel.
         */
        public void actionPerformed(ActionEvent pEvent) {
            Object source = pEvent.getSource();
            boolean currencyValues;

            boolean before;
            boolean after;

            // The currency flag only changes the settings; no other control depends on it.
            if (source == mCurrencyValuesCheckBox) {
                currencyValues = mCurrencyValuesCheckBox.isSelected();

                mFacetSettings.setCurrencyValues(currencyValues);
            } else if (source == mShowBeforeCheckBox) {
                before = mShowBeforeCheckBox.isSelected();

                mFacetSettings.setShowBeforeRange(before);

                mBeforeLabelField.setVisible(before);
            } else if (source == mShowAfterCheckBox) {
                after = mShowAfterCheckBox.isSelected();

                mFacetSettings.setShowAfterRange(after);

                mAfterLabelField.setVisible(after);
            } else if (source == mOnTheFlyCheckBox) {
                mFacetSettings.setOnTheFlyRange(mOnTheFlyCheckBox.isSelected());
            } else if (source == mBeforeLabelField) {
                mFacetSettings.setBeforeRangeLabel(mBeforeLabelField.getText());
            } else if (source == mBeforeLabelField) {
                mFacetSettings.setAfterRangeLabel(mAfterLabelField.getText());
            } else if (source == mMinimumValueField) {
                // Example: "12.5" stores 12.5 and "1e3" parses to 1000.0, while "abc" or an empty
                // field shows the invalid-double message and restores the previous minimum.
                String textValue = mMinimumValueField.getText();

                try {
                    double minimumValue = Double.parseDouble(textValue);

                    mFacetSettings.setRangeMinimum(minimumValue);
                } catch (NumberFormatException ex) {
                    // The message comes from the OBCP_INVALID_DOUBLE_MSG resource, given the field
                    // name and the rejected text, under the OBCP_INVALID_VALUE_TITLE title.
                    JOptionPane.showMessageDialog(GUIKit.getWindow(mMinimumValueField), Resources.get(
                            "OBCP_INVALID_DOUBLE_MSG", new String[] { "Minimum Value", textValue }), Resources
                            .get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);

                    double oldValue = mFacetSettings.getRangeMinimum();

                    mMinimumValueField.setText(String.valueOf(oldValue));
                }
            } else if (source == mMaximumValueField) {
                String textValue = mMaximumValueField.getText();

                try {
                    double maximumValue = Double.parseDouble(textValue);

                    mFacetSettings.setRangeMaximum(maximumValue);
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(GUIKit.getWindow(mMaximumValueField), Resources.get(
                            "OBCP_INVALID_DOUBLE_MSG", new String[] { "Maximum Value", textValue }), Resources
                            .get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);

                    double oldValue = mFacetSettings.getRangeMaximum();

                    mMaximumValueField.setText(String.valueOf(oldValue));
                }
            } else if (source == mLevelCountField) {
                // Example: "3" stores 3 levels, grows the table to three rows and relabels the
                // check box "...beyond level 3..."; "03" stores 3 but the label shows "03", since
                // it uses the raw text. "3.5" or an empty field fails Integer.parseInt and the
                // field reverts to the stored count.
                String textValue = mLevelCountField.getText();

                try {
                    int levelCount = Integer.parseInt(textValue);

                    mFacetSettings.setRangeLevels(levelCount);

                    resizeLevelTableModel(levelCount);

                    mOnTheFlyCheckBox.setText("Generate levels beyond level " + textValue + " at runtime.");
                } catch (NumberFormatException ex) {
                    JOptionPane.showMessageDialog(GUIKit.getWindow(mLevelCountField), Resources.get(
                            "OBCP_INVALID_INTEGER_MSG", new String[] { "Level Count", textValue }), Resources
                            .get("OBCP_INVALID_VALUE_TITLE"), JOptionPane.WARNING_MESSAGE);

                    int oldValue = mFacetSettings.getRangeLevels();

                    mLevelCountField.setText(String.valueOf(oldValue));
                }
            } else if (source == mBeforeLabelField) {
                String beforeLabel = mBeforeLabelField.getText();

                mFacetSettings.setBeforeRangeLabel(beforeLabel);
            } else if (source == mAfterLabelField) {
                String afterLabel = mAfterLabelField.getText();

                mFacetSettings.setAfterRangeLabel(afterLabel);
            }

            invalidate();
            mSetupPanel.invalidate();
            mSetupPanel.validate();
            mSetupPanel.repaint();
        }

        /**
         * Gaining focus in any of this panel's text fields commits an open table edit, so a
         * subdivision typed into the table is stored before the user moves on.
         */
        public void focusGained(FocusEvent pEvent) {
            endTableCellEdit();
        }

        /**
         * Leaving a text field posts its action event, so values are parsed and stored, or
         * rejected with a dialog, on focus loss as well as on Enter.
         */
        public void focusLost(FocusEvent pEvent) {
            Object source = pEvent.getSource();

            if (source instanceof JTextField) {
                JTextField field = (JTextField) source;

                field.postActionEvent();
            }
        }

        /**
         * Reacts only to UPDATE events for a single row of the subdivision column, which is what a
         * committed cell edit produces; firstRow >= 0 excludes header-row events. It then copies
         * every row's count into a new array for the settings. Example: rows {5, 5} with row 1
         * edited to 8 stores {5, 8}.
         */
        public void tableChanged(TableModelEvent pEvent) {
            if (pEvent.getType() == TableModelEvent.UPDATE) {
                int column = pEvent.getColumn();
                int firstRow = pEvent.getFirstRow();
                int lastRow = pEvent.getLastRow();

                if (column == 1 && firstRow >= 0 && firstRow == lastRow) {
                    int rowCount = mTableModel.getRowCount();
                    int[] rangeDivisions = new int[rowCount];

                    // The cast relies on column 1 holding Integer values, which both model
                    // builders and the Integer column class keep.
                    for (int row = 0; row < rowCount; ++row)
                        rangeDivisions[row] = ((Integer) mTableModel.getValueAt(row, 1)).intValue();

                    mFacetSettings.setRangeDivisions(rangeDivisions);
                }
            }
        }
    }
}
