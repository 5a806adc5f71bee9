/*
 * Lays out the hierarchy's name, description, notes, enabled flag and domain fields, which it
 * inherits, on a GridBag, and adds a language selector. Any action from the selector calls the
 * frame's refresh. getLanguage gives the language that the hierarchy intents table reads when
 * building its rows and names. Every component is placed through one shared constraints object
 * that is changed step by step, so each block inherits the settings left by the blocks before it.
 */
package com.renrevia.workbench.language.intents;

import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.Resources;
import com.renrevia.workbench.gui.LanguageSelectionPanel;
import com.renrevia.workbench.gui.WLabel;
import com.renrevia.workbench.language.AbstractNamePanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

public class HierarchyNamePanel extends AbstractNamePanel
{
    private HierarchyFrame mHierarchyFrame;
    private LanguageSelectionPanel mLanguageSelectionPanel;
    private Language mLanguage;

    public HierarchyNamePanel(HierarchyFrame pHierarchyFrame)
        throws Exception {
        // The superclass must run first, because the grid bag, constraints, body panel and field
        // components used below are inherited from it.
        super(pHierarchyFrame);
        
        mHierarchyFrame = pHierarchyFrame;

        mLanguageSelectionPanel = new LanguageSelectionPanel(null);
        mLanguageSelectionPanel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent pEvent) {
                mHierarchyFrame.refresh();
            }
        });

        WLabel languageLabel = new WLabel(Resources.get("LANGUAGE_LABEL") + ": ", SwingConstants.RIGHT);
        languageLabel.setLabelFor(mLanguageSelectionPanel);

        // BANNER: (0, 0)
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mConstraints.gridx = 0;
        mConstraints.gridy = 0;
        mConstraints.weightx = 0;
        mConstraints.gridheight = 2;
        mGridBag.setConstraints(mBanner, mConstraints);
        mBodyPanel.add(mBanner);

        // ENABLED CHECK BOX: (0, 2)
        mConstraints.gridwidth = 1;
        mConstraints.gridheight = 2;
        mConstraints.gridy = 2;
        mConstraints.insets = new Insets(4, 0, 0, 0);
        mConstraints.anchor = GridBagConstraints.NORTHEAST;
        mGridBag.setConstraints(mEnabledCB, mConstraints);
        mBodyPanel.add(mEnabledCB);

        // NAME LABEL: (1, 0)
        mConstraints.gridx++;
        mConstraints.gridy = 0;
        mConstraints.insets = new Insets(0, 0, 0, 0);
        mConstraints.anchor = GridBagConstraints.NORTHEAST;
        mConstraints.gridheight = 1;
        mGridBag.setConstraints(mNameLabel, mConstraints);
        mBodyPanel.add(mNameLabel);

        // DESCRIPTION LABEL: (1, 1)
        mConstraints.gridy++;
        mGridBag.setConstraints(mDescriptionLabel, mConstraints);
        mBodyPanel.add(mDescriptionLabel);

        // The notes label goes at (1, 2), which pushes the domain label to row 3.
        mConstraints.gridy++;
        mGridBag.setConstraints(mNotesLabel, mConstraints);
        mBodyPanel.add(mNotesLabel);

        // DOMAIN LABEL: (1, 3)
        mConstraints.gridy++;
        mGridBag.setConstraints(mDomainLabel, mConstraints);
        mBodyPanel.add(mDomainLabel);

        // NAME PANEL: (2, 0)
        mConstraints.gridwidth = 3;
        mConstraints.insets = new Insets(0, 0, 2, 0);
        mConstraints.weightx = 1;
        mConstraints.fill = GridBagConstraints.HORIZONTAL;
        mConstraints.gridx++;
        mConstraints.gridy = 0;
        mGridBag.setConstraints(mNameField, mConstraints);
        mBodyPanel.add(mNameField);

        // TEXT AREAS
        JScrollPane scrollpane = new JScrollPane(mDescriptionArea);
        scrollpane.setMinimumSize(new Dimension(500, 33));
        scrollpane.setPreferredSize(new Dimension(500, 33));
        mConstraints.gridy++;
        mConstraints.fill = GridBagConstraints.BOTH;
        mConstraints.weighty = 1;
        mGridBag.setConstraints(scrollpane, mConstraints);
        mBodyPanel.add(scrollpane);

        scrollpane = new JScrollPane(mNotesArea);
        scrollpane.setMinimumSize(new Dimension(500, 33));
        scrollpane.setPreferredSize(new Dimension(500, 33));
        mConstraints.gridy++;
        mGridBag.setConstraints(scrollpane, mConstraints);
        mBodyPanel.add(scrollpane);

        // DOMAIN COMBO BOX: (2, 3)
        mConstraints.gridwidth = 1;
        mConstraints.gridy++;
        mConstraints.insets = new Insets(0, 0, 0, 0);
        mConstraints.fill = GridBagConstraints.NONE;
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mGridBag.setConstraints(mDomainComboBox, mConstraints);
        mBodyPanel.add(mDomainComboBox);

        // LANGUAGE LABEL: (3, 3)
        mConstraints.gridx++;
        mConstraints.insets = new Insets(0, 0, 0, 0);
        mConstraints.anchor = GridBagConstraints.EAST;
        mConstraints.gridheight = 1;
        mGridBag.setConstraints(languageLabel, mConstraints);
        mBodyPanel.add(languageLabel);

        // LANGUAGE SELECTION PANEL: (4, 3)
        mConstraints.gridx++;
        mConstraints.insets = new Insets(0, 0, 0, 0);
        mConstraints.fill = GridBagConstraints.NONE;
        mConstraints.anchor = GridBagConstraints.NORTHWEST;
        mGridBag.setConstraints(mLanguageSelectionPanel, mConstraints);
        mBodyPanel.add(mLanguageSelectionPanel);
    }
    
    /**
     * Never returns null: with no selection it falls back to Kit.DEFAULT_LANG.
     */
    public Language getLanguage() {
        Language language = mLanguageSelectionPanel.getSelectedLanguage();
        return (language != null) ? language : Kit.DEFAULT_LANG;
    }
    
    public void setLanguage(Language language) {
        mLanguageSelectionPanel.setSelectedLanguage(language);
    }

    /**
     * Unlike getLanguage this has no default-language fallback; it returns "Unknown" when no
     * language is selected or its label is null.
     */
    public String getLanguageLabel() {
        Language language = mLanguageSelectionPanel.getSelectedLanguage();
        String selectedItem = (language != null) ? language.getLabel() : null;
        return (selectedItem != null) ? selectedItem : "Unknown";
    }

}
