/*
 * Modal dialog that asks how to settle an import whose object name is already taken. It offers
 * ignore, suffix and replace for one object or for all, plus rename and cancelling the import.
 * Each button stores one ACTION_ code in mAction and hides the dialog, so a caller that shows it
 * modally resumes once a choice is made and then reads getAction, getNewName and getSuffix.
 * Document listeners on the two text fields enable the rename and suffix buttons only while their
 * field holds text. setRenameEnabled and setSuffixEnabled let the caller lock those options out,
 * while setObjectName and reset clear the typed values between uses.
 */
package com.renrevia.workbench.gui;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.LEKSKit;

import java.awt.Dialog;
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
 * Displayed when importing an object and an object of the same name
 * already exists.
 */
public class ObjectExistsDialog extends JDialog {
	// Actions
	public static final int ACTION_CANCEL_IMPORT = 0;
	public static final int ACTION_IGNORE = 1;
	public static final int ACTION_IGNORE_ALL = 2;
	/**
	 * ACTION_RENAME can only be chosen once the new-name field holds non-blank text, because the
	 * rename button starts disabled and newNameChanged enables it.
	 */
	public static final int ACTION_RENAME = 3;
	/**
	 * ACTION_SUFFIX and ACTION_SUFFIX_ALL likewise need a non-empty suffix field before their
	 * buttons are enabled.
	 */
	public static final int ACTION_SUFFIX = 4;
	public static final int ACTION_SUFFIX_ALL = 5;
	public static final int ACTION_REPLACE = 6;
	public static final int ACTION_REPLACE_ALL = 7;

	/**
	 * Passed as the window title to the JDialog constructor; every other visible text in the
	 * dialog is looked up through Resources.
	 */
	private static final String sDefaultTitle = "Object with Given Name Already Exists";

	/**
	 * Becomes ACTION_IGNORE if the dialog is closed without pressing any button, and otherwise keeps
	 * the last pressed action across reuse, since reset() does not clear it.
	 */
	private int mAction = ACTION_IGNORE;

	// GUI Members
	private WLabel mOldNameLabel = new WLabel(Resources.get(
			"IMPORT_OBJECT_OLD_NAME_LABEL") + ": ");
	private WLabel mNewNameLabel = new WLabel(Resources.get(
			"IMPORT_OBJECT_NEW_NAME_LABEL") + ": ");
	private WLabel mSuffixLabel = new WLabel(Resources.get(
			"IMPORT_CONCEPT_SUFFIX_LABEL") + ": ");

	/**
	 * A JLabel rather than a text field, so the existing name given to setObjectName is shown but
	 * cannot be edited.
	 */
	private JLabel mOldNameField = new JLabel("");
	/**
	 * The argument 20 is the column count that sets the field's preferred width; whatever is typed
	 * here is returned trimmed by getNewName.
	 */
	private JTextField mNewNameField = new JTextField(20);
	/**
	 * Unlike the new name, the suffix is returned untrimmed, so leading or trailing spaces stay
	 * part of it.
	 */
	private JTextField mSuffixField = new JTextField(20);

	private JButton mCancelButton = new JButton(Resources.get(
			"IMPORT_CANCEL_BUTTON"));
	private JButton mIgnoreButton = new JButton(Resources.get(
			"IMPORT_IGNORE_BUTTON"));
	private JButton mIgnoreAllButton = new JButton(Resources.get(
			"IMPORT_IGNORE_ALL_BUTTON"));
	private JButton mRenameButton = new JButton(Resources.get(
			"IMPORT_RENAME_BUTTON"));
	private JButton mSuffixButton = new JButton(Resources.get(
			"IMPORT_SUFFIX_BUTTON"));

	private JButton mSuffixAllButton = new JButton(Resources.get(
			"IMPORT_SUFFIX_ALL_BUTTON"));
	private JButton mReplaceButton = new JButton(Resources.get(
			"IMPORT_REPLACE_BUTTON"));
	private JButton mReplaceAllButton = new JButton(Resources.get(
			"IMPORT_REPLACE_ALL_BUTTON"));

	/**
	 * @param pOwner
	 *            The parent dialog.
	 */
	public ObjectExistsDialog(final Dialog pOwner) {
		// The true flag makes the dialog modal, so showing it blocks the caller until a button
		// hides it or the window is closed.
		super(pOwner, sDefaultTitle, true);

		// Adding listeners
		mSuffixField.getDocument().addDocumentListener(
				new DocumentListener() {
					// Typing and deleting in a plain text field arrive as insert and remove
					// events, so attribute changes reported here are ignored.
					public void changedUpdate(DocumentEvent e) {
					}

					public void insertUpdate(DocumentEvent e) {
						suffixChanged();
					}

					public void removeUpdate(DocumentEvent e) {
						suffixChanged();
					}
				});

		// Same pattern for the new-name field, which drives only the rename button.
		mNewNameField.getDocument().addDocumentListener(
				new DocumentListener() {
					public void changedUpdate(DocumentEvent e) {
					}

					public void insertUpdate(DocumentEvent e) {
						newNameChanged();
					}

					public void removeUpdate(DocumentEvent e) {
						newNameChanged();
					}
				});
		// Every button does the same two steps: record its action, then hide the modal dialog so
		// the blocked caller continues and can read getAction.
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

		// Both fields start empty, so these three buttons start disabled; the document listeners
		// enable them as text is typed.
		mRenameButton.setEnabled(false);
		mSuffixButton.setEnabled(false);
		mSuffixAllButton.setEnabled(false);

		// Create the cancel button panel
		JPanel buttonPanel = new JPanel();
		// Cancel sits alone in its own panel, which takes the last content row below the options
		// grid.
		buttonPanel.add(mCancelButton);

		// Layout the buttons in the options panel
		JPanel optionsPanel = new JPanel();
		GridBagLayout opGridBag = new GridBagLayout();
		GridBagConstraints opConstraints = new GridBagConstraints();

		optionsPanel.setLayout(opGridBag);

		// Ignore button
		opConstraints.insets = new Insets(5, 0, 0, 5);
		opConstraints.gridx = 0;
		// A new GridBagConstraints has gridy RELATIVE (-1), so this increment puts the ignore row
		// at 0; the later rows follow at 1, 2 and 3.
		opConstraints.gridy++;
		opConstraints.weightx = 0;
		opConstraints.fill = GridBagConstraints.NONE;
		opGridBag.setConstraints(mIgnoreButton, opConstraints);
		optionsPanel.add(mIgnoreButton);

		// Ignore All button
		opConstraints.insets = new Insets(5, 10, 0, 0);
		// gridx becomes 1, placing each "all" variant in the second column beside its single
		// variant, with a 10-pixel left inset against the 5-pixel right inset of column 0.
		opConstraints.gridx += 1;
		opConstraints.weightx = 0;
		opConstraints.gridwidth = 1;
		opConstraints.fill = GridBagConstraints.NONE;
		opGridBag.setConstraints(mIgnoreAllButton, opConstraints);
		optionsPanel.add(mIgnoreAllButton);

		// Rename Button
		opConstraints.insets = new Insets(5, 0, 0, 5);
		// Rename gets a row to itself and has no "all" partner, so column 1 of row 1 stays empty.
		opConstraints.gridx = 0;
		opConstraints.gridy += 1;
		opConstraints.weightx = 0;
		opConstraints.fill = GridBagConstraints.NONE;
		opGridBag.setConstraints(mRenameButton, opConstraints);
		optionsPanel.add(mRenameButton);

		// Suffix Button
		opConstraints.insets = new Insets(5, 0, 0, 5);
		opConstraints.gridx = 0;
		opConstraints.gridy += 1;
		opConstraints.weightx = 0;
		opConstraints.fill = GridBagConstraints.NONE;
		opGridBag.setConstraints(mSuffixButton, opConstraints);
		optionsPanel.add(mSuffixButton);

		// Suffix All Button
		opConstraints.insets = new Insets(5, 10, 0, 0);
		opConstraints.gridx += 1;
		opConstraints.weightx = 0;
		opConstraints.fill = GridBagConstraints.NONE;
		opGridBag.setConstraints(mSuffixAllButton, opConstraints);
		optionsPanel.add(mSuffixAllButton);

		// Replace Button
		opConstraints.insets = new Insets(5, 0, 0, 5);
		opConstraints.gridx = 0;
		opConstraints.gridy += 1;
		opConstraints.weightx = 0;
		opConstraints.fill = GridBagConstraints.NONE;
		opGridBag.setConstraints(mReplaceButton, opConstraints);
		optionsPanel.add(mReplaceButton);

		// Replace All Button
		opConstraints.insets = new Insets(5, 10, 0, 0);
		opConstraints.gridx += 1;
		opConstraints.weightx = 0;
		opConstraints.fill = GridBagConstraints.NONE;
		opGridBag.setConstraints(mReplaceAllButton, opConstraints);
		optionsPanel.add(mReplaceAllButton);

		// Layout the whole content pane.
		GridBagLayout gridBag = new GridBagLayout();
		GridBagConstraints constraints = new GridBagConstraints();
		getContentPane().setLayout(gridBag);

		// Old Name Label
		constraints.insets = new Insets(5, 10, 0, 0);
		// Column 0 holds right-aligned captions with weightx 0, and column 1 holds the fields with
		// weightx 1 and horizontal fill, so any extra width goes only to the fields.
		constraints.gridx = 0;
		constraints.gridy = 0;
		constraints.weightx = 0;
		constraints.gridwidth = 1;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(mOldNameLabel, constraints);
		getContentPane().add(mOldNameLabel);

		// Old Name Field
		constraints.insets = new Insets(5, 5, 0, 10);
		constraints.gridx++;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(mOldNameField, constraints);
		getContentPane().add(mOldNameField);

		// New Name Label
		constraints.insets = new Insets(5, 10, 0, 0);
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(mNewNameLabel, constraints);
		getContentPane().add(mNewNameLabel);

		// New Name Field
		constraints.insets = new Insets(5, 5, 0, 10);
		constraints.gridx++;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(mNewNameField, constraints);
		getContentPane().add(mNewNameField);

		// Suffix Label
		constraints.insets = new Insets(5, 10, 0, 0);
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weightx = 0;
		constraints.anchor = GridBagConstraints.NORTHEAST;
		constraints.fill = GridBagConstraints.NONE;
		gridBag.setConstraints(mSuffixLabel, constraints);
		getContentPane().add(mSuffixLabel);

		// Suffix Field
		constraints.insets = new Insets(5, 5, 0, 10);
		constraints.gridx++;
		constraints.weightx = 1;
		constraints.anchor = GridBagConstraints.NORTHWEST;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(mSuffixField, constraints);
		getContentPane().add(mSuffixField);

		// Options Panel
		constraints.insets = new Insets(5, 5, 5, 5);
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weighty = 0;
		// gridwidth 2 lets the options grid span both columns in row 3; it stays 2 for the cancel
		// panel in row 4.
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.NORTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(optionsPanel, constraints);
		getContentPane().add(optionsPanel);

		// Button Panel
		constraints.insets = new Insets(5, 5, 5, 5);
		constraints.gridx = 0;
		constraints.gridy++;
		constraints.weighty = 0;
		constraints.gridwidth = 2;
		constraints.anchor = GridBagConstraints.SOUTH;
		constraints.fill = GridBagConstraints.HORIZONTAL;
		gridBag.setConstraints(buttonPanel, constraints);
		getContentPane().add(buttonPanel);

		// A fixed 400 by 300 pixel size is used instead of pack(), and it is set before
		// LEKSKit.center receives the dialog.
		setSize(400, 300);
		LEKSKit.center(this);
	}

	/**
	 * @return The action that the user performed.
	 */
	public int getAction() {
		// Read this after the modal show returns; it holds whatever the last button press or
		// window close stored.
		return mAction;
	}

	/**
	 * @return The new object name that the user entered.
	 */
	public String getNewName() {
		// Trimmed, so "  foo " becomes "foo"; a blank field yields "", though the rename button
		// cannot be enabled in that case.
		return mNewNameField.getText().trim();
	}

	/**
	 * @return The suffix text from the dialog.
	 */
	public String getSuffix() {
		// Returned as typed, in line with suffixChanged, which counts any character, spaces
		// included, as a suffix.
		return mSuffixField.getText();
	}

	/**
	 * Reset the text fields for another use.
	 */
	public void reset() {
		// Clearing a field that held text fires its listener, which disables its buttons; the
		// setters below then re-enable only the fields, since each touches its buttons only when
		// its field holds text.
		mNewNameField.setText("");
		mSuffixField.setText("");
		setRenameEnabled(true);
		setSuffixEnabled(true);
	}

	/*---------------*
	 * Internal      *
	 *---------------*/

	/**
	 * Called when the user changes the contents of the new name field.
	 */
	private void newNameChanged() {
		String newName = mNewNameField.getText().trim();
		// Uses the trimmed length, so a name made only of spaces keeps rename disabled: "  " trims
		// to "" and gives false.
		boolean newNameExists = newName.length() > 0;
		mRenameButton.setEnabled(newNameExists);
	}

	/**
	 * Called when the user changes the contents of the suffix field.
	 */
	private void suffixChanged() {
		// Not trimmed, so a single space enables both suffix buttons, whereas setSuffixEnabled
		// tests the trimmed text.
		boolean suffixExists = mSuffixField.getText().length() > 0;
		mSuffixButton.setEnabled(suffixExists);
		mSuffixAllButton.setEnabled(suffixExists);
	}

	/*---------------------------*
	 * Property Setters/Getters  *
	 *---------------------------*/

	/**
	 * Sets the name of the object being imported.
	 * 
	 * @param pObjectName
	 *            The object's name
	 */
	public void setObjectName(final String pObjectName) {
		// Only the new-name field is cleared here; the suffix field keeps its text until reset is
		// called, and clearing a non-empty name disables rename through newNameChanged.
		mOldNameField.setText(pObjectName);
		mNewNameField.setText("");
	}

	/**
	 * Determines if the rename parts of the dialog are enabled or not.
	 * 
	 * @param pRenameEnabled
	 *            Boolean flag for determining if rename enabled
	 */
	public void setRenameEnabled(boolean pRenameEnabled) {
		mNewNameField.setEnabled(pRenameEnabled);

		// With an empty field the rename button keeps the state newNameChanged gave it, which is
		// disabled, so passing true on an empty field cannot enable the button.
		if (mNewNameField.getText().trim().length() > 0) {
			mRenameButton.setEnabled(pRenameEnabled);
		}
	}

	/**
	 * Sets whether or not the suffix parts are enabled.
	 * 
	 * @param pSuffixEnabled
	 *            Boolean flag to set the suffix parts enabled or not.
	 */
	public void setSuffixEnabled(boolean pSuffixEnabled) {
		mSuffixField.setEnabled(pSuffixEnabled);

		// As with rename, the buttons follow the flag only when the trimmed suffix is non-empty;
		// otherwise they keep the state suffixChanged gave them.
		if (mSuffixField.getText().trim().length() > 0) {
			mSuffixButton.setEnabled(pSuffixEnabled);
			mSuffixAllButton.setEnabled(pSuffixEnabled);
		}
	}
}
