/*
 * Lays out the inherited name-panel components for a subject map in a three-column grid: banner
 * above the enabled check box in column 0, labels in column 1, and the name field, description and
 * notes in column 2. One shared constraints object is changed between additions, so each setting
 * carries over to later components until reset.
 */
package com.renrevia.workbench.language.list;

import com.renrevia.userdata.domain.Domain;
import com.renrevia.workbench.language.AbstractNamePanel;
import com.renrevia.workbench.language.DomainDataObjectFrame;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JScrollPane;

/**
 * Name panel specific to subject maps.
 */
public class SubjectMapNamePanel extends AbstractNamePanel
{

    /**
     * Create an instance of the Subject Map Name Panel.
     *
     * @param pParentFrame the frame that wraps this panel.
     * @exception Exception if an unexpected error occurs.
     */
    public SubjectMapNamePanel( DomainDataObjectFrame pParentFrame )
    throws Exception
    {
        super( pParentFrame );

        // The banner spans rows 0 and 1 of column 0 with no horizontal weight, leaving spare width
        // to the field column.
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mConstraints.gridx = 0;
        mConstraints.gridy = 0;
        mConstraints.weightx = 0;
        mConstraints.gridheight = 2;
        mGridBag.setConstraints( mBanner, mConstraints );
        mBodyPanel.add( mBanner );

        mConstraints.gridwidth = 1;
        mConstraints.gridheight = 2;
        // gridheight 2 still holds, so the check box takes rows 2 and 3, just below the banner.
        mConstraints.gridy = 2;
        mConstraints.insets = new Insets( 4, 0, 0, 0 );
        mConstraints.anchor = GridBagConstraints.NORTHEAST;
        mGridBag.setConstraints( mEnabledCB, mConstraints );
        mBodyPanel.add( mEnabledCB );

        // Back to row 0 in the next column with gridheight 1, so the labels fill rows 0, 1 and 2.
        mConstraints.gridy = 0;
        mConstraints.gridx++;
        mConstraints.insets = new Insets( 0, 0, 0, 0 );
        mConstraints.anchor = GridBagConstraints.NORTHEAST;
        mConstraints.gridheight = 1;
        mGridBag.setConstraints( mNameLabel, mConstraints );
        mBodyPanel.add( mNameLabel );
        mConstraints.gridy ++;
        mGridBag.setConstraints( mDescriptionLabel, mConstraints );
        mBodyPanel.add( mDescriptionLabel );
        mConstraints.gridy ++;
        mGridBag.setConstraints( mNotesLabel, mConstraints );
        mBodyPanel.add( mNotesLabel );

        // Column 2 takes all horizontal weight; from the description row on, weighty 1.0 with BOTH
        // fill lets description and notes grow vertically.
        mConstraints.insets = new Insets( 0, 0, 2, 0 );
        mConstraints.weightx = 1.0;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mConstraints.gridx ++;
        mConstraints.gridy = 0;
        mGridBag.setConstraints( mNameField, mConstraints );
        mBodyPanel.add( mNameField );
        mConstraints.gridy ++;
        mConstraints.fill = GridBagConstraints.BOTH;
        mConstraints.weighty = 1.0;
        JScrollPane whatPane = new JScrollPane( mDescriptionArea );
        whatPane.setMinimumSize( new Dimension( 500, 40 ) );
        mGridBag.setConstraints( whatPane, mConstraints );
        mBodyPanel.add( whatPane );
        mConstraints.gridy ++;
        mGridBag.setConstraints( mNotesArea, mConstraints );
        mBodyPanel.add( mNotesArea );
    }

    /**
     * Always null, so no domain is attached to a subject map.
     */
    public Domain getDomain()
    {
        return null;
    }

}
