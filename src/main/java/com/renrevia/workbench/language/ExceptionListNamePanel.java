/*
 * Builds the naming panel for exception lists, where a list is named after a language rather than
 * by free text. A list without a name gets a language selection panel. That panel offers enabled
 * languages whose base code is in a fixed set and whose label no existing stem exception list
 * already uses. A list with a name shows that name in the read-only name field instead. setName
 * switches between these two modes, and getName and getDomain read from whichever control is
 * currently visible.
 */
package com.renrevia.workbench.language;

import com.renrevia.nlp.util.ExclusionList;
import com.renrevia.userdata.domain.Domain;
import com.renrevia.util.i18n.Language;
import com.renrevia.workbench.Kit;
import com.renrevia.workbench.gui.LanguageSelectionPanel;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.JScrollPane;

public class ExceptionListNamePanel extends AbstractNamePanel {

   /**
    * @return the list of language names that are to be included for making a selection in the 
    *         Language Selection Panel in the Exception List Name Panel
    */
   static List<String> getIncludeList() {
      // Holds the names of every existing stem exception list, so a language whose label matches
      // one of them is not offered again.
      List<String> langExcludeList = new ArrayList<String>();
      try {
         @SuppressWarnings("unchecked")
         List<ExclusionList> objectList = (List<ExclusionList>) DictionaryUtilities.getAllObjectsOfType("EXCEPTION_LIST/STEM");
         if (objectList != null) {
            for (Iterator<ExclusionList> i = objectList.iterator(); i.hasNext();) {
               ExclusionList exceptionList = i.next();
               langExcludeList.add(exceptionList.getName());
            }
         }
      } catch (Exception ex) {
         // A failed lookup is reported but not rethrown, leaving the exclusion list empty or
         // partial, so languages that already have a list may still be offered.
         Kit.handleProgramException(ex);
      }
      
      // Only enabled languages whose base code appears in this fixed set are candidates for an
      // exception list.
      List<String> stemmedLanguageNameList = new ArrayList<String>();
      stemmedLanguageNameList.add("ar");
      stemmedLanguageNameList.add("cs");
      stemmedLanguageNameList.add("de");
      stemmedLanguageNameList.add("en");
      stemmedLanguageNameList.add("es");
      stemmedLanguageNameList.add("fr");
      stemmedLanguageNameList.add("he");
      stemmedLanguageNameList.add("it");
      stemmedLanguageNameList.add("ja");
      stemmedLanguageNameList.add("ko");
      stemmedLanguageNameList.add("nl");
      stemmedLanguageNameList.add("pl");
      stemmedLanguageNameList.add("pt");
      stemmedLanguageNameList.add("ru");
      stemmedLanguageNameList.add("sk");
      stemmedLanguageNameList.add("sv");
      stemmedLanguageNameList.add("tr");
      stemmedLanguageNameList.add("uk");
      stemmedLanguageNameList.add("zh-CHS");
      stemmedLanguageNameList.add("zh-CHT");
      
      // The TreeSet returns labels in sorted order and collapses duplicate labels coming from
      // different enabled languages.
      Set<String> langIncludeSet = new TreeSet<String>();
      List<Language> enabledLanguages = Language.getEnabledLanguages();
      if (enabledLanguages != null) {
         for (Iterator<Language> it = enabledLanguages.iterator(); it.hasNext();) {
            Language language     = it.next();
            String   baseName     = language.getBase();
            // Candidates are matched on the base code but excluded and returned by label. For
            // example, an enabled language with base "de" is offered under its label unless that
            // label already names a stem exception list.
            if (stemmedLanguageNameList.contains(baseName)) {
               String   langLabel    = language.getLabel();
               if (!langExcludeList.contains(langLabel)) {
                  langIncludeSet.add(language.getLabel());
               }
            }
         }
      }
      
      return new ArrayList<String>(langIncludeSet);
   }
   
   /**
    * @return a new LanguageSelectionPanel configured for the ExceptionList name panel
    */
   static LanguageSelectionPanel getNewExceptionListLanguageSelectionPanel() {
      // The include list is computed once, when the panel is created, so a list created later only
      // drops out of panels built afterwards.
      return new LanguageSelectionPanel(null, 
                                        "NOTE: Exception Lists are not supported for all languages!", 
                                        getIncludeList(), 
                                        false);
   }

   /**
    * Initialized after the superclass constructor returns and before the constructor body below
    * runs.
    */
   private LanguageSelectionPanel mLanguageSelectionPanel = getNewExceptionListLanguageSelectionPanel();

   public ExceptionListNamePanel(DomainDataObjectFrame pParentFrame) throws Exception {
      super(pParentFrame);
      // The name field starts hidden and disabled; setName shows it only once the list has a
      // non-blank name.
      mNameField.setEnabled(   false);
      mNameField.setVisible(   false);
      
      // Column 0 holds the banner across rows 0 to 1 and the enabled checkbox across rows 2 to 3,
      // anchored top right.
      mConstraints.anchor        = GridBagConstraints.NORTHWEST;
      mConstraints.gridx         = 0;
      mConstraints.gridy         = 0;
      mConstraints.weightx       = 0;
      mConstraints.gridheight    = 2;
      mGridBag.setConstraints(mBanner, mConstraints);
      mBodyPanel.add(mBanner);

      mConstraints.gridwidth  = 1;
      mConstraints.gridheight = 2;
      mConstraints.gridy      = 2;
      mConstraints.insets     = new Insets (4, 0, 0, 0);
      mConstraints.anchor     = GridBagConstraints.NORTHEAST;
      mGridBag.setConstraints(mEnabledCB, mConstraints);
      mBodyPanel.add(mEnabledCB);
      
      // name, description, and notes

      mConstraints.gridy         = 0;
      // Column 1 holds the name, description and notes labels in rows 0 to 2.
      mConstraints.gridx ++;
      mConstraints.insets        = new Insets (0, 0, 0, 0);
      mConstraints.anchor        = GridBagConstraints.EAST;
      mConstraints.gridheight    = 1;
      mGridBag.setConstraints(   mNameLabel, mConstraints);
      mBodyPanel.add(            mNameLabel);
      
      mConstraints.gridy++;
      mGridBag.setConstraints(   mDescriptionLabel, mConstraints);
      mBodyPanel.add(            mDescriptionLabel);

      mConstraints.gridy++;
      mGridBag.setConstraints(   mNotesLabel, mConstraints);
      mBodyPanel.add(            mNotesLabel);
      
      mConstraints.insets     = new Insets (0, 0, 2, 0);
      
      mConstraints.weightx        = 1;
      mConstraints.fill           = GridBagConstraints.HORIZONTAL;
      mConstraints.gridx ++;
      mConstraints.gridy          = 0;
      // The name field and the language panel share the cell at column 2, row 0, and setName keeps
      // only one of them visible at a time.
      mGridBag.setConstraints(   mNameField, mConstraints);
      mBodyPanel.add(mNameField);
      mGridBag.setConstraints(   mLanguageSelectionPanel, mConstraints);
      mBodyPanel.add(mLanguageSelectionPanel);
      
      mConstraints.gridy ++;
      mConstraints.fill   = GridBagConstraints.BOTH;
      // A vertical weight of 1 lets the description and notes areas absorb the extra height when
      // the panel grows.
      mConstraints.weighty        = 1;

      JScrollPane descPane        = new JScrollPane(mDescriptionArea);
      descPane.setMinimumSize(new Dimension(500, 33));
      descPane.setPreferredSize(new Dimension(500, 33));
      mGridBag.setConstraints(descPane, mConstraints);
      mBodyPanel.add(descPane);
      
      JScrollPane notesPane       = new JScrollPane(mNotesArea);
      notesPane.setMinimumSize(new Dimension(500, 33));
      notesPane.setPreferredSize(new Dimension(500, 33));
      mConstraints.gridy ++;
      mGridBag.setConstraints(notesPane, mConstraints);
      mBodyPanel.add(notesPane);

   }

   @Override
   public String getName() {
      String name = "";
      // The visible control decides the source: the stored name if the field shows, otherwise the
      // selected language's label, otherwise an empty string.
      if (mNameField != null && mNameField.isVisible()) {
         name = mNameField.getText().trim();
      } else if (mLanguageSelectionPanel != null && mLanguageSelectionPanel.isVisible()) {
         Language selectedLanguage = mLanguageSelectionPanel.getSelectedLanguage();
         if (selectedLanguage != null) {
            name = selectedLanguage.getLabel();
         }
      }
      return name;
   } 

   @Override
   public void setName(String pName) {
      // A null, empty or whitespace-only name puts the panel into new-list mode with the language
      // chooser shown.
      final boolean listHasName = (pName != null && pName.trim().length() > 0);
      final String name  = listHasName ? pName.trim() : "";
      // For example, "  fr " gives the name "fr" and the title "fr", while null gives "New "
      // followed by the display title of the frame's type.
      final String title = listHasName ? name : "New " + DisplayTypes.getTitle(mParentFrame.getType());

      mLanguageSelectionPanel.setVisible(!listHasName);
      mNameField.setVisible(listHasName);
      mNameField.setText(name);
      mParentFrame.setTitle(title);
   }

   @Override
   public Domain getDomain() {
      // The domain follows the current name, so for a new list it tracks the language selection
      // and gets an empty name when none is chosen.
      return DictionaryUtilities.assureDomain(getName());
   }

}
