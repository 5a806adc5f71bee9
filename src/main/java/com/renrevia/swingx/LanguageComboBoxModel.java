/*
 * Fills a combo box model with every language that Language.getEnabledLanguages returns, in list
 * order, once at construction, so later changes to that list are not reflected here.
 */
package com.renrevia.swingx;

import com.renrevia.util.i18n.Language;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

@SuppressWarnings("unchecked")
public class LanguageComboBoxModel extends DefaultComboBoxModel 
{ 
	private static final long serialVersionUID = 8100L;

	public LanguageComboBoxModel() 
	{	
		init();
	}
	
	private void init()
	{
		List l = Language.getEnabledLanguages();
		for(int i=0; i<l.size(); i++) addElement((Language)l.get(i));
	}

}
