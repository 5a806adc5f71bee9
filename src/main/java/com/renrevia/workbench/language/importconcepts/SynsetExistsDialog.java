/*
 * Asks the user, in a modal dialog owned by the import concepts frame, what to do when a synset
 * being imported already exists, and reports the choice. A caller takes the shared instance from
 * getInstance, fills in the synset name and language with setSynsetNameAndLanguage and shows the
 * dialog. The modal show blocks until a button handler stores its ACTION_ code in mAction and
 * hides the dialog, after which the caller reads getAction. There are no input fields, so every
 * option button stays enabled and only the code comes back.
 */
package com.renrevia.workbench.language.importconcepts;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Package-private and reused for every conflict, so the displayed texts and the last action
 * persist between showings until they are overwritten.
 */
class SynsetExistsDialog extends JDialog {
    /**
     * Built on the first call to getInstance.
     */
    private static SynsetExistsDialog sSynsetExistsDialog;

    /**
     * Codes for getAction. ObjectExistsDialog puts rename and suffix codes between ignore-all and
     * replace, so the numbering differs: REPLACE is 3 here but 6 there.
     */
    public static final int ACTION_CANCEL_IMPORT = 0;
    public static final int ACTION_IGNORE = 1;
    public static final int ACTION_IGNORE_ALL = 2;
    public static final int ACTION_REPLACE = 3;
    public static final int ACTION_REPLACE_ALL = 4;
    public static final int ACTION_MERGE = 5;
    public static final int ACTION_MERGE_ALL = 6;

    /**
     * Looked up once, when the class loads; this dialog has only one title.
     */
    private static final String sSynsetExistsTitle =
    Resources.get("IMPORT_SYNSET_EXISTS_DIALOG_TITLE");

    /**
     * Creates the dialog on its first call and returns the same one afterwards; unlike
     * ObjectExistsDialog's getInstance, it is not synchronized.
     */
    public static SynsetExistsDialog getInstance() {
        if (sSynsetExistsDialog == null) {
            sSynsetExistsDialog = new SynsetExistsDialog();
        }
        return sSynsetExistsDialog;
    }

    /**
     * Begins as ignore and keeps the last choice across showings; closing the window sets ignore.
     */
    private int mAction = ACTION_IGNORE;
    private WLabel mConceptNameLabel =
                                new WLabel(Resources.get("IMPORT_CONCEPT_OLD_NAME_LABEL") + ": ");
    private JLabel mNameField = new JLabel("");
    private WLabel mLanguageLabel = new WLabel(Resources.get("IMPORT_LANGUAGE_LABEL") +
                                               ": ");
    private JLabel mLanguageField = new JLabel("");
    private JButton mCancelButton = new JButton(Resources.get("IMPORT_CANCEL_BUTTON"));
    private JButton mIgnoreButton = new JButton(Resources.get("IMPORT_IGNORE_BUTTON"));
    private JButton mIgnoreAllButton = new JButton(Resources.get("IMPORT_IGNORE_ALL_BUTTON"));
    private JButton mReplaceButton = new JButton(Resources.get("IMPORT_REPLACE_BUTTON"));
    private JButton mReplaceAllButton = new JButton(Resources.get("IMPORT_REPLACE_ALL_BUTTON"));
    private JButton mMergeButton = new JButton(Resources.get("IMPORT_MERGE_BUTTON"));
    private JButton mMergeAllButton = new JButton(Resources.get("IMPORT_MERGE_ALL_BUTTON"));

    /**
     * Modal and owned by ImportConceptsFrame's instance, not the frame ObjectExistsDialog uses; it
     * wires the seven buttons and the close handler, then lays out the grid.
     */
    public SynsetExistsDialog() {
        super(ImportConceptsFrame.getInstance(), sSynsetExistsTitle, true);

        // Each handler records its code and then hides; hiding ends the modal show so the caller
        // can read getAction.
        mIgnoreButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_IGNORE;
                hide();
            }
        });

        mIgnoreAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_IGNORE_ALL;
                hide();
            }
        });

        mReplaceButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_REPLACE;
                hide();
            }
        });

        mReplaceAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_REPLACE_ALL;
                hide();
            }
        });

        mMergeButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_MERGE;
                hide();
            }
        });

        mMergeAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_MERGE_ALL;
                hide();
            }
        });

        // Cancel stores 0 to abort the whole import, as opposed to closing the window, which
        // records ignore.
        mCancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_CANCEL_IMPORT;
                hide();
            }
        });

        // Closing the window records ignore, so the caller does not read an earlier choice again.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent pWindowEvent) {
                mAction = ACTION_IGNORE;
            }
        });

        // Cancel sits alone in the bottom panel.
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(mCancelButton);

        // The option buttons form three rows of pairs, with the single action on the left and its
        // _ALL variant on the right.
        JPanel optionsPanel = new JPanel();
        GridBagLayout opGridBag = new GridBagLayout();
        GridBagConstraints opConstraints = new GridBagConstraints();
        optionsPanel.setLayout(opGridBag);

        opConstraints.insets = new Insets(5, 0, 0, 5);
        opConstraints.gridx = 0;
        // gridy starts at RELATIVE, which is -1, so this increment makes the ignore row 0; replace
        // lands on 1 and merge on 2.
        opConstraints.gridy++;
        opConstraints.weightx = 0;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mIgnoreButton, opConstraints);
        optionsPanel.add(mIgnoreButton);

        opConstraints.insets = new Insets(5, 10, 0, 0);
        opConstraints.gridx++;
        opConstraints.weightx = 0;
        opConstraints.gridwidth = 1;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mIgnoreAllButton, opConstraints);
        optionsPanel.add(mIgnoreAllButton);

        opConstraints.insets = new Insets(5, 0, 0, 5);
        opConstraints.gridx = 0;
        opConstraints.gridy++;
        opConstraints.weightx = 0;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mReplaceButton, opConstraints);
        optionsPanel.add(mReplaceButton);

        opConstraints.insets = new Insets(5, 10, 0, 0);
        opConstraints.gridx++;
        opConstraints.weightx = 0;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mReplaceAllButton, opConstraints);
        optionsPanel.add(mReplaceAllButton);

        opConstraints.insets = new Insets(5, 0, 0, 5);
        opConstraints.gridx = 0;
        opConstraints.gridy++;
        opConstraints.weightx = 0;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mMergeButton, opConstraints);
        optionsPanel.add(mMergeButton);

        opConstraints.insets = new Insets(5, 10, 0, 0);
        opConstraints.gridx++;
        opConstraints.weightx = 0;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mMergeAllButton, opConstraints);
        optionsPanel.add(mMergeAllButton);

        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        getContentPane().setLayout(gridBag);

        // The top row holds four cells: concept label, synset name, language label and language
        // name. weightx 1.0 on the two value columns splits spare width between them.
        constraints.insets = new Insets(5, 10, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        gridBag.setConstraints(mConceptNameLabel, constraints);
        getContentPane().add(mConceptNameLabel);
        mConceptNameLabel.setVisible(true);

        constraints.insets = new Insets(5, 5, 0, 10);
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(mNameField, constraints);
        getContentPane().add(mNameField);

        // The 30-pixel left inset sets the language pair apart from the name on the same row.
        constraints.insets = new Insets(5, 30, 0, 0);
        constraints.gridx++;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        gridBag.setConstraints(mLanguageLabel, constraints);
        getContentPane().add(mLanguageLabel);
        mLanguageLabel.setVisible(true);

        constraints.insets = new Insets(5, 5, 0, 10);
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(mLanguageField, constraints);
        getContentPane().add(mLanguageField);

        // gridwidth 4 makes the option panel span all four top-row columns, and the cancel panel
        // below does the same.
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weighty = 0;
        constraints.gridwidth = 4;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(optionsPanel, constraints);
        getContentPane().add(optionsPanel);

        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weighty = 0;
        constraints.gridwidth = 4;
        constraints.anchor = GridBagConstraints.SOUTH;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(buttonPanel, constraints);
        getContentPane().add(buttonPanel);

        // Fixed at 400 by 300 rather than sized to fit its content.
        setSize(400, 300);
        LEKSKit.center(this);
    }

    public int getAction() {
        return mAction;
    }

    /**
     * Sets only the two displayed texts. Because the dialog is reused, a showing without this call
     * displays the previous synset and language.
     */
    public void setSynsetNameAndLanguage(String pSynsetName, String pLanguageName) {
        mNameField.setText(pSynsetName);
        mLanguageField.setText(pLanguageName);
    }
}
