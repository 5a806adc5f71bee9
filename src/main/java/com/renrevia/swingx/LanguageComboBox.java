package com.renrevia.swingx;

import com.renrevia.util.i18n.Language;

import javax.swing.JComboBox;

/**
 * Combo box of the enabled languages (see LanguageComboBoxModel).
 */
public class LanguageComboBox extends JComboBox {

	private static final long serialVersionUID = 8100L;

	public LanguageComboBox() {
		super(new LanguageComboBoxModel());
	}

	/**
	 * The chosen language, or null when none is chosen.
	 */
	public Language getSelectedLanguage() {
		return (Language) getSelectedItem();
	}

	public void setSelectedLanguage(Language language) {
		setSelectedItem(language);
	}
}
