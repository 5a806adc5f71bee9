/*
 * Lays out the inherited name-panel widgets in the body panel as a three-column GridBag grid.
 * Column 0 holds the banner and the enabled checkbox. Column 1 holds the name, description, notes
 * and domain labels, and column 2 holds their matching inputs. One shared GridBagConstraints
 * object is reused, so each setting carries over to later components until it is changed.
 */
package com.renrevia.workbench.language.rule;

import com.renrevia.workbench.language.AbstractNamePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JScrollPane;

public class RuleNamePanel extends AbstractNamePanel {

    public RuleNamePanel(ActionFrame pParentFrame) throws Exception {
        super(pParentFrame);
        // The banner spans rows 0 and 1 with no horizontal weight, so the column does not widen.
        mConstraints.gridx = 0;
        mConstraints.gridy = 0;
        mConstraints.gridheight = 2;
        mConstraints.weightx = 0;
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mGridBag.setConstraints(mBanner, mConstraints);
        mBodyPanel.add(mBanner);

        // The checkbox sits in row 2 with a 20-pixel top inset, pushing it below the banner.
        mConstraints.gridwidth = 1;
        mConstraints.gridheight = 1;
        mConstraints.gridy = 2;
        mConstraints.insets = new Insets(20, 0, 0, 0);
        mConstraints.anchor = GridBagConstraints.NORTHEAST;
        mGridBag.setConstraints(mEnabledCB, mConstraints);
        mBodyPanel.add(mEnabledCB);

        mConstraints.gridheight = 1;

        // The labels fill rows 0 to 3 of column 1, right-aligned, with the checkbox inset cleared.
        mConstraints.gridx = 1;
        mConstraints.gridy = 0;
        mConstraints.insets = new Insets(0, 0, 0, 0);
        mConstraints.anchor = GridBagConstraints.NORTHEAST;
        mGridBag.setConstraints(mNameLabel, mConstraints);
        mBodyPanel.add(mNameLabel);

        mConstraints.gridy++;
        mGridBag.setConstraints(mDescriptionLabel, mConstraints);
        mBodyPanel.add(mDescriptionLabel);

        mConstraints.gridy++;
        mGridBag.setConstraints(mNotesLabel, mConstraints);
        mBodyPanel.add(mNotesLabel);

        mConstraints.gridy++;
        mGridBag.setConstraints(mDomainLabel, mConstraints);
        mBodyPanel.add(mDomainLabel);

        // Column 2 takes all extra width and its inputs stretch across it. The 2-pixel bottom
        // inset spaces the rows.
        mConstraints.gridx = 2;
        mConstraints.gridy = 0;
        mConstraints.weightx = 1;
        mConstraints.insets = new Insets(0, 0, 2, 0);
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mGridBag.setConstraints(mNameField, mConstraints);
        mBodyPanel.add(mNameField);

        mConstraints.gridy++;
        mConstraints.fill = GridBagConstraints.BOTH;
        // Only the description row gets vertical weight, so it absorbs any extra height. The
        // 500x33 sizes set its starting size.
        mConstraints.weighty = 1.0;
        JScrollPane descPane = new JScrollPane(mDescriptionArea);
        descPane.setMinimumSize(new Dimension(500, 33));
        descPane.setPreferredSize(new Dimension(500, 33));
        mGridBag.setConstraints(descPane, mConstraints);
        mBodyPanel.add(descPane);

        mConstraints.gridy++;
        // Weight is reset so the notes and domain rows keep their own heights.
        mConstraints.weighty = 0.0;
        mConstraints.fill = GridBagConstraints.BOTH;
        JScrollPane notesPane = new JScrollPane(mNotesArea);
        notesPane.setMinimumSize(new Dimension(500, 33));
        notesPane.setPreferredSize(new Dimension(500, 33));
        mGridBag.setConstraints(notesPane, mConstraints);
        mBodyPanel.add(notesPane);

        mConstraints.gridy++;
        mConstraints.insets = new Insets(0, 0, 2, 0);
        // The domain combo box keeps its preferred size and is left-aligned instead of stretched.
        mConstraints.fill = GridBagConstraints.NONE;

        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mGridBag.setConstraints(mDomainComboBox, mConstraints);
        mBodyPanel.add(mDomainComboBox);
    }
}
