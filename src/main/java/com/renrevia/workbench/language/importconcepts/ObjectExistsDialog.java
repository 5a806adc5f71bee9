/*
 * Asks the user, in a modal dialog, how to handle an imported concept or cluster whose name is
 * already taken, and reports the choice. A caller takes the shared instance from getInstance and
 * calls setConceptName or setClusterName to fill in the existing name and title. It may call reset
 * to clear the suffix, then shows the dialog, and showing a modal dialog blocks until a button
 * hides it. Each button stores its ACTION_ code in mAction before hiding, and the caller then
 * reads getAction plus getNewName or getSuffix. Document listeners on the two text fields keep the
 * rename and suffix buttons enabled only while their field holds text.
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
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * One instance is built and reused for every conflict, so field text and mAction carry over
 * between showings unless the setters or reset overwrite them.
 */
public class ObjectExistsDialog extends JDialog {
    /**
     * Created on the first getInstance call; the constructor is public too, so further instances
     * can be built beside this one.
     */
    private static ObjectExistsDialog sObjectExistsDialog;

    /**
     * Codes stored by the button handlers and returned by getAction. They share names with
     * SynsetExistsDialog's codes but not values: 3 is ACTION_RENAME here and ACTION_REPLACE there,
     * so compare only against the constants of the dialog that was shown.
     */
    public static final int ACTION_CANCEL_IMPORT = 0;
    public static final int ACTION_IGNORE = 1;
    public static final int ACTION_IGNORE_ALL = 2;
    public static final int ACTION_RENAME = 3;
    public static final int ACTION_SUFFIX = 4;
    public static final int ACTION_SUFFIX_ALL = 5;
    public static final int ACTION_REPLACE = 6;
    public static final int ACTION_REPLACE_ALL = 7;
    public static final int ACTION_MERGE = 8;
    public static final int ACTION_MERGE_ALL = 9;

    /**
     * Both titles are looked up once, when the class loads; setClusterName and setConceptName
     * switch between them.
     */
    private static final String sClusterExistsTitle =
    Resources.get("IMPORT_CLUSTER_EXISTS_DIALOG_TITLE");

    private static final String sConceptExistsTitle =
    Resources.get("IMPORT_CONCEPT_EXISTS_DIALOG_TITLE");

    /**
     * Synchronized so two threads calling at once cannot both see null and each build a dialog;
     * the first call builds the whole component tree.
     */
    public static synchronized ObjectExistsDialog getInstance() {
        if (sObjectExistsDialog == null) {
            sObjectExistsDialog = new ObjectExistsDialog();
        }
        return sObjectExistsDialog;
    }

    /**
     * Starts as ignore, so reading getAction before any button is pressed gives ACTION_IGNORE. It
     * is not reset between showings, so it holds the last choice made; closing the window counts
     * as ignore.
     */
    private int mAction = ACTION_IGNORE;
    private WLabel mClusterNameLabel =
                                new WLabel(Resources.get("IMPORT_CLUSTER_OLD_NAME_LABEL") + ": ");
    private WLabel mConceptNameLabel =
                                new WLabel(Resources.get("IMPORT_CONCEPT_OLD_NAME_LABEL") + ": ");
    private WLabel mNewNameLabel = new WLabel(Resources.get("IMPORT_CONCEPT_NEW_NAME_LABEL") + ": ");
    private WLabel mSuffixLabel = new WLabel(Resources.get("IMPORT_CONCEPT_SUFFIX_LABEL") + ": ");
    private JLabel mOldNameField = new JLabel("");
    private JTextField mNewNameField = new JTextField(20);
    private JTextField mSuffixField = new JTextField(20);
    private JButton mCancelButton = new JButton(Resources.get("IMPORT_CANCEL_BUTTON"));
    private JButton mIgnoreButton = new JButton(Resources.get("IMPORT_IGNORE_BUTTON"));
    private JButton mIgnoreAllButton = new JButton(Resources.get("IMPORT_IGNORE_ALL_BUTTON"));
    private JButton mRenameButton = new JButton(Resources.get("IMPORT_RENAME_BUTTON"));
    private JButton mSuffixButton = new JButton(Resources.get("IMPORT_SUFFIX_BUTTON"));
    private JButton mSuffixAllButton = new JButton(Resources.get("IMPORT_SUFFIX_ALL_BUTTON"));
    private JButton mReplaceButton = new JButton(Resources.get("IMPORT_REPLACE_BUTTON"));
    private JButton mReplaceAllButton = new JButton(Resources.get("IMPORT_REPLACE_ALL_BUTTON"));
    private JButton mMergeButton = new JButton(Resources.get("IMPORT_MERGE_BUTTON"));
    private JButton mMergeAllButton = new JButton(Resources.get("IMPORT_MERGE_ALL_BUTTON"));

    /**
     * Builds a modal dialog owned by the import frame, wires every listener, disables the buttons
     * that need text and lays out the components. It starts in concept mode, with the concept
     * label shown and the concept title.
     */
    public ObjectExistsDialog() {
        super(ImportConcepts.getImportFrame(), sConceptExistsTitle, true);

        // changedUpdate reports only attribute changes, which a plain text field does not make, so
        // inserts and removals alone recompute the suffix buttons.
        mSuffixField.getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }
                public void insertUpdate(DocumentEvent e) {
                    suffixChanged();
                }
                public void removeUpdate(DocumentEvent e) {
                    suffixChanged();
                }
            });

        // Same pattern for the new name: each edit re-enables or disables the rename button.
        mNewNameField.getDocument().addDocumentListener(new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {
                }
                public void insertUpdate(DocumentEvent e) {
                    newNameChanged();
                }
                public void removeUpdate(DocumentEvent e) {
                    newNameChanged();
                }
            });

        // Every handler has one shape: record the code, then hide, which ends the blocking show
        // and returns control to the caller that reads getAction.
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

        mRenameButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_RENAME;
                hide();
            }
        });

        mSuffixButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_SUFFIX;
                hide();
            }
        });

        mSuffixAllButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pActionEvent) {
                mAction = ACTION_SUFFIX_ALL;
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

        // Cancel stores 0 to abort the whole import, which is distinct from closing the window,
        // which records ignore.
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

        // Both fields start empty and no document event has fired yet, so these buttons are
        // disabled by hand; the listeners take over once text is typed.
        mRenameButton.setEnabled(false);
        mSuffixButton.setEnabled(false);
        mSuffixAllButton.setEnabled(false);

        // The cancel button sits alone in its own panel on the bottom row.
        JPanel buttonPanel = new JPanel();
        buttonPanel.add(mCancelButton);

        // The option buttons form a grid of pairs, with the single action in column 0 and its _ALL
        // variant in column 1; rename stands alone on its row.
        JPanel optionsPanel = new JPanel();
        GridBagLayout opGridBag = new GridBagLayout();
        GridBagConstraints opConstraints = new GridBagConstraints();
        optionsPanel.setLayout(opGridBag);

        opConstraints.insets = new Insets(5, 0, 0, 5);
        opConstraints.gridx = 0;
        // gridy starts as GridBagConstraints.RELATIVE, which is -1, so this first increment puts
        // the ignore row at 0; the later increments give rename 1, suffix 2, replace 3 and merge
        // 4.
        opConstraints.gridy++;
        opConstraints.weightx = 0;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mIgnoreButton, opConstraints);
        optionsPanel.add(mIgnoreButton);

        // A left inset of 10 separates each _ALL button from its partner in column 0.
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
        opGridBag.setConstraints(mRenameButton, opConstraints);
        optionsPanel.add(mRenameButton);

        opConstraints.insets = new Insets(5, 0, 0, 5);
        opConstraints.gridx = 0;
        opConstraints.gridy++;
        opConstraints.weightx = 0;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mSuffixButton, opConstraints);
        optionsPanel.add(mSuffixButton);

        opConstraints.insets = new Insets(5, 10, 0, 0);
        opConstraints.gridx++;
        opConstraints.weightx = 0;
        opConstraints.fill = GridBagConstraints.NONE;
        opGridBag.setConstraints(mSuffixAllButton, opConstraints);
        optionsPanel.add(mSuffixAllButton);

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

        // The content pane is a two-column grid: labels anchored right in column 0, values
        // stretched across column 1, then the option and cancel panels spanning both columns.
        GridBagLayout gridBag = new GridBagLayout();
        GridBagConstraints constraints = new GridBagConstraints();
        getContentPane().setLayout(gridBag);

        constraints.insets = new Insets(5, 10, 0, 0);
        constraints.gridx = 0;
        constraints.gridy = 0;
        constraints.weightx = 0;
        constraints.gridwidth = 1;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        // The cluster and concept labels get the same constraints and so the same cell; only one
        // is visible at a time, and the setters toggle which.
        gridBag.setConstraints(mClusterNameLabel, constraints);
        getContentPane().add(mClusterNameLabel);
        mClusterNameLabel.setVisible(false);

        gridBag.setConstraints(mConceptNameLabel, constraints);
        getContentPane().add(mConceptNameLabel);
        mConceptNameLabel.setVisible(true);

        constraints.insets = new Insets(5, 5, 0, 10);
        constraints.gridx++;
        // Giving weightx 1.0 only to column 1 sends extra width from resizing to the value
        // components rather than the labels.
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(mOldNameField, constraints);
        getContentPane().add(mOldNameField);

        constraints.insets = new Insets(5, 10, 0, 0);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        gridBag.setConstraints(mNewNameLabel, constraints);
        getContentPane().add(mNewNameLabel);

        constraints.insets = new Insets(5, 5, 0, 10);
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(mNewNameField, constraints);
        getContentPane().add(mNewNameField);

        constraints.insets = new Insets(5, 10, 0, 0);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weightx = 0;
        constraints.anchor = GridBagConstraints.NORTHEAST;
        gridBag.setConstraints(mSuffixLabel, constraints);
        getContentPane().add(mSuffixLabel);

        constraints.insets = new Insets(5, 5, 0, 10);
        constraints.gridx++;
        constraints.weightx = 1.0;
        constraints.anchor = GridBagConstraints.NORTHWEST;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(mSuffixField, constraints);
        getContentPane().add(mSuffixField);

        // gridwidth 2 lets the option panel span both the label and the field column.
        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weighty = 0;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.NORTH;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(optionsPanel, constraints);
        getContentPane().add(optionsPanel);

        constraints.insets = new Insets(5, 5, 5, 5);
        constraints.gridx = 0;
        constraints.gridy++;
        constraints.weighty = 0;
        constraints.gridwidth = 2;
        constraints.anchor = GridBagConstraints.SOUTH;
        constraints.fill = GridBagConstraints.HORIZONTAL;
        gridBag.setConstraints(buttonPanel, constraints);
        getContentPane().add(buttonPanel);

        setSize(400, 300);
        LEKSKit.center(this);
    }

    public int getAction() {
        return mAction;
    }

    /**
     * Trimmed, so surrounding spaces never reach the caller; this matches newNameChanged, where a
     * name of only spaces leaves rename disabled.
     */
    public String getNewName() {
        return mNewNameField.getText().trim();
    }

    /**
     * Unlike getNewName, this is not trimmed: a suffix of " " enables the suffix buttons and comes
     * back as a single space.
     */
    public String getSuffix() {
        return mSuffixField.getText();
    }

    /**
     * Only the suffix is cleared, and the setters clear only the new name, so without this call
     * the previous suffix and its enabled buttons carry into the next conflict. Clearing a
     * non-empty field fires removeUpdate, which disables both suffix buttons.
     */
    public void reset() {
        mSuffixField.setText("");
    }

    /**
     * Example: "  x " trims to "x", length 1, so rename is enabled; deleting back to "  " trims to
     * an empty string and disables it.
     */
    private void newNameChanged() {
        String newName = mNewNameField.getText().trim();
        boolean newNameExists = newName.length() > 0;
        mRenameButton.setEnabled(newNameExists);
    }

    /**
     * Both suffix buttons follow one rule: they are enabled exactly when the untrimmed suffix has
     * at least one character.
     */
    private void suffixChanged() {
        String suffix = mSuffixField.getText();
        boolean suffixExists = suffix.length() > 0;
        mSuffixButton.setEnabled(suffixExists);
        mSuffixAllButton.setEnabled(suffixExists);
    }

    /**
     * Switches the dialog into cluster mode. Clearing the new name fires a removal event when the
     * field held text, so rename is disabled again; the suffix field is left as it was.
     */
    public void setClusterName(String pConceptName) {
        mOldNameField.setText(pConceptName);
        mNewNameField.setText("");
        mClusterNameLabel.setVisible(true);
        mConceptNameLabel.setVisible(false);
        setTitle(sClusterExistsTitle);
    }

    /**
     * Mirror of setClusterName for concepts. Both setters act on the same shared instance, so
     * whichever ran last decides the label and title.
     */
    public void setConceptName(String pConceptName) {
        mOldNameField.setText(pConceptName);
        mNewNameField.setText("");
        mClusterNameLabel.setVisible(false);
        mConceptNameLabel.setVisible(true);
        setTitle(sConceptExistsTitle);
    }
}
