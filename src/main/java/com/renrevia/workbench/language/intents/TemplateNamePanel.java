/*
 * Builds the header panel of a template frame. It places the name, description, notes, domain and
 * enabled widgets inherited from the base panel on a grid bag, and adds a language combo box on
 * the domain row. Picking a language makes the owning frame refresh, which sets the frame's
 * template on its fields table again. The frame's getLanguage reads its language from this combo
 * box.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.LanguageComboBox;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.AbstractNamePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Provide a panel to edit the name, description, notes, domain and language of a Template.
 */
public class TemplateNamePanel extends AbstractNamePanel
{
    private static final int ALL_USERS_ID = 0;
    private static final String ALL_USERS_LABEL = "All Users";
    /**
     * Kept so the combo box listener can reach the owning frame's refresh.
     */
    private TemplateFrame mTemplateFrame;
    private LanguageComboBox mLanguageComboBox;
public TemplateNamePanel(TemplateFrame pTemplateFrame) throws Exception
{
    super(pTemplateFrame);

    mTemplateFrame = pTemplateFrame;
    mLanguageComboBox = new LanguageComboBox(false);
    // Each action event from the combo box sets the frame's current template on its fields table
    // again, so the table is rebuilt after the language changes.
    mLanguageComboBox.addActionListener(new ActionListener() {
        public void actionPerformed(ActionEvent pEvent)
        {
        	TemplateNamePanel.this.mTemplateFrame.refresh();
        }
    });
    WLabel languageLabel = new WLabel(Resources.get("LANGUAGE_LABEL") + ": ", JLabel.RIGHT);
    // Links the label to the combo box, so a mnemonic on the label moves focus to it.
    languageLabel.setLabelFor(mLanguageComboBox);

// Grid bag layout:
//  Banner          name label      name
//                  descrip label   description
//  Enabled         notes label     notes
//                  domain label    domain          language label  language
    
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    // Column 0 holds the banner over rows 0 and 1 and the enabled check box over rows 2 and 3,
    // both with gridheight 2.
    mConstraints.gridx = 0;
    mConstraints.gridy = 0;
    mConstraints.weightx = 0.0;
    mConstraints.gridheight = 2;
    mGridBag.setConstraints(mBanner, mConstraints);
    mBodyPanel.add(mBanner);
    
    mConstraints.gridwidth = 1;    
    mConstraints.gridheight = 2;
    mConstraints.gridx = 0;
    mConstraints.gridy = 2;
    // This 4-pixel top inset stays set until the label cells below replace it.
    mConstraints.insets = new Insets(4, 0, 0, 0);
    mConstraints.anchor = GridBagConstraints.NORTHEAST;
    mGridBag.setConstraints(mEnabledCB, mConstraints);
    mBodyPanel.add(mEnabledCB);

    // Resets gridheight to 1; without this the name label would span two rows like the banner.
    mConstraints.gridheight = 1;
    mConstraints.gridx++;
    mConstraints.gridy = 0;
    mConstraints.weightx = 0.0;
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.anchor = GridBagConstraints.NORTHEAST;
    mGridBag.setConstraints(mNameLabel, mConstraints);
    mBodyPanel.add(mNameLabel);

    mConstraints.gridx++;
    mConstraints.weightx = 1.0;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.fill = GridBagConstraints.HORIZONTAL;
    mGridBag.setConstraints(mNameField, mConstraints);
    mBodyPanel.add(mNameField);
    
    // Returns to column 1, because the gridx++ steps above left gridx at 2.
    mConstraints.gridx = 1;
    mConstraints.gridy++;
    mConstraints.weightx = 0.0;
    mConstraints.anchor = GridBagConstraints.NORTHEAST;
    mGridBag.setConstraints(mDescriptionLabel, mConstraints);
    mBodyPanel.add(mDescriptionLabel);

    // The description spans columns 2 to 4 and, with weighty 1.0, takes the spare vertical space.
    // Its minimum size keeps it at least 500 by 40 pixels.
    mConstraints.gridwidth = 3;
    mConstraints.gridx++;
    mConstraints.weightx = 1.0;
    mConstraints.weighty = 1.0;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.fill = GridBagConstraints.BOTH;
    JScrollPane descPane = new JScrollPane(mDescriptionArea);
    descPane.setMinimumSize(new Dimension(500, 40));
    mGridBag.setConstraints(descPane, mConstraints);
    mBodyPanel.add(descPane);
    
    // Cells after the description go back to spanning one column and one row.
    mConstraints.gridwidth = 1;
    mConstraints.gridheight = 1;
    mConstraints.gridx = 1;
    mConstraints.gridy++;
    mConstraints.weightx = 0.0;
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.anchor = GridBagConstraints.NORTHEAST;
    mGridBag.setConstraints(mNotesLabel, mConstraints);
    mBodyPanel.add(mNotesLabel);

    // The notes span the same three columns as the description but fill only horizontally.
    mConstraints.gridwidth = 3;
    mConstraints.gridx++;
    mConstraints.weightx = 1.0;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.fill = GridBagConstraints.HORIZONTAL;
    mGridBag.setConstraints(mNotesArea, mConstraints);
    mBodyPanel.add(mNotesArea);

    mConstraints.gridwidth = 1;
    mConstraints.gridx = 1;
    mConstraints.gridy++;
    mConstraints.weightx = 0.0;
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.anchor = GridBagConstraints.NORTHEAST;
    mGridBag.setConstraints(mDomainLabel, mConstraints);
    mBodyPanel.add(mDomainLabel);

    mConstraints.gridx++;
    // With fill NONE the domain combo box keeps its preferred width rather than stretching across
    // column 2.
    mConstraints.fill = GridBagConstraints.NONE;
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mGridBag.setConstraints(mDomainComboBox, mConstraints);
    mBodyPanel.add(mDomainComboBox);

    mConstraints.gridx++;
    mConstraints.weightx = 0.0;
    // The 10-pixel left inset separates the language label from the domain combo box.
    mConstraints.insets = new Insets(0, 10, 2, 0);
    mConstraints.anchor = GridBagConstraints.NORTHEAST;
    mGridBag.setConstraints(languageLabel, mConstraints);
    mBodyPanel.add(languageLabel);

    mConstraints.gridx++;
    // Column 4 takes the spare width, but with fill NONE the language combo box keeps its
    // preferred size.
    mConstraints.weightx = 1.0;
    mConstraints.insets = new Insets(0, 0, 2, 0);
    mConstraints.anchor = GridBagConstraints.NORTHWEST;
    mConstraints.fill = GridBagConstraints.NONE;
    mGridBag.setConstraints(mLanguageComboBox, mConstraints);
    mBodyPanel.add(mLanguageComboBox);
}
/**
 * Returns the current selection of the language combo box, which TemplateFrame.getLanguage passes
 * on.
 */
public Language getLanguage()
{
    return mLanguageComboBox.getLanguage();
}
public void setLanguage(Language pLanguage)
{
    mLanguageComboBox.setLanguage(pLanguage);
}
}
