/*
 * Adds rename checks to the frame's shared name panel and lays out its banner, labels, name field,
 * notes area, domain box and enabled checkbox. When the name field loses focus, a name that is not
 * alphanumeric only triggers a warning. A name that differs from the frame title is checked
 * against the hierarchies that reference the Intent, then either becomes the frame title or is
 * reverted.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.dictionary.intents.Intent;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.language.AbstractNamePanel;
import com.renrevia.workbench.util.StringKit;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Set;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Defines the Name Panel that appears at the top of the <tt>IntentFrame</tt>.
 */
public class IntentNamePanel extends AbstractNamePanel
{
	/**
	 * NamePanel for top of intentFrame to set name, notes, domain and enable state
	 * @param pParentFrame The Frame where the NamePanel resides.
	 */
	public IntentNamePanel(IntentFrame pParentFrame)
		throws Exception
	{
		super(pParentFrame);
		
		mNameField.addFocusListener(new FocusListener()
		{
			public void focusGained(FocusEvent e)
			{
			}
			
			public void focusLost(FocusEvent e)
			{
				String nameText = mNameField.getText().trim();
				// An invalid name only shows a warning; the typed text stays and the title is not
				// changed.
				if(!StringKit.isStringAlphanumeric(nameText))
				{
					String []args = {"Intent"};
					JOptionPane.showMessageDialog(
						mParentFrame, 
						Resources.get("INVALID_NAME_OPTIONPANE_MESSAGE", args),
						Resources.get("INVALID_NAME_OPTIONPANE_TITLE", args),
						JOptionPane.WARNING_MESSAGE);
				}
				else if(!mParentFrame.getTitle().equals(nameText))
				{
					boolean rename = true;
					IntentFrame intentFrame = (IntentFrame)mParentFrame;
					Intent intent = intentFrame.getIntent();
					// check if this rename will invalidate any references
					Set hierarchySet =
						IntentFrame.getHierarchiesForIntent(
							intent.getName());
					if(hierarchySet != null)
					{
						String msg = Resources.get(
							"INTENT_RENAME_WARNING",
							new String[] {
                intent.getName(),
								hierarchySet.toString() });
						
						int renameIntent = JOptionPane.showConfirmDialog(
							intentFrame,
							msg,
							Resources.get("INTENT_RENAME_WARNING_TITLE"),
							JOptionPane.YES_NO_OPTION,
							JOptionPane.WARNING_MESSAGE);
						if(renameIntent != JOptionPane.YES_OPTION)
							rename = false;
					}
					// An empty name or a declined warning restores the stored name. Otherwise only
					// the frame title changes; this listener does not rename the Intent itself.
					if(nameText.equals("") || !rename)
						mNameField.setText(intent.getName());
					else
						mParentFrame.setTitle(nameText);
				}
			}});
			
		
		//layout panel components
		mConstraints.anchor = GridBagConstraints.NORTHWEST;			
		mConstraints.gridy = 0;
		mConstraints.gridx = 0;
		mConstraints.weightx = 0;
		// The banner spans rows 0 and 1 of column 0, and the label column sits to its right.
		mConstraints.gridheight 	= 2;
		mGridBag.setConstraints(mBanner, mConstraints);	
		mBodyPanel.add(mBanner);

		mConstraints.gridheight = 1;				
		mConstraints.gridx++;
		mConstraints.insets = new Insets(0,0,0,0);			
		mConstraints.anchor = GridBagConstraints.NORTHEAST;
		mGridBag.setConstraints(mNameLabel, mConstraints);
		mBodyPanel.add(mNameLabel);
		
		mConstraints.gridy++;
		mGridBag.setConstraints(mNotesLabel, mConstraints);
		mBodyPanel.add(mNotesLabel);
		
		mConstraints.gridy++;
		mGridBag.setConstraints(mDomainLabel, mConstraints);
		mBodyPanel.add(mDomainLabel);		

		mConstraints.gridwidth = 1;
		mConstraints.gridheight = 1;
		mConstraints.gridx = 0;
		// The enabled checkbox goes in column 0, row 2, directly under the banner.
		mConstraints.gridy = 2;
		mConstraints.insets = new Insets(0,0,5,0);
		mConstraints.anchor = GridBagConstraints.NORTHEAST;
		mGridBag.setConstraints(mEnabledCB, mConstraints);
		mBodyPanel.add(mEnabledCB);

		mConstraints.gridwidth = 3;				
		mConstraints.gridheight = 1;
		mConstraints.insets = new Insets(0,0,2,0);
		mConstraints.weightx = 1.0;
		mConstraints.fill = GridBagConstraints.HORIZONTAL;			
		// Fields start at column 2, and with weightx 1 and HORIZONTAL fill they take the remaining
		// width.
		mConstraints.gridx = 2;
		mConstraints.gridy = 0;
		mGridBag.setConstraints(mNameField, mConstraints);
        mBodyPanel.add(mNameField);

    JScrollPane notesPane = new JScrollPane(mNotesArea);
    // Fixed at 500 by 33 like the description area of the language tabs, so the notes row keeps a
    // constant height.
    notesPane.setMinimumSize(new Dimension(500, 33));
    notesPane.setPreferredSize(new Dimension(500, 33));
		mConstraints.gridy++;
		mGridBag.setConstraints(notesPane, mConstraints);
        mBodyPanel.add(notesPane);

		mConstraints.gridwidth = 1;						
		mConstraints.gridy++;
		mConstraints.insets = new Insets(0,0,0,0);		
		// The domain box spans one column with no fill, so it keeps its natural size.
		mConstraints.fill = GridBagConstraints.NONE;
		mConstraints.anchor = GridBagConstraints.NORTHWEST;
		mGridBag.setConstraints(mDomainComboBox, mConstraints);	
		mBodyPanel.add(mDomainComboBox);		
	}
}
