/*
 * Builds the name area of a spell-check list editor, where a list's name is a language label.
 * getIncludeList offers only enabled languages whose base is one of eight fixed values and that
 * have no list yet. The constructor places a language selector in the same grid cell as a hidden
 * name field. setName decides which of the two is visible: a non-empty name shows the field, and
 * an empty one shows the selector. getName reads whichever is visible, and getLanguage and
 * getDomain both derive their result from that string.
 */
package com.renrevia.workbench.language;

import com.renrevia.spellcheck.SpellCheckList;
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

public class SpellCheckListNamePanel extends AbstractNamePanel {

	/**
	 * Shares the name field's grid cell; the visibility set by setName decides which one getName
	 * reads.
	 */
	private LanguageSelectionPanel mLanguageSelectionPanel;
	
	static List<String> getIncludeList(){

	  List<String> list = new ArrayList<String>();
	  
	  //remove SpellCheckList we already have from the enabled list
	  try{
		// Names of stored spell-check lists; a failure is reported and the method goes on with
		// whatever names were gathered, possibly none.
		List resultList = DictionaryUtilities.getAllObjectsOfType("SPELLCHECK_LIST");
	    
		if (resultList != null){
		  Iterator i = resultList.iterator();
		  while (i.hasNext()){		
			SpellCheckList spellcheckList = (SpellCheckList) i.next();
			list.add(spellcheckList.getName());
		  }
		}
	  }catch (Exception ex){
		Kit.handleProgramException(ex);
	  }
	  
	  //eliminate partial locales other than winter tree
	  List<String> winterTreeLanguageNameList = new ArrayList<String>();
	  winterTreeLanguageNameList.add("de");
	  winterTreeLanguageNameList.add("en");
	  winterTreeLanguageNameList.add("es");
	  winterTreeLanguageNameList.add("fr");
	  winterTreeLanguageNameList.add("it");
	  winterTreeLanguageNameList.add("nl");
	  winterTreeLanguageNameList.add("pt");
	  winterTreeLanguageNameList.add("ru");
	  // TreeSet sorts the labels and drops duplicates when two enabled languages share a label.
	  Set<String> includeSet = new TreeSet<String>();
	  List enabledLanguages = Language.getEnabledLanguages();
	  if (enabledLanguages != null){
		Iterator i = enabledLanguages.iterator();
		while (i.hasNext()){
		  Language language = (Language) i.next();
		  String languageValue = language.getBase();
		  if (winterTreeLanguageNameList.contains(languageValue)){
			String languageName = language.getLabel();
			// Languages whose label is already a list's name are skipped, so the selector never
			// offers them.
			if (!list.contains(languageName)){
			  includeSet.add(language.getLabel());
			}
		  }
		}
	  }
	  // Replaces the existing names with the sorted labels, so only labels are returned.
	  list = new ArrayList<String>(includeSet);
	  return list;
	} 
	
  static LanguageSelectionPanel getNewSpellCheckListLanguageSelectionPanel(){
    return new LanguageSelectionPanel(null,
    		"NOTE: Spell Check Lists are not supported for all languages!",
    		getIncludeList(),
    		false);
  }

	/**
	 * Class constructor
	 * @param pParentFrame - frame this panel belongs to
	 * @throws Exception
	 */
	public SpellCheckListNamePanel(DomainDataObjectFrame pParentFrame) throws Exception {
		
		super(pParentFrame);
		
		mLanguageSelectionPanel= getNewSpellCheckListLanguageSelectionPanel();
		
		// Stays hidden until setName gets a non-empty name; until then getName reads the language
		// selector.
		mNameField.setEnabled(false);
		mNameField.setVisible(false);
		
		// add banner
		mConstraints.anchor = GridBagConstraints.NORTHWEST;;
		mConstraints.gridx = 0;
		mConstraints.gridy = 0;
		mConstraints.weightx = 0;
		mConstraints.gridheight = 2;
		mGridBag.setConstraints(mBanner, mConstraints);
		mBodyPanel.add(mBanner);
		
		// Now start adding components; 1st column
		mConstraints.gridwidth = 1;
		mConstraints.gridheight = 2;
		mConstraints.gridy=2;
		mConstraints.insets = new Insets(4, 0, 0, 0);
		mConstraints.anchor = GridBagConstraints.NORTHEAST;
		mGridBag.setConstraints(mEnabledCB, mConstraints);
		mBodyPanel.add(mEnabledCB);
		
		// label 2nd column
		mConstraints.gridy = 0;
		// Column 1 holds the three labels in rows 0 to 2, while column 0 holds the banner in rows
		// 0-1 and the checkbox in rows 2-3.
		mConstraints.gridx++;
		mConstraints.insets = new Insets(0, 0, 0, 0);
		mConstraints.anchor = GridBagConstraints.EAST;
		mConstraints.gridheight = 1;
		mGridBag.setConstraints(mNameLabel, mConstraints);
		mBodyPanel.add(mNameLabel);
		
		mConstraints.gridy++;
		mGridBag.setConstraints(mDescriptionLabel, mConstraints);
		mBodyPanel.add(mDescriptionLabel);
		
		mConstraints.gridy++;
		mGridBag.setConstraints(mNotesLabel, mConstraints);
		mBodyPanel.add(mNotesLabel);
		
		// Now control areas - 2nd column
		// reset defaults
		
		mConstraints.insets = new Insets(0, 0, 2, 0);
		mConstraints.weightx = 1.0;
		mConstraints.fill = GridBagConstraints.HORIZONTAL;
		
		mConstraints.gridx++;
		mConstraints.gridy = 0;
		mGridBag.setConstraints(mNameField, mConstraints);
		mBodyPanel.add(mNameField);
		
		// Uses the same constraints as the name field, so both sit at column 2, row 0, and only
		// the visible one shows.
		mGridBag.setConstraints(mLanguageSelectionPanel, mConstraints);
		mBodyPanel.add(mLanguageSelectionPanel);
		
		mConstraints.gridy++;
		mConstraints.fill = GridBagConstraints.BOTH;
		// Description and notes rows take all extra space in both directions.
		mConstraints.weighty = 1.0;
		
		JScrollPane descPane = new JScrollPane(mDescriptionArea);
		descPane.setMinimumSize(new Dimension(500, 33));
		descPane.setPreferredSize(new Dimension(500,33));
		
		mGridBag.setConstraints(descPane, mConstraints);
		mBodyPanel.add(descPane);
		
		JScrollPane notesPane = new JScrollPane(mNotesArea);
		notesPane.setMinimumSize(new Dimension(500, 33));
		notesPane.setPreferredSize(new Dimension(500,33));
		mConstraints.gridy++;
		mGridBag.setConstraints(notesPane, mConstraints);
		mBodyPanel.add(notesPane);
	}
	
	//------------------------------------------------------ Instance methods - interface
	
	/**
	 * Returns the text stored in the name field, or the label of the selected language
	 * @return String name
	 */
	@Override
	public String getName() {
		
		String name = "";
		// The visible flag, not the text, picks the source; an empty string comes back when
		// neither control gives a name.
		if( mNameField != null && mNameField.isVisible() ) {
			name = (mNameField.getText()).trim();
		}
		else if( mLanguageSelectionPanel != null && mLanguageSelectionPanel.isVisible()) {
			Language selectedLanguage =  mLanguageSelectionPanel.getSelectedLanguage();
			if (selectedLanguage != null){
			  name = selectedLanguage.getLabel();
			}
		}
		return name;
	}
	
	
	/**
	 * Returns the language for the SpellCheckList
	 * @return Language
	 */
	public Language getLanguage() {
		
		Language language = null;
		String languageLabel = getName();
		if (languageLabel != null){
		  // Looks the language up by whatever label getName returned, including an empty one.
		  language = Language.getLanguageByLabel(languageLabel);
		}
		return language;
	}
	
	/**
	 * Used to set the text of the field; an empty name shows the language selection instead
	 * @param pName - String
	 */
	@Override
	public void setName(String pName) {
		

		boolean listHasLang = pName != null && pName.trim().length() > 0;
		String lang = listHasLang ? pName.trim() : "";
		// Example: "  Deutsch " shows the field with "Deutsch" and titles the frame "Deutsch"; a
		// null or blank name shows the selector, clears the field and titles the frame "New " plus
		// the display title of its type.
		String title = listHasLang ? lang : "New " + DisplayTypes.getTitle(mParentFrame.getType());
		mLanguageSelectionPanel.setVisible(!listHasLang);
		mNameField.setVisible(listHasLang);
		mNameField.setText(lang);
		mParentFrame.setTitle(title);
	}
	
	/**
	 * Returns the Domain associated with this panel
	 * @return Domain
	 */
	@Override
	public Domain getDomain() {
		
		// Uses the visible control's name, so an unselected language gives an empty name here.
		return DictionaryUtilities.assureDomain(getName());
	}
}
