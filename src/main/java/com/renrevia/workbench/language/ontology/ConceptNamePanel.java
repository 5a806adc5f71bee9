/*
 * Lays out a concept's name, domain, description and notes fields, all inherited from
 * AbstractNamePanel, on a grid bag, and checks the name whenever it changes. Every widget reuses
 * the one shared mConstraints object, so each setting carries over to later widgets until it is
 * reset, and the order of the steps matters. nameChanged copies a valid name into the parent
 * frame's title or shows a warning, and defers the check itself to OntologyKit through
 * isNameValid.
 */
package com.renrevia.workbench.language.ontology;

import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.AbstractNamePanel;
import com.renrevia.workbench.language.DisplayTypes;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Panel for concept name information.
 */
public class ConceptNamePanel
extends AbstractNamePanel {
	/**
	 * Constructor.
	 * @param pParentFrame parent frame
	 */
	public ConceptNamePanel(ConceptFrame pParentFrame)
	throws Exception {
		super(pParentFrame, true);

		mConstraints.gridx = 0;
		mConstraints.gridy = 0;
		mConstraints.gridheight = 2;
		mConstraints.weightx = 0;
		mConstraints.anchor = GridBagConstraints.NORTHWEST;

		mGridBag.setConstraints(mBanner, mConstraints);
		mBodyPanel.add(mBanner);

		// The banner spans rows 0 and 1 in column 0, so the enabled check box below it starts at
		// row 2.
		mConstraints.gridwidth = 1;
		mConstraints.gridheight = 1;

		// Enabled check box
		mConstraints.gridy = 2;
		mConstraints.insets = new Insets(20, 0, 0, 0);
		mConstraints.anchor = GridBagConstraints.NORTHEAST;
		mGridBag.setConstraints(mEnabledCB, mConstraints);

		mBodyPanel.add(mEnabledCB);

		mConstraints.gridheight = 1;
		mConstraints.gridx = 1;

		// The insets are reset here because the check box's 20-pixel top inset would otherwise
		// carry over to every label.
		mConstraints.gridy = 0;
		mConstraints.insets = new Insets(0, 0, 0, 0);
		mConstraints.anchor = GridBagConstraints.NORTHEAST;

		mGridBag.setConstraints(mNameLabel, mConstraints);
		mBodyPanel.add(mNameLabel);

		mConstraints.gridy++;
		mGridBag.setConstraints(mDescriptionLabel, mConstraints);
		mBodyPanel.add(mDescriptionLabel);

		mConstraints.gridy++;
		mConstraints.anchor = GridBagConstraints.NORTHEAST;
		mGridBag.setConstraints(mNotesLabel, mConstraints);
		mBodyPanel.add(mNotesLabel);

		mConstraints.gridx = 2;
		mConstraints.gridy = 0;
		mConstraints.weightx = 1;
		mConstraints.insets = new Insets(0, 0, 2, 0);
		mConstraints.anchor = GridBagConstraints.WEST;
		mConstraints.fill = GridBagConstraints.HORIZONTAL;
		mGridBag.setConstraints(mNameField, mConstraints);
		mBodyPanel.add(mNameField);

		mConstraints.gridx++;

		// weightx goes back to 0 so that only the name field in column 2 takes extra width.
		mConstraints.weightx = 0;
		mConstraints.insets = new Insets(0, 20, 2, 0);
		mConstraints.anchor = GridBagConstraints.EAST;
		mConstraints.fill = GridBagConstraints.NONE;
		mGridBag.setConstraints(mDomainLabel, mConstraints);
		mBodyPanel.add(mDomainLabel);

		mConstraints.gridx++;
		mConstraints.insets = new Insets(0, 0, 2, 0);
		mConstraints.fill = GridBagConstraints.NONE;
		mConstraints.anchor = GridBagConstraints.EAST;
		mGridBag.setConstraints(mDomainComboBox, mConstraints);
		mBodyPanel.add(mDomainComboBox);

		// The description pane sits on row 1 beside its label and spans columns 2 to 4, under the
		// name field, domain label and combo box.
		mConstraints.gridx = 2;
		mConstraints.gridy++;
		mConstraints.gridwidth = 3;
		mConstraints.anchor = GridBagConstraints.WEST;
		mConstraints.fill = GridBagConstraints.BOTH;
		mConstraints.weightx = 1;
		mConstraints.weighty = 1;

		JScrollPane descPane = new JScrollPane(mDescriptionArea);

		descPane.setMinimumSize(new Dimension(500, 40));
		mGridBag.setConstraints(descPane, mConstraints);
		mBodyPanel.add(descPane);

		mConstraints.gridy++;
		// weighty drops to 0 so that extra height goes to the description pane while the notes
		// pane, on row 2, keeps its 40-pixel height.
		mConstraints.weighty = 0;

		JScrollPane notesPane = new JScrollPane(mNotesArea);

		notesPane.setMinimumSize(new Dimension(500, 40));
		notesPane.setPreferredSize(new Dimension(500, 40));
		mGridBag.setConstraints(notesPane, mConstraints);
		mBodyPanel.add(notesPane);
	}

	/**
	 * Whenever the concept name changes, update the parent frame's title
	 * if the name is valid, otherwise warn the user.
	 */
	protected void nameChanged() {
		String nameText = mNameField.getText().trim();

		// A name that is empty after trimming changes neither the title nor shows a warning.
		if (nameText.length() > 0) {
			if (isNameValid(nameText)) {
				mParentFrame.setTitle(nameText);
			} else {
				String[] args =
					new String[] { DisplayTypes.getTitle(mParentFrame.getType()) };

				JOptionPane.showMessageDialog(mParentFrame, 
					Resources.get("CONCEPT_INVALID_NAME_MSG", args),
					Resources.get("INVALID_NAME_OPTIONPANE_TITLE", args),
					JOptionPane.WARNING_MESSAGE);
			}
		}
	}

	/**
	 * Check the validity of the concept's name
	 * @param pName the concept name
	 * @return true if valid, false otherwise
	 */
	public boolean isNameValid(String pName) {
		return OntologyKit.isConceptNameValid(pName);
	}
}
