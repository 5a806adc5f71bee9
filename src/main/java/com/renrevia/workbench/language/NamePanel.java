/*
 * Places the editing widgets inherited from AbstractNamePanel into a three-column GridBag layout.
 * Column 0 holds the banner (rows 0 to 1) and the enabled checkbox (rows 2 to 3). Column 1 holds
 * the four labels and column 2 holds the matching editors, one per row from 0 to 3. A single
 * constraints object is changed between adds, and GridBagLayout copies it at each setConstraints
 * call. As a result, each setting carries over to later widgets until it is changed, so the order
 * of the steps matters.
 */
package com.renrevia.workbench.language;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JScrollPane;

public class NamePanel extends AbstractNamePanel
{
   public NamePanel(DomainDataObjectFrame pParentFrame) throws Exception
   {
      this(pParentFrame,false);
   }
   
   public NamePanel(DomainDataObjectFrame pParentFrame, boolean pConceptDomains) throws Exception
   {
   	super(pParentFrame,pConceptDomains);
      // A gridheight of 2 lets the banner span rows 0 and 1 next to the name and description.
      mConstraints.anchor = GridBagConstraints.NORTHWEST;
      mConstraints.gridx = 0;
      mConstraints.gridy = 0;
      mConstraints.weightx = 0.0d;
      mConstraints.gridheight = 2;
      mGridBag.setConstraints(mBanner,mConstraints);
      mBodyPanel.add(mBanner);
      
      mConstraints.gridwidth = 1;
      mConstraints.gridheight = 2;
      mConstraints.gridy = 2;
      mConstraints.insets = new Insets(4,0,0,0);
      mConstraints.anchor = GridBagConstraints.NORTHEAST;
      mGridBag.setConstraints(mEnabledCB,mConstraints);
      mBodyPanel.add(mEnabledCB);
      
      // Moving to column 1 and back to row 0 starts the labels, each of which is one row tall.
      mConstraints.gridy = 0;
      mConstraints.gridx++;
      mConstraints.insets = new Insets(0,0,0,0);
      mConstraints.anchor = GridBagConstraints.NORTHEAST;
      mConstraints.gridheight = 1;
      mGridBag.setConstraints(mNameLabel,mConstraints);
      mBodyPanel.add(mNameLabel);
      
      mConstraints.gridy++;
      mGridBag.setConstraints(mDescriptionLabel,mConstraints);
      mBodyPanel.add(mDescriptionLabel);
      
      mConstraints.gridy++;
      mGridBag.setConstraints(mNotesLabel,mConstraints);
      mBodyPanel.add(mNotesLabel);
      
      mConstraints.gridy++;
      mGridBag.setConstraints(mDomainLabel,mConstraints);
      mBodyPanel.add(mDomainLabel);
      
      // A weightx of 1 gives column 2 all the spare width, so the fields stretch while the labels
      // keep their size.
      mConstraints.insets = new Insets(0,0,2,0);
      mConstraints.weightx = 1.0d;
      mConstraints.fill = GridBagConstraints.HORIZONTAL;
      mConstraints.gridx++;
      mConstraints.gridy = 0;
      mGridBag.setConstraints(mNameField,mConstraints);
      mBodyPanel.add(mNameField);
      
      mConstraints.gridy++;
      // BOTH and a weighty of 1 carry over to the notes pane as well, so the description and notes
      // share the extra height.
      mConstraints.fill = GridBagConstraints.BOTH;
      mConstraints.weighty = 1.0d;
      JScrollPane descPane = new JScrollPane(mDescriptionArea);
      // The minimum size stops the description from collapsing when the frame is made small.
      descPane.setMinimumSize(new Dimension(500, 40));
      
      mGridBag.setConstraints(descPane,mConstraints);
      mBodyPanel.add(descPane);
      
      
      JScrollPane notesPane = new JScrollPane(mNotesArea);
      notesPane.setMinimumSize(new Dimension(500, 33));
      notesPane.setPreferredSize(new Dimension(500, 33));            
                                      
      mConstraints.gridy++;
      mGridBag.setConstraints(notesPane,mConstraints);
      mBodyPanel.add(notesPane);
      
      mConstraints.gridy++;
      mConstraints.insets = new Insets(0,0,0,0);
      // With fill NONE the domain combo keeps its preferred size, anchored at the top left of its
      // cell.
      mConstraints.fill = GridBagConstraints.NONE;
      mConstraints.anchor = GridBagConstraints.NORTHWEST;
      mGridBag.setConstraints(mDomainComboBox,mConstraints);
      mBodyPanel.add(mDomainComboBox);    
   }
      
   /**
    * Colors only the text of the name field; the label is left unchanged.
    */
   public void setNameColor(Color pColor)
   {
      mNameField.setForeground(pColor);
   }
}
